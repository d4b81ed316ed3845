/*
 * Keeps the plugin current: an asynchronous Bukkit timer reads a three-line version file from
 * autoUpdate.url, and when it names a build above FiniteGlobalShop.version it downloads the jar,
 * checks its SHA-256 and moves it into the server's update folder. The one static task is replaced
 * on each setup call, so calling setup again does not leave two timers running. The timer stops
 * itself after a successful install.
 */
package me.bw.finiteglobalshop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PluginUpdater {

    /**
     * The running timer, or null while updates are off.
     */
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
        // The interval is stored as text and read with parseLong; a value that is not a number
        // throws here.
        long minutes = Long.parseLong(FiniteGlobalShop.config.getString("autoUpdate.checkInterval-mins"));
        // Runs at once (delay 0), then every minutes × 60 × 20 ticks; 30 minutes gives 36000
        // ticks. It runs off the main thread.
        task = new BukkitRunnable() {
            public void run() {
                // True means a jar was installed, so checks stop until the next setup.
                if (check(plugin))
                    cancel();
            }
        }.runTaskTimerAsynchronously(plugin, 0, minutes * 60 * 20);
    }

    /**
     * Reads the newest build, its jar's address and SHA-256 from autoUpdate.url; downloads a newer
     * jar and puts it into the update folder only if its SHA-256 matches. Returns whether it did.
     */
    private static boolean check(Plugin plugin) {
        try {
            URL url = new URL(FiniteGlobalShop.config.getString("autoUpdate.url"));
            double build;
            String jar, sha256;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                // The lines are: build number, jar address, hex SHA-256. A missing line gives
                // null, and the resulting exception is logged by the catch below.
                build = Double.parseDouble(reader.readLine().trim());
                jar = reader.readLine().trim();
                sha256 = reader.readLine().trim();
            }
            if (build <= FiniteGlobalShop.version)
                return false;
            File updateFolder = plugin.getServer().getUpdateFolderFile();
            updateFolder.mkdirs();
            // Resolved against url, so a bare name like build.jar points beside the version file.
            URL jarUrl = new URL(url, jar);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The download gets a .part name first, so a partial or mismatched jar never carries
            // the final name.
            File download = new File(updateFolder, "FiniteGlobalShop.jar.part");
            try (InputStream in = new DigestInputStream(jarUrl.openStream(), digest)) {
                Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // %064x zero-pads the positive BigInteger to 64 hex digits, so hashes with leading
            // zero bytes still compare equal; case is ignored.
            if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(sha256)) {
                download.delete();
                plugin.getLogger().warning(jarUrl + " does not match the SHA-256 in " + url + "; not installed.");
                return false;
            }
            Files.move(download.toPath(), new File(updateFolder, "FiniteGlobalShop.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Downloaded " + jarUrl + " into " + updateFolder + "; it is put in place at the next start.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Update check failed: " + e);
            return false;
        }
    }
}
