/*
 * Formats epoch milliseconds with the given pattern in the default locale and time zone, using a
 * fresh SimpleDateFormat for each call.
 */
package com.ixnorix.plugin.default_plugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
