// Stand-in for Create's address box (Create can't be had here): a text box for a package address.
package com.simibubi.create.content.logistics;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class AddressEditBox extends EditBox {
    public AddressEditBox(Font font, int x, int y, int width, int height) { super(font, x, y, width, height, Component.empty()); }
}
