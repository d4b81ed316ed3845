package net.milkbowl.vault.economy;

/**
 * Stand-in for Vault's Economy: only the members FiniteGlobalShop calls.
 */
public interface Economy {

    double getBalance(String playerName);

    /**
     * Vault's version returns EconomyResponse, not void.
     */
    void withdrawPlayer(String playerName, double amount);

    void depositPlayer(String playerName, double amount);
}
