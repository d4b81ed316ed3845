package me.bw.finiteglobalshop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PluginUpdater {

    private static BukkitTask task;

    /**
     * Cancels the earlier check and, when autoUpdate.enabled, checks now and every checkInterval-mins.
     */
    public static void setup(final Plugin plugin) {
        if (task != null)
            task.cancel();
        task = null;
        if (!FiniteGlobalShop.config.getBoolean("autoUpdate.enabled"))
            return;
        long minutes = Long.parseLong(FiniteGlobalShop.config.getString("autoUpdate.checkInterval-mins"));
        task = new BukkitRunnable() {
            public void run() {
                if (check(plugin))
                    cancel();
            }
        }.runTaskTimerAsynchronously(plugin, 0, minutes * 60 * 20);
    }

    /**
     * Reads the newest build and its jar's address from autoUpdate.url; downloads a newer one
     * into the update folder. Returns whether it did.
     */
    private static boolean check(Plugin plugin) {
        try {
            URL url = new URL(FiniteGlobalShop.config.getString("autoUpdate.url"));
            double build;
            String jar;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                build = Double.parseDouble(reader.readLine().trim());
                jar = reader.readLine().trim();
            }
            if (build <= FiniteGlobalShop.version)
                return false;
            File updateFolder = plugin.getServer().getUpdateFolderFile();
            updateFolder.mkdirs();
            URL jarUrl = new URL(url, jar);
            try (InputStream in = jarUrl.openStream()) {
                Files.copy(in, new File(updateFolder, "FiniteGlobalShop.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Downloaded " + jarUrl + " into " + updateFolder + "; it is put in place at the next start.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Update check failed: " + e);
            return false;
        }
    }
}
