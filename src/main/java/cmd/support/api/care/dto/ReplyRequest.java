package cmd.support.api.care.dto;

/** Body of a reply or a reject. */
public class ReplyRequest {

    /**
     * One shape serves both replies and rejects. Both fields start empty, not null.
     */
    public String message = "";
    public String actorEmail = "";
}
