package com.renridor.primareairable.util;

import android.text.Html;
import android.text.TextUtils;

public class HtmlTextUtil {

    /**
     * Decodes entities and markup such as "&amp;amp;" in texts from the web service. Line breaks
     * are kept, and null gives "".
     */
    @SuppressWarnings("deprecation")
    public static String decodeHtml(String text) {
        if (text == null) {
            return "";
        }
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = Html.fromHtml(lines[i]).toString().trim();
        }
        return TextUtils.join("\n", lines);
    }
}
