/*
 * Shows the bundled help file, loaded from the app's assets, in a full-screen WebView; an optional
 * "label" extra is appended to the asset URL. Back goes back through the page history first and
 * otherwise finishes with RESULT_OK. Pausing the activity acts as a back press.
 */
package multiple.rename.powerrenamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class HelpActivity extends Activity {

    private WebView webView = null;


    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen therefore goes one page back or closes help.
        onBackPressed();
    }

    @SuppressLint("WrongConstant") @Override public void onCreate(Bundle savedInstanceState) {
        Context baseContext = getBaseContext();
        webView = new WebView(baseContext, null, R.style.dark);
        setContentView(webView);

        String url = "file:android_asset/" + getApplicationContext().getString(R.string.helpfile);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String label = bundle.getString("label");
            // The label is appended unchanged.
            url += label;
        }
        webView.clearCache(true);
        webView.clearHistory();
        webView.reload();
        webView.loadUrl(url);
        if (C.DARK && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);


        // The theme is applied before super.onCreate.
        if (C.DARK) {
            getTheme().applyStyle(R.style.dark, true);
        } else {
            getTheme().applyStyle(R.style.light, true);
        }

        super.onCreate(savedInstanceState);
    }

    @Override public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.destroy();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }
}
