// Stand-in for Create's factory gauge screen (Create can't be had here): opened on the client's copy of a gauge.
package com.simibubi.create.content.logistics.factoryBoard;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;

public class FactoryPanelScreen extends AbstractSimiScreen {
    private final FactoryPanelBehaviour behaviour;
    private final boolean restocker;

    public FactoryPanelScreen(FactoryPanelBehaviour behaviour) {
        this.behaviour = behaviour;
        restocker = behaviour.panelBE().restocker;
    }

    @Override
    protected void init() { setWindowSize(192, 110); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.drawString(font, behaviour.getFilter().getHoverName(), guiLeft + 8, guiTop + 8, 0x404040, false);
        super.render(g, mx, my, partial);
    }
}
