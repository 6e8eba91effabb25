// Stand-in for Minecraft's RenderSystem (Minecraft can't be had here): there is no renderer, so setting the colour does nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static void setShaderColor(float r, float g, float b, float a) {}
}
