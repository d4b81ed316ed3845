/*
 * Integration tests of the plugin's lifecycle on the mocked TestServer: the files laid out on
 * first enable and the shop saved on disable, old configs merged with new keys, help pages for
 * players and admins, who may reload, and the updater's build and SHA-256 checks. Each test starts
 * from a cleaned plugins folder.
 */
package me.bw.finiteglobalshop;

import static java.util.Arrays.asList;
import static me.bw.finiteglobalshop.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class PluginTest {

    @BeforeEach
    void start() {
        clean();
    }

    @Test
    void enablingLaysOutTheFilesAndDisablingSavesTheShop() throws Exception {
        enable();
        for (String file : asList("config.yml", "shop.yml", "language.yml", "items.yml"))
            assertTrue(new File(dataFolder, file).exists(), file);
        // Changed only in memory, so finding 7 on disk after disabling shows the shop is saved
        // then.
        Shop.getShop().set("items.1-0.stock", 7);
        setEnabled(false);
        assertEquals(7, YamlConfiguration.loadConfiguration(Shop.getFile()).getInt("items.1-0.stock"));
    }

    @Test
    void anOlderConfigKeepsItsValuesAndGetsTheNewKeys() throws Exception {
        // A config lacking most keys: its own values must survive, the missing ones come from the
        // defaults, and with updates off no timer is scheduled.
        write("config.yml", "logTransactions: true\nautoUpdate:\n  enabled: false\n");
        enable();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(FiniteGlobalShop.configFile);
        assertTrue(config.getBoolean("logTransactions"));
        assertFalse(config.getBoolean("autoUpdate.enabled"));
        assertEquals("30", config.getString("autoUpdate.checkInterval-mins"));
        assertEquals(2, config.getInt("currencyDecimalPlaces"));
        assertEquals(30, config.getDouble("version-DoNotEdit"));
        assertTrue(FiniteGlobalShop.transactionsFile.exists());
        verify(scheduler, never()).runTaskTimerAsynchronously(any(Plugin.class), any(Runnable.class), anyLong(), anyLong());
    }

    @Test
    void theAdminHelpPageAddsTheFgsCommands() throws Exception {
        enable();
        Player alice = player("alice");
        Player admin = player("admin", "fgs.admin");
        String fgsReload = Methods.getLang("cmdFgsReload");
        // Bare /shop shows the same page as /shop help.
        assertEquals(run(alice, "shop help"), run(alice, "shop"));
        assertFalse(run(alice, "shop help").contains(fgsReload));
        assertTrue(run(admin, "fgs help 1").containsAll(asList(Methods.getLang("cmdShopBuy"), fgsReload)));
        assertFalse(run(alice, "fgs").contains(fgsReload));
        // Any other word after fgs makes onCommand return false, so only plugin.yml's usage line
        // is sent.
        assertEquals(asList("/fgs [help [page]|reload]"), run(admin, "fgs list"));
    }

    @Test
    void reloadReadsTheFilesAgainForThoseAllowed() throws Exception {
        enable();
        Player alice = player("alice");
        assertEquals(asList("You need the permission fgs.reload."), run(alice, "shop reload"));
        // Edits shop.yml on disk; the reload below is what makes the new stock of 7 visible.
        write("shop.yml", new String(Files.readAllBytes(Shop.getFile().toPath()), "UTF-8").replace("stock: 100", "stock: 7"));
        assertEquals(asList("FiniteGlobalShop reloaded."), run(player("admin", "fgs.admin"), "fgs reload"));
        assertEquals("Stone: 7 in stock", run(alice, "shop info stone").get(0));
        // The console passes every permission check in TestServer.
        assertEquals(asList("FiniteGlobalShop reloaded."), run(console, "shop reload"));
        // fgs.reload alone is enough, without fgs.admin.
        assertEquals(asList("FiniteGlobalShop reloaded."), run(player("mod", "fgs.reload"), "shop reload"));
    }

    @Test
    void onlyANewerBuildIsDownloadedIntoTheUpdateFolder(@TempDir Path dir) throws Exception {
        File update = new File("plugins/update/FiniteGlobalShop.jar");
        Files.write(dir.resolve("build.jar"), new byte[] {1, 2, 3});
        String sha256 = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";
        // Three runs: a build not above the current one installs nothing, build 31 with a changed
        // hash is rejected, and build 31 with the expected hash is installed.
        for (String latest : asList("30 " + sha256, "31 " + sha256.replace('0', '1'), "31 " + sha256)) {
            clean();
            // Turns "31 <hash>" into the three lines build, build.jar and hash.
            Files.write(dir.resolve("latest.txt"), latest.replace(" ", "\nbuild.jar\n").getBytes("UTF-8"));
            write("config.yml", "autoUpdate:\n  enabled: true\n  checkInterval-mins: '30'\n  url: " + dir.resolve("latest.txt").toUri() + "\n");
            enable();
            ArgumentCaptor<Runnable> check = ArgumentCaptor.forClass(Runnable.class);
            // Captures the scheduled check and runs it on this thread; the period 30 × 60 × 20
            // ticks follows checkInterval-mins '30'.
            verify(scheduler).runTaskTimerAsynchronously(eq(plugin), check.capture(), eq(0L), eq(30 * 60 * 20L));
            check.getValue().run();
            assertEquals(latest.equals("31 " + sha256), update.exists(), latest);
        }
        // The installed jar holds exactly the downloaded bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(update.toPath()));
    }
}
