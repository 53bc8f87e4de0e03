// Stand-in for Minecraft's Font: measures text at a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Each wrapped line becomes plain text, so styles are lost, while the game's split keeps
        // each line's formatting.
        return splitIgnoringLanguage(text, maxWidth).stream()
                .map(line -> new FormattedCharSequence(line.getString())).toList();
    }

    /** Word-wraps the text into lines no wider than maxWidth. */
    public List<FormattedText> splitIgnoringLanguage(FormattedText text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > chars) {
                    if (!line.isEmpty()) { lines.add(FormattedText.of(line.toString())); line.setLength(0); }
                    lines.add(FormattedText.of(word.substring(0, chars)));
                    word = word.substring(chars);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > chars) {
                    lines.add(FormattedText.of(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedText.of(line.toString()));
        }
        return lines;
    }
}
