package com.altero.ipmaster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;

import org.bukkit.Server;

/**
 * Keeps two maps from player ID to address lists, one for addresses seen on join and one for
 * banned addresses. Saves them to two text files in the plugin data folder. Every ban change goes
 * through affect so that it can be undone and redone.
 */
public class IPMFiles {
	
	/*
	CONST VALUES
	*/
	public static final String NEXT = "next_address";
	public static final String ALL_NEXT = "future_addresses";
	public static final String UNIQUE = "_unique";
	
	/*
	DATA
	*/
	/**
	A HashMap using PlayerIDs as keys. The values are String arraylists.
	When a player joins, his uuid is used to add his address to the database.
	**/
	public HashMap<PlayerID, ArrayList<String>> players;
	/**
	A HashMap using PlayerIDs as keys. The values are String arraylists.
	When a player is banned, his address is added to this hashmap.
	**/
	public HashMap<PlayerID, ArrayList<String>> bans;
	
	/**
	Reference to main class.
	**/
	private Master plugin;
	/**
	Reference to the server.
	**/
	private Server server;
	
	/**
	Undo stack.
	**/
	public static Stack<Change> undoStack;
	/**
	Redo stack.
	**/
	public static Stack<Change> redoStack;
	
	/**
	Constructor. Initializes all the HashMaps, passes server reference, etc.
	**/
	public IPMFiles(Master m) {
		this.plugin = m;
		this.server = plugin.getServer();
		
		this.players = new HashMap<PlayerID, ArrayList<String>>();
		this.bans = new HashMap<PlayerID, ArrayList<String>>();
		
		this.undoStack = new Stack<Change>();
		this.redoStack= new Stack<Change>();
	}
	
	/**** UNDO-REDO ****/
	/**
	Undo the last operation.
	**/
	public String undo() {
		// Stack.pop throws EmptyStackException when there is nothing to undo.
		Change change = undoStack.pop();
		return undo(change);
	}
	
	/**
	Redo the last undone operation, taken from the redo stack.
	**/
	public String redo() {
		Change change = redoStack.pop();
		String ret = affect(change, true, false);
		undoStack.add(change);
		return ret;
	}
	
	/**
	Apply the change specified in the params.
	@param verbose When false, returns an empty string. Otherwise, returns a useful string.
	@param undo If true, this operation will be added to the undo stack, and the redo stack emptied.
	**/
	private String affect(Change change, boolean verbose, boolean undo) {
		List<AddressPair> addBan = change.addBan;
		List<AddressPair> removeBan = change.removeBan;
		
		//Add bans
		if(addBan!=null) {
			for(AddressPair pair : addBan) {
				add(pair, bans);
				
				// Flag entries live only in the bans map; JoinEventHandler acts on them when the
				// player joins. Only real addresses reach the server ban list.
				if(!pair.address.contains(NEXT) && !pair.address.contains(ALL_NEXT))
					server.banIP(pair.address);
			}
		}
		//Remove bans
		if(removeBan!=null) {
			for(AddressPair pair : removeBan) {
				remove(pair, bans);
				
				if(!pair.address.contains(NEXT) && !pair.address.contains(ALL_NEXT))
					server.unbanIP(pair.address);
			}
		}
		
		// undo(Change) passes false so a reversal is not pushed back onto the undo stack. redo
		// passes false too, keeping the redo stack, and pushes the change itself.
		if(undo) {
			undoStack.add(change);
			redoStack.clear(); //a new change ends what can be redone
		}
		// With timed saving off, every change rewrites the bans file in overwrite mode. A merging
		// save would reload removed addresses from the file and write them back.
		if(!Master.timedSave && ((addBan!=null) || (removeBan!=null)))
			overwriteBans(); //save if we should be doing that
		if(!verbose) //avoid constructing long strings if possible. performance tweak
			return "";
				
		// Only the add list is reported when both lists are set.
		if(addBan!=null)
			return "Added ban(s): " + list(addBan);
		else if(removeBan!=null)
			return "Removed ban(s): " + list(removeBan);
		else //this is impossible.
			return "Unknown error, may be causing problems; please contact plugin author so this can be fixed.";
	}
	
	/**
	Reverse the change specified in the params. Adds it to the redo stack.
	**/
	private String undo(Change change) {
		//Swap the add and remove lists
		List<AddressPair> swap = change.addBan;
		change.addBan = change.removeBan;
		change.removeBan = swap;
		
		//Affect, but do not add the "undo" to the undoStack
		String ret = affect(change, true, false);
		
		//Restore the add and remove lists to their original state, so the change can be redone.
		swap = change.addBan;
		change.addBan = change.removeBan;
		change.removeBan = swap;
		
		redoStack.add(change);
		
		return ret;
	}
	
	/**
	Add the specified pair to the specified hashmap (players or bans).
	If the address is already there, nothing is done.
	**/
	public void add(AddressPair pair, Map<PlayerID, ArrayList<String>> data) {
		// Duplicates are skipped per player only; the same address may be listed under several
		// players.
		ArrayList<String> addresses = data.get(pair.id);
		
		//New player
		if(addresses==null) {
			addresses = new ArrayList<String>();
			
			addresses.add(pair.address);
			data.put(pair.id, addresses);
		}
		//Existing player; only add if not already on list
		else {
			if(!addresses.contains(pair.address)) {
				addresses.add(pair.address);
			}
		}
	}
	
	/**
	Remove the specified pair from the specified hashmap (players or bans).
	If the address is not there, nothing is done.
	**/
	private void remove(AddressPair pair, Map<PlayerID, ArrayList<String>> data) {
		ArrayList<String> addresses = data.get(pair.id);
		
		if(addresses==null)
			return;
		else {
			addresses.remove(pair.address);
			
			// Drops the player key once the list is empty, so later lookups return null instead of
			// an empty list.
			if(addresses.size()<=0) {
				data.remove(pair.id); //do this to fully remove name if necessary. not vital, but it is good practice.
			}
		}
	}
	
	/**
	List the contents of the given array of AddressPairs to screen, as one string of text.
	The format of each line: {[name of player]: [address]
	**/
	private String list(List<AddressPair> pairs) {
		if(pairs!=null && pairs.size()>0) {
			// Capacity is a hint of about 20 characters per pair; the buffer grows if needed.
			StringBuffer ret = new StringBuffer(pairs.size()*20); //optimization to improve performance. should be fine in most cases.
			AddressPair lastPair = null; //keep track, so can have each line start with the player's name. should improve readability.
			for(AddressPair pair : pairs) {
				if(lastPair==null || !pair.id.equals(lastPair.id)) {
					ret.append(" {" + pair.id.toName() + ": ");
				}
				ret.append(pair.address + ", ");
				lastPair = pair;
			}
			return ret.toString();
		}
		else
			return "Nothing done.";
	}
	
	
	/**** SAVE/LOAD DATA ****/
	/**
	Save all players stats (username-UUID pairs and the addresses they've used) to file.
	**/
	public void savePlayers() {
		save(this.players, "IPMPlayersDatabase.txt", false);
	}
	
	/**
	Save all player bans (username-UUID pairs and the addresses they've used) to file.
	**/
	public void saveBans() {
		save(this.bans, "IPMBansDatabase.txt", false);
	}
	
	/**
	Overwrite bans file. Does not use old hashset.
	**/
	public void overwriteBans() {
		save(this.bans, "IPMBansDatabase.txt", true);
	}
	
	/**
	Overwrite players file. Does not use old hashset.
	**/
	public void overwritePlayers() {
		save(this.players, "IPMPlayersDatabase.txt", true);
	}
	
	/**
	Load player data from file.
	**/
	public void loadPlayers() {
		load(this.players, "IPMPlayersDatabase.txt");
	}
	
	/**
	Load ban data from file.
	**/
	public void loadBans() {
		load(this.bans, "IPMBansDatabase.txt");
	}
	
	/**
	Create files if they do not exist.
	@return Always returns false.
	**/
	public boolean createFiles() {
		boolean ret = false;
		
		try {
			File file = new File(plugin.getDataFolder().getPath() + "/" + "IPMPlayersDatabase.txt");
			
			//If the file doesn't exist, create it
			if (!file.exists()) {
				file.createNewFile();
				// Writes the header into a new empty file so it already has the stored format.
				save(players, "IPMPlayersDatabase.txt", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			File file = new File(plugin.getDataFolder().getPath() + "/" + "IPMBansDatabase.txt");
			
			//If the file doesn't exist, create it
			if (!file.exists()) {
				file.createNewFile();
				save(bans, "IPMBansDatabase.txt", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	Save IP, UUID, and name data to the given file.
	@param overwrite If true, overwrite the data rather than using the old hashmap.
	**/
	private void save(Map<PlayerID, ArrayList<String>> data, String filename, boolean overwrite) {
		// In non-overwrite mode the file is first merged into the map. Entries that exist only in
		// the file survive, but an address removed from memory is read back and saved again. The
		// file is then deleted and rewritten in full.
		try {
			FileOutputStream output = null;
			File file = new File(plugin.getDataFolder().getPath() + "/" + filename);
			
			//If the file doesn't exist, create it
			if (!file.exists()) {
				file.createNewFile();
			}
			
			//We load the previous data first, unless we're overwriting
			if(!overwrite)
				load(data, filename);
			
			//Delete the old file
			if(file.exists())
				file.delete();
			
			//Open the Database, recreate the blank file.
			file.createNewFile();
			output = new FileOutputStream(file.getPath());
			
			//Open the writer
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(output, "UTF-8")));
			
			//Header
			out.println("################################");
			out.println("##  === [ IPMASTER DATA ] === ##");
			out.println("################################");
			out.println("");
			out.println("# Player UUID/name pairs and associated IP addresses.");
			out.println("# Example:");
			out.println("# %38400000-8cf0-11bd-b23e-10b96e4ef00d @joe89263");
			out.println("# {");
			out.println("# 8.8.0.0");
			out.println("# 8.8.8.8");
			out.println("# }");
			out.println("");
			
			//Loop through player list
			for (PlayerID id : data.keySet()) {
				// The record format is read back by load. The UUID runs from after '%' up to the
				// first space, and the name after '@' is ignored on this line. Then one address
				// per line goes between "{" and "}".
				out.println("%" + id.toString() + " @" + id.toName()); //ex: %38400000-8cf0-11bd-b23e-10b96e4ef00d @joe89263
				out.println("{"); //start address block
				ArrayList<String> addresses = data.get(id);
				for(String address : addresses) {
					out.println(address);
				}
				out.println("}"); //end address block
			}
			
			// Starts with '#', so load skips it like any comment.
			out.println("# End marker."); //end marker
			
			//Flush/close
			out.flush();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (Master.showMessages) {
			plugin.getServer().getConsoleSender().sendMessage("[IPMaster] " + filename + " saved to file.");
		}
	}
	
	/**
	Load UUID and name data from the given file to the specified HashMap
	**/
	private void load(Map<PlayerID, ArrayList<String>> data, String filename) {
		try {
			File file = new File(plugin.getDataFolder().getPath() + "/" + filename);
			
			FileInputStream input = new FileInputStream(file.getPath());
			Scanner scanner = new Scanner(input);
			
			//Load all stats data from stats file
			String line = "";
			PlayerID player = null;
			ArrayList<String> addresses = new ArrayList<String>();
			
			//Variables to track when address block has started
			boolean isAddress = false;
			
			int i;
			while (scanner.hasNextLine()) {
				// Lines are not trimmed, so leading whitespace changes how a line is classified.
				line = scanner.nextLine();
				
				//Skip empty lines and comment or marker lines
				if (line.length() > 0 && line.charAt(0) != '#') {
					//Player header line (UUID)
					if(line.charAt(0) == '%') {
						
						// A '%' header must have a space after the UUID; without one, substring
						// throws and loading stops.
						i = line.indexOf(" ");
					
						//Get player uuid/name
						player = PlayerID.fromString(line.substring(1, i));
					}
					//Player header line (name)
					else if(line.charAt(0) == '@') {
						//substring from index 1 to length gains perfect name
						String name = line.substring(1, line.length());
						player = PlayerID.fromName(name);
					}
					//Start of IP address block
					else if (line.charAt(0) == '{') {
						isAddress = true;
						addresses = new ArrayList<String>();
					}
					//End of IP address block
					else if (line.charAt(0) == '}' && isAddress) {
						isAddress = false;
						
						//Merge existing addresses with new addresses; old data should never be forgotten,
						//	except for explicit remove cases.
						ArrayList<String> existingAddresses = data.get(player);
						if(existingAddresses!=null) {
							for(String address : addresses) {
								if(!existingAddresses.contains(address))
									existingAddresses.add(address);
							}
						}
						//When no old addresses to copy over
						else {
							// The block's list is stored directly, so a fresh list must be started
							// below. Otherwise later lines would be added to this player's stored
							// list.
							data.put(player, addresses);
						}
						
						//Empty the address list
						addresses = new ArrayList<String>();
					}
					//Address line inside IP address block
					else if (isAddress) {
						addresses.add(line);
					}
				}
			}
			scanner.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(Master.showMessages) {
			plugin.getServer().getConsoleSender().sendMessage("[IPMaster] " + filename + " loaded from file.");
		}
	}
	
	/**
	Use data from config.yml to configure plugin.
	**/
	public void loadConfig() {
		//Copy defaults, if needed
		plugin.getConfig().options().copyDefaults(true);
		// saveDefaultConfig writes config.yml only if it is missing. reloadConfig then reads the
		// file on disk, so file values win over defaults.
		plugin.saveDefaultConfig();
		plugin.reloadConfig();
		
		//Load config variables
		Master.interval = plugin.getConfig().getInt("timeInterval");
		Master.logPlayers = plugin.getConfig().getBoolean("playerLogging");
		Master.timedSave = plugin.getConfig().getBoolean("timedSave");
		Master.showMessages = plugin.getConfig().getBoolean("showMessages");
		Master.kickMessage = plugin.getConfig().getString("kickMessage");
	}
	
	/**** PLUGIN METHODS ****/
	/**
	Returns true if no players have used the given address except the player specified.
	**/
	public boolean isUniqueAddress(PlayerID id, String address, Map<PlayerID, ArrayList<String>> data) {
		// Exact, case-sensitive string match. Returns true for an empty map or when only the given
		// player has the address. Every value list must be non-null.
		Set<PlayerID> keys = data.keySet();
		ArrayList<String> addresses;
		
		for(PlayerID otherId : keys) {
			if(!id.equals(otherId)) {
				addresses = data.get(otherId);
				
				if(addresses.contains(address))
					return false;
			}
		}
		
		return true;
	}
	
	/**
	Returns a list of addresses the specified player has used that other players have used.
	If withNames is true, the list will be strings with {name @ address}.
	**/
	public LinkedList<String> sharedAddresses(PlayerID id, Map<PlayerID, ArrayList<String>> data, boolean withNames) {
		// One entry per matching (address, other player) pair. For example, an address also used
		// by two others appears twice. With names, otherId is concatenated through toString, so the
		// UUID is shown, not the player name.
		ArrayList<String> addresses = data.get(id);
		LinkedList<String> ret = new LinkedList<String>();
		Set<PlayerID> keys = data.keySet();
		
		if(addresses==null)
			return ret;
		
		for(String address : addresses) {
			for(PlayerID otherId : keys) {
				if(!id.equals(otherId)) {
					ArrayList<String> otherAddresses = data.get(otherId);
					
					if(otherAddresses.contains(address)) {
						if(withNames)
							ret.add(otherId + " @ " + address);
						else
							ret.add(address);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	Unban name's IP addresses; with unique, only those nobody else is banned on.
	**/
	public String fullUnban(PlayerID id, boolean unique) {
		// With unique set, only addresses absent from every other player's ban list are unbanned.
		// An empty result still goes through affect and reports "Nothing done.".
		ArrayList<String> addresses = bans.get(id);
		
		if(addresses==null)
			return "No banned addresses for " + id.toName() + " found.";
		
		ArrayList<AddressPair> temp = new ArrayList<AddressPair>(addresses.size());
		for(String address : addresses) {
			if(!unique)
				temp.add(new AddressPair(id, address));
			else {
				if(isUniqueAddress(id, address, bans))
					temp.add(new AddressPair(id, address));
			}
		}
		
		//Affect
		affect(new Change(null, temp), true, true);
		
		String ret = "Fully unbanned " + id.toName() + ": " + list(temp);
		if(unique)
			ret+= "Only did this for addresses nobody else has been banned on.";
		return ret;
	}
	
	/**
	Ban all possible addresses for a player.
	**/
	public String fullBan(PlayerID id, boolean unique) {
		// With unique set, uniqueness is checked against the join log, not the bans map.
		ArrayList<String> addresses = players.get(id);
		
		if(addresses==null)
			return "No addresses for " + id.toName() + " found.";
		
		ArrayList<AddressPair> temp = new ArrayList<AddressPair>(addresses.size());
		for(String address : addresses) {
			if(!unique)
				temp.add(new AddressPair(id, address));
			else {
				if(isUniqueAddress(id, address, players))
					temp.add(new AddressPair(id, address));
			}
		}
		
		//Affect
		affect(new Change(temp, null), true, true);
		
		String ret = "Fully banned " + id.toName() + ": " + list(temp);
		if(unique)
			ret+= "Only did this for addresses nobody else has used.";
		return ret;
	}
	
	/**
	Ban an IP address for a player.
	**/
	public String ban(PlayerID id, String address) {
		ArrayList<AddressPair> ban = new ArrayList<AddressPair>(1);
		ban.add(new AddressPair(id, address));
		affect(new Change(ban, null), true, true);
		
		return "Banned " + id.toName() + ": " + address;
	}
	
	/**
	Unban an IP address.
	**/
	public String unban(String address) {
		// Matches ignore case and may find the address under several players. Each pair is removed
		// with its stored spelling. With no match the reply is "Removed ban(s): Nothing done.".
		LinkedList<AddressPair> unban = new LinkedList<AddressPair>();
		
		//Search for the address in the ban hashmap
		for(PlayerID id : bans.keySet()) {
			for(String bannedAddress : bans.get(id)) {
				if(address.equalsIgnoreCase(bannedAddress)) {
					unban.add(new AddressPair(id, bannedAddress));
				}
			}
		}
		
		return affect(new Change(null, unban), true, true);
	}
	
	/**
	Check IP addresses used by player, as a string.
	**/
	public String checkAddresses(PlayerID id, boolean unique) {
		ArrayList<String> addresses = players.get(id);
		
		if(addresses==null)
			return "No addresses for " + id.toName() + " found.";
		
		if(!unique)
			return "Addresses used by " + id.toName() + ": " + addresses;
		else {
			ArrayList<String> temp = new ArrayList<String>(addresses.size());
			for(String address : addresses) {
				if(isUniqueAddress(id, address, players))
					temp.add(address);
			}
			return "Addresses used ONLY by " + id.toName() + ": " + temp;
		}
	}
	
	/**
	Check IP addresses banned for player, as a string.
	**/
	public String checkBans(PlayerID id, boolean unique) {
		ArrayList<String> addresses = bans.get(id);
		
		if(addresses==null)
			return "No banned addresses for " + id.toName() + " found.";
		
		if(!unique)
			return "Addresses banned for " + id.toName() + ": " + addresses;
		else {
			ArrayList<String> temp = new ArrayList<String>(addresses.size());
			for(String address : addresses) {
				if(isUniqueAddress(id, address, bans))
					temp.add(address);
			}
			return "Addresses banned ONLY while being used by " + id.toName() + ": " + temp;
		}
	}
	
	/**
	Ban last address, or last unique address, depending on last arg.
	**/
	public String banLastAddress(PlayerID id, boolean unique) {
		// Lists keep first-seen order, so the last element is the most recently first-seen
		// address.
		ArrayList<String> addresses = players.get(id);
		
		if(addresses==null || addresses.size()<=0)
			return "No addresses for " + id.toName() + " found; cannot execute command.";
		
		ArrayList<AddressPair> add;
		if(unique) {
			// The iterator stays bound to this player's list even though the addresses variable is
			// reused below for other players' lists.
			ListIterator<String> i = addresses.listIterator(addresses.size());
			
			//Begin at last address; search towards beginning
			String test = null;
			boolean isUnique = true;
			
			while(i.hasPrevious()) {
				isUnique = true;
				test = i.previous();
				
				//Check whether any other player has used this address
				for(PlayerID otherId : players.keySet()) {
					if(otherId.equals(id))
						continue;
					else {
						addresses = players.get(otherId);
						
						if(addresses.contains(test)) {
							isUnique = false;
							break;
						}
					}
				}
				
				if(isUnique)
					break;
			}
			
			// Reached with isUnique false only when every address was checked and all are shared.
			if(!isUnique) {
				return "No unique addresses for " + id.toName() + " found; cannot execute command.";
			}
			
			add = new ArrayList<AddressPair>(1);
			add.add(new AddressPair(id, test));
		}
		//When unique tag not needed, it is much simpler
		else {
			add = new ArrayList<AddressPair>(1);
			add.add(new AddressPair(id, addresses.get(addresses.size()-1)));
		}
		
		//Execute ban
		return affect(new Change(add, null), true, true);
	}
	
	/**
	List the shared addresses of the specified player.
	**/
	public String checkSharedAddresses(PlayerID id) {
		return "" + sharedAddresses(id, players, true);
	}
	
	/**
	Ban all of the shared addresses of the specified player.
	**/
	public String banSharedAddresses(PlayerID id) {
		// Duplicate addresses from sharedAddresses are harmless to the map because add skips them.
		LinkedList<String> addresses = sharedAddresses(id, players, false);
		ArrayList<AddressPair> banned = new ArrayList<AddressPair>(addresses.size());
		
		for(String address : addresses) {
			banned.add(new AddressPair(id, address));
		}
		
		return affect(new Change(banned, null), true, true);
	}
	
	/**
	Unban all of the shared addresses of the specified player.
	**/
	public String unbanSharedAddresses(PlayerID id) {
		LinkedList<String> addresses = sharedAddresses(id, players, false);
		ArrayList<AddressPair> unbanned = new ArrayList<AddressPair>(addresses.size());
		
		for(String address : addresses) {
			unbanned.add(new AddressPair(id, address));
		}
		
		return affect(new Change(null, unbanned), true, true);
	}
	
	/**
	For the first usage of this plugin. Analyze all banned ips to find out if they already existed.
	@return Returns one of two messages.
	**/
	public String sync() {
		boolean didAnything = false;
		
		// Imports server IP bans that no player's ban list holds, filed under the placeholder ID.
		// It is one Change, so a single undo reverts the whole import.
		Set<String> banned = plugin.getServer().getIPBans();
		ArrayList<AddressPair> addBan = new ArrayList<AddressPair>(banned.size());
		
		//Analyze
		for(String address : banned) {
			boolean contains = false;
			
			for(PlayerID id : bans.keySet()) {
				if(bans.get(id).contains(address)) {
					contains = true;
					break;
				}
			}
			
			if(contains)
				continue;
			else {
				didAnything = true;
				addBan.add(new AddressPair(PlayerID.unknownID(), address));
			}
		}
		
		//Import to memory
		if(!didAnything) {
			return "[IPMaster] No unknown IP bans found in banned-ips file, nothing imported.";
		}
		
		affect(new Change(addBan, null), false, true);
		return "[IPMaster] Unknown IP bans found in banned-ips file. " + 
				"If this is NOT the first time you have used this plugin, it is an error!";
	}
}
