// Stand-in for Minecraft's MutableComponent (Minecraft can't be had here): contents and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * This stub keeps no style, so copy() and getString() deal only with the text and the siblings.
 */
public class MutableComponent implements Component {
    private final Supplier<String> contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(Supplier<String> contents) { this.contents = contents; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    @Override public String getString() { StringBuilder out = new StringBuilder(contents.get()); siblings.forEach(s -> out.append(s.getString())); return out.toString(); }
    @Override public MutableComponent copy() { MutableComponent copy = new MutableComponent(contents); copy.siblings.addAll(siblings); return copy; }
}
