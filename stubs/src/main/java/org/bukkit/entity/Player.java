// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** An online player, who can also send commands. */
public interface Player extends OfflinePlayer, CommandSender {
	InetSocketAddress getAddress();

	void kickPlayer(String message);
}
