// Stand-in for Minecraft's SavedData (Minecraft can't be had here): a dirty flag and a gzipped {data, DataVersion} file.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.neoforged.neoforge.common.IOUtilities;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag envelope = new CompoundTag();
        envelope.put("data", save(new CompoundTag(), registries));
        envelope.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        try { Files.createDirectories(file.toPath().getParent()); IOUtilities.writeNbtCompressed(envelope, file.toPath()); }
        catch (IOException exception) { throw new UncheckedIOException(exception); }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {}
}
