// Stand-in for Minecraft's saved data storage (Minecraft can't be had here): data/<name>.dat in the world.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) { this.folder = folder; this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            Path file = folder.resolve(name + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            // Read failures throw here; Minecraft logs them and uses the constructor.
            try { return factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries); }
            catch (IOException exception) { throw new UncheckedIOException(exception); }
        });
    }

    /**
     * Each subclass's save(File) must check the dirty flag itself, which Minecraft's SavedData
     * does.
     */
    public void save() { cache.forEach((name, data) -> data.save(folder.resolve(name + ".dat").toFile(), registries)); }
}
