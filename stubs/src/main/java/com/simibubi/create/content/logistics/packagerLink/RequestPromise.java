// Stand-in for Create's RequestPromise (Create can't be had here): items a network expects to arrive.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.content.logistics.BigItemStack;

public class RequestPromise {
    public final BigItemStack promisedStack;

    public RequestPromise(BigItemStack promisedStack) { this.promisedStack = promisedStack; }
}
