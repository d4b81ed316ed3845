/*
 * Shared helpers for the shop: language.yml text with placeholders, paged help, counting and
 * adding inventory items, pricing and rounding money to currencyDecimalPlaces, and appending
 * transaction log lines. They read the plugin's static configs (config, langConfig,
 * logTransactions, transactionsFile) and the shop data from Shop, so those must be loaded before
 * the methods that read them are called.
 */
package me.bw.finiteglobalshop;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Methods {

    /** Usage lines shown on one help page. */
    private static final int HELP_PAGE_LINES = 5;

    /**
     * Copies each key of defaults that target lacks into target, and returns target.
     */
    public static YamlConfiguration copyNewConfigKeys(YamlConfiguration defaults, YamlConfiguration target) {
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped because getKeys(true) also visits every leaf beneath them;
            // setting a whole section would overwrite values the target already has under it.
            if (!defaults.isConfigurationSection(key) && !target.contains(key))
                target.set(key, defaults.get(key));
        }
        return target;
    }


    /**
     * Asks Vault's Permission whether sender has perm.
     */
    public static boolean hasPerm(CommandSender sender, String perm) {
        return FiniteGlobalShop.permission.has(sender, perm);
    }


    /**
     * Text of key in language.yml, with {0}, {1}, ... filled from args.
     */
    public static String getLang(String key, String... args) {
        // An unknown key gives the key itself, so a missing language entry shows its name rather
        // than null.
        String text = FiniteGlobalShop.langConfig.getString(key, key);
        // Each {i} is replaced by args[i]; "Buy {0} {1}" with "5" and "Stone" gives "Buy 5 Stone".
        // Placeholders with no argument stay as written.
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", args[i]);
        return text;
    }


    public static void sendLang(CommandSender sender, String key, String... args) {
        sender.sendMessage(getLang(key, args));
    }


    /**
     * The header, then the cmdShop usage lines (and with admin the cmdFgs ones), joined with "\n".
     */
    public static String getHelpPage(int page, boolean admin) {
        List<String> lines = new ArrayList<String>();
        // Top-level keys only; help lines follow the order getKeys returns them in.
        for (String key : FiniteGlobalShop.langConfig.getKeys(false)) {
            if (key.startsWith("cmdShop") || (admin && key.startsWith("cmdFgs")))
                lines.add(getLang(key));
        }
        // Ceiling division with at least one page: 12 lines give (12 + 4) / 5 = 3 pages; no lines
        // give 1 page showing only the header.
        int pages = Math.max(1, (lines.size() + HELP_PAGE_LINES - 1) / HELP_PAGE_LINES);
        // Clamps into 1..pages, so page 0 or 9 of 3 shows page 1 or 3 instead of failing in
        // subList.
        page = Math.max(1, Math.min(page, pages));
        StringBuilder help = new StringBuilder(getLang("outHelpHeader", page + "", pages + ""));
        // Page 3 of 12 lines takes indices 10 to 11; the min stops the last page running past the
        // list.
        for (String line : lines.subList((page - 1) * HELP_PAGE_LINES, Math.min(lines.size(), page * HELP_PAGE_LINES)))
            help.append("\n").append(line);
        return help.toString();
    }


    public static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * How many of item ("id-data") inv holds; 0 for "".
     */
    @SuppressWarnings("deprecation")
    public static int itemsInInv(String item, Inventory inv) {
        if (item.equals(""))
            return 0;
        // The item must be "id-data" with two integer parts, for example "35-14"; otherwise
        // parsing throws.
        String[] splitItem = item.split("-");
        ItemStack like = new ItemStack(Integer.parseInt(splitItem[0]), 1, Short.parseShort(splitItem[1]));
        int count = 0;
        for (ItemStack stack : inv.getContents()) {
            // isSimilar compares type, data and meta but not amount, so stacks of any size count,
            // while stacks carrying meta such as a custom name do not.
            if (stack != null && stack.isSimilar(like))
                count += stack.getAmount();
        }
        return count;
    }


    /**
     * Price of amount of item; negative when the shop does not buy or sell it.
     */
    public static double getItemPrice(String item, int amount, boolean buy) {
        double unitPrice = Shop.getShop().getDouble("items." + item + (buy ? ".buy" : ".sell"));
        // Negative unit prices mark an item the shop does not trade and pass through unrounded;
        // otherwise 2.00 times 5 gives 10.00.
        return unitPrice < 0 ? unitPrice : roundCurrency(unitPrice * amount);
    }


    public static double roundCurrency(double amount) {
        return toCurrency(amount).doubleValue();
    }


    public static String toCurrencyFormat(double amount) {
        return toCurrency(amount).toPlainString();
    }


    private static BigDecimal toCurrency(double amount) {
        // valueOf goes through the double's shortest decimal string, so with 2 places 2.345 rounds
        // HALF_UP to 2.35, and 7 prints as 7.00.
        return BigDecimal.valueOf(amount).setScale(FiniteGlobalShop.config.getInt("currencyDecimalPlaces"), RoundingMode.HALF_UP);
    }


    /**
     * Adds amount items in full stacks; returns how many did not fit.
     */
    public static int addToInventory(Player player, Material type, byte durability, int amount) {
        int notAdded = 0;
        // Hands items over one stack at a time: 100 stone at a maximum of 64 go as 64, then 36.
        while (amount > 0) {
            int stackSize = Math.min(amount, type.getMaxStackSize());
            amount -= stackSize;
            // addItem returns what it could not place; adding those amounts gives the count that
            // did not fit.
            for (ItemStack left : player.getInventory().addItem(new ItemStack(type, stackSize, durability)).values())
                notAdded += left.getAmount();
        }
        return notAdded;
    }


    /**
     * Appends a line to transactions.log when logTransactions is on.
     */
    public static void logTransaction(Player player, String label, String[] args, String message, double price, int amount) {
        // Returns before touching the file, so with logging off transactions.log is not created
        // here.
        if (!FiniteGlobalShop.logTransactions)
            return;
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        line.append(" ").append(player.getName()).append(" /").append(label);
        for (String arg : args)
            line.append(" ").append(arg);
        line.append(" | ").append(message).append(" | price ").append(toCurrencyFormat(price)).append(" | amount ").append(amount);
        // Opened in append mode and closed after each line; a write failure is printed and does
        // not undo the trade.
        try (FileWriter writer = new FileWriter(FiniteGlobalShop.transactionsFile, true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
