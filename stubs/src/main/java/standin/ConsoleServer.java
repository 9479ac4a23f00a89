// Stand-in for the Minecraft server that loads the plugin: a console host, not a game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts one plugin, from its jar or a folder of its classes, in a server folder, and reads console
 * lines: a plugin command, "join NAME ADDRESS", "as NAME COMMAND..." (an online player, not an op,
 * types a command), or "stop". IP bans live in banned-ips.txt there.
 */
public class ConsoleServer implements Server {
	private final PrintStream out;
	private final File banFile;
	private final Set<String> ipBans = new LinkedHashSet<>();
	private final Map<String, PluginCommand> commands = new HashMap<>(); // by name and alias
	private final Map<UUID, String> names = new HashMap<>(); // every name the server has seen
	private final Map<UUID, Player> online = new HashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final JavaPlugin plugin;
	private final CommandSender console = new CommandSender() {
		public boolean isOp() {
			return true;
		}

		public Server getServer() {
			return ConsoleServer.this;
		}

		public void sendMessage(String message) {
			out.println(message);
		}
	};

	/** Makes itself Bukkit's server and enables the plugin. */
	public ConsoleServer(File folder, File pluginFile, PrintStream out) throws Exception {
		this.out = out;
		banFile = new File(folder, "banned-ips.txt");
		if (banFile.exists())
			for (String line : Files.readAllLines(banFile.toPath()))
				if (!line.isBlank())
					ipBans.add(line.trim());
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
			Map<String, Object> info = entry.getValue() == null ? Map.of() : entry.getValue();
			PluginCommand command = new PluginCommand(entry.getKey(), (String) info.getOrDefault("usage", ""));
			commands.put(entry.getKey().toLowerCase(), command);
			for (Object alias : (List<?>) info.getOrDefault("aliases", List.of()))
				commands.put(alias.toString().toLowerCase(), command);
		}
		Bukkit.setServer(this);
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")), commands);
		plugin.onEnable();
	}

	/** Runs one console line; false once the server has stopped. */
	public boolean dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0].toLowerCase();
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (label.isEmpty())
			return true;
		if (label.equals("stop")) {
			plugin.onDisable();
			out.println("Server stopped.");
			return false;
		}
		try {
			if (label.equals("join")) {
				if (args.length == 2)
					join(args[0], args[1]);
				else
					out.println("Usage: join <name> <address>");
			} else if (label.equals("as")) {
				if (args.length >= 2 && getPlayer(args[0]) != null)
					command(getPlayer(args[0]), args[1].toLowerCase(), Arrays.copyOfRange(args, 2, args.length));
				else
					out.println("Usage: as <online player> <command> [args...]");
			} else
				command(console, label, args);
		} catch (RuntimeException e) {
			out.println("An internal error occurred while running " + line.trim() + ": " + e);
		}
		return true;
	}

	private void command(CommandSender sender, String label, String[] args) {
		PluginCommand command = commands.get(label);
		if (command == null)
			sender.sendMessage("Unknown command: " + label);
		else if (!command.getExecutor().onCommand(sender, command, label, args))
			sender.sendMessage(command.getUsage().replace("<command>", label));
	}

	private void join(String name, String address) {
		if (ipBans.contains(address)) {
			out.println(name + " was refused: " + address + " is IP-banned.");
			return;
		}
		if (!address.matches("[0-9.]+|.*:.*")) // an IP literal, never a host name to look up
			throw new IllegalArgumentException("not an IP address: " + address);
		UUID id = offlineId(name);
		InetSocketAddress socket;
		try {
			// The port is fixed at 25565 in this stub, whereas a real server reports the port of
			// the player's own connection.
			socket = new InetSocketAddress(InetAddress.getByName(address), 25565);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Player player = new StandInPlayer(id, name, socket);
		online.put(id, player);
		out.println(name + " joined the game.");
		// Only PlayerJoinEvent is fired here, while a real server fires login events before it,
		// and plugins can refuse the player in those.
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	/** The offline-mode ID, made from the name; the server remembers the name for it. */
	private UUID offlineId(String name) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		names.put(id, name);
		return id;
	}

	private void saveBans() {
		try {
			Files.write(banFile.toPath(), ipBans);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Logger getLogger() {
		return Logger.getLogger("Server");
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * A name must match exactly, ignoring case, in this stub, while Bukkit's getPlayer(String)
	 * also accepts the start of an online player's name.
	 */
	public Player getPlayer(String name) {
		for (Player player : online.values())
			if (player.getName().equalsIgnoreCase(name))
				return player;
		return null;
	}

	public Player getPlayer(UUID id) {
		return online.get(id);
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		for (Map.Entry<UUID, String> known : names.entrySet())
			if (known.getValue().equalsIgnoreCase(name))
				return new StandInPlayer(known.getKey(), known.getValue(), null);
		return new StandInPlayer(offlineId(name), name, null);
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		return new StandInPlayer(id, names.get(id), null);
	}

	public void banIP(String address) {
		if (ipBans.add(address))
			saveBans();
	}

	public void unbanIP(String address) {
		if (ipBans.remove(address))
			saveBans();
	}

	public Set<String> getIPBans() {
		return new LinkedHashSet<>(ipBans);
	}

	/** A player, never an op; the address is null for one that is not online. */
	private class StandInPlayer implements Player {
		private final UUID id;
		private final String name;
		private final InetSocketAddress address;

		StandInPlayer(UUID id, String name, InetSocketAddress address) {
			this.id = id;
			this.name = name;
			this.address = address;
		}

		public UUID getUniqueId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public InetSocketAddress getAddress() {
			return address;
		}

		/**
		 * Always false in this stub, unlike a real server, where isOp follows the server's
		 * operator list.
		 */
		public boolean isOp() {
			return false;
		}

		public Server getServer() {
			return ConsoleServer.this;
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}

		/**
		 * No PlayerKickEvent or PlayerQuitEvent is fired here, unlike a real server, which fires
		 * both when a player is kicked.
		 */
		public void kickPlayer(String message) {
			online.remove(id);
			out.println(name + " was kicked: " + message);
		}
	}

	/** java -jar server.jar PLUGIN: runs the plugin in the working folder until "stop" or the end of input. */
	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer(new File("."), new File(args[0]), System.out);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.put(line);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long start = System.currentTimeMillis(), ticks = 0;
		while (true) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			long now = (System.currentTimeMillis() - start) / 50;
			server.scheduler.tick(now - ticks);
			ticks = now;
			if (line != null && !server.dispatch(line))
				break;
		}
	}
}
