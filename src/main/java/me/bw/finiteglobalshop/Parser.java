package me.bw.finiteglobalshop;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Parser {

    /**
     * "id", "id:data" or a name from items.yml to "id:data"; "" when it is none of these.
     */
    public static String parseItem(String item) {
        // Names are looked up lower-cased, so "RedWool" finds the key "redwool".
        String named = FiniteGlobalShop.itemsConfig.getString(item.toLowerCase());
        String[] split = (named == null ? item : named).split(":");
        // "a:b:c", "stone:x" and an unknown name all give "".
        if (split.length > 2 || !Methods.isInt(split[0]) || (split.length == 2 && !Methods.isInt(split[1])))
            return "";
        // A missing data value becomes 0: "1" gives "1:0".
        return split[0] + ":" + (split.length == 2 ? split[1] : "0");
    }

    /**
     * As parseItem(item), and "hand" gives the item in the player's hand.
     */
    @SuppressWarnings("deprecation")
    public static String parseItem(Player player, String item) {
        if (!item.equalsIgnoreCase("hand"))
            return parseItem(item);
        ItemStack hand = player.getItemInHand();
        // An empty hand gives "", like an unknown name.
        if (hand == null || hand.getType() == Material.AIR)
            return "";
        return hand.getTypeId() + ":" + hand.getDurability();
    }
}
