// Stand-in for Create's icon atlas (Create can't be had here): each icon is a 16x16 cell of one texture.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public enum AllIcons implements ScreenElement {
    I_SCROLL, I_CONFIG_BACK, I_CONFIRM, I_CONFIG_PREV, I_CONFIG_NEXT, I_TRASH;
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/icons.png");

    @Override public void render(GuiGraphics g, int x, int y) { g.blit(ATLAS, x, y, ordinal() * 16, 0, 16, 16); }
}
