// Stand-in for NeoForge's IOUtilities (NeoForge can't be had here): writes what NbtIo.readCompressed reads.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;

public final class IOUtilities {
    public static void writeNbtCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(tag.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
