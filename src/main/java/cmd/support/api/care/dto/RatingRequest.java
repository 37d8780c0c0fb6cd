package cmd.support.api.care.dto;

/** Body of {@code POST /tickets/{id}/rating}. */
public class RatingRequest {

    public int score;
    public String comment = "";
    public String actorEmail = "";

    /** Scores run from 1 to 5. */
    public static boolean isValidScore(int score) {
        // Both ends are inclusive: 0 and 6 fail, 1 and 5 pass.
        return score >= 1 && score <= 5;
    }
}
