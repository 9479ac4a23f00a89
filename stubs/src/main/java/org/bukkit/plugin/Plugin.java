// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.plugin;

/** A plugin, as the server's registries take it. */
public interface Plugin {
}
