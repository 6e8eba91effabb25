/*
 * Gives access to an id and a readable, settable engine mode.
 */
package com.cyvavio.createondemand.demand;

import java.util.UUID;

public interface DemandGauge {
    UUID demandId();

    DemandEngine.Mode demandMode();

    void demandMode(DemandEngine.Mode value);
}
