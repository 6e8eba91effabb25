// Stand-in for Minecraft's text component (Minecraft can't be had here).
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(() -> Language.format(key, args)); }

    static MutableComponent literal(String text) { return new MutableComponent(() -> text); }

    static MutableComponent empty() { return literal(""); }
}
