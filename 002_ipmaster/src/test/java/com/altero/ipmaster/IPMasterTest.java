package com.altero.ipmaster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Runs 002 in the stand-in server, from target/classes, as the console would. */
class IPMasterTest {
	@TempDir
	File dir;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	ConsoleServer server;

	/** Starts the server in dir; config lines, when given, are the data folder's config.yml. */
	void start(String... config) throws Exception {
		if (config.length > 0) {
			write("plugins/IPMaster/config.yml", config);
		}
		server = new ConsoleServer(dir, new File("target/classes"), new PrintStream(out, true));
	}

	void write(String name, String... lines) throws Exception {
		new File(dir, name).getParentFile().mkdirs();
		Files.write(new File(dir, name).toPath(), List.of(lines));
	}

	String read(String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	/** The console's output for these lines. */
	String run(String... lines) {
		out.reset();
		for (String line : lines)
			server.dispatch(line);
		return out.toString();
	}

	@Test
	void startJoinCommandStop() throws Exception {
		start();
		assertTrue(run("join steve 203.0.113.7", "ipm checkaddresses steve").contains("Addresses used by steve: [203.0.113.7]"));
		assertTrue(run("ipm ban 198.51.100.5").contains("Banned null: 198.51.100.5"));
		assertTrue(run("ban-ip").matches("(?s).*invalid arguments.*\n/ban-ip <player\\|address>\n"));
		assertTrue(run("join alex 198.51.100.5").contains("refused"));
		run("stop");
		assertTrue(read("plugins/IPMaster/IPMBansDatabase.txt").contains("%38400000-8cf0-11bd-b23e-10b96e4ef00d @null\n{\n198.51.100.5\n}"));
		assertEquals("198.51.100.5\n", read("banned-ips.txt"));
	}

	@Test
	void commandList() throws Exception {
		start();
		String list = IPMCommandHandler.STANDARD_COMMANDS + "\n" + IPMCommandHandler.BANLOG_COMMANDS + "\n"
				+ IPMCommandHandler.PLAYERLOG_COMMANDS + "\n";
		assertEquals(list, run("ipm"));
		assertEquals(list, run("ipmaster help"));
	}

	@Test
	void loggingOff() throws Exception {
		start("playerLogging: false");
		for (String command : List.of("fullban steve", "checkaddresses steve", "banLastAddress steve",
				"checkSharedAddresses steve", "banSharedAddresses steve", "unbanSharedAddresses steve",
				"banNextAddress steve unique", "banFutureAddresses steve unique"))
			assertEquals("Command cannot be executed: You must enable player logging to do this.\n", run("ipm " + command), command);
		run("ipm banNextAddress steve");
		assertTrue(run("join steve 198.51.100.9").contains("steve was kicked: You have been banned from this server."));
		assertEquals("198.51.100.9\n", read("banned-ips.txt"));
	}

	@Test
	void timedSave() throws Exception {
		start("timedSave: true", "timeInterval: 1");
		run("join steve 203.0.113.7", "ipm ban 198.51.100.5");
		server.getScheduler().tick(1199);
		assertFalse(read("plugins/IPMaster/IPMBansDatabase.txt").contains("198.51.100.5"));
		assertFalse(read("plugins/IPMaster/IPMPlayersDatabase.txt").contains("203.0.113.7"));
		server.getScheduler().tick(1);
		assertTrue(read("plugins/IPMaster/IPMBansDatabase.txt").contains("198.51.100.5"));
		assertTrue(read("plugins/IPMaster/IPMPlayersDatabase.txt").contains("203.0.113.7"));
		run("ipm unban 198.51.100.5");
		server.getScheduler().tick(1200);
		assertFalse(read("plugins/IPMaster/IPMBansDatabase.txt").contains("198.51.100.5"));
	}
}
