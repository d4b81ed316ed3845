/*
 * End-to-end tests of /shop, /buy and /sell against the default shop.yml. Before each test a fresh
 * plugin is enabled and alice is created without extra permissions; her account starts at 100 in
 * the in-memory economy. The tests check replies, balances, stock and bank after trades,
 * transaction logging, item parsing, and each limit that stops a trade.
 */
package me.bw.finiteglobalshop;

import static java.util.Arrays.asList;
import static me.bw.finiteglobalshop.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopTest {

    Player alice;
    PlayerInventory inventory;

    @BeforeEach
    void start() throws Exception {
        clean();
        enable();
        alice = player("alice");
        inventory = alice.getInventory();
    }

    static double shop(String key) {
        return Shop.getShop().getDouble(key);
    }

    @Test
    void infoShowsTheBankAndAnItemsStockAndPrices() {
        assertEquals(asList("The shop's bank holds 1000.00."), run(alice, "shop info"));
        // Stone buys at 2.00 and sells at 1.00 each, so 5 cost 10.00 and fetch 5.00.
        assertEquals(asList("Stone: 100 in stock", "Buy 5 Stone for 10.00", "Sell 5 Stone for 5.00"), run(console, "shop info stone 5"));
        inventory.addItem(new ItemStack(Material.WOOL, 3, (short) 14));
        // all counts what alice holds: 3 red wool, at 5.00 each to buy and 3.00 each to sell.
        assertEquals(asList("Red Wool: 20 in stock", "Buy 3 Red Wool for 15.00", "Sell 3 Red Wool for 9.00"), run(alice, "shop info redwool all"));
        // No sell line, because the shop does not buy diamonds.
        assertEquals(asList("Diamond: 10 in stock", "Buy 1 Diamond for 100.00"), run(alice, "shop info diamond"));
    }

    @Test
    void buyPaysGivesItemsTakesStockAndNotifiesHolders() {
        Player admin = player("admin", "fgs.notify.buy");
        Player bob = player("bob");
        // Alice pays 10.00 of her 100, leaving 90; stock falls from 100 to 95 and the bank rises
        // from 1000 to 1010.
        assertEquals(asList("You bought 5 Stone for 10.00."), run(alice, "buy stone 5"));
        assertEquals(90, economy.getBalance("alice"));
        assertEquals(5, Methods.itemsInInv("1-0", inventory));
        assertEquals(95, shop("items.1-0.stock"));
        assertEquals(1010, shop("bank"));
        // Only holders of fgs.notify.buy are told; bob hears nothing.
        assertEquals(asList("The shop sold 5 Stone for 10.00."), said(admin));
        assertTrue(said(bob).isEmpty());
        assertEquals(asList("You bought 1 Red Wool for 5.00."), run(alice, "shop buy redwool"));
    }

    @Test
    void sellTakesFromTheHandFirstAndPays() {
        Player admin = player("admin", "fgs.notify.sell");
        inventory.setItem(5, new ItemStack(Material.STONE, 10));
        alice.setItemInHand(new ItemStack(Material.STONE, 4));
        // The 4 in hand go first, then 2 of the 10 in slot 5, leaving 8 there.
        assertEquals(asList("You sold 6 Stone for 6.00."), run(alice, "sell stone 6"));
        assertEquals(Material.AIR, alice.getItemInHand().getType());
        assertEquals(8, inventory.getItem(5).getAmount());
        assertEquals(106, economy.getBalance("alice"));
        // Stock rises by 6 to 106, and the bank pays 6.00, falling to 994.
        assertEquals(106, shop("items.1-0.stock"));
        assertEquals(994, shop("bank"));
        assertEquals(asList("The shop bought 6 Stone for 6.00."), said(admin));
        // all then sells the 8 left in slot 5.
        assertEquals(asList("You sold 8 Stone for 8.00."), run(alice, "shop sell stone all"));
    }

    @Test
    void transactionsAreLoggedOnlyWhenLogTransactionsIsOn() throws Exception {
        run(alice, "buy stone 1");
        // With logTransactions off, no log file appears.
        assertFalse(FiniteGlobalShop.transactionsFile.exists());
        write("config.yml", "logTransactions: true\n");
        run(console, "fgs reload");
        run(alice, "buy stone 2");
        List<String> lines = Files.readAllLines(FiniteGlobalShop.transactionsFile.toPath());
        assertEquals(1, lines.size());
        // Date and time, player, command line, reply, price at currency scale, amount.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d alice /buy stone 2 \\| The shop sold 2 Stone for 4.00. \\| price 4.00 \\| amount 2"), lines.get(0));
    }

    @Test
    void parserTakesIdsDataValuesNamesAndTheHand() {
        assertEquals("Red Wool: 20 in stock", run(alice, "shop info 35:14").get(0));
        assertEquals("Red Wool: 20 in stock", run(alice, "shop info RedWool").get(0));
        alice.setItemInHand(new ItemStack(Material.DIRT, 2));
        assertEquals("Dirt: unlimited in stock", run(alice, "shop info hand").get(0));
        // stone:x fails parseItem's integer check and gives "", reported as not an item.
        assertEquals("That is not an item.", run(alice, "shop info stone:x").get(0));
        // 2 parses as an item, but one with no entry in shop.yml.
        assertEquals(asList("2 is not in the shop."), run(alice, "shop info 2"));
    }

    @Test
    void tradesStopAtTheStockTheMoneyTheBankAndWhatTheShopTrades() {
        // Two diamonds at 100 each cost 200, more than her 100.
        assertEquals(asList("You do not have enough money."), run(alice, "buy diamond 2"));
        economy.depositPlayer("alice", 1900);
        // With 2000, asking for 15 gives the 10 in stock for 1000.00, leaving her 1000.
        assertEquals(asList("You bought 10 Diamonds for 1000.00."), run(alice, "buy diamond 15"));
        assertEquals(asList("That item is sold out."), run(alice, "buy diamond"));
        assertEquals(asList("The shop does not buy that item."), run(alice, "sell diamond"));
        // A negative buy price marks stone as not sold.
        Shop.getShop().set("items.1-0.buy", -1);
        assertEquals(asList("The shop does not sell that item."), run(alice, "buy stone"));
        inventory.addItem(new ItemStack(Material.STONE, 6));
        // Selling 6 stone pays 6.00 but the bank holds 5, so nothing moves: the 6 stone and the
        // balance of 1000 stay.
        Shop.getShop().set("bank", 5);
        assertEquals(asList("The shop's bank does not have enough money."), run(alice, "sell stone 6"));
        assertEquals(6, Methods.itemsInInv("1-0", inventory));
        assertEquals(1000, economy.getBalance("alice"));
    }

    @Test
    void unlimitedStockAndBankStayUnlimited() {
        // A negative bank is unlimited: it shows as the word and stays -1 after trades, as dirt's
        // stock of -1 does.
        Shop.getShop().set("bank", -1);
        assertEquals(asList("The shop's bank holds unlimited."), run(alice, "shop info"));
        run(alice, "buy dirt 10");
        // Dirt sells at 0.50 each, so 10 fetch 5.00.
        assertEquals(asList("You sold 10 Dirt for 5.00."), run(alice, "sell dirt 10"));
        assertEquals(-1, shop("items.3-0.stock"));
        assertEquals(-1, shop("bank"));
    }

    @Test
    void aFullInventoryIsPaidOnlyForWhatFits() {
        // Slots 1 to 35 hold full dirt stacks, leaving only slot 0 for one stack of 64 stone.
        for (int slot = 1; slot < 36; slot++)
            inventory.setItem(slot, new ItemStack(Material.DIRT, 64));
        economy.depositPlayer("alice", 200);
        // Of 100 asked, 64 fit and only those are paid: 300 - 128 = 172, and stock falls from 100
        // to 36.
        assertEquals(asList("You bought 64 Stone for 128.00."), run(alice, "buy stone 100"));
        assertEquals(172, economy.getBalance("alice"));
        assertEquals(36, shop("items.1-0.stock"));
    }
}
