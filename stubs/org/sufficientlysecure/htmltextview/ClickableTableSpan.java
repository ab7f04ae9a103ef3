// Stand-in for HtmlTextView's ClickableTableSpan (org.sufficientlysecure.htmltextview), which no
// registry here serves: the tap target HtmlTextView puts on a table's link text; HtmlTextView
// takes a fresh one from newInstance() for each table and gives it that table's HTML.
package org.sufficientlysecure.htmltextview;

import android.text.style.ClickableSpan;

public abstract class ClickableTableSpan extends ClickableSpan {

    protected String tableHtml;

    public abstract ClickableTableSpan newInstance();

    public String getTableHtml() {
        return tableHtml;
    }
}
