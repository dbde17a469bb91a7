/*
 * Activity that shows a web page under a plain title bar, built entirely in code. onCreate records
 * the open time, builds the close-button and title row, sets up and loads the WebView, and stacks
 * the two vertically. Every way of closing goes through the overridden finish, which returns the
 * elapsed time before the activity ends, and onDestroy releases the WebView.
 */
package com.seldalia.nativesdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalia.nativesdk.utils.Util;

/**
 * Full-screen web page: a bar with a close button and the optional "title" extra over a WebView
 * that loads the "url" extra. On closing it sets as result the long extra "life", the seconds the
 * page was open, which the opener reads under request 10025.
 */
public class WebViewActivity extends Activity {
    public WebView webView;
    /**
     * Set from Util.timestamp in onCreate and subtracted in finish, so "life" uses the same unit
     * as Util.timestamp.
     */
    public long openTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        openTime = Util.timestamp();
        // 48 dp in pixels, e.g. 144 at density 3; it is also the close button's width, which makes
        // the button square.
        int barHeight = (int) (48 * getResources().getDisplayMetrics().density);

        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> finish());
        TextView titleView = new TextView(this);
        // A missing "title" extra leaves the title blank.
        titleView.setText(getIntent().getStringExtra("title"));
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(close, new LinearLayout.LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 lets the title take all the width left after the button.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        webView = new WebView(this);
        // JavaScript and DOM storage are turned on for pages that need them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url the page stays blank, but the bar can still close the activity.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        // Zero height with weight 1 fills everything below the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Back goes through the page history first and closes the page when there is none.
     */
    @Override
    public void onBackPressed() {
        // The null check covers a back press after onDestroy has released the view.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // finish is reached from the close button, from back, and from any other caller, so the
        // result is always RESULT_OK. For example, opened at 100 and closed at 130 gives a life of
        // 30.
        setResult(RESULT_OK, new Intent().putExtra("life", Util.timestamp() - openTime));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The field is cleared after destroy so the null checks elsewhere stop using the
            // released view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
