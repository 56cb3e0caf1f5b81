/*
 * Fabric entrypoint that hands startup to the shared bootstrap, labelling the loader as fabric.
 */
package dev.ralmelor.darktitleuni.fabric;

import dev.ralmelor.darktitleuni.Bootstrap;

import net.fabricmc.api.ModInitializer;

public final class DarkTitleBarFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Bootstrap.start("fabric");
    }
}
