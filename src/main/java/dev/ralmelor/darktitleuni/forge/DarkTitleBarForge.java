/*
 * Forge mod class under the shared mod id; its constructor starts the shared bootstrap.
 */
package dev.ralmelor.darktitleuni.forge;

import dev.ralmelor.darktitleuni.Bootstrap;

import net.minecraftforge.fml.common.Mod;

@Mod(Bootstrap.MOD_ID)
public final class DarkTitleBarForge {
    public DarkTitleBarForge() {
        Bootstrap.start("forge");
    }
}
