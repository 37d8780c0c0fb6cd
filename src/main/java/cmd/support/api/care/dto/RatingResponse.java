/*
 * Carries CARE's answer to a rating: the stored score and comment, when it was rated, and the
 * rated and canRate flags.
 */
package cmd.support.api.care.dto;

import java.time.Instant;

/** CARE's answer to a rating. */
public class RatingResponse {

    public boolean success;
    public String ticketNumber = "";
    public int satisfactionScore;
    public String satisfactionComment = "";
    public Instant ratedAt;
    public boolean rated;
    public boolean canRate;
    public String message = "";
}
