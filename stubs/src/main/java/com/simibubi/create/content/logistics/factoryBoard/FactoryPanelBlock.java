// Stand-in for Create's factory panel block (Create can't be had here): the four gauge slots of a block.
package com.simibubi.create.content.logistics.factoryBoard;

public final class FactoryPanelBlock {
    public enum PanelSlot { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
}
