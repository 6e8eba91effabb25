// Stand-in for Minecraft's SharedConstants (Minecraft can't be had here): the game's data version.
package net.minecraft;

public final class SharedConstants {
    public static Version getCurrentVersion() { return new Version(3955); }

    public record Version(int getVersion) {
        public Version getDataVersion() { return this; }
    }
}
