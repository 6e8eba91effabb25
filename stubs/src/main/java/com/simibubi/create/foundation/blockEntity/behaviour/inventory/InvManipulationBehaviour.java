// Stand-in for Create's inventory behaviour (Create can't be had here): the inventory a packager draws from.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.content.logistics.packager.IdentifiedInventory;

public final class InvManipulationBehaviour {
    private final IdentifiedInventory inventory;

    public InvManipulationBehaviour(IdentifiedInventory inventory) { this.inventory = inventory; }

    public IdentifiedInventory getIdentifiedInventory() { return inventory; }
}
