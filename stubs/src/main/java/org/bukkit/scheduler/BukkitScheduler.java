// Stand-in for the Minecraft server's Bukkit API, written for this plugin: only the members it calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the console's thread, which calls tick as time passes; a tick is 1/20 s. */
public class BukkitScheduler {
	private final List<long[]> times = new ArrayList<>(); // each task's next tick and period
	private final List<Runnable> tasks = new ArrayList<>();
	private long currentTick;

	/** Returns the task's id. */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		times.add(new long[] { currentTick + delay, period });
		tasks.add(task);
		return tasks.size();
	}

	/** Lets the given number of ticks pass, running each task that comes due. */
	public void tick(long ticks) {
		for (long t = 0; t < ticks; t++) {
			currentTick++;
			for (int i = 0; i < tasks.size(); i++) {
				long[] time = times.get(i);
				if (time[0] <= currentTick) {
					time[0] += time[1];
					tasks.get(i).run();
				}
			}
		}
	}
}
