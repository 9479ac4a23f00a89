package com.altero.ipmaster;

import java.util.ArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Logs each joining player's address and applies pending NEXT/ALL_NEXT ban flags.
 */
public class JoinEventHandler implements Listener {
	private Master plugin;
	
	public JoinEventHandler(Master m) {
		this.plugin = m;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent evt) {
		Player player = evt.getPlayer();
		handlePlayerJoin(
				player,
				PlayerID.fromPlayer(player),
				player.getAddress().getAddress().getHostAddress());
		return;
	}
	
	/**
	Handles a player join; a null player means the join is simulated.
	**/
	public void handlePlayerJoin(Player player, PlayerID id, String address) {
		if(player==null) {
			System.out.println("IPMaster simulating player join...");
		}
		
		//Log player join
		if(Master.logPlayers) {
			plugin.files.add(new AddressPair(id, address), plugin.files.players);
			
			if(!Master.timedSave)
				plugin.files.overwritePlayers(); //save if we should be doing that
		}
		
		//Get bans; try to find one that will be affected by this join
		ArrayList<String> bans = plugin.files.bans.get(id);
		
		if(bans==null)
			return;
		
		//Search to find something
		String test = null;
		boolean unique;
		// Walking backwards keeps bans.remove(i) from shifting unvisited entries. An address
		// appended by ban lands at the end, past the indices still to visit.
		for(int i=bans.size()-1; i>=0; i--) {
			test = bans.get(i);
			
			//Check for #next flags and ban them.
			if(test.contains(IPMFiles.ALL_NEXT) || test.contains(IPMFiles.NEXT)) {
				//Is unique?
				unique = test.contains(IPMFiles.UNIQUE);
				
				//Time to ban the IP so they never use it again!
				if(!unique) {
					plugin.files.ban(id, address);
					if(player!=null) //null when simulated
						player.kickPlayer(Master.kickMessage);
					plugin.getServer().getConsoleSender().sendMessage(id + " kicked and IP-banned.");
				}
				else if(Master.logPlayers) {
					//Only do this if no other player has used this IP
					if(plugin.files.isUniqueAddress(id, address, plugin.files.players)) {
						plugin.files.ban(id, address);
						if(player!=null)
							player.kickPlayer(Master.kickMessage);
						plugin.getServer().getConsoleSender().sendMessage(id + " kicked and IP-banned.");
					}
				}
				else //Obviously, if we don't log players, we can proceed no further!
					return;
				
				//A next_address flag is used only once, so remove it now.
				if(test.contains(IPMFiles.NEXT)) {
					bans.remove(i); //removes the next_address entry
					plugin.files.overwriteBans(); //save the removal right away
				}
			}
		}
		
		//Cleanup
		if(bans.size()<=0) {
			//The player's address set is empty, and we can get rid of his entire banned addresses entry.
			plugin.files.bans.remove(id);
		}
	}
}
