// Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview), which no registry here serves:
// a TextView that renders HTML with android.text.Html and the given image getter. Each table is
// shown as the DrawTableLinkSpan's link text in its colour; tapping it calls a fresh
// ClickableTableSpan that carries that table's HTML.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTextView extends AppCompatTextView {

    private static final Pattern TABLE = Pattern.compile("<table.*?</table>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // Private-use characters around a table's index, kept by Html.fromHtml.
    private static final Pattern MARKER = Pattern.compile("\uE000(\\d+)\uE001");

    private ClickableTableSpan clickableTableSpan;
    private DrawTableLinkSpan drawTableLinkSpan;

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickableTableSpan(ClickableTableSpan clickableTableSpan) {
        this.clickableTableSpan = clickableTableSpan;
    }

    public void setDrawTableLinkSpan(DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        List<String> tables = new ArrayList<>();
        StringBuffer marked = new StringBuffer();
        Matcher table = TABLE.matcher(html);
        while (table.find()) {
            table.appendReplacement(marked, "\uE000" + tables.size() + "\uE001");
            tables.add(table.group());
        }
        table.appendTail(marked);

        // No tag handler is passed here, unlike the library, which gives Html its own handler for
        // lists, code blocks and similar tags.
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(marked.toString(), Html.FROM_HTML_MODE_LEGACY, imageGetter, null));
        Matcher marker = MARKER.matcher(text);
        // Replaced from the end, so the earlier markers keep their positions.
        List<int[]> found = new ArrayList<>();
        while (marker.find())
            found.add(new int[]{marker.start(), marker.end(), Integer.parseInt(marker.group(1))});
        for (int i = found.size() - 1; i >= 0; i--) {
            int start = found.get(i)[0], end = start + drawTableLinkSpan.tableLinkText.length();
            text.replace(start, found.get(i)[1], drawTableLinkSpan.tableLinkText);
            ClickableTableSpan span = clickableTableSpan.newInstance();
            span.tableHtml = tables.get(found.get(i)[2]);
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set after the clickable span, so its colour wins over the link colour.
            text.setSpan(new ForegroundColorSpan(drawTableLinkSpan.textColor), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Trailing line breaks left by Html.fromHtml stay in the text here; the library trims them
        // by default.
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
