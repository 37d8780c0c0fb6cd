package cmd.support.api.care.dto;

/** The bytes of a downloaded attachment. */
public class CareAttachment {

    /**
     * Starts empty rather than null, as do the name and type.
     */
    public byte[] content = new byte[0];
    public String contentType = "";
    public String fileName = "";
}
