/*
 * Shows a full-screen WebView that loads the page named by the intent's "url" extra, with no other
 * controls.
 */
package db.ghapp.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

//显示通知的网页
public class ViewNoticeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
