/*
 * Drives the IPMaster plugin end to end through ConsoleServer, loaded from target/classes, in a
 * fresh temporary server folder for each test. Each test calls start, optionally after seeding
 * config.yml or database files with write. It then sends console lines with run or expect and
 * checks the printed text, and the files through read. Blocks are written as "%" plus a
 * 36-character ID, a space and "@name", then "{", one address per line, "}"; files holding only
 * "@name" blocks are still read. A ban on a bare address carries the name null.
 */
package com.altero.ipmaster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Runs 002 in the stand-in server, from target/classes, as the console would. */
class IPMasterTest {
	/**
	 * Exact text printed when an ipm subcommand is unknown or has the wrong arguments;
	 * nonOpsAndBadArguments compares whole outputs against it, trailing newline included.
	 */
	static final String FAILED = "Command not recognized, or it was used with invalid arguments. Type \"/ipm help\" for a list of commands.\n";
	/**
	 * Paths relative to dir, resolved by read and write, pointing into the plugin's data folder.
	 */
	static final String PLAYERS = "plugins/IPMaster/IPMPlayersDatabase.txt", BANS = "plugins/IPMaster/IPMBansDatabase.txt";
	@TempDir
	File dir;
	/**
	 * Collects all server output; run clears it, so text printed during start stays until the
	 * first run.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	ConsoleServer server;

	/** Starts the server in dir; config lines, when given, are the data folder's config.yml. */
	void start(String... config) throws Exception {
		// The config must be written before ConsoleServer is built, since building it enables the
		// plugin, which reads the config then.
		if (config.length > 0)
			write("plugins/IPMaster/config.yml", config);
		server = new ConsoleServer(dir, new File("target/classes"), new PrintStream(out, true));
	}

	void write(String name, String... lines) throws Exception {
		// Parent folders are made first so a database file can be seeded before the plugin has
		// made its data folder.
		new File(dir, name).getParentFile().mkdirs();
		Files.write(new File(dir, name).toPath(), List.of(lines));
	}

	String read(String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	/** The console's output for these lines. */
	String run(String... lines) {
		// Clearing first limits the return value to the output of these lines.
		out.reset();
		for (String line : lines)
			server.dispatch(line);
		return out.toString();
	}

	/** Runs the lines and checks that the console's output holds the text. */
	void expect(String text, String... lines) {
		String reply = run(lines);
		// The full reply is the failure message, so a mismatch shows what the console printed.
		assertTrue(reply.contains(text), reply);
	}

	@Test
	void startJoinCommandStop() throws Exception {
		start();
		expect("Addresses used by steve: [203.0.113.7]", "join steve 203.0.113.7", "ipm checkaddresses steve");
		expect("Banned null: 198.51.100.5", "ipm ban 198.51.100.5");
		// A bare ban-ip fails and the server then prints the usage, so the output must end with
		// it; (?s) lets .* span lines.
		assertTrue(run("ban-ip").matches("(?s).*invalid arguments.*\n/ban-ip <player\\|address>\n"));
		expect("refused", "join alex 198.51.100.5");
		run("stop");
		// An address-only ban is written under the fixed ID in this string with the name null, and
		// reaches both files at stop.
		assertTrue(read(BANS).contains("%38400000-8cf0-11bd-b23e-10b96e4ef00d @null\n{\n198.51.100.5\n}"));
		assertEquals("198.51.100.5\n", read("banned-ips.txt"));
	}

	@Test
	void enableImportsServerBans() throws Exception {
		// With no bans file yet, the one server ban is unknown, so enable reports it and writes it
		// under that same ID; sync then finds nothing left.
		write("banned-ips.txt", "198.51.100.7");
		start();
		assertTrue(out.toString().contains("[IPMaster] Unknown IP bans found in banned-ips file."));
		assertEquals(Files.readString(Path.of("target/classes/config.yml")), read("plugins/IPMaster/config.yml"));
		assertTrue(read(BANS).contains("%38400000-8cf0-11bd-b23e-10b96e4ef00d @null\n{\n198.51.100.7\n}"));
		expect("No unknown IP bans found", "ipm sync");
	}

	@Test
	void reads001FilesAndWritesUuidBlocks() throws Exception {
		// Blocks without an ID are accepted, and their names answer lookups, here even typed as
		// Steve.
		write(PLAYERS, "@steve", "{", "203.0.113.7", "}");
		write(BANS, "@bob", "{", "198.51.100.8", "}");
		start();
		expect("Addresses used by steve: [203.0.113.7]", "ipm checkaddresses Steve");
		expect("Addresses banned for bob: [198.51.100.8]", "ipm checkbans bob");
		// The file is replaced before stop; the regexes below show every block, carol's from the
		// replaced file included, written back with an ID in front.
		write(BANS, "@carol", "{", "198.51.100.6", "}");
		run("stop");
		// [0-9a-f-]{36} matches the ID's form without fixing its value.
		assertTrue(read(PLAYERS).matches("(?s).*\n%[0-9a-f-]{36} @steve\n\\{\n203.0.113.7\n\\}\n.*"));
		assertTrue(read(BANS).matches("(?s).*\n%[0-9a-f-]{36} @bob\n\\{\n198.51.100.8\n\\}\n.*"));
		assertTrue(read(BANS).matches("(?s).*\n%[0-9a-f-]{36} @carol\n\\{\n198.51.100.6\n\\}\n.*"));
	}

	@Test
	void saveMergesWithTheFiles() throws Exception {
		start();
		run("join steve 203.0.113.7", "ipm ban 198.51.100.5");
		write(PLAYERS, "@alex", "{", "198.51.100.3", "}");
		write(BANS, "@bob", "{", "198.51.100.4", "}");
		run("ipm save");
		// The save keeps both the file's blocks and those in memory, each behind an ID; only
		// presence is checked, not order.
		assertTrue(read(PLAYERS).contains(" @alex\n{\n198.51.100.3\n}") && read(PLAYERS).contains(" @steve\n{\n203.0.113.7\n}"));
		assertTrue(read(BANS).contains(" @bob\n{\n198.51.100.4\n}") && read(BANS).contains(" @null\n{\n198.51.100.5\n}"));
		// /proc/self/fd lists this process's open descriptors on Linux; comparing its size before
		// and after twenty saves catches files left open, and the bound of ten leaves room for
		// descriptors opened by other code.
		int files = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			run("ipm save");
		assertTrue(new File("/proc/self/fd").list().length < files + 10); // each save reads both files and closes them
	}

	@Test
	void banAndPardonCommands() throws Exception {
		start();
		run("join steve 203.0.113.7");
		// An online name bans that player's address, an unknown name is refused, and a bare
		// address is banned under the name null.
		expect("Banned steve: 203.0.113.7", "ban-ip steve");
		expect("Player bob is not online.", "ban-ip bob");
		expect("Banned null: 198.51.100.5", "ban-ip 198.51.100.5");
		// The pardon reports the null owner the address was banned under.
		expect("Removed ban(s):  {null: 198.51.100.5, ", "pardon-ip 198.51.100.5");
		assertTrue(run("pardon-ip").matches("(?s).*invalid arguments.*\n/pardon-ip <address>\n"));
		expect("Removed ban(s):  {steve: 203.0.113.7, ", "ipm unban 203.0.113.7");
		expect("Player bob is not online.", "ipm ban bob");
		expect("Banned steve: 203.0.113.7", "ipm ban steve");
		assertEquals("203.0.113.7\n", read("banned-ips.txt"));
	}

	@Test
	void playerLogCommands() throws Exception {
		start();
		// steve uses .7 and .8 and alex only .8, so .7 is steve's unique address and .8 is shared.
		run("join steve 203.0.113.7", "join steve 203.0.113.8", "join alex 203.0.113.8");
		expect("Addresses used by steve: [203.0.113.7, 203.0.113.8]", "ipm checkaddresses steve");
		expect("Addresses used ONLY by steve: [203.0.113.7]", "ipm checkaddresses steve unique");
		expect("No addresses for bob found.", "ipm checkaddresses bob");
		assertTrue(run("ipm checkSharedAddresses steve").matches("\\[[0-9a-f-]{36} @ 203.0.113.8\\]\n"));
		expect("Fully banned steve:  {steve: 203.0.113.7, Only did this for addresses nobody else has used.", "ipm fullban steve unique");
		expect("Fully banned alex:  {alex: 203.0.113.8, ", "ipm fullban alex");
		expect("Addresses banned ONLY while being used by alex: [203.0.113.8]", "ipm checkbans alex unique");
		// Both addresses are listed again; checkbans unique then gives only .7, since .8 is also
		// banned under alex.
		expect("Fully banned steve:  {steve: 203.0.113.7, 203.0.113.8, ", "ipm fullban steve");
		expect("Addresses banned ONLY while being used by steve: [203.0.113.7]", "ipm checkbans steve unique");
		expect("Fully unbanned steve:  {steve: 203.0.113.7, Only", "ipm fullunban steve unique");
		expect("Fully unbanned steve:  {steve: 203.0.113.8, ", "ipm fullunban steve");
		expect("No banned addresses for steve found.", "ipm fullunban steve");
		// Every address alex used is shared with steve, so the unique form has nothing to ban.
		expect("No unique addresses for alex found; cannot execute command.", "ipm banLastAddress alex unique");
		expect("Added ban(s):  {steve: 203.0.113.7, ", "ipm banLastAddress steve unique");
		expect("Added ban(s):  {steve: 203.0.113.8, ", "ipm banLastAddress steve");
		expect("No addresses for bob found; cannot execute command.", "ipm banLastAddress bob");
		expect("Removed ban(s):  {steve: 203.0.113.8, ", "ipm unbanSharedAddresses steve");
		expect("Added ban(s):  {steve: 203.0.113.8, ", "ipm banSharedAddresses steve");
		assertEquals("203.0.113.7\n203.0.113.8\n", read("banned-ips.txt"));
	}

	@Test
	void markersFireAtJoin() throws Exception {
		start();
		run("join steve 203.0.113.7");
		// Markers are banned in place of an address and fire at join: next_address once,
		// future_addresses at every join, and the unique forms skip addresses another player has
		// used, as carol's join from .7 shows.
		expect("Banned alex: next_address", "ipm banNextAddress alex");
		expect("alex was kicked", "join alex 198.51.100.1");
		assertFalse(run("join alex 198.51.100.2").contains("kicked"));
		expect("Banned bob: future_addresses", "ipm banFutureAddresses bob");
		expect("bob was kicked", "join bob 198.51.100.3");
		expect("bob was kicked", "join bob 198.51.100.4");
		expect("Banned carol: future_addresses_unique", "ipm banFutureAddresses carol unique");
		assertFalse(run("join carol 203.0.113.7").contains("kicked"));
		expect("carol was kicked", "join carol 198.51.100.5");
		// dave never joins, so only the four kicked addresses reach banned-ips.txt.
		expect("Banned dave: next_address_unique", "ipm banNextAddress dave unique");
		assertEquals("198.51.100.1\n198.51.100.3\n198.51.100.4\n198.51.100.5\n", read("banned-ips.txt"));
	}

	@Test
	void nonOpsAndBadArguments() throws Exception {
		start();
		run("join steve 203.0.113.7");
		// Lines starting with "as steve" come from the non-op player; nothing is printed and no
		// ban file is created.
		assertEquals("", run("as steve ipm ban 198.51.100.5", "as steve ban-ip 198.51.100.5"));
		assertFalse(new File(dir, "banned-ips.txt").exists());
		// Each line must print exactly FAILED, whether the subcommand is unknown or has missing or
		// extra arguments.
		for (String line : List.of("ipm nothing", "ipm ban", "ipm unban", "ipm fullban steve x", "ipm fullunban",
				"ipm checkaddresses", "ipm checkbans steve unique x", "ipm banLastAddress", "ipm banNextAddress",
				"ipm banFutureAddresses a b", "ipm checkSharedAddresses", "ipm banSharedAddresses", "ipm unbanSharedAddresses",
				"ipm undo x", "ipm redo x", "ipm save x", "ipm sync x", "ipm help x"))
			assertEquals(FAILED, run(line), line);
	}

	@Test
	void undoAndRedo() throws Exception {
		start();
		run("ipm ban 198.51.100.1", "ipm ban 198.51.100.2", "ipm undo", "ipm undo");
		assertEquals("", read("banned-ips.txt"));
		expect("Added ban(s):  {null: 198.51.100.1, ", "ipm redo");
		assertEquals("198.51.100.1\n", read("banned-ips.txt"));
		run("ipm redo", "ipm undo", "ipm undo");
		assertEquals("", read("banned-ips.txt"));
	}

	@Test
	void commandList() throws Exception {
		start();
		// "ipm" alone and "ipmaster help" both print the three command lists, each followed by a
		// newline.
		String list = IPMCommandHandler.STANDARD_COMMANDS + "\n" + IPMCommandHandler.BANLOG_COMMANDS + "\n"
				+ IPMCommandHandler.PLAYERLOG_COMMANDS + "\n";
		assertEquals(list, run("ipm"));
		assertEquals(list, run("ipmaster help"));
	}

	@Test
	void loggingOff() throws Exception {
		start("playerLogging: false");
		assertFalse(out.toString().contains("IPMPlayersDatabase.txt loaded"));
		for (String command : List.of("fullban steve", "checkaddresses steve", "banLastAddress steve",
				"checkSharedAddresses steve", "banSharedAddresses steve", "unbanSharedAddresses steve",
				"banNextAddress steve unique", "banFutureAddresses steve unique"))
			assertEquals("Command cannot be executed: You must enable player logging to do this.\n", run("ipm " + command), command);
		// The plain next-address marker needs no player log, so it still bans the joining address.
		run("ipm banNextAddress steve");
		expect("steve was kicked: You have been banned from this server.", "join steve 198.51.100.9");
		assertEquals("198.51.100.9\n", read("banned-ips.txt"));
	}

	@Test
	void timedSave() throws Exception {
		start("timedSave: true", "timeInterval: 1");
		run("join steve 203.0.113.7", "ipm ban 198.51.100.5");
		// With timeInterval 1 the save comes due on the 1200th tick, 60 s at 20 ticks per second:
		// after 1199 neither file holds the new data, and one more tick writes both.
		server.getScheduler().tick(1199);
		assertFalse(read(BANS).contains("198.51.100.5"));
		assertFalse(read(PLAYERS).contains("203.0.113.7"));
		server.getScheduler().tick(1);
		assertTrue(read(BANS).contains("198.51.100.5"));
		assertTrue(read(PLAYERS).contains("203.0.113.7"));
		run("ipm unban 198.51.100.5");
		// One more period writes the unban too, so the timed save also removes entries.
		server.getScheduler().tick(1200);
		assertFalse(read(BANS).contains("198.51.100.5"));
	}
}
