/*
 * Decodes HTML twice into styled text and returns null for null or empty input.
 */
package com.renbetro.nonton.bola.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public class HtmlHelper {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result = null;
        if (!TextUtils.isEmpty(html)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The second pass renders markup that the first pass revealed, e.g.
                // &lt;b&gt;Hi&lt;/b&gt; becomes <b>Hi</b>, which then becomes bold Hi.
                result = Html.fromHtml(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(Html.fromHtml(html).toString());
            }
        }
        return result;
    }

}
