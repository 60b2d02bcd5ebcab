/*
 * Writes the stack trace of an uncaught exception to error.log in the app's external files
 * directory, then passes the exception on to the handler that was the default when this object was
 * built.
 */
package multiple.rename.powerrenamer;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUEH;
    private PrintWriter out;

    CustomExceptionHandler(Context context) throws Exception {
        String fileName = context.getExternalFilesDir("") + "/error.log";
        // This must be read before this object becomes the default, or it would pass the exception
        // to itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Opening the stream truncates any earlier error.log.
        out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fileName)));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace(out);
        out.flush();
        out.close();
        defaultUEH.uncaughtException(t, e);
    }
}
