// Stand-in for Create's FactoryPanelPosition (Create can't be had here): a block and one of its gauge slots.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.core.BlockPos;

public record FactoryPanelPosition(BlockPos pos, FactoryPanelBlock.PanelSlot slot) {}
