/*
 * Shows one blog post passed in through the launching Intent's extras: a collapsing toolbar with
 * the HTML title, a "Posted:" date and a header image, then the HTML body with links and tappable
 * tables, and a horizontal strip of trending items. onCreate reads every value from the extras and
 * closes the screen at once if the description key is absent. The back icon calls goBack, and the
 * floating button calls openReadMore, which opens the read-more URL in another app. Each table in
 * the body becomes a red link whose TableLinkSpan opens HtmlViewer with that table's HTML.
 */
package com.renbetro.nonton.bola.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.NewsFeedAdapter;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;
import com.renbetro.nonton.bola.utils.HtmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class BlogView extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blog_view);

    // Without the description extra, or with no extras at all, the screen closes before any view
    // is filled, and the return stops onCreate from running on with missing data.
    if(!getIntent().hasExtra(getResources().getString(R.string.description)) || getIntent().getExtras() == null){
      finish();
      return;
    }

    final String description = getIntent().getExtras().getString(getResources().getString(R.string.description));
    final FloatingActionButton visitWeb = findViewById(R.id.visitWeb);
    final AppCompatImageView appBarImg = findViewById(R.id.toolbarImage);
    final LinearLayoutCompat otherSuggestion = findViewById(R.id.othersTrending);
    // This list only decides whether the suggestions section shows; the adapter below reads the
    // same extra on its own.
    final List trending = (ArrayList)getIntent().getSerializableExtra(getString(R.string.trending));
    final HtmlTextView descriptionTxtV = findViewById(R.id.descriptionTxtV);
    final SubtitleCollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsingToolbar);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    toolbar.setNavigationOnClickListener(this::goBack);

    final RecyclerView recyclerView = findViewById(R.id.feedRecycler);
    // The adapter also gets the int extra "i", which is 0 when absent.
    final NewsFeedAdapter adapter = new NewsFeedAdapter(this, (ArrayList)getIntent().getSerializableExtra(getString(R.string.trending)),
        getIntent().getIntExtra("i", 0));
    // A horizontal, non-reversed layout, so trending items scroll sideways in list order.
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(adapter);

    if(getIntent().getExtras() != null) {
      // The title extra may hold HTML entities or tags, so it is turned into styled text before
      // display.
      collapsingToolbar.setTitle(HtmlHelper.fromHtml(getIntent().getExtras().getString(getResources().getString(R.string.title))));
      collapsingToolbar.setSubtitle("Posted: " + getIntent().getExtras().getString(getResources().getString(R.string.date)));

      // Each HTML table in the body is drawn as the red text "[Tap for Table]", and a tap runs the
      // TableLinkSpan made for that table.
      descriptionTxtV.setClickableTableSpan(new TableLinkSpan());
      DrawTableLinkSpan drawTableLinkSpan = new DrawTableLinkSpan();
      drawTableLinkSpan.setTableLinkText("[Tap for Table]");
      drawTableLinkSpan.setTextColor(Color.parseColor("#f30000"));
      descriptionTxtV.setDrawTableLinkSpan(drawTableLinkSpan);

      DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

      // With no description the body shows a fixed no-content string; otherwise images in the HTML
      // are fetched by URL into this view, with no base URL.
      if(description != null)
        descriptionTxtV.setHtml(description, new HtmlHttpImageGetter(descriptionTxtV, null, true));
      else descriptionTxtV.setText(R.string.no_content);

      // This runs after the text is set, so plain URLs, emails and phone numbers in the
      // description also become links. Linkify drops the anchors' URL spans, so they are put back
      // after it, in place of any link it found inside an anchor.
      Spanned anchors = new SpannedString(descriptionTxtV.getText());
      Linkify.addLinks(descriptionTxtV, Linkify.ALL);
      for (URLSpan anchor : anchors.getSpans(0, anchors.length(), URLSpan.class)) {
        Spannable text = (Spannable) descriptionTxtV.getText();
        int start = anchors.getSpanStart(anchor), end = anchors.getSpanEnd(anchor);
        // For example, an anchor over characters 10–30 whose label holds a bare web address at
        // 15–25 loses Linkify's span at 15–25, and the anchor's own span is set back at 10–30 with
        // its original flags.
        for (URLSpan found : text.getSpans(start, end, URLSpan.class)) text.removeSpan(found);
        text.setSpan(anchor, start, end, anchors.getSpanFlags(anchor));
      }

      // The header image URL comes from the image extra. DiskCacheStrategy.DATA keeps the
      // downloaded source data on disk, and the primary colour fills the toolbar until the image
      // arrives.
      GlideRequestHelper.getRequestManager(this).load(getIntent().getExtras().getString(getResources().getString(R.string.image)))
          .placeholder(R.color.colorPrimary).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
        // Both callbacks return false, so Glide still puts the image or the failure on the target
        // itself.
        @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
          return false;
        }

        @Override public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          return false;
        }
      }).into(appBarImg);
    }

    // The suggestions section is hidden when the trending extra is missing or empty.
    if(trending == null || trending.isEmpty()) otherSuggestion.setVisibility(View.GONE);
    else otherSuggestion.setVisibility(View.VISIBLE);

    visitWeb.setOnClickListener(this::openReadMore);
  }

  private void goBack(View v){
    onBackPressed();
  }

  /**
   * Opens the read-more URL in whichever app handles ACTION_VIEW. A missing extra makes Uri.parse
   * throw on null, and with no matching app startActivity throws; in both cases a toast shows the
   * message and the screen stays open.
   */
  private void openReadMore(View v) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getExtras().getString(getResources().getString(R.string.read_more)))));
    } catch (Exception e) {
      Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * An inner class, so onClick can start an activity from BlogView.this. newInstance lets the
   * library make a separate span, with its own table HTML, for each table.
   */
  class TableLinkSpan extends ClickableTableSpan {

    @Override public ClickableTableSpan newInstance() {
      return new TableLinkSpan();
    }

    @Override public void onClick(View view) {
      Intent intent = new Intent(BlogView.this, HtmlViewer.class);
      // HtmlViewer gets the tapped table's markup under this key.
      intent.putExtra("EXTRA_TABLE_HTML", getTableHtml());
      startActivity(intent);
    }
  }
}
