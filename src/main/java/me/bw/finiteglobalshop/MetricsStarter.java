package me.bw.finiteglobalshop;

import org.bukkit.plugin.Plugin;
import org.mcstats.Metrics;

public class MetricsStarter {

    /** Starts mcstats Metrics; a failure is only logged. */
    public static void start(Plugin plugin) {
        try {
            new Metrics(plugin).start();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not start Metrics: " + e);
        }
    }
}
