/*
 * Shows a web page inside the app. onCreate reads an optional address and title from the launching
 * Intent, sets up the toolbar and a WebView, and starts loading. The inner WebViewClient keeps
 * each followed link inside the same WebView. It shows a spinner dialog while a page loads and
 * hides it when loading finishes, and it reports load errors in a Snackbar. The back key steps
 * back through the WebView's history before it leaves the activity.
 */
package com.pribezo.hazinasacco.navigation;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;

public class WebSite extends AppCompatActivity {

    /**
     * siteUrl keeps this default only when the Intent carries no extras at all, and siteTitle
     * stays null in that case.
     */
    private String siteTitle, siteUrl = "https://sample-coop.example/" ;
    private CoordinatorLayout cLayout;
    private ProgressBar webVprogress;
    private WebView webV;
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if(toolbar != null){
            toolbar.setTitle("Website");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        //Bundle collection from the Intent
        Bundle sicollection = getIntent().getExtras();

        // When extras exist, both keys are read, so a key missing from the bundle gives null
        // instead of keeping the default.
        if (getIntent().getExtras() != null ) {
            //Getting the parent views' title and web data
            siteUrl = sicollection.getString("urlSTR");
            siteTitle = sicollection.getString("wsiteSTR");
        }

        toolbar.setTitle(siteTitle);
        cLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_social);

        dlg = new ProgressDialog(this);

        webV = (WebView)findViewById(R.id.webViewSocial);
        webV.setClickable(true);
        webV.getSettings().setJavaScriptEnabled(true);
        webV.getSettings().setBuiltInZoomControls(true);
        webV.setWebViewClient(new MyWebViewClient());
        webV.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webV.setScrollbarFadingEnabled(false);
        // Loading starts before the dialog below is set up. The client reads the dlg field only in
        // its callbacks, which run after onCreate returns, so they use the spinner dialog created
        // next.
        webV.loadUrl(siteUrl);

        //Configure the progress dialog
        dlg = new ProgressDialog(this);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setIndeterminate(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page history, and only when there is nothing to go back to does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webV.canGoBack()) {
            webV.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation in this WebView instead of
            // handing the link to another app.
            webV.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs once for each page, so onPageFinished dismisses the dialog for good.
            dlg.setMessage("Loading");
            dlg.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            dlg.dismiss();
            dlg.hide();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Snackbar snackbar = Snackbar.make(cLayout, "Server not accessible.", Snackbar.LENGTH_LONG)
                    .setAction("Close", new View.OnClickListener() {
                        // The empty listener still gives the Close button its default effect of
                        // dismissing the Snackbar.
                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.setActionTextColor(Color.RED);

            View sbView = snackbar.getView();
            // The Snackbar's message view is found by its support library id so its text can be
            // recolored white.
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }
}
