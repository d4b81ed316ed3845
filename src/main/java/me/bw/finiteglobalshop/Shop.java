/*
 * Holds shop.yml in memory as one static YamlConfiguration: load reads it, callers change it in
 * memory, and save writes it back, printing any IOException. A negative stock or bank means
 * unlimited. load must run before any getter, since shop starts null.
 */
package me.bw.finiteglobalshop;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class Shop {

    private static YamlConfiguration shop;

    public static File getFile() {
        // pluginDir is joined as text, so it must end with a separator.
        return new File(FiniteGlobalShop.pluginDir + "shop.yml");
    }

    public static void load() {
        shop = YamlConfiguration.loadConfiguration(getFile());
    }

    public static void save() {
        try {
            shop.save(getFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static YamlConfiguration getShop() {
        return shop;
    }

    public static void setShop(YamlConfiguration newShop) {
        shop = newShop;
    }

    /** The bank's money, or the unlimited word when it is negative. */
    public static String getBankStr() {
        double bank = shop.getDouble("bank");
        return bank < 0 ? Methods.getLang("wordUnlimited") : Methods.toCurrencyFormat(bank);
    }

    public static String getName(String item) {
        return shop.getString("items." + item + ".name");
    }

    /** The item's stock, or the unlimited word when it is negative. */
    public static String getStockStr(String item) {
        int stock = shop.getInt("items." + item + ".stock");
        return stock < 0 ? Methods.getLang("wordUnlimited") : stock + "";
    }
}
