// Stand-in for Minecraft's CompoundTag (Minecraft can't be had here): named tags, printed as SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void putString(String key, String value) { put(key, new ValueTag(value)); }
    public void putInt(String key, int value) { put(key, new ValueTag(value)); }
    public void putLong(String key, long value) { put(key, new ValueTag(value)); }
    public void putBoolean(String key, boolean value) { put(key, new ValueTag((byte) (value ? 1 : 0))); }
    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        put(key, new ValueTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }
    private Object value(String key) { return tags.get(key) instanceof ValueTag v ? v.value() : null; }
    public String getString(String key) { return value(key) instanceof String s ? s : ""; }
    public int getInt(String key) { return value(key) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String key) { return value(key) instanceof Number n ? n.longValue() : 0; }
    public boolean getBoolean(String key) { return getInt(key) != 0; }
    public boolean hasUUID(String key) { return value(key) instanceof int[] ints && ints.length == 4; }
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("No UUID under " + key);
        int[] v = (int[]) value(key);
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
    /** A missing key gives a new tag that is not attached to this one. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /**
     * Only compound lists have their element type checked, so a list of another type is returned
     * for any requested type, where Minecraft gives an empty list on a type mismatch.
     */
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || type != TAG_COMPOUND || l.get(0) instanceof CompoundTag) ? l : new ListTag();
    }
    /**
     * Equality compares the printed SNBT, where Minecraft compares the tag maps.
     */
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && toString().equals(c.toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        tags.keySet().stream().sorted().forEach(k -> out.add((k.matches("[A-Za-z0-9_.+-]+") ? k : new ValueTag(k).toString()) + ":" + tags.get(k)));
        return out.toString();
    }
}
