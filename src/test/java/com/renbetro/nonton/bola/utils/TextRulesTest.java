/*
 * Pins NumberFormatter.formatCount's k/m/b short form, and TitleCaseHelper.toTitleCase on mixed
 * case, spacing and null.
 */
package com.renbetro.nonton.bola.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The counters' short form and the title case that names are stored in. */
public class TextRulesTest {

    @Test
    public void countsShortenWithSuffixAndTruncateToTwoDecimals() {
        NumberFormatter formatter = new NumberFormatter();
        assertEquals("0", formatter.formatCount(0));
        assertEquals("999", formatter.formatCount(999));
        assertEquals("1.0k", formatter.formatCount(1000));
        // Decimals are cut, not rounded: 1999 gives 1.99k and 45678 gives 45.67k, while 1000 still
        // shows one decimal as 1.0k.
        assertEquals("1.99k", formatter.formatCount(1999));
        assertEquals("45.67k", formatter.formatCount(45678));
        assertEquals("1.23m", formatter.formatCount(1234567));
        // Integer.MAX_VALUE, 2147483647, is cut to 2.14b.
        assertEquals("2.14b", formatter.formatCount(Integer.MAX_VALUE));
    }

    @Test
    public void titleCaseStartsEachWordAndLowersTheRest() {
        assertEquals("John Smith", TitleCaseHelper.toTitleCase("jOHN smith"));
        // Runs of spaces, leading and trailing, pass through unchanged.
        assertEquals("  Ana  Maria ", TitleCaseHelper.toTitleCase("  ana  MARIA "));
        assertNull(TitleCaseHelper.toTitleCase(null));
    }
}
