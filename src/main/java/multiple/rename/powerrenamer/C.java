/*
 * Static fields hold settings that the rest of the package reads and changes, together with one
 * shared date format and a regex replace helper that returns a non-null result even for a null
 * input or a bad pattern.
 */
package multiple.rename.powerrenamer;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Locale;

class C {
    final static String GDRIVE = "*GDRIVE*";
    static final String ROOT = Environment.getExternalStorageDirectory().toString();
    static boolean SYNC = true;
    static int SORTED = 0;
    static boolean GLOBAL = false;
    static boolean CASE_SENSITIVE = false;
    static boolean FOLDER_RENAME = false;
    static boolean REGULAR_EXPRESSION = false;
    static boolean VIBRATION = false;
    static boolean DARK = true;
    static boolean TRUE_GDRIVE = false;
    static boolean EXTENSION = true;
    static boolean THUMBNAILS = false;
    static int logLimit = 5;
    static boolean RECORDING = false;
    static boolean PREVIEW = true;
    final static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);

    // Returns the input unchanged if the pattern is invalid
    static String replaceAll(String s, String pattern, String replacement) {
        // A null input gives an empty string, never null.
        if (s == null) return "";
        try {
            // The replacement is parsed too: with pattern "(a)" and replacement "$2", the missing
            // group throws, and the input comes back unchanged.
            s = s.replaceAll(pattern, replacement);
        } catch (Exception ignored) { }
        return s;
    }
}
