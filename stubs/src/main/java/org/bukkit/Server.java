// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Logger getLogger();

	CommandSender getConsoleSender();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	/** The online player of that name, ignoring case, or null. */
	Player getPlayer(String name);

	/** The online player with that ID, or null. */
	Player getPlayer(UUID id);

	/** Never null: a player unknown to the server is made from the name. */
	OfflinePlayer getOfflinePlayer(String name);

	/** Never null; the name is null when the server has never seen the ID. */
	OfflinePlayer getOfflinePlayer(UUID id);

	void banIP(String address);

	void unbanIP(String address);

	Set<String> getIPBans();
}
