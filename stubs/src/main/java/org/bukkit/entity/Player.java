// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
	InetSocketAddress getAddress();

	void kickPlayer(String message);
}
