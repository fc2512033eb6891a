/*
 * Builds a log file path in initLogFile and keeps it in static state shared by every caller.
 * writeLog takes a video UUID and any number of LogModel entries.
 */
package tv.soldevik.solo.managers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.utils.Utils;

public class FileLogManager {

    private static String currentLogPath;

    private static Map<UUID, Object> logEntries = new HashMap<>();
    private static Map<UUID, String> logFileNames = new HashMap<>();

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.US);

    public static void initLogFile(Context context) {

        // Each call makes a new name stamped to the second and replaces currentLogPath, so two
        // calls within the same second give the same path. Locale.US keeps the digits of the
        // yyyy.MM.dd_HH:mm:ss stamp independent of the device locale.
        String fileName = "solo_log_" + dateFormat.format(new Date()) + ".txt";
        String filePath = Utils.getFilePath(context, fileName);
        currentLogPath = filePath;
    }

    // Logging is currently disabled; entries are ignored.
    public static void writeLog(UUID videoUUID, LogModel ... logModels) {
    }

}
