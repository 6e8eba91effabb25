// Stand-in for Minecraft's font (Minecraft can't be had here): every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }
    public int width(Component text) { return width(text.getString()); }
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }

    /** Wraps at spaces where it can, else mid-word. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        while (width(rest) > width) {
            String head = plainSubstrByWidth(rest, width);
            int cut = head.lastIndexOf(' ') > 0 ? head.lastIndexOf(' ') : Math.max(1, head.length());
            // Each piece keeps only plain text here, whereas Minecraft's split keeps the style on
            // every line.
            lines.add(new FormattedCharSequence(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(new FormattedCharSequence(rest));
        return lines;
    }
}
