/*
 * Stand-in for the system file pickers (ACTION_OPEN_DOCUMENT and ACTION_OPEN_DOCUMENT_TREE),
 * which Robolectric does not have: makes the document picker resolvable and hands what a user
 * picked back to the activity through onActivityResult, as the system does. Compiled for the
 * launcher and the tests only.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class SystemPicker {
    /** Makes the document picker resolvable, as a device's DocumentsUI is. */
    public static void install() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.documentsui";
        info.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Answers the activity's open picker request with the tree the user chose. */
    public static void pickTree(Activity activity, Uri tree) {
        answer(activity, new Intent().setData(tree));
    }

    /**
     * Answers the activity's open picker request with the documents the user picked: one as the
     * data, several as ClipData, as the system picker does.
     */
    public static void pickDocuments(Activity activity, Uri... documents) {
        Intent data = new Intent();
        if (documents.length == 1) data.setData(documents[0]);
        else {
            ClipData clip = ClipData.newRawUri("", documents[0]);
            for (int i = 1; i < documents.length; i++) clip.addItem(new ClipData.Item(documents[i]));
            data.setClipData(clip);
        }
        answer(activity, data);
    }

    private static void answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }
}
