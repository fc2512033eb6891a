package tv.soldevik.solo.model;

import java.util.Date;

/**
 * One line of a file's processing log.
 */
public class LogModel {
    private final String message;
    private final Date time;

    public LogModel(String message, Date time) {
        this.message = message;
        this.time = time;
    }
}
