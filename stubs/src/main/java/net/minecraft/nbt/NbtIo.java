// Stand-in for Minecraft's NBT file reader (Minecraft can't be had here): files are gzipped SNBT.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return TagParser.parseTag(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException malformed) {
            throw new IOException("Malformed NBT in " + file, malformed);
        }
    }
}
