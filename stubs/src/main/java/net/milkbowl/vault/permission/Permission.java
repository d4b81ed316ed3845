package net.milkbowl.vault.permission;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Vault's Permission: answered by the sender's own Bukkit permissions.
 */
public class Permission {

    public boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }
}
