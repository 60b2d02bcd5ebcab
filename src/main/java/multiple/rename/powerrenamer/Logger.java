/*
 * Writes plain-text log files into the app's external files directory, one per constructor call,
 * each named by the formatted current time. A Logger built with a Directory writes that
 * directory's path and filter as a header. The no-argument form is a shared system log, which
 * error opens on first use and flushes after each line. deleteFiles closes that shared log before
 * emptying the directory, so the next error call starts a fresh one.
 */
package multiple.rename.powerrenamer;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;

class Logger {

    private PrintWriter out;
    /**
     * Count of files already in the log directory, taken just before a new log file is created.
     */
    static int numberOfFiles;
    private static File logFileDir;
    /**
     * Shared system log used by error; null until the first error and again after deleteFiles.
     */
    private static Logger errorLogger;

    private Logger() throws Exception {
        this(null,null);
    }

    static void deleteFiles(Context context){
        if(logFileDir==null){
            logFileDir=context.getExternalFilesDir("");
            //noinspection ResultOfMethodCallIgnored
            logFileDir.mkdir();
        }
        // The open system log is closed with the others; error() opens a new one when needed.
        if(errorLogger!=null){
            errorLogger.close();
            errorLogger=null;
        }
        File files[]=logFileDir.listFiles();
        if(files!=null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    Logger(Directory dir, Context context) throws Exception {
        if(logFileDir==null){
            logFileDir=context.getExternalFilesDir("");
            //noinspection ResultOfMethodCallIgnored
            logFileDir.mkdir();
        }

        Calendar time = Calendar.getInstance();
        String now = C.df.format(time.getTime());
        File[] files=logFileDir.listFiles();
        // Counted before the new file exists, so the log this constructor creates is not included;
        // a null listing from an unreadable directory counts as zero.
        numberOfFiles=files!=null?files.length:0;
        File file = new File(logFileDir, now + (dir!=null?".log":".system.log"));
        // createNewFile fails when a file with the same timestamp name and suffix already exists,
        // and that becomes an exception instead of an overwrite.
        if (file.createNewFile()) {
            out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
        }else{
            throw new Exception("log file can't be created");
        }

        if(dir!=null) {
            out.println(now + " Directory: " + dir.canonicalDir);
            out.println(dir.getFilter());
        } else {
            out.println("PowerRenamer - System Log\n");
        }
    }

    static void error(String preambel) {
        try {
            if(errorLogger==null) errorLogger= new Logger();
            Calendar time = Calendar.getInstance();
            String now = C.df.format(time.getTime());
            errorLogger.println(now + ' '+preambel);

            // Flushed after each entry, since the buffered writer would otherwise hold the line
            // until close.
            errorLogger.out.flush();
        }catch (Exception e){System.err.println(e.getMessage());}
    }

    void println(String s) {
        out.println(s);
    }

    void close() {
        try {
            // Flushes, then closes; any failure is ignored.
            out.flush();
            out.close();
        }catch (Exception ignore){}
    }
}
