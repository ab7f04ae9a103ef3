/*
 * Tests BlogView, the news article screen, and HtmlViewer under Robolectric. Each test builds the
 * intent a tapped news card would send, from a list of NewsFeed items whose image URL points at an
 * 8x6 PNG served locally by TestHost. It starts BlogView with that intent, then checks the header,
 * the spans of the HTML body, the trending list and the intents the screen starts.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.models.NewsFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/** A news article: header, HTML body with table links and images, trending list, read-more. */
@RunWith(RobolectricTestRunner.class)
public class BlogViewTest {

    /**
     * Compared character for character with the extra HtmlViewer receives, so the table must reach
     * it unchanged.
     */
    private static final String TABLE = "<table><tr><th>Team</th><th>Pts</th></tr><tr><td>Persib</td><td>31</td></tr></table>";

    private Context context;
    private String host;

    @Before
    public void serveImages() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid PNG will do; the tests only check that it loads into the header and the inline
        // image.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        host = TestHost.serve(Collections.singletonMap("/img.png", png.toByteArray()));
    }

    private NewsFeed article(String title, String description) {
        // The link ends with the title's length, so "First" gets /5 and "Second match" /12,
        // keeping the links of different titles apart.
        return new NewsFeed(title, "12 May 2021", description, host + "/img.png", "https://news.example.com/" + title.length());
    }

    /** The intent a news card builds when tapped (NewsFeedAdapter). */
    private Intent opened(ArrayList<NewsFeed> list, int i) {
        NewsFeed item = list.get(i);
        return new Intent(context, BlogView.class)
                .putExtra(context.getString(R.string.date), item.getDate())
                .putExtra(context.getString(R.string.title), item.getTitle())
                .putExtra(context.getString(R.string.image), item.getImage())
                .putExtra(context.getString(R.string.read_more), item.getLink())
                .putExtra("i", i)
                .putExtra(context.getString(R.string.trending), list)
                .putExtra(context.getString(R.string.description), item.getDescription());
    }

    private static boolean hasText(BlogView activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void articleWithTableOpensAndTheTableLinkOpensHtmlViewer() {
        ArrayList<NewsFeed> list = new ArrayList<>();
        // The title is escaped twice: "&amp;amp;" must display as "&", so it has to be decoded
        // twice before it is shown.
        list.add(article("Derby &amp;amp; more", "<p>Standings:</p>" + TABLE
                + "<p><img src=\"" + host + "/img.png\"> More at www.example.com</p>"));
        BlogView activity = Robolectric.buildActivity(BlogView.class, opened(list, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(hasText(activity, "Derby & more"));
        assertTrue(hasText(activity, "Posted: 12 May 2021"));
        ImageView header = activity.findViewById(R.id.toolbarImage);
        // The header image comes from the local server asynchronously, hence the wait for a
        // bitmap.
        assertTrue(TestHost.waitUntil(() -> header.getDrawable() instanceof BitmapDrawable));

        HtmlTextView body = activity.findViewById(R.id.descriptionTxtV);
        Spanned text = (Spanned) body.getText();
        // The inline image counts as loaded once its span's drawable has a nonzero width.
        assertTrue(TestHost.waitUntil(() -> ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0]
                .getDrawable().getBounds().width() > 0));
        // The table is replaced by this placeholder text; none of its cell text, such as "Persib",
        // stays in the body.
        int start = text.toString().indexOf("[Tap for Table]");
        assertTrue(start >= 0);
        assertFalse(text.toString().contains("Persib"));
        // The placeholder is drawn in opaque red, 0xfff30000.
        assertEquals(0xfff30000, text.getSpans(start, start + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);

        // Clicking the placeholder's span starts HtmlViewer with the original table markup.
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(body);
        Intent table = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlViewer.class.getName(), table.getComponent().getClassName());
        assertEquals(TABLE, table.getStringExtra("EXTRA_TABLE_HTML"));

        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, table).setup().get();
        ShadowWebView web = shadowOf((WebView) viewer.findViewById(R.id.webView));
        // HtmlViewer loads that same markup into its WebView with loadDataWithBaseURL.
        assertEquals(TABLE, web.getLastLoadDataWithBaseURL().data);
        assertFalse(viewer.isFinishing());
        // The toolbar's home item closes the viewer.
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anchorsKeepTheirTargetsBesidePlainLinks() {
        ArrayList<NewsFeed> list = new ArrayList<>();
        list.add(article("Links", "<p>See <a href=\"https://club.example.com/table\">the standings</a>"
                + " or <a href=\"https://club.example.com/x\">www.example.org</a>, mail info@example.com</p>"));
        BlogView activity = Robolectric.buildActivity(BlogView.class, opened(list, 0)).setup().get();
        Spanned text = (Spanned) ((HtmlTextView) activity.findViewById(R.id.descriptionTxtV)).getText();
        for (String[] link : new String[][]{{"the standings", "https://club.example.com/table"},
                {"www.example.org", "https://club.example.com/x"}, {"info@example.com", "mailto:info@example.com"}}) {
            int at = text.toString().indexOf(link[0]);
            URLSpan[] spans = text.getSpans(at, at + link[0].length(), URLSpan.class);
            // Exactly one span per link text, so automatic linking must not add a second span over
            // an anchor.
            assertEquals(1, spans.length);
            assertEquals(link[1], spans[0].getURL());
        }
    }

    @Test
    public void trendingCardOpensThatArticleAndReadMoreOpensTheLink() {
        ArrayList<NewsFeed> list = new ArrayList<>();
        list.add(article("First", "<p>one</p>"));
        list.add(article("Second match", "<p>two</p>"));
        BlogView activity = Robolectric.buildActivity(BlogView.class, opened(list, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With two articles, the trending section is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.othersTrending).getVisibility());

        activity.findViewById(R.id.visitWeb).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(list.get(0).getLink()), web.getData());

        RecyclerView trending = activity.findViewById(R.id.feedRecycler);
        // The row for the article already open, position 0, is hidden within the list.
        assertEquals(View.GONE, trending.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardParent).getVisibility());
        trending.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("Second match", next.getStringExtra(context.getString(R.string.title)));
        // The next article opens with its own position, and this screen finishes instead of
        // stacking.
        assertEquals(1, next.getIntExtra("i", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingExtrasFinishAndAnEmptyTrendingListIsHidden() {
        Intent noDescription = opened(new ArrayList<>(Collections.singletonList(article("A", "b"))), 0);
        // Without a description BlogView finishes at once, and HtmlViewer does the same with no
        // extras at all.
        noDescription.removeExtra(context.getString(R.string.description));
        assertTrue(Robolectric.buildActivity(BlogView.class, noDescription).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(HtmlViewer.class).setup().get().isFinishing());

        ArrayList<NewsFeed> one = new ArrayList<>();
        one.add(article("Only", "<p>x</p>"));
        // The trending extra is replaced by an empty list, which hides the whole section.
        Intent intent = opened(one, 0).putExtra(context.getString(R.string.trending), new ArrayList<NewsFeed>());
        BlogView activity = Robolectric.buildActivity(BlogView.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.othersTrending).getVisibility());
    }
}
