// Stand-in for Minecraft's SNBT parser (Minecraft can't be had here): reads what the tags' toString() writes.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    /**
     * Malformed text throws IllegalArgumentException, or StringIndexOutOfBoundsException for an
     * unclosed quote, where Minecraft throws CommandSyntaxException.
     */
    public static CompoundTag parseTag(String text) {
        TagParser parser = new TagParser(text);
        if (!(parser.value() instanceof CompoundTag tag) || parser.skip() < text.length()) throw new IllegalArgumentException("Not a compound tag: " + text);
        return tag;
    }

    private int skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; return at; }
    private boolean eat(char c) { if (skip() < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
    private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + at + " in " + text); }

    private String word() {
        if (eat('"')) {
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) out.append(c == '\\' ? text.charAt(at++) : c);
            return out.toString();
        }
        int start = skip();
        while (at < text.length() && String.valueOf(text.charAt(at)).matches("[A-Za-z0-9_.+-]")) at++;
        if (start == at) throw new IllegalArgumentException("Expected a value at " + at + " in " + text);
        return text.substring(start, at);
    }

    private Tag value() {
        if (eat('{')) {
            CompoundTag tag = new CompoundTag();
            if (!eat('}')) { do { String key = word(); expect(':'); tag.put(key, value()); } while (eat(',')); expect('}'); }
            return tag;
        }
        if (eat('[')) {
            if (text.startsWith("I;", skip())) {
                at += 2;
                List<Integer> ints = new ArrayList<>();
                if (!eat(']')) { do ints.add(Integer.parseInt(word())); while (eat(',')); expect(']'); }
                return new ValueTag(ints.stream().mapToInt(Integer::intValue).toArray());
            }
            ListTag list = new ListTag();
            if (!eat(']')) { do list.add(value()); while (eat(',')); expect(']'); }
            return list;
        }
        boolean quoted = skip() < text.length() && text.charAt(at) == '"';
        String word = word();
        if (quoted) return new ValueTag(word);
        // Only L, b and plain int numbers get typed; floats, doubles, shorts, true and false stay
        // strings, and single quotes are not read, unlike Minecraft's parser.
        if (word.matches("-?\\d+[Ll]")) return new ValueTag(Long.parseLong(word.substring(0, word.length() - 1)));
        if (word.matches("-?\\d+[Bb]")) return new ValueTag(Byte.parseByte(word.substring(0, word.length() - 1)));
        if (word.matches("-?\\d+")) return new ValueTag(Integer.parseInt(word));
        return new ValueTag(word);
    }
}
