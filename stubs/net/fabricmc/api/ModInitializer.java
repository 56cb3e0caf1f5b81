// Stand-in for Fabric Loader's entrypoint type, which no registry here serves; only what the mod uses.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
