/*
 * NeoForge mod class under the shared mod id; its constructor starts the shared bootstrap.
 */
package dev.ralmelor.darktitleuni.neoforge;

import dev.ralmelor.darktitleuni.Bootstrap;

import net.neoforged.fml.common.Mod;

@Mod(Bootstrap.MOD_ID)
public final class DarkTitleBarNeoForge {
    public DarkTitleBarNeoForge() {
        Bootstrap.start("neoforge");
    }
}
