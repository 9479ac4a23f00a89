package com.altero.ipmaster;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
Signifies the unique ID of an online or offline player. UUID is used when possible, else a fixed
	placeholder UUID is used.
**/
public class PlayerID {
	/**
	 * Equality and hash depend only on the UUID, which is what the maps key on.
	 */
	private UUID uuid;
	
	public PlayerID(UUID u) {
		// A null UUID is replaced with the fixed placeholder ID.
		if(u==null)
			this.uuid = unknownID().uuid;
		else
			this.uuid = u;
	}
	
	/**
	Get UUID from player, then create PlayerID off of it.
	**/
	public static PlayerID fromPlayer(Player p) {
		return new PlayerID(p.getUniqueId());
	}
	
	/**
	Constructs a PlayerID from the UUID string.
	**/
	public static PlayerID fromString(String str) {
		// Parses the text written after '%' by save. A malformed string throws
		// IllegalArgumentException from UUID.fromString.
		return new PlayerID(UUID.fromString(str));
	}
	
	/**
	Create PlayerID off of the name given.
	**/
	public static PlayerID fromName(String name) {
		//Get Player or OfflinePlayer, in that order.
		OfflinePlayer player = Bukkit.getServer().getPlayer(name);
		
		if(player==null)
			player = Bukkit.getServer().getOfflinePlayer(name);
		
		return new PlayerID(player.getUniqueId());
	}
	
	/**
	Return the fixed ID used for unknown players: 38400000-8cf0-11bd-b23e-10b96e4ef00d.
	**/
	public static PlayerID unknownID() {
		// The same placeholder appears in the data file header example and is used for bans
		// imported by sync.
		return new PlayerID(UUID.fromString("38400000-8cf0-11bd-b23e-10b96e4ef00d"));
	}
	
	@Override
	public String toString() {
		// The UUID text is what save writes after '%' and fromString parses back.
		return uuid.toString();
	}
	
	public String toName() {
		//Get Player or OfflinePlayer, in that order.
		OfflinePlayer player = Bukkit.getServer().getPlayer(uuid);
		
		if(player==null)
			player = Bukkit.getServer().getOfflinePlayer(uuid);
		
		if(player==null)
			return null;
		
		return player.getName();
	}
	
	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof PlayerID))
			return false;
		
		return ((PlayerID) other).uuid.equals(this.uuid);
	}
}
