// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Top-level keys of a YAML file, over the defaults from the plugin's own config.yml. */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private final Options options = new Options();

	/** Either stream may be null, for no file. */
	public FileConfiguration(InputStream file, InputStream defaultFile) throws IOException {
		values = read(file);
		defaults = read(defaultFile);
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		if (in == null)
			return new HashMap<>();
		try (in) {
			Map<String, Object> map = new Yaml().load(in);
			return map == null ? new HashMap<>() : map;
		}
	}

	public Options options() {
		return options;
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public class Options {
		private boolean copyDefaults;

		/** Whether the defaults would be written out with the file; nothing writes it here. */
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}
}
