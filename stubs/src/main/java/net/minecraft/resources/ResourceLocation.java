// Stand-in for Minecraft's ResourceLocation (Minecraft can't be had here).
package net.minecraft.resources;

public record ResourceLocation(String getNamespace, String getPath) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    /**
     * No characters are checked; Minecraft throws on an invalid namespace or path.
     */
    public static ResourceLocation parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", text) : new ResourceLocation(text.substring(0, colon), text.substring(colon + 1));
    }
    @Override public String toString() { return getNamespace + ":" + getPath; }
}
