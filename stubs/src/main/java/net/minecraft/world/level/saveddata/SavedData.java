// Stand-in for Minecraft's SavedData (Minecraft can't be had here): a dirty flag, and the file write that the
// storage calls; the mod's one saved data writes its own file, so the stand-in leaves that write to it.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    public abstract void save(File file, HolderLookup.Provider registries);

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {}
}
