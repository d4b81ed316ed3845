/*
 * Acts as the plugin entry point: on enable it records itself and its numeric version in static
 * fields, hooks Vault's permission and economy services, then loads every config through reload.
 * On disable it saves the shop. The public static fields are the shared state other classes read,
 * such as config, langConfig, itemsConfig, economy and permission. Commands are split between an
 * in-class reload handler, AdminCommands for /fgs and Commands for everything else.
 */
package me.bw.finiteglobalshop;

import java.io.File;
import java.io.IOException;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class FiniteGlobalShop extends JavaPlugin {


	/**
	 * All data files live under plugins/FiniteGlobalShop, relative to the server's working
	 * directory.
	 */
	public static String pluginDir = "plugins" + File.separator + "FiniteGlobalShop" + File.separator;
	public static Plugin plugin;
	public static double version;
	public static File transactionsFile = new File(pluginDir + "transactions.log");
	public static File configFile = new File(pluginDir + "config.yml");
	public static File itemsConfigFile = new File(pluginDir + "items.yml");
	public static File langConfigFile = new File(pluginDir + "language.yml");
	public static YamlConfiguration config, itemsConfig, langConfig;
	public static boolean logTransactions = false;
	public static Permission permission = null;
	public static Economy economy = null;


	public void onEnable() {
		// plugin must be assigned first, because the next line and ConfigUpdater.update read it.
		plugin = this;
		// The declared plugin version must be numeric, since Double.parseDouble throws
		// NumberFormatException otherwise. This value is later written into the config as
		// version-DoNotEdit.
		version = Double.parseDouble(plugin.getDescription().getVersion());
		setupPermissions();
		setupEconomy();
		reload();
		MetricsStarter.start(this);
	}


	public void onDisable() {
		Shop.save();
	}


	/**
	 * Reloads all configs
	 */
	public void reload() {

		// copy config.yml if not present
		if (!configFile.exists())
			saveDefaultConfig();
		// The config must be loaded before the updater runs, because ConfigUpdater.update works on
		// this static field.
		config = YamlConfiguration.loadConfiguration(configFile);

		/* Update config */
		ConfigUpdater.update();

		// Make directory if not present
		File plugindir = new File(pluginDir);
		if (!plugindir.exists())
			plugindir.mkdir();

		// copy shop.yml if not present
		if (!Shop.getFile().exists())
			saveResource("shop.yml", false);
		// copy language.yml if not present
		if (!langConfigFile.exists())
			saveResource("language.yml", false);
		// copy items.yml if not present
		if (!itemsConfigFile.exists())
			saveResource("items.yml", false);
		// copy transactions.log if not present and logging enabled
		if (config.getBoolean("logTransactions"))
			if (!transactionsFile.exists())
				saveResource("transactions.log", false);

		Shop.load();
		// Shop data and language text are merged with the bundled shop.yml and language.yml
		// through Methods.copyNewConfigKeys.
		Shop.setShop(Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(getResource("shop.yml")), Shop.getShop()));
		langConfig = Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(getResource("language.yml")), YamlConfiguration.loadConfiguration(langConfigFile));

		YamlConfiguration rawItemsConfig = YamlConfiguration.loadConfiguration(itemsConfigFile);
		itemsConfig = new YamlConfiguration();
		// Only top-level item keys are lowercased, so lookups against itemsConfig must use
		// lowercase names.
		for (String s : rawItemsConfig.getKeys(false)) {
			itemsConfig.set(s.toLowerCase(), rawItemsConfig.get(s));
		}

		// save config files
		try {
			config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			langConfig.save(langConfigFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// set options
		logTransactions = config.getBoolean("logTransactions");

		PluginUpdater.setup(this);
	}


	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		// /shop reload is handled here before Commands sees it. The console is recognised by name
		// and bypasses the fgs.reload check.
		if (cmd.getLabel().equalsIgnoreCase("shop")) {
			if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
				if (sender.getName().equals(Bukkit.getConsoleSender().getName()) || Methods.hasPerm(sender, "fgs.reload")) {
					reload();
					Methods.sendLang(sender, "outFgsReload");
					return true;
				} else {
				    Methods.sendLang(sender, "errNoPerm", "fgs.reload");
				    return true;
				}
			}
		}

		if (cmd.getLabel().equalsIgnoreCase("fgs")) {
			if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
				// Extra arguments after reload show the reload usage instead of reloading.
				if (args.length == 1) {
					reload();
					Methods.sendLang(sender, "outFgsReload");
				} else {
					Methods.sendLang(sender, "cmdFgsReload");
				}
				return true;
			}

			// Routing here uses the label the command was typed as, whereas Commands.onCommand
			// matches on cmd.getName().
			return AdminCommands.onCommand(sender, cmd, commandLabel, args);
		} else {
			return Commands.onCommand(sender, cmd, commandLabel, args);
		}
	}


	//=== THIS SECTION IS FOR LOADING VAULT ===//


	private boolean setupPermissions()
	{
		RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
		// If no provider is registered, the field stays null and false is returned; setupEconomy
		// below follows the same pattern.
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		return (permission != null);
	}
	private boolean setupEconomy()
	{
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}
		return (economy != null);
	}
}
