// Stand-in for HtmlTextView's DrawTableLinkSpan (org.sufficientlysecure.htmltextview), which no
// registry here serves: the text and colour HtmlTextView shows in place of each table.
package org.sufficientlysecure.htmltextview;

/**
 * Plain fields here; the library's class is a ReplacementSpan.
 */
public class DrawTableLinkSpan {

    String tableLinkText;
    int textColor;

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
