/*
 * Shared fixture for both test classes: a static initializer wires the mocked Server once, clean
 * resets disk and services, enable builds and starts the plugin, and player, run and said let a
 * test act as a sender and read back its replies. Everything is static, so state carries from test
 * to test until clean resets it; clean must come before enable, because enable hooks the services
 * clean registers.
 */
package me.bw.finiteglobalshop;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.*;
import net.milkbowl.vault.permission.Permission;
import net.minecraft.server.v1_8_R3.*;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.craftbukkit.v1_8_R3.inventory.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.objenesis.ObjenesisStd;

/**
 * A mocked Server with real services, inventories and command map, in which FiniteGlobalShop
 * runs from plugins/FiniteGlobalShop under Surefire's working directory (target/server).
 */
class TestServer {

    static final Server server = mock(Server.class);
    static final BukkitScheduler scheduler = mock(BukkitScheduler.class);
    static final ConsoleCommandSender console = mock(ConsoleCommandSender.class);
    static final File dataFolder = new File("plugins/FiniteGlobalShop");
    /**
     * Returned by the server's getOnlinePlayers; filled by player and emptied by clean.
     */
    static final List<Player> online = new ArrayList<Player>();
    /**
     * Each sender's received messages; record replaces a sender's list.
     */
    static final Map<CommandSender, List<String>> messages = new HashMap<CommandSender, List<String>>();
    static FiniteGlobalShop plugin;
    static SimpleCommandMap commands;
    /**
     * The economy registered by the latest clean; tests read balances from it.
     */
    static Economy economy;

    static {
        when(server.getLogger()).thenReturn(Logger.getLogger("TestServer"));
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getPluginManager()).thenReturn(mock(PluginManager.class));
        when(server.getConsoleSender()).thenReturn(console);
        when(server.getUpdateFolderFile()).thenReturn(new File("plugins/update"));
        for (Method method : Server.class.getMethods()) {
            // Stubbed through reflection so the method returning a Collection is the one answered
            // with online.
            if (method.getName().equals("getOnlinePlayers") && method.getReturnType() == Collection.class)
                call(method, doAnswer(i -> online).when(server)); // javac picks the Player[] twin
        }
        // Each timer request returns a mock task that the plugin can cancel; the runnable runs
        // only if a test captures and runs it.
        when(scheduler.runTaskTimerAsynchronously(any(Plugin.class), any(Runnable.class), anyLong(), anyLong())).thenReturn(mock(BukkitTask.class));
        when(console.getName()).thenReturn("CONSOLE");
        when(console.hasPermission(anyString())).thenReturn(true);
        // Installs the mock as Bukkit's global server, which static Bukkit calls then reach.
        Bukkit.setServer(server);
        DispenserRegistry.c();
    }

    /** Empties plugins/, the online players and the services, as before a first start. */
    static void clean() {
        // Removes the whole plugins tree, plugins/update included, then recreates the data folder.
        delete(new File("plugins"));
        dataFolder.mkdirs();
        online.clear();
        record(console);
        // Forgets earlier timer requests, so verify sees only this test's.
        clearInvocations(scheduler);
        // A new services manager per test gives a fresh economy, with every account back at 100,
        // and the Permission from stubs.
        SimpleServicesManager services = new SimpleServicesManager();
        economy = new MemoryEconomy(server.getLogger());
        services.register(Economy.class, economy, mock(Plugin.class), ServicePriority.Normal);
        services.register(Permission.class, new Permission(), mock(Plugin.class), ServicePriority.Normal);
        when(server.getServicesManager()).thenReturn(services);
    }

    /**
     * Depth-first: children are deleted before their folder, since File.delete does not remove a
     * folder that is not empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    static void write(String file, String text) throws Exception {
        Files.write(new File(dataFolder, file).toPath(), text.getBytes("UTF-8"));
    }

    /** Loads FiniteGlobalShop as the server does, enables it and registers its commands. */
    static void enable() throws Exception {
        // Objenesis skips JavaPlugin's constructor, which requires the plugin class loader; init
        // then supplies the server, description and data folder.
        plugin = new ObjenesisStd().newInstance(FiniteGlobalShop.class);
        call(JavaPlugin.class.getDeclaredMethod("init", PluginLoader.class, Server.class, PluginDescriptionFile.class, File.class, File.class, ClassLoader.class),
                plugin, null, server, new PluginDescriptionFile(TestServer.class.getResourceAsStream("/plugin.yml")), dataFolder, null, TestServer.class.getClassLoader());
        // Enabling runs onEnable, so the plugin reads its files and hooks services here.
        setEnabled(true);
        commands = new SimpleCommandMap(server);
        // Commands come from plugin.yml, so dispatch reaches the plugin as on a real server.
        commands.registerAll("finiteglobalshop", PluginCommandYamlParser.parse(plugin));
    }

    static void setEnabled(boolean enabled) throws Exception {
        call(JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class), plugin, enabled);
    }

    /**
     * Reaches JavaPlugin's non-public methods; a failure, including one thrown inside the method,
     * is rethrown unchecked.
     */
    private static void call(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** An online player with a real inventory, plugin.yml's default permissions and perms. */
    static Player player(String name, String... perms) {
        Player player = mock(Player.class);
        // A real player inventory behind a mocked human, so adding, removing and the held item
        // behave as in the game.
        CraftInventoryPlayer inventory = new CraftInventoryPlayer(new PlayerInventory(mock(EntityHuman.class)));
        when(player.getName()).thenReturn(name);
        when(player.getInventory()).thenReturn(inventory);
        when(player.getItemInHand()).thenAnswer(i -> inventory.getItemInHand());
        doAnswer(i -> { inventory.setItemInHand(i.getArgument(0)); return null; }).when(player).setItemInHand(any());
        // A permission holds if listed in perms or if plugin.yml declares it with a default that
        // is true for non-ops.
        when(player.hasPermission(anyString())).thenAnswer(i -> Arrays.asList(perms).contains(i.getArgument(0))
                || plugin.getDescription().getPermissions().stream().anyMatch(p -> p.getName().equals(i.getArgument(0)) && p.getDefault().getValue(false)));
        record(player);
        online.add(player);
        return player;
    }

    private static void record(CommandSender sender) {
        List<String> said = new ArrayList<String>();
        messages.put(sender, said);
        // Every sendMessage(String) to the sender is appended to its list.
        doAnswer(i -> said.add(i.getArgument(0))).when(sender).sendMessage(anyString());
    }

    /** What sender has been told since its last command. */
    static List<String> said(CommandSender sender) {
        return messages.get(sender);
    }

    /** Types a command line as sender; returns what sender was told. */
    static List<String> run(CommandSender sender, String line) {
        // Cleared first, so the result holds only this command's replies.
        said(sender).clear();
        commands.dispatch(sender, line);
        // A copy, so later messages do not change what the test holds.
        return new ArrayList<String>(said(sender));
    }
}
