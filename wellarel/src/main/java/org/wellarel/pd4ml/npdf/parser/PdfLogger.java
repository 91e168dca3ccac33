package org.wellarel.pd4ml.npdf.parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Message output of the PDF reader, plus two formatting helpers used when writing: hex strings
 * for the file identifier and PDF date strings.
 */
public class PdfLogger {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * All output goes to standard error.
     */
    public static void log(String message) {
        System.err.println(message);
    }

    public static void info(String message) {
        System.err.println("INFO: " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN: " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR: " + message);
    }

    /**
     * Two upper-case hex digits per byte; null gives an empty string.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // '>> 4' sign-extends negative bytes, and the mask keeps only the high nibble: (byte)
            // 0xF0 gives "F0".
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * The current time as a PDF date, for example "D:20240131235959+01'00'". With utc set the
     * time is given in UTC and ends with "Z".
     */
    public static String formatDate(boolean utc) {
        Date now = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "D:" + f.format(now) + "Z";
        }
        // The offset in minutes at this instant, including daylight saving. For example, -330
        // gives "-05'30'".
        int offset = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        int h = offset / 60;
        int m = offset % 60;
        return "D:" + f.format(now) + sign + (h < 10 ? "0" : "") + h + "'" + (m < 10 ? "0" : "") + m + "'";
    }
}
