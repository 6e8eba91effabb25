// Stand-in for Create's NoShadowFontWrapper (Create can't be had here): the stand-in font draws no shadows anyway.
package com.simibubi.create.content.trains.station;

import net.minecraft.client.gui.Font;

public class NoShadowFontWrapper extends Font {
    public NoShadowFontWrapper(Font wrapped) {}
}
