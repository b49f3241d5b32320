/*
 * Opens one web page from the launching intent inside the app. onCreate keeps the href in a field
 * because onCreateOptionsMenu later puts it into the share intent as plain text, with the current
 * action bar title as its subject.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at extra "href". Extra "title" replaces the action bar title; extra
 * no_sharing "1" leaves out the share menu.
 */
public class StoryViewActivity extends ActionBarActivity {

    private String href;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_view);

        Intent intent = getIntent();
        href = intent.getStringExtra("href");
        String title = intent.getStringExtra("title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.story_webview);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Without an href nothing is loaded and the view stays blank, and the share text is then
        // null.
        if (href != null) {
            webView.loadUrl(href);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any other value, including no extra at all, builds the share menu.
        if ("1".equals(getIntent().getStringExtra("no_sharing"))) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.share_actions, menu);
        // The shared menu resource also holds a favourite item, which this screen hides.
        menu.findItem(R.id.menu_item_favorite).setVisible(false);

        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        // When no provider is attached to the share item, the menu still shows but no share intent
        // is set.
        if (provider != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getSupportActionBar().getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, href);
            provider.setShareIntent(shareIntent);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done closes the page; other items go to the superclass.
        if (item.getItemId() == R.id.menu_item_done) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
