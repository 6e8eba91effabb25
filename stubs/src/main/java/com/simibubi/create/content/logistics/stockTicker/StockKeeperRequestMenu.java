// Stand-in for Create's stock keeper menu (Create can't be had here): opened on a stock ticker.
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.AllMenuTypes;
import com.simibubi.create.foundation.gui.menu.MenuBase;

public class StockKeeperRequestMenu extends MenuBase<StockTickerBlockEntity> {
    public StockKeeperRequestMenu(StockTickerBlockEntity ticker) { super(AllMenuTypes.STOCK_KEEPER_REQUEST.get(), ticker); }
}
