// Stand-in for Create's GUI textures (Create can't be had here): a region of a texture sheet.
package com.simibubi.create.foundation.gui;

import net.minecraft.resources.ResourceLocation;

public enum AllGuiTextures {
    SCHEDULE("schedule", 0, 0, 256, 226);

    public final ResourceLocation location;
    private final int startX, startY, width, height;

    AllGuiTextures(String sheet, int startX, int startY, int width, int height) {
        location = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/" + sheet + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public int getStartX() { return startX; }
    public int getStartY() { return startY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
