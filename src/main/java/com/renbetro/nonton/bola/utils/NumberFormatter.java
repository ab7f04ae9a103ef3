package com.renbetro.nonton.bola.utils;

public class NumberFormatter {
    public String formatCount(Integer views) {
        String[] suffix = new String[]{"k", "m", "b", "t"};
        double viewsDivider;
        // exponent is brought down to a multiple of 3. For example, 1,234,567 gives 6 and "1.23m",
        // and 45,678 gives 3 and "45.67k".
        int exponent = (int) ((views != 0) ? Math.log10(views) : 0);
        if (exponent >= 3) {
            while (exponent % 3 != 0) {
                exponent--;
            }
        }
        viewsDivider = Math.pow(10, exponent);
        double shortViews = views / viewsDivider;
        // Truncates to two decimals rather than rounding, so 1,999 shows as 1.99k. Values under
        // 1,000 are returned unchanged.
        double roundedViews = Math.floor(shortViews * 100) / 100;
        return (exponent >= 3) ? roundedViews + suffix[(exponent / 3) - 1] : views + "";
    }
}
