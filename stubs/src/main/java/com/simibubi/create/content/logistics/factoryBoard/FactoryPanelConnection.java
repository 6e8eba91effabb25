// Stand-in for Create's FactoryPanelConnection (Create can't be had here): a link from a gauge, with an amount.
package com.simibubi.create.content.logistics.factoryBoard;

public class FactoryPanelConnection {
    public final FactoryPanelPosition from;
    public int amount;

    public FactoryPanelConnection(FactoryPanelPosition from, int amount) { this.from = from; this.amount = amount; }
}
