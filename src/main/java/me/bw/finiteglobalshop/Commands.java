/*
 * Handles the player-facing shop commands: onCommand routes /shop subcommands and the standalone
 * /buy and /sell commands to the help, info, buy and sell handlers. Each trade handler checks
 * permission and parses the item into an "id-data" key under "items." in the YAML from
 * Shop.getShop(). It then clamps the amount and prices it through Methods.getItemPrice. Finally it
 * moves items, money, stock and bank together, notifies watchers, logs the trade and calls
 * Shop.save(). In the shop data a negative stock means unlimited stock, a negative bank means the
 * bank is not tracked, and a negative price means the item cannot be traded that way.
 */
package me.bw.finiteglobalshop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Commands {

    /**
     * Broadcast message to all people with perm, excluding the named player.
     */
    public static void broadcastPerm(String message, String perm, Player exclude) {

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getName().equals(exclude.getName())) {
                if (Methods.hasPerm(p, perm))
                    p.sendMessage(message);
            }
        }
    }


    /**
     * Returning false for an unknown /shop subcommand or command name lets Bukkit show the
     * command's usage. Every handled path returns true, even when the handler itself reported an
     * error.
     */
    public static boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        String name = cmd.getName();

        if (name.equalsIgnoreCase("shop")) {
            if (args.length == 0) {
                showHelp(sender, 1);
                return true;
            } else {
                String arg = args[0];

                if (arg.equalsIgnoreCase("help")) {
                    int page = 1;
                    // A missing or non-numeric page falls back to page 1 rather than raising an
                    // error.
                    if (args.length > 1 && Methods.isInt(args[1]))
                        page = Integer.parseInt(args[1]);
                    showHelp(sender, page);
                    return true;
                } else if (arg.equalsIgnoreCase("info")) {
                    // infoCommand gets the full array, including "info" itself, so it reads the
                    // item from args[1] and the amount from args[2].
                    infoCommand(sender, commandLabel, args);
                    return true;
                } else if (arg.equalsIgnoreCase("buy")) {
                    // Drops the subcommand token so buyCommand sees the same layout as the
                    // standalone /buy command. For example, "/shop buy wool 5" becomes ["wool",
                    // "5"] with label "buy".
                    ArrayList<String> newList = new ArrayList<String>(Arrays.asList(args));
                    newList.remove(0);
                    buyCommand(sender, arg, newList.toArray(new String[newList.size()]));
                    return true;
                } else if (arg.equalsIgnoreCase("sell")) {
                    ArrayList<String> newList = new ArrayList<String>(Arrays.asList(args));
                    newList.remove(0);
                    sellCommand(sender, arg, newList.toArray(new String[newList.size()]));
                    return true;
                } else {
                    return false;
                }
            }
        } else if (name.equalsIgnoreCase("buy")) {
            buyCommand(sender, commandLabel, args);
            return true;
        } else if (name.equalsIgnoreCase("sell")) {
            sellCommand(sender, commandLabel, args);
            return true;
        }

        return false;
    }


    /**
     * After the permission check, this only acts when exactly two arguments are given (a
     * subcommand and a page). Any other count does nothing.
     */
    public static void helpCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if (!Methods.hasPerm(sender, "fgs.shop")) {
            Methods.sendLang(sender, "errNoPerm", "fgs.shop");
            return;
        }

        if (args.length == 2) {
            if (Methods.isInt(args[1]))
                showHelp(sender, Integer.parseInt(args[1]));
            else
                Methods.sendLang(sender, "errIncParam");
        }

    }


    /**
     * Sends the text from Methods.getHelpPage one chat message per line, split on newlines.
     */
    public static void showHelp(CommandSender sender, int page) {
        for (String s : Methods.getHelpPage(page, false).split("\n"))
            sender.sendMessage(s);
    }


    public static void buyCommand(CommandSender sender, String commandLabel, String[] args) {

        YamlConfiguration shop = Shop.getShop();

        if (!Methods.hasPerm(sender, "fgs.shop.buy")) {
            Methods.sendLang(sender, "errNoPerm", "fgs.shop.buy");
            return;
        }

        if (!(sender instanceof Player)) {
            Methods.sendLang(sender, "errPlayersOnly");
            return;
        }

        Player player = (Player) sender;

        if (args.length < 1 || args.length > 2) {
            Methods.sendLang(player, "errIncParam");
            Methods.sendLang(player, "cmdShopBuy");
            return;
        }

        // Item keys take the form "id-data": a parse result of "35:14" becomes "35-14" and is
        // looked up as items.35-14. The later split on '-' and the two Integer.parseInt calls
        // depend on this shape.
        String item = Parser.parseItem(player, args[0]).replace(':', '-');
        int amount = 1;

        // "all" is replaced by the count of this item already in the player's inventory before
        // validation, so the checks below only ever see a number.
        if (args.length >= 2 && args[1].equalsIgnoreCase("all"))
            args[1] = Methods.itemsInInv(item, player.getInventory()) + "";

        if (item.equals("")) {
            Methods.sendLang(player, "errInvalidItem");
            Methods.sendLang(player, "cmdShopBuy");
            return;
        } else if (args.length == 2 && !Methods.isInt(args[1])) {
            Methods.sendLang(player, "errPosInt");
            Methods.sendLang(player, "cmdShopBuy");
            return;
        } else if (!shop.contains("items." + item)) {
            Methods.sendLang(player, "errNotInShop", args[0]);
            return;
        } else if(args.length == 2) {
            // The amount is parsed as a double, truncated, then capped at 2304, so "9999" asks for
            // 2304 items. Zero or negative results are rejected just below.
            amount = Math.min((int) Double.parseDouble(args[1]), 2304);
            if (amount <= 0) {
                Methods.sendLang(player, "errPosInt");
                Methods.sendLang(player, "cmdShopBuy");
                return;
            }
        }

        int itemsInStock = shop.getInt("items." + item + ".stock");
        // A negative stored stock marks unlimited stock, which skips both the sold-out check and
        // the clamp to available stock.
        boolean infiniteStock = itemsInStock < 0;
        double balance = FiniteGlobalShop.economy.getBalance(player.getName());

        // can't buy out of stock items
        if (itemsInStock == 0) {
            Methods.sendLang(player, "errSoldOut");
            return;
        }

        // buy all requested items or all in stock if not enough
        if (!infiniteStock && amount > itemsInStock)
            amount = itemsInStock;

        // true selects the buy price; a negative result means the item is not for sale.
        double price = Methods.getItemPrice(item, amount, true);

        // cant buy this item
        if (price < 0) {
            Methods.sendLang(player, "errCantBuy");
            return;
        // player does not have enough money
        } else if (price > balance) {
            Methods.sendLang(player, "errNotEnoughMoney");
            return;
        }

        String[] splitItem = item.split("-");
        Material type = Material.getMaterial(Integer.parseInt(splitItem[0]));
        byte durability = (byte) Integer.parseInt(splitItem[1]);

        // addToInventory returns how many items did not fit. Example: stock 10 and request 15 give
        // amount 10. If only 6 fit, notAdded is 4 and itemsExchanged is 6, so the price is
        // recomputed for 6 and stock drops to 4.
        int notAdded = Methods.addToInventory(player, type, durability, amount);
        int itemsExchanged = amount - notAdded;

        // recalculate price if items not added
        if (itemsExchanged != amount)
            price = Methods.getItemPrice(item, itemsExchanged, true);

        if (!infiniteStock) {
            shop.set("items." + item + ".stock", itemsInStock - itemsExchanged);
        }
        double bank = shop.getDouble("bank");
        // Money flows into the bank only when it is tracked; a negative bank value is left as it
        // is.
        if (bank >= 0) {
            bank += price;
            shop.set("bank", Methods.roundCurrency(bank));
        }
        // The withdrawal uses the possibly recomputed price, so the player pays only for what was
        // actually delivered.
        FiniteGlobalShop.economy.withdrawPlayer(player.getName(), price);

        boolean plural = itemsExchanged != 1;

        // Picks the item's name or name-plural entry from the shop data depending on whether
        // exactly one item changed hands.
        String itemName = shop.getString("items." + item + ".name" + (plural ? "-plural" : ""));
        Methods.sendLang(sender, "outShopBuy", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price));

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p != player) {
                // Other online players are notified if Vault's permission hook grants
                // fgs.notify.buy, rather than through Methods.hasPerm.
                if (FiniteGlobalShop.permission.has(p, "fgs.notify.buy")) {
                    Methods.sendLang(p, "outShopBuy-Broadcast", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price));
                }
            }
        }

        Methods.logTransaction(player, commandLabel, args, Methods.getLang("outShopBuy-Broadcast", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price)), price, itemsExchanged);
        // The save happens only after stock, bank and balance have all changed, so the file
        // reflects the finished trade.
        Shop.save();
    }


    /**
     * The suppression covers the numeric-id ItemStack constructor and the
     * getItemInHand/setItemInHand calls below.
     */
    @SuppressWarnings("deprecation")
    public static void sellCommand(CommandSender sender, String commandLabel, String[] args) {

        YamlConfiguration shop = Shop.getShop();

        if (!Methods.hasPerm(sender, "fgs.shop.sell")) {
            Methods.sendLang(sender, "errNoPerm", "fgs.shop.sell");
            return;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cYou must be a player to buy and sell in the shop!");
            return;
        }

        Player player = (Player) sender;

        if (args.length < 1 || args.length > 2) {
            Methods.sendLang(player, "errIncParam");
            Methods.sendLang(player, "cmdShopSell");
            return;
        }

        String item = Parser.parseItem(player, args[0]).replace(':', '-');
        int amount = 1;

        if (args.length >= 2 && args[1].equalsIgnoreCase("all"))
            args[1] = Methods.itemsInInv(item, player.getInventory()) + "";

        if (item.equals("")) {
            Methods.sendLang(player, "errInvalidItem");
            Methods.sendLang(player, "cmdShopSell");
            return;
        } else if (args.length == 2 && !Methods.isInt(args[1])) {
            Methods.sendLang(player, "errPosInt");
            Methods.sendLang(player, "cmdShopSell");
            return;
        } else if (!shop.contains("items." + item)) {
            Methods.sendLang(player, "errNotInShop", args[0]);
            return;
        } else if(args.length == 2) {
            amount = Math.min((int) Double.parseDouble(args[1]), 2304);
            if (amount <= 0) {
                Methods.sendLang(player, "errPosInt");
                Methods.sendLang(player, "cmdShopSell");
                return;
            }
        }

        int itemsInStock = shop.getInt("items." + item + ".stock");
        double bank = shop.getDouble("bank");
        // The price for the full requested amount is checked against the bank before any items are
        // removed. When the bank is tracked and cannot cover that price, the sale is refused
        // outright.
        double price = Methods.getItemPrice(item, amount, false);

        // cant sell this item
        if (price < 0) {
            Methods.sendLang(player, "errCantSell");
            return;
            // bank does not have enough money
        } else if (price > bank && bank >= 0) {
            Methods.sendLang(player, "errBankMoney");
            return;
        }

        String[] splitItem = item.split("-");
        // The template stack carries the requested amount and the data value from the key, so only
        // items matching both id and data are taken.
        ItemStack itemStack = new ItemStack(Integer.parseInt(splitItem[0]), amount, Byte.parseByte(splitItem[1]));

        int itemsExchanged = 0;
        // check item in hand
        if (player.getItemInHand().isSimilar(itemStack)) {
            int handAmount = player.getItemInHand().getAmount();
            if (handAmount >= amount) {
                itemsExchanged += amount;
                handAmount -= amount;
                amount = 0;
            } else {
                itemsExchanged += handAmount;
                amount -= handAmount;
                handAmount = 0;
            }

            // An emptied hand is cleared rather than left holding a stack of amount 0.
            if (handAmount == 0)
            	player.setItemInHand(null);
            else
                player.getItemInHand().setAmount(handAmount);
        }

        itemStack.setAmount(amount);
        // removeItem returns what it could not remove, keyed by the index of the argument stack,
        // so the one leftover entry sits at key 0.
        HashMap<Integer, ItemStack> remaining = player.getInventory().removeItem(itemStack);

        // Continuing the example, if only 5 of the remaining 8 are found, remaining holds 3 and
        // itemsExchanged becomes 12 + 8 - 3 = 17.
        itemsExchanged += amount;
        if (remaining.size() > 0)
            itemsExchanged -= remaining.get(0).getAmount();

        // The price is recomputed for the count actually removed, so the payout and the bank
        // deduction match the items taken.
        price = Methods.getItemPrice(item, itemsExchanged, false);

        // Stock grows only when it is finite; unlimited stock stays negative.
        if (itemsInStock >= 0) {
            shop.set("items." + item + ".stock", itemsInStock + itemsExchanged);
        }
        FiniteGlobalShop.economy.depositPlayer(player.getName(), price);
        if (bank >= 0) {
            shop.set("bank", Methods.roundCurrency(bank - price));
        }

        boolean plural = itemsExchanged != 1;

        String itemName = shop.getString("items." + item + ".name" + (plural ? "-plural" : ""));
        Methods.sendLang(sender, "outShopSell", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p != player) {
                if (FiniteGlobalShop.permission.has(p, "fgs.notify.sell")) {
                    Methods.sendLang(p, "outShopSell-Broadcast", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price));
                }
            }
        }

        Methods.logTransaction(player, commandLabel, args, Methods.getLang("outShopSell-Broadcast", itemsExchanged + "", itemName, Methods.toCurrencyFormat(price)), price, itemsExchanged);
        Shop.save();
    }


    public static void infoCommand(CommandSender sender, String commandLabel, String[] args) {

        YamlConfiguration shop = Shop.getShop();

        if (!Methods.hasPerm(sender, "fgs.shop.info")) {
            Methods.sendLang(sender, "errNoPerm", "fgs.shop.info");
            return;
        }

        // One argument ("info" alone) shows the bank balance. Two or three show an item with an
        // optional amount, and more is an error.
        if (args.length > 3) {
            Methods.sendLang(sender, "errIncParam");
            Methods.sendLang(sender, "cmdShopInfo");
            return;
        } else if (args.length == 1) {
            Methods.sendLang(sender, "outShopInfo", Shop.getBankStr());
            return;
        }

        String item = "";
        // Players and the console use different Parser.parseItem overloads; only the player form
        // receives the player.
        if (sender instanceof Player) {
            item = Parser.parseItem((Player)sender, args[1]).replace(':', '-');
        } else {
            item = Parser.parseItem(args[1]).replace(':', '-');
        }
        int amount = 1;

        // "all" is resolved only for players. From the console it stays "all" and then fails the
        // integer check.
        if (args.length == 3 && args[2].equalsIgnoreCase("all") && sender instanceof Player) {
            args[2] = Methods.itemsInInv(item, ((Player)sender).getInventory()) + "";
        }

        if (item.equals("")) {
            Methods.sendLang(sender, "errInvalidItem");
            Methods.sendLang(sender, "cmdShopInfo");
            return;
        } else if (args.length == 3 && !Methods.isInt(args[2])) {
            Methods.sendLang(sender, "errPosInt");
            Methods.sendLang(sender, "cmdShopInfo");
            return;
        } else if (!shop.contains("items." + item)) {
            Methods.sendLang(sender, "errNotInShop", args[1]);
            return;
        } else if(args.length == 3) {
            amount = Math.min((int) Double.parseDouble(args[2]), 2304);
            // Unlike buy and sell, zero passes here, so prices for an amount of 0 can be shown.
            if (amount < 0) {
                Methods.sendLang(sender, "errPosInt");
                Methods.sendLang(sender, "cmdShopInfo");
                return;
            }
        }

        boolean pluralAmount = amount != 1;

        String itemName = shop.getString("items." + item + ".name" + (pluralAmount ? "-plural" : ""));
        double buyPrice = Methods.getItemPrice(item, amount, true);
        double sellPrice = Methods.getItemPrice(item, amount, false);

        Methods.sendLang(sender, "outShopInfoItem-Stock", Shop.getName(item), Shop.getStockStr(item));
        // Each price line appears only when that direction of trade is allowed, meaning the price
        // is not negative.
        if (buyPrice >= 0)
            Methods.sendLang(sender, "outShopInfoItem-Buy", amount + "", itemName, Methods.toCurrencyFormat(buyPrice));
        if (sellPrice >= 0)
            Methods.sendLang(sender, "outShopInfoItem-Sell", amount + "", itemName, Methods.toCurrencyFormat(sellPrice));
    }
}
