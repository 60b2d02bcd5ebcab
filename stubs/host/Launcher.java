/*
 * The start of the program on this machine, where Robolectric is the host: creates MainActivity
 * as Android's launcher does, on the storage folder given by -Dstorage (default: a small folder of
 * sample files it makes under target/launcher), with the stand-ins of this folder registered, and
 * writes what shows (the activity window and each open dialog) as PNG files to target/screenshots.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import multiple.rename.powerrenamer.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void start() throws Exception {
        File base = new File("target/launcher").getAbsoluteFile();
        String given = System.getProperty("storage", "");
        File storage = given.isEmpty() ? new File(base, "storage") : new File(given).getAbsoluteFile();
        if (given.isEmpty()) {
            new File(storage, "Music").mkdirs();
            for (String name : new String[]{"holiday_01.jpg", "holiday_02.jpg", "notes.txt"})
                new File(storage, name).createNewFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File sdCard = new File(base, "sdcard"), drive = new File(base, "drive");
        sdCard.mkdirs();
        drive.mkdirs();
        FileDocumentsProvider.registerSystemProviders(storage, sdCard, drive);
        SystemPicker.install();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File shots = new File("target/screenshots");
        shots.mkdirs();
        shoot(activity.getWindow().getDecorView(), new File(shots, "main.png"));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) shoot(dialog.getWindow().getDecorView(), new File(shots, "dialog" + ++n + ".png"));
        System.out.println("screenshots in " + shots.getAbsolutePath());
    }

    private static void shoot(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
