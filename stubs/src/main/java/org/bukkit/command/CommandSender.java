// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
	boolean isOp();

	Server getServer();

	void sendMessage(String message);
}
