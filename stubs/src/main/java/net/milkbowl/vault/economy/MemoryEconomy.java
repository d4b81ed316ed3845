package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for an economy plugin: accounts by player name in memory,
 * each opened with 100, each change written to the log.
 */
public class MemoryEconomy implements Economy {

    private final Map<String, Double> accounts = new HashMap<String, Double>();
    private final Logger logger;

    public MemoryEconomy(Logger logger) {
        this.logger = logger;
    }

    public synchronized double getBalance(String playerName) {
        Double balance = accounts.get(playerName);
        return balance == null ? 100 : balance;
    }

    public void withdrawPlayer(String playerName, double amount) {
        depositPlayer(playerName, -amount);
    }

    public synchronized void depositPlayer(String playerName, double amount) {
        double before = getBalance(playerName);
        accounts.put(playerName, before + amount);
        logger.info(String.format("%s: %.2f -> %.2f", playerName, before, before + amount));
    }
}
