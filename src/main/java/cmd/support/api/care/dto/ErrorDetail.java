package cmd.support.api.care.dto;

/** One per-field entry of CARE's error shape. */
public class ErrorDetail {

    public String field = "";
    public String errorCode = "";
    public String message = "";
    /**
     * Every field defaults to empty, so an absent part reads as empty.
     */
    public String received = "";
}
