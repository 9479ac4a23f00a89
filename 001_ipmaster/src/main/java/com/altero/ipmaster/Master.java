/*
 * Plugin entry point: on enable it reads the config into the static settings, makes sure both
 * database files exist and loads them. It then routes the ban-ip, pardon-ip and ipm commands to
 * one handler, imports unknown server bans and listens for joins. The config must be read first,
 * since later steps read logPlayers, showMessages and timedSave.
 */
package com.altero.ipmaster;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class Master extends JavaPlugin
{
	public static Logger log;

	public IPMFiles files;
	public IPMCommandHandler commandHandler;
	public JoinEventHandler joinEventHandler;

	public static boolean logPlayers = true;
	public static boolean timedSave = false;
	public static boolean showMessages = true;
	public static int interval = 10;
	public static String kickMessage = "You have been banned from this server.";

	@Override
	public void onEnable()
	{
		files = new IPMFiles(this);
		files.loadConfig();
		files.createFiles();

		if (logPlayers)
			files.loadPlayers();
		files.loadBans();

		log = getServer().getLogger();

		commandHandler = new IPMCommandHandler(this);
		getCommand("ban-ip").setExecutor(commandHandler);
		getCommand("pardon-ip").setExecutor(commandHandler);
		getCommand("ipm").setExecutor(commandHandler);

		getServer().getConsoleSender().sendMessage(files.sync());

		joinEventHandler = new JoinEventHandler(this);
		getServer().getPluginManager().registerEvents(joinEventHandler, this);

		// Timed saves overwrite: a merging save would bring back what was removed.
		if (timedSave)
			getServer().getScheduler().scheduleSyncRepeatingTask(this, () -> {
				files.overwriteBans();
				if (logPlayers)
					files.overwritePlayers();
			}, interval * 1200L, interval * 1200L); // minutes in ticks of 1/20 s
	}

	@Override
	public void onDisable()
	{
		// These saves merge, so each file is loaded back into its map before being rewritten.
		files.saveBans();
		if (logPlayers)
			files.savePlayers();
	}

}
