// Stand-in for Create's server config (Create can't be had here): plain defaults that a host may change.
package com.simibubi.create.infrastructure.config;

public final class AllConfigs {
    private static final Server SERVER = new Server();

    public static Server server() { return SERVER; }

    public static final class Server { public final Logistics logistics = new Logistics(); }

    public static final class Logistics { public final ConfigInt factoryGaugeTimer = new ConfigInt(100); }

    public static final class ConfigInt {
        private final int value;

        ConfigInt(int value) { this.value = value; }

        public Integer get() { return value; }
    }
}
