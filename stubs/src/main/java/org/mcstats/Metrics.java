package org.mcstats;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for mcstats Metrics: no stats server can be reached, so nothing is sent.
 */
public class Metrics {

    private final Plugin plugin;

    public Metrics(Plugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Real mcstats start schedules repeated posting.
        plugin.getLogger().info("Metrics stand-in: " + plugin.getName() + " " + plugin.getDescription().getVersion() + " is not sent.");
    }
}
