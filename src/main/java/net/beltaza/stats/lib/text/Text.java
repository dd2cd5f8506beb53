/*
 * Text helpers for messages and menus: & colour codes into Minecraft's section-sign codes, and
 * %key% placeholders filled from a map.
 */
package net.beltaza.stats.lib.text;

import java.util.Map;

/**
 * Colour codes and placeholders.
 */
public final class Text {

    /** The characters that may follow & to form a colour or format code. */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private Text() {
    }

    /** Turns {@code &c}, {@code &l} ... into {@code §c}, {@code §l}; any other & stays. */
    public static String chat(String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == '&' && CODES.indexOf(c[i + 1]) >= 0) c[i] = '§';
        }
        return new String(c);
    }

    /** Replaces each {@code %key%} with its value; unknown placeholders stay as they are. */
    public static String apply(String text, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            text = text.replace("%" + e.getKey() + "%", e.getValue());
        }
        return text;
    }
}
