// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.command;

public interface CommandExecutor {
	/** Returning false has the server print the command's usage. */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
