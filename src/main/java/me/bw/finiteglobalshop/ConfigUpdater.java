/*
 * Brings an existing config.yml up to date by adding option defaults introduced in older builds
 * and stamping the current plugin version. It then merges in keys from the bundled config.yml and
 * saves the result to the config file.
 */
package me.bw.finiteglobalshop;

import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigUpdater {

    public static void update() {
        YamlConfiguration conf = FiniteGlobalShop.config;

        // Any version other than 29, including a missing key read as -1, receives the pre-b29
        // options. b29_b30 then runs for every config regardless of version.
        switch (conf.getInt("version-DoNotEdit", -1)) {
            case 29: /* Already at b29 */
                break;
            default: /* Update older configs to b29 */
                bx_b29(conf);
                break;
        }

        b29_b30(conf);

        // Set new version number
        conf.set("version-DoNotEdit", FiniteGlobalShop.version);

        // Copy new defaults into config
        conf = Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(FiniteGlobalShop.plugin.getResource("config.yml")), conf);

        /* Save config options */

        try {
            conf.save(FiniteGlobalShop.configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void b29_b30(YamlConfiguration conf) {
        YamlConfiguration result = new YamlConfiguration();

        // New options
        result.set("currencyDecimalPlaces", 2);

        // The return value is discarded here, unlike in update, where the merged result replaces
        // conf before saving.
        Methods.copyNewConfigKeys(result, conf);
    }

    private static void bx_b29(YamlConfiguration conf) {
        YamlConfiguration result = new YamlConfiguration();

        result.set("logTransactions", false);
        result.set("autoUpdate.enabled", true);
        result.set("autoUpdate.checkInterval-mins", "30");

        Methods.copyNewConfigKeys(result, conf);
    }
}
