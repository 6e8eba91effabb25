// Stand-in for Minecraft's FormattedCharSequence (Minecraft can't be had here): one line of text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
