/*
 * Title-cases text word by word, using whitespace as the only word boundary.
 */
package com.renbetro.nonton.bola.utils;

public class TitleCaseHelper {

    /**
     * Title Case
     * @param string string
     * @return title case
     */
    public static String toTitleCase(String string) {
        if (string == null) return null;

        // Starting true makes the first non-whitespace character count as a word start, so leading
        // spaces are kept unchanged.
        boolean whiteSpace = true;
        StringBuilder builder = new StringBuilder(string);
        final int builderLength = builder.length();

        // Example: "hELLO  wORLD" gives "Hello  World", with the spacing kept as it is.
        for (int i = 0; i < builderLength; ++i) {
            char c = builder.charAt(i);
            if (whiteSpace) {
                if (!Character.isWhitespace(c)) {
                    builder.setCharAt(i, Character.toTitleCase(c));
                    whiteSpace = false;
                }
            } else if (Character.isWhitespace(c)) {
                whiteSpace = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }
}
