/*
 * Rewrites ampersand colour markup as section-sign legacy text: colorize expands six-digit hex
 * colours first and single-character codes second, and component parses that result with a
 * serializer set to the same repeated-x hex layout, so hex colours survive into the Component.
 */
package me.elreren.asLiteTeam.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Renk kodları: {@code &a} gibi kodları ve {@code &#RRGGBB} hex renklerini § kodlarına çevirir.
 */
public final class ColorUtil {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private ColorUtil() {}

    /** Ham (&) ya da zaten çevrilmiş (§) metni § kodlu metne çevirir. */
    public static String colorize(String text) {
        if (text == null) return "";
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder hex = new StringBuilder("§x");
            // For &#12ab34 this builds §x§1§2§a§b§3§4; the built text holds no $ or backslash, so
            // appendReplacement takes it literally.
            for (char c : m.group(1).toCharArray()) hex.append('§').append(c);
            m.appendReplacement(sb, hex.toString());
        }
        m.appendTail(sb);
        // An ampersand before a character outside the class, such as &z, stays as typed.
        return CODE.matcher(sb).replaceAll("§$1");
    }

    /** Renk kodlu metinden Component üretir. */
    public static Component component(String text) {
        return SECTION.deserialize(colorize(text));
    }
}
