package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Vault plugin: registers the in-memory economy and the Permission.
 */
public class Vault extends JavaPlugin {

    /**
     * Registers an in-memory economy; real Vault hooks installed economy plugins instead.
     */
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(getLogger()), this, ServicePriority.Normal);
        getServer().getServicesManager().register(Permission.class, new Permission(), this, ServicePriority.Normal);
    }
}
