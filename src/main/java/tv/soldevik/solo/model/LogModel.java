package tv.soldevik.solo.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

    @Override
    public String toString() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(time) + " " + message;
    }
}
