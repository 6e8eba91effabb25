// Stand-in for Create's logistics network (Create can't be had here): an owner, a lock, promises and packagers.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LogisticsNetwork {
    public UUID owner;
    public boolean locked;
    public final RequestPromiseQueue panelPromises = new RequestPromiseQueue();
    public final List<PackagerBlockEntity> packagers = new ArrayList<>();
}
