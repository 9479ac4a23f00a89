/*
 * Keeps two in-memory maps from lower-cased player name to address list, one of addresses seen and
 * one of banned addresses, and writes each to its own text file in the plugin data folder. Each
 * ban or unban method here goes through affect. affect updates the bans map, passes real addresses
 * to the server's IP ban list, records the Change for undo and, when timed saving is off, rewrites
 * the bans file. undo and redo replay recorded changes through affect and then repair the stacks
 * it resets.
 */
package com.altero.ipmaster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.bukkit.Server;

public class IPMFiles
{
	public static final String UNKNOWN = "unknown_player";
	/**
	 * A ban entry whose address contains NEXT or ALL_NEXT is never sent to the server. The join
	 * handler turns it into a ban of the address the player joins from: once for NEXT, on every
	 * join for ALL_NEXT. With UNIQUE it does so only for an address no other player has used.
	 */
	public static final String NEXT = "next_address";
	public static final String ALL_NEXT = "future_addresses";
	public static final String UNIQUE = "_unique";

	/**
	 * Keys are lower-cased names and each list keeps insertion order, so its last entry is the
	 * latest address added.
	 */
	public TreeMap<String, ArrayList<String>> players;
	public TreeMap<String, ArrayList<String>> bans;

	private Master plugin;
	private Server server;
	
	/**
	 * Static, yet reassigned by every constructor call; affect replaces redoStack on each call, so
	 * code that must keep it holds the reference first.
	 */
	public static Stack<Change> undoStack;
	public static Stack<Change> redoStack;

	public IPMFiles(Master m)
	{
		plugin = m;
		server = plugin.getServer();
		players = new TreeMap<String, ArrayList<String>>();
		bans = new TreeMap<String, ArrayList<String>>();
		undoStack = new Stack<Change>();
		redoStack = new Stack<Change>();
	}

	/**
	 * Stack.pop throws EmptyStackException when nothing is left, so callers of undo and redo must
	 * check the stack first.
	 */
	public String undo()
	{
		Change change = undoStack.pop();
		return undo(change);
	}

	public String redo()
	{
		Change change = redoStack.pop();
		// affect pushes the change onto undoStack and swaps in an empty redoStack, so the
		// already-popped stack is held here to be put back.
		Stack<Change> redos = redoStack;
		String ret = affect(change);
		redoStack = redos; // a redo keeps the changes still to redo
		return ret;
	}

	/**
	 * Either list may be null; if both are, nothing changes, yet the change is still pushed and
	 * the error text returned. When both are set, the reply names only the added bans.
	 */
	private String affect(Change change)
	{
		List<AddressPair> addBan = change.addBan;
		List<AddressPair> removeBan = change.removeBan;
		if (addBan != null)
		{
			for (AddressPair pair : addBan)
			{
				add(pair, bans);
				if (!(pair.address.contains(NEXT) || pair.address.contains(ALL_NEXT)))
					server.banIP(pair.address);
			}
		}
		if (removeBan != null)
		{
			for (AddressPair pair : removeBan)
			{
				remove(pair, bans);
				if (!(pair.address.contains(NEXT) || pair.address.contains(ALL_NEXT)))
					server.unbanIP(pair.address);
			}
		}
		undoStack.add(change);
		redoStack = new Stack<Change>(); // a new change ends what can be redone
		// Overwriting skips the load step in save, so removals made here reach the file instead of
		// being read back.
		if (!Master.timedSave && (addBan != null || removeBan != null))
			overwriteBans();
		if (addBan != null)
			return "Added ban(s): " + list(addBan);
		else if (removeBan != null)
			return "Removed ban(s): " + list(removeBan);
		return "Unknown error, may be causing problems; please contact plugin author so this can be fixed.";
	}

	private String undo(Change change)
	{
		// apply the change inverted, then restore it and keep it for redo
		List<AddressPair> swap = change.addBan;
		change.addBan = change.removeBan;
		change.removeBan = swap;
		Stack<Change> redos = redoStack;
		String ret = affect(change);
		redoStack = redos;
		undoStack.pop(); // an undo is not itself kept for undo
		swap = change.addBan;
		change.addBan = change.removeBan;
		change.removeBan = swap;
		redoStack.add(change);
		return ret;
	}

	/**
	 * An address already listed under the name is not added again, so repeated joins from one
	 * address leave one entry.
	 */
	public void add(AddressPair pair, Map<String, ArrayList<String>> data)
	{
		ArrayList<String> addresses = data.get(pair.name.toLowerCase());
		if (addresses == null)
		{
			addresses = new ArrayList<String>();
			addresses.add(pair.address);
			data.put(pair.name.toLowerCase(), addresses);
		}
		else
		{
			if (!addresses.contains(pair.address))
				addresses.add(pair.address);
		}
	}

	/**
	 * pair.name is lower-cased to match the keys add stores. The name is dropped once its last
	 * address is gone.
	 */
	private void remove(AddressPair pair, Map<String, ArrayList<String>> data)
	{
		ArrayList<String> addresses = data.get(pair.name.toLowerCase());
		if (addresses == null)
			return;
		addresses.remove(pair.address);
		if (addresses.size() <= 0)
			data.remove(pair.name.toLowerCase());
	}

	/**
	 * A new group opens whenever the name differs, ignoring case, from the previous pair. So
	 * (a,1),(a,2),(b,3) gives " {a: 1, 2,  {b: 3, ", and pairs of one name share a group only when
	 * adjacent.
	 */
	private String list(List<AddressPair> pairs)
	{
		if (pairs != null && pairs.size() > 0)
		{
			StringBuffer ret = new StringBuffer(pairs.size() * 20); // size of pairs times average string length estimate
			AddressPair lastPair = null;
			for(AddressPair pair : pairs)
			{
				if (lastPair == null || !pair.name.equalsIgnoreCase(lastPair.name))
					ret.append(" {" + pair.name + ": ");
				ret.append(pair.address + ", ");
				lastPair = pair;
			}
			return ret.toString();
		}
		else
			return "Nothing done.";
	}

	public void savePlayers()
	{
		save(players, "IPMPlayersDatabase.txt", false);
	}

	public void saveBans()
	{
		save(bans, "IPMBansDatabase.txt", false);
	}

	public void overwriteBans()
	{
		save(bans, "IPMBansDatabase.txt", true);
	}

	public void overwritePlayers()
	{
		save(players, "IPMPlayersDatabase.txt", true);
	}

	public void loadPlayers()
	{
		load(players, "IPMPlayersDatabase.txt");
	}

	public void loadBans()
	{
		load(bans, "IPMBansDatabase.txt");
	}

	public boolean createFiles()
	{
		boolean ret = false;
		try
		{
			File file = new File(plugin.getDataFolder().getPath() + "/IPMPlayersDatabase.txt");
			if (!file.exists())
			{
				file.createNewFile();
				save(players, "IPMPlayersDatabase.txt", true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			File file = new File(plugin.getDataFolder().getPath() + "/IPMBansDatabase.txt");
			if (!file.exists())
			{
				file.createNewFile();
				save(bans, "IPMBansDatabase.txt", true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public void save(TreeMap<String, ArrayList<String>> data, String filename, boolean overwrite)
	{
		FileOutputStream output= null;

		try
		{
			File file = new File(plugin.getDataFolder().getPath() + "/" + filename);
			if(!file.exists())
				file.createNewFile();
			if (!overwrite) load(data, filename);
			if (file.exists()) file.delete();
			file.createNewFile();
			output= new FileOutputStream(file.getPath());
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output, "UTF-8")));
			out.println("################################");
			out.println("##  === [ IPMASTER DATA ] === ##");
			out.println("################################");
			out.println("");
			out.println("# Usernames and associated IP addresses.");
			out.println("# Example:");
			out.println("# @MacSE");
			out.println("# {");
			out.println("# 8.8.0.0");
			out.println("# 8.8.8.8");
			out.println("# }");
			out.println("");

			for (String name : data.keySet())
			{
				out.println("@" + name);
				out.println("{");
				ArrayList<String> addresses = data.get(name);
				for (String address : addresses)
				{
					out.println(address);
				}
				out.println("}");
			}

			if (Master.showMessages)
				plugin.getServer().getConsoleSender().sendMessage(filename + " saved to file.");

			out.flush();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Lines that are empty or start with '#' are skipped. Address lines are gathered only between
	 * '{' and '}', and each '}' merges them under the lower-cased current name, adding only
	 * addresses not yet listed. Loading the same file twice therefore leaves data unchanged.
	 */
	public void load(TreeMap<String, ArrayList<String>> data, String filename)
	{
		if (Master.showMessages)
			plugin.getServer().getConsoleSender().sendMessage(filename + " loaded from file.");

		try
		{
			File file = new File(plugin.getDataFolder().getPath()  + "/" + filename);

			FileInputStream input = new FileInputStream(file.getPath());
			Scanner scanner = new Scanner(input);
			String line = "";
			// A block that comes before any '@' line is stored under this name.
			String name = "error";
			ArrayList<String> addresses = new ArrayList<String>();
			boolean isAddress = false;

			while(scanner.hasNextLine())
			{
				line = scanner.nextLine();
				if (line.length() > 0 && line.charAt(0) != '#')
				{
					if (line.charAt(0) == '@')
					{
						name = line.substring(1, line.length());
					}
					else if (line.charAt(0) == '{')
					{
						isAddress = true;
					}
					else if (line.charAt(0) == '}')
					{
						isAddress = false;
						ArrayList<String> existingAddresses = data.get(name.toLowerCase());
						if (existingAddresses != null)
						{
							for (String address : addresses)
								if (!existingAddresses.contains(address))
									existingAddresses.add(address);
						}
						else
							data.put(name.toLowerCase(), addresses);
						// A fresh list is needed here, because the previous one may now be held by
						// data.
						addresses = new ArrayList<String>();
					}
					else if (isAddress)
					{
						addresses.add(line);
					}
				}
			}
			scanner.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
	 * rereads the file before the static settings in Master are taken from it.
	 */
	public void loadConfig()
	{
		plugin.getConfig().options().copyDefaults(true);
		plugin.saveDefaultConfig();
		plugin.reloadConfig();

		Master.interval = plugin.getConfig().getInt("timeInterval");
		Master.logPlayers = plugin.getConfig().getBoolean("playerLogging");
		Master.timedSave = plugin.getConfig().getBoolean("timedSave");
		Master.showMessages = plugin.getConfig().getBoolean("showMessages");
		Master.kickMessage = plugin.getConfig().getString("kickMessage");
	}

	public boolean isUniqueAddress(String name, String address, TreeMap<String, ArrayList<String>> data)
	{
		name = name.toLowerCase();
		Set<String> keys = data.keySet();
		for (String otherName : keys)
		{
			if (!name.equalsIgnoreCase(otherName))
			{
				ArrayList<String> addresses = data.get(otherName);
				if (addresses.contains(address))
					return false;
			}
		}
		return true;
	}

	/**
	 * Gives one entry per other name that also has each of this name's addresses, so an address
	 * shared with two players appears twice. An unknown name yields an empty list.
	 */
	public LinkedList<String> sharedAddresses(String name, TreeMap<String, ArrayList<String>> data, boolean withNames)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = data.get(name);
		LinkedList<String> ret = new LinkedList<String>();
		Set<String> keys = data.keySet();
		if (addresses == null)
			return ret;
		for (String address : addresses)
		{
			for (String otherName : keys)
			{
				if (!name.equalsIgnoreCase(otherName))
				{
					ArrayList<String> otherAddresses = data.get(otherName);
					if (otherAddresses.contains(address))
					{
						if (withNames)
							ret.add(otherName + " @ " + address);
						else
							ret.add(address);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Pairs are collected into temp before affect runs, because removing from bans shrinks the
	 * very list being iterated. They are applied in one Change, so one undo reverses them all.
	 * Even an empty selection is pushed for undo.
	 */
	public String fullUnban(String name, boolean unique)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = this.bans.get(name);
		if (addresses == null)
			return "No banned addresses for " + name + " found.";
		ArrayList<AddressPair> temp = new ArrayList<AddressPair>(addresses.size());
		for (String address : addresses)
		{
			if (!unique)
				temp.add(new AddressPair(name, address));
			else if (isUniqueAddress(name, address, this.bans))
				temp.add(new AddressPair(name, address));
		}
		affect(new Change(null, temp));
		String ret = "Fully unbanned " + name + ": " + list(temp);
		if (unique)
			ret += "Only did this for addresses nobody else has been banned on.";
		return ret;
	}

	/**
	 * Same selection as fullUnban, but drawn from players, where unique means no other player has
	 * used the address.
	 */
	public String fullBan(String name, boolean unique)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = this.players.get(name);
		if (addresses == null)
			return "No addresses for " + name + " found.";
		ArrayList<AddressPair> temp = new ArrayList<AddressPair>(addresses.size());
		for (String address : addresses)
		{
			if (!unique)
				temp.add(new AddressPair(name, address));
			else if (isUniqueAddress(name, address, this.players))
				temp.add(new AddressPair(name, address));
		}
		affect(new Change(temp, null));
		String ret = "Fully banned " + name + ": " + list(temp);
		if (unique)
			ret += "Only did this for addresses nobody else has used.";
		return ret;
	}

	public String ban(String name, String address)
	{
		ArrayList<AddressPair> ban = new ArrayList<AddressPair>(1);
		ban.add(new AddressPair(name, address));
		affect(new Change(ban, null));
		return "Banned " + name + ": " + address;
	}

	/**
	 * The pairs are gathered before affect runs, since remove can drop a key from bans while its
	 * keys are being looped over. An address nobody has banned gives an empty Change.
	 */
	public String unban(String address)
	{
		LinkedList<AddressPair> unban = new LinkedList<AddressPair>();
		for (String name : bans.keySet())
		{
			for (String bannedAddress : bans.get(name))
			{
				if (address.equalsIgnoreCase(bannedAddress))
					unban.add(new AddressPair(name, bannedAddress));
			}
		}
		return affect(new Change(null, unban));
	}

	public String checkAddresses(String name, boolean unique)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = this.players.get(name);
		if (addresses == null)
			return "No addresses for " + name + " found.";
		
		if (!unique)
			return "Addresses used by " + name + ": " + addresses;
		else
		{
			ArrayList<String> temp = new ArrayList<String>(addresses.size());
			for (String address : addresses)
			{
				if (isUniqueAddress(name, address, this.players))
					temp.add(address);
			}
			return "Addresses used ONLY by " + name + ": " + temp;
		}
	}

	public String checkBans(String name, boolean unique)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = this.bans.get(name);
		if (addresses == null)
			return "No banned addresses for " + name + " found.";
		
		if (!unique)
			return "Addresses banned for " + name + ": " + addresses;
		else
		{
			ArrayList<String> temp = new ArrayList<String>(addresses.size());
			for (String address : addresses)
			{
				if (isUniqueAddress(name, address, this.bans))
					temp.add(address);
			}
			return "Addresses banned ONLY while being used by " + name + ": " + temp;
		}
	}

	/**
	 * Example: alice has [A, B, C], C is also used by bob and B by nobody else. With unique set,
	 * the backward walk skips C and bans B; without it, C is banned.
	 */
	public String banLastAddress(String name, boolean unique)
	{
		name = name.toLowerCase();
		ArrayList<String> addresses = players.get(name);
		if (addresses == null || addresses.size() <= 0)
			return "No addresses for " + name + " found; cannot execute command.";
		ArrayList<AddressPair> add;
		if (unique)
		{
			// walk backwards from the most recent address
			ListIterator<String> i = addresses.listIterator(addresses.size());
			String test = null;
			boolean isUnique = true;
			while (i.hasPrevious())
			{
				isUnique = true;
				test = i.previous();
				for (String otherName : players.keySet())
				{
					if (otherName.equalsIgnoreCase(name))
						continue;
					// addresses is reused for the other player's list here; the iterator keeps
					// walking the name's own list.
					addresses = players.get(otherName);
					if (addresses.contains(test))
					{
						isUnique = false;
						break;
					}
				}
				if (isUnique)
					break;
			}
			if (!isUnique)
				return "No unique addresses for " + name + " found; cannot execute command.";
			add = new ArrayList<AddressPair>(1);
			add.add(new AddressPair(name, test));
		}
		else
		{
			add = new ArrayList<AddressPair>(1);
			add.add(new AddressPair(name, addresses.get(addresses.size() - 1)));
		}
		return affect(new Change(add, null));
	}

	public String checkSharedAddresses(String name)
	{
		return "" + sharedAddresses(name, players, true);
	}

	/**
	 * An address shared with several players comes once per player. add keeps one entry per name,
	 * but banIP runs for each occurrence.
	 */
	public String banSharedAddresses(String name)
	{
		LinkedList<String> addresses = sharedAddresses(name, players, false);
		ArrayList<AddressPair> banned = new ArrayList<AddressPair>(addresses.size());
		for (String address : addresses)
		{
			banned.add(new AddressPair(name, address));
		}
		return affect(new Change(banned, null));
	}

	/**
	 * Only the entries under this name leave the bans map, though server.unbanIP is called for
	 * every address.
	 */
	public String unbanSharedAddresses(String name)
	{
		LinkedList<String> addresses = sharedAddresses(name, players, false);
		ArrayList<AddressPair> unbanned = new ArrayList<AddressPair>(addresses.size());
		for (String address : addresses)
		{
			unbanned.add(new AddressPair(name, address));
		}
		return affect(new Change(null, unbanned));
	}

	/**
	 * Imports server bans the bans map lacks. The name passed is compared like any other, so
	 * unless it is itself a key every stored ban is checked. Matches are stored under UNKNOWN
	 * through affect, which also passes them to banIP again.
	 */
	public String sync()
	{
		Set<String> banned = plugin.getServer().getIPBans();
		boolean didAnything = false;
		ArrayList<AddressPair> addBan = new ArrayList<AddressPair>(banned.size());
		for (String address : banned)
		{
			if (isUniqueAddress("%invalid player", address, this.bans))
			{
				didAnything = true;
				addBan.add(new AddressPair(UNKNOWN, address));
			}
		}
		if (didAnything)
			return "[IPMaster] Unknown IP bans found in banned-ips.txt: " + affect(new Change(addBan, null)) + ". If this is the first time you have used this plugin, it is an error.";
		else
			return "[IPMaster] No unknown IP bans found in banned-ips.txt, nothing imported.";
	}
}
