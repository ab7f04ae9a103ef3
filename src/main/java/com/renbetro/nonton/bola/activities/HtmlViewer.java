/*
 * Shows an HTML string from the EXTRA_TABLE_HTML extra in a WebView, closing at once if the intent
 * has no extras or there is no support action bar. The action bar's home button works as back.
 */
package com.renbetro.nonton.bola.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renbetro.nonton.bola.R;

public class HtmlViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_viewer);

        if (getIntent().getExtras() == null || this.getSupportActionBar() == null) {
            finish();
            return;
        }

        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        String tableHtml = getIntent().getExtras().getString("EXTRA_TABLE_HTML");

        WebView webView = findViewById(R.id.webView);

        // Loaded with a base URL, so a hash or percent sign in the HTML is not read as URL
        // syntax.
        webView.loadDataWithBaseURL(null, tableHtml, "text/html", "UTF-8", null);
    }

    /**
     * Returns true for every menu item, but only home does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
