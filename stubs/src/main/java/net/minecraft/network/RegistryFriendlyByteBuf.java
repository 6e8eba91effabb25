// Stand-in for Minecraft's network buffer (Minecraft can't be had here): bytes written, then read back in order.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    public RegistryFriendlyByteBuf writeNbt(Tag tag) {
        try {
            byte[] text = tag == null ? new byte[0] : tag.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(tag == null ? -1 : text.length);
            out.write(text);
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
        return this;
    }

    /** Null for a tag written as null, or one that does not parse. */
    public CompoundTag readNbt() {
        try {
            if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            int length = in.readInt();
            return length < 0 ? null : TagParser.parseTag(new String(in.readNBytes(length), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException exception) { return null; }
    }
}
