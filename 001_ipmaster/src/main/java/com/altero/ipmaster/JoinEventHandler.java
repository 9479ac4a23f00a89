/*
 * Listens for joins, records the joining address when logging is on, then acts on the marker
 * entries in that player's ban list. A marker bans and kicks the player on the address just used;
 * its unique form does so only if no other player has used that address. Markers without the
 * future text are consumed after one join. A null player simulates a join without kicking anyone.
 */
package com.altero.ipmaster;

import java.util.ArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinEventHandler implements Listener
{
	private Master plugin;

	public JoinEventHandler(Master m)
	{
		plugin = m;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent evt)
	{
		Player player = evt.getPlayer();
		handlePlayerJoin(player, player.getName(), player.getAddress().getAddress().getHostAddress());
	}

	public void handlePlayerJoin(Player player, String name, String address)
	{
		if (player == null) System.out.println("IPMaster simulating player join...");

		if (Master.logPlayers)
		{
			plugin.files.add(new AddressPair(name, address), plugin.files.players);
			if (!Master.timedSave)
				plugin.files.overwritePlayers();
		}

		// ban entries are stored under lower-case names
		ArrayList<String> bans = plugin.files.bans.get(name.toLowerCase());
		if (bans == null)
			return;
		String test = null;
		boolean unique;

		// The walk goes backward so that removing entry i, and ban appending the new address to
		// this same list, leave the entries still to visit at their indexes.
		for (int i = bans.size() - 1; i >= 0; i--)
		{
			test = bans.get(i);
			if (test.contains(IPMFiles.ALL_NEXT) || test.contains(IPMFiles.NEXT))
			{
				unique = test.contains(IPMFiles.UNIQUE);
				if(!unique)
				{
					plugin.files.ban(name, address);
					if (player != null) // null when simulated
						player.kickPlayer(Master.kickMessage);
					plugin.getServer().getConsoleSender().sendMessage(name + " kicked and IP-banned.");
				}
				else
				{
					// Uniqueness is judged against players, which is loaded and updated only while
					// logging is on. Returning here leaves this marker and the ones before it in
					// place.
					if (!Master.logPlayers)
						return;
					if (plugin.files.isUniqueAddress(name, address, plugin.files.players))
					{
						plugin.files.ban(name, address);
						if (player != null)
							player.kickPlayer(Master.kickMessage);
						plugin.getServer().getConsoleSender().sendMessage(name + " kicked and IP-banned.");
					}
				}

				// doesn't apply to all future logins
				if(!test.contains(IPMFiles.ALL_NEXT))
				{
					bans.remove(i);
					plugin.files.overwriteBans();
				}
			}
		}
		if (bans.size() <= 0)
			plugin.files.bans.remove(name.toLowerCase());
	}
}
