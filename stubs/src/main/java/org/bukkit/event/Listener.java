// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods take events. */
public interface Listener {
}
