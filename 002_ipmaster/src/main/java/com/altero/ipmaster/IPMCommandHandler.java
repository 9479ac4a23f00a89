/*
 * Turns operator commands into calls on IPMFiles and sends the sender whatever text each call
 * returns. The ban-ip and pardon-ip commands stand alone. The ipm and ipmaster commands take a
 * subcommand as their first argument, and it is shifted off the array before dispatch. Commands
 * that need player logging check a flag first. The fullban and checkaddresses branches read the
 * copy taken in the constructor, while the other gated branches read Master.logPlayers when the
 * command runs. A later change to that static therefore reaches only the latter group.
 */
package com.altero.ipmaster;

import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IPMCommandHandler implements CommandExecutor{

	Master plugin;
	/**
	 * Taken from master.files at construction, while the save branch goes through plugin.files
	 * instead.
	 */
	IPMFiles files;
	/**
	 * Snapshot of Master.logPlayers taken when the handler is built; later changes to the static
	 * do not reach it.
	 */
	boolean logPlayers;
	/**
	 * These three strings are sent line by line by helpCommand.
	 */
	public static final String STANDARD_COMMANDS = "help <command name>, ban <player|address>, unban<player|address>, undo, config <field> <value>, save";
	public static final String BANLOG_COMMANDS = "fullUnban <player> (unique), checkBans <player> (unique), banNextAddress <player>, checkBannedPlayers <IP addres>";
	public static final String PLAYERLOG_COMMANDS = "fullBan <player> (unique), checkAddresses <player> (unique), banLastAddress <player>, checkPlayers <IP address>";
	
	public IPMCommandHandler(Master master)
	{
		plugin = master;
		files = master.files;
		logPlayers = Master.logPlayers;
	}
	@Override
	
	public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args)
	{
		// Senders without operator status get true and no message, so Bukkit prints no usage text
		// for them.
		if(sender.isOp())
		{
			Server server = sender.getServer();
			
			
			if(cmd.getName().equalsIgnoreCase("ban-ip")) //Replicates Bukkit IP banning functionality
			{
				// Returning false here makes Bukkit show the command's usage text in addition to
				// the failCommand message.
				if(args.length != 1)
				{
					failCommand(sender);
					return false;
				}
				else
				{
					// An online player is banned by the address of their current connection,
					// together with their ID.
					Player target = server.getPlayer(args[0]);
					if(target != null)
					{
						String address = target.getAddress().getAddress().getHostAddress();
						sender.sendMessage(files.ban(PlayerID.fromPlayer(target), address));
					}
					else if(!args[0].contains(".") || !Character.isDigit(args[0].charAt(0)))
					{
						sender.sendMessage("Player " + args[0] + " is not online.");
					}
					else
					{
						// A raw address is banned with no player attached.
						sender.sendMessage(files.ban(PlayerID.unknownID(), args[0]));
					}
					

				}				
			}
			else if(cmd.getName().equalsIgnoreCase("pardon-ip"))
			{
				if(args.length != 1)
				{
					failCommand(sender);
					return false;
				}
				else
				{
					sender.sendMessage(files.unban(args[0]));
				}
			}
			// After the ban-ip or pardon-ip branch runs, its name fails this test, so it returns
			// here without reaching the subcommand tree.
			if(!cmd.getName().equalsIgnoreCase("ipm") && !cmd.getName().equalsIgnoreCase("ipmaster"))
				return true;
			
			// A bare "/ipm" shows the help text.
			if(args.length <= 0)
			{
				helpCommand(sender);
				return true;
			}
			else
			{
				//Copy to enable argument-shifting.
				String command = args[0];
				// With "/ipm ban Steve", command becomes "ban" and args becomes ["Steve"], so
				// args[0] is always the target below.
				args = Arrays.copyOfRange(args, 1, args.length);
				
				if(command.equalsIgnoreCase("ban")) //Begin main command-tree
				{
					if(args.length != 1)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						// Same lookup as ban-ip, but bad arguments return true, so no Bukkit usage
						// text appears.
						Player target = server.getPlayer(args[0]);
						if(target != null)
						{
							String address = target.getAddress().getAddress().getHostAddress();
							sender.sendMessage(files.ban(PlayerID.fromPlayer(target), address));
						}
						else if(!args[0].contains(".") || !Character.isDigit(args[0].charAt(0)))
						{
							sender.sendMessage("Player " + args[0] + " is not online.");
						}
						else
						{
							sender.sendMessage(files.ban(PlayerID.unknownID(), args[0]));
						}
						

					}		
				}
				else if(command.equalsIgnoreCase("unban"))
				{
					if(args.length != 1)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.unban(args[0]));
					}
				}
				else if(command.equalsIgnoreCase("fullban"))
					
				{
					// "unique" only counts as the second of exactly two arguments:
					// ["Steve","unique"] gives true, while ["Steve","x"] gives false and fails the
					// check below.
					boolean unique = args.length == 2 && args[1].equalsIgnoreCase("unique");
					// Accepts either one argument or a name followed by "unique".
					if(args.length != 1 && !unique) //Too many or too few arguments, invalid command.
					{
						failCommand(sender);
						return true;
					}
					else if(!logPlayers)
					{
						lockedCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.fullBan(PlayerID.fromName(args[0]), unique));
					}
				}
				else if(command.equalsIgnoreCase("fullunban"))
				{
					boolean unique = args.length == 2 && args[1].equalsIgnoreCase("unique");
					
					if(args.length != 1 && !unique) //Too many or too few arguments, incorrect syntax.
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.fullUnban(PlayerID.fromName(args[0]), unique));
					}
				}
				else if(command.equalsIgnoreCase("checkaddresses"))
				{
					boolean unique = args.length == 2 && args[1].equalsIgnoreCase("unique");
					
					if(args.length != 1 && !unique) //Too many or too few arguments
					{
						failCommand(sender);
						return true;
					}
					else if(!logPlayers)
					{
						lockedCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.checkAddresses(PlayerID.fromName(args[0]), unique));
					}
				}
				else if(command.equalsIgnoreCase("checkbans"))
				{
					boolean unique = args.length == 2 && args[1].equalsIgnoreCase("unique");
					
					if(args.length != 1 && !unique)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.checkBans(PlayerID.fromName(args[0]), unique));
					}
				}
				else if(command.equalsIgnoreCase("banLastAddress"))
				{
					// Logging is checked before argument count, so a malformed call gets the
					// locked message while logging is off.
					if(!Master.logPlayers)
					{
						lockedCommand(sender);
						return true;
					}
					boolean unique = args.length == 2 && args[1].equalsIgnoreCase("unique");
					if(args.length != 1 && !unique)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.banLastAddress(PlayerID.fromName(args[0]), unique));
					}
				}
				else if(command.equalsIgnoreCase("banNextAddress"))
				{
					boolean unique = args.length ==2 && args[1].equalsIgnoreCase("unique");
					if(args.length != 1 && !unique) //Too many or too few arguments
					{
						failCommand(sender);
						return true;
					}
					else if(unique && !Master.logPlayers)
					{
						// Only the unique form needs logging; the plain form works without it.
						lockedCommand(sender);
						return true;
					}
					else
					{
						if(!unique)
						{
							// A keyword goes in the address slot instead of an IP, and
							// IPMFiles.ban decides what it means.
							sender.sendMessage(files.ban(PlayerID.fromName(args[0]), "next_address"));
						}
						else
						{
							sender.sendMessage(files.ban(PlayerID.fromName(args[0]), "next_address_unique"));
						}

					}
				}
				else if(command.equalsIgnoreCase("banFutureAddresses"))
				{
					boolean unique = args.length ==2 && args[1].equalsIgnoreCase("unique");
					if(args.length != 1 && !unique) //Too many or too few arguments
					{
						failCommand(sender);
						return true;
					}
					else if(unique && !Master.logPlayers)
					{
						lockedCommand(sender);
						return true;
					}
					else
					{
						if(!unique)
						{
							// Same pattern as banNextAddress, with the future_addresses keywords.
							sender.sendMessage(files.ban(PlayerID.fromName(args[0]), "future_addresses"));
						}
						else
						{
							sender.sendMessage(files.ban(PlayerID.fromName(args[0]), "future_addresses_unique"));
						}

					}
				}
				else if(command.equalsIgnoreCase("checkSharedAddresses"))
				{
					if(!Master.logPlayers)
					{
						lockedCommand(sender);
						return true;
					}
					// These shared-address commands take exactly one player name and have no
					// unique form.
					if(args.length != 1)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.checkSharedAddresses(PlayerID.fromName(args[0])));
					}
				}
				else if(command.equalsIgnoreCase("banSharedAddresses"))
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
					else
					{
						sender.sendMessage(files.banSharedAddresses(PlayerID.fromName(args[0])));
					}
				}
				else if(command.equalsIgnoreCase("unbanSharedAddresses"))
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
					else
					{
						sender.sendMessage(files.unbanSharedAddresses(PlayerID.fromName(args[0])));
					}
				}	
				else if(command.equalsIgnoreCase("undo"))
				{
					if(args.length != 0)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						// Undo and redo take no arguments and report whatever message IPMFiles
						// returns.
						sender.sendMessage(files.undo());
					}
				}
				else if(command.equalsIgnoreCase("redo"))
				{
					if(args.length != 0)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.redo());
					}
				}
				else if(command.equalsIgnoreCase("save"))
				{
					if(args.length != 0)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						// Bans are written before players, and no confirmation is sent to the
						// sender.
						plugin.files.saveBans();
						plugin.files.savePlayers();
					}
				}
				else if(command.equalsIgnoreCase("sync"))
				{
					if(args.length != 0)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						sender.sendMessage(files.sync());
					}
				}
				else if(command.equalsIgnoreCase("help"))
				{
					if(args.length != 0)
					{
						failCommand(sender);
						return true;
					}
					else
					{
						helpCommand(sender);
					}
				}
				else
				{
					// An unknown subcommand still returns true, so only the failCommand text is
					// shown.
					failCommand(sender);
						
				}
				
			}
			return true;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Shared reply for bad syntax or unknown subcommands.
	 */
	private void failCommand(CommandSender sender)
	{
		sender.sendMessage("Command not recognized, or it was used with invalid arguments. Type \"/ipm help\" for a list of commands.");
	}
	/**
	 * Sent when a command needs player logging and logging is off.
	 */
	private void lockedCommand(CommandSender sender)
	{
		sender.sendMessage("Command cannot be executed: You must enable player logging to do this.");
	}
	/**
	 * Sends the three command lists as separate messages.
	 */
	private void helpCommand(CommandSender sender)
	{
		sender.sendMessage(STANDARD_COMMANDS);
		sender.sendMessage(BANLOG_COMMANDS);
		sender.sendMessage(PLAYERLOG_COMMANDS);
	}
}
