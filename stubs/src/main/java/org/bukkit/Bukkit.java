// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit;

/** Holds the running server. */
public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server running) {
		server = running;
	}
}
