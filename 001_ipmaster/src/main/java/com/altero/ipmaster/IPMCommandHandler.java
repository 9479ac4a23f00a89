/*
 * Routes operator commands to IPMFiles and sends each returned string back to the sender. Bukkit
 * calls onCommand for ban-ip, pardon-ip, ipm and ipmaster. The first two are handled directly, and
 * then any command not named ipm or ipmaster returns. For ipm and ipmaster, the first argument
 * picks a subcommand and the rest are its parameters. Each branch checks the parameter count
 * before delegating. Commands that need player logging are refused when logging is off: fullban
 * and checkaddresses test the copy in logPlayers, while the others read Master.logPlayers on every
 * call.
 */
package com.altero.ipmaster;

import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IPMCommandHandler implements CommandExecutor
{
	Master plugin;
	/**
	 * Taken from the plugin once in the constructor; the save branch reads plugin.files instead of
	 * this reference.
	 */
	IPMFiles files;
	boolean logPlayers; //copy of Master.logPlayers taken at construction
	
	/**
	 * These three help lines are sent as separate messages, in this order, by helpCommand.
	 */
	public static final String STANDARD_COMMANDS = "help <command name>, ban <player|address>, unban<player|address>, undo, config <field> <value>, save";
	public static final String BANLOG_COMMANDS = "fullUnban <player> (unique), checkBans <player> (unique), banNextAddress <player>, checkBannedPlayers <IP addres>" ;
	public static final String PLAYERLOG_COMMANDS = "fullBan <player> (unique), checkAddresses <player> (unique), banLastAddress <player>, checkPlayers <IP address>";
	
	
	public IPMCommandHandler (Master instance)
	{
		plugin = instance;
		files = instance.files;
		logPlayers = Master.logPlayers;
	}
	
	/**
	 * Non-operators get no reply and a true result. Returning false from the ban-ip and pardon-ip
	 * argument checks lets Bukkit show that command's usage, while the ipm branches return true
	 * after sending their own error message.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args)
	{
	    if(sender.isOp())
		{
			Server server = sender.getServer();

			if(cmd.getName().equalsIgnoreCase("ban-ip"))
			{
				if(args.length != 1)
				{
					failCommand(sender);
					return false;
				}
				// A match with an online player comes first, so a name resolves to that player's
				// current IP before the argument is tested as an address.
				Player playerTarget = server.getPlayer(args[0]);
				if( playerTarget != null) 
				{
					// Unwraps the player's socket address to its textual IP, for example
					// 203.0.113.7.
					String addressTarget = playerTarget.getAddress().getAddress().getHostAddress();
					sender.sendMessage(files.ban(args[0], addressTarget));
				}
				else if(!args[0].contains(".") || !Character.isDigit(args[0].charAt(0)))
				{
					sender.sendMessage("Player " + args[0] + " is not online.");
				}
				else
					sender.sendMessage(files.ban("unknown_player", args[0]));
					
			}
			else if(cmd.getName().equalsIgnoreCase("pardon-ip"))
			{
				if(args.length != 1)
				{
					failCommand(sender);
					return false;
				}
				sender.sendMessage(files.unban(args[0]));
			}

			// ban-ip and pardon-ip reach this point after their own handling and stop here,
			// because everything below serves only ipm and ipmaster.
			if(!(cmd.getName().equalsIgnoreCase("ipm") || cmd.getName().equalsIgnoreCase("ipmaster")))
				return true;

			// A bare /ipm with no subcommand shows the help text.
			if (args.length <= 0)
			{
				helpCommand(sender);
				return true;
			}
			String secondaryCmd = args[0];
			// Drops the subcommand so that args holds only its parameters; for /ipm undo this
			// gives an empty array.
			args = Arrays.copyOfRange(args, 1, args.length);

			if(secondaryCmd.equalsIgnoreCase("ban"))
			{
				if(args.length != 1)
				{
					failCommand(sender);
					return true;
				}
				// Uses the same player lookup and address test as ban-ip above.
				Player playerTarget = server.getPlayer(args[0]);
				if( playerTarget != null) 
				{
					String addressTarget = playerTarget.getAddress().getAddress().getHostAddress();
					sender.sendMessage(files.ban(args[0], addressTarget));
				}
				else if(!args[0].contains(".") || !Character.isDigit(args[0].charAt(0)))
				{
					sender.sendMessage("Player " + args[0] + " is not online.");
				}
				else
					sender.sendMessage(files.ban("unknown_player", args[0]));
					
			}
			else if(secondaryCmd.equalsIgnoreCase("unban"))
			{
				if(args.length != 1)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.unban(args[0]));
			}
			else if(secondaryCmd.equalsIgnoreCase("fullban"))
			{
				// unique is true only when there are exactly two parameters and the second equals
				// unique, ignoring case. So [Steve, unique] passes, [Steve] passes with unique
				// false, and [Steve, x] fails.
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				// Uses the logging flag copied at construction, so a later change to
				// Master.logPlayers is not seen here.
				if(!logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				sender.sendMessage(files.fullBan(args[0], unique));
			}
			else if(secondaryCmd.equalsIgnoreCase("fullunban"))
			{
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.fullUnban(args[0], unique));
			}
			else if (secondaryCmd.equalsIgnoreCase("checkaddresses"))
			{
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				if(!logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				sender.sendMessage(files.checkAddresses(args[0], unique));
			}
			else if (secondaryCmd.equalsIgnoreCase("checkbans"))
			{
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.checkBans(args[0], unique));
			}
			else if (secondaryCmd.equalsIgnoreCase("banLastAddress"))
			{
				// Checks logging before the arguments, so when logging is off a malformed call
				// gets the locked message rather than the usage message.
				if(!Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.banLastAddress(args[0], unique));
			}
			else if (secondaryCmd.equalsIgnoreCase("banNextAddress"))
			{
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				// Only the unique form needs logging; the plain form runs without it.
				if(unique && !Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				// Passes a fixed marker string in the address slot in place of a real IP, chosen
				// by the unique flag.
				if(!unique)
					sender.sendMessage(files.ban(args[0], "next_address"));
				else
					sender.sendMessage(files.ban(args[0], "next_address_unique"));
			}
			else if (secondaryCmd.equalsIgnoreCase("banFutureAddresses"))
			{
				boolean unique = args.length==2 && args[1].equalsIgnoreCase("unique");
				if(args.length != 1 && !unique)
				{
					failCommand(sender);
					return true;
				}
				if(unique && !Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				// As in banNextAddress, the marker string chosen by unique is passed to ban as the
				// address.
				if(!unique)
					sender.sendMessage(files.ban(args[0], "future_addresses"));
				else
					sender.sendMessage(files.ban(args[0], "future_addresses_unique"));
			}
			else if (secondaryCmd.equalsIgnoreCase("checkSharedAddresses"))
			{
				// Like banLastAddress, the three shared-address commands test logging before the
				// parameter count.
				if(!Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				if(args.length != 1)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.checkSharedAddresses(args[0]));
			}
			else if (secondaryCmd.equalsIgnoreCase("banSharedAddresses"))
			{
				if(!Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				if(args.length != 1)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.banSharedAddresses(args[0]));
			}
			else if (secondaryCmd.equalsIgnoreCase("unbanSharedAddresses"))
			{
				if(!Master.logPlayers)
				{
					lockedCommand(sender);
					return true;
				}
				if(args.length != 1)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.unbanSharedAddresses(args[0]));
			}
			else if (secondaryCmd.equalsIgnoreCase("undo"))
			{
				if(args.length != 0)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.undo());
			}
			else if (secondaryCmd.equalsIgnoreCase("redo"))
			{
				if(args.length != 0)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.redo());
			}
			else if (secondaryCmd.equalsIgnoreCase("save"))
			{
				if(args.length != 0)
				{
					failCommand(sender);
					return true;
				}
				// Writes both the bans and the players and sends the sender no confirmation.
				plugin.files.saveBans();
				plugin.files.savePlayers();
			}
			else if (secondaryCmd.equalsIgnoreCase("sync"))
			{
				if(args.length != 0)
				{
					failCommand(sender);
					return true;
				}
				sender.sendMessage(files.sync());
			}
			else if (secondaryCmd.equalsIgnoreCase("help"))
			{
				if(args.length != 0)
				{
					failCommand(sender);
					return true;
				}
				helpCommand(sender);
			}
			else if (secondaryCmd.equalsIgnoreCase("simulateJoin"))
			{
				if(args.length != 2)
				{
					failCommand(sender);
					return true;
				}
				// Runs the join handler with null as its first argument, taking the player name
				// and the address from the two parameters.
				plugin.joinEventHandler.handlePlayerJoin(null, args[0], args[1]);
			}
			else
				failCommand(sender);
		}
		// Non-operators also end up here, with no message sent.
		return true;
	}

	private void failCommand(CommandSender sender)
	{
		sender.sendMessage("Command not recognized, or it was used with invalid arguments. Type \"/ipm help\" for a list of commands.");
	}
	
	private void lockedCommand(CommandSender sender)
	{
		sender.sendMessage("Command cannot be executed: You must enable player logging to do this.");
	}

	private void helpCommand(CommandSender sender)
	{
		sender.sendMessage(STANDARD_COMMANDS);
		sender.sendMessage(BANLOG_COMMANDS);
		sender.sendMessage(PLAYERLOG_COMMANDS);
	}
}
