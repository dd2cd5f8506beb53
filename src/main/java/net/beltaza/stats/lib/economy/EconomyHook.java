/*
 * Reaches the server's economy through Vault: hook() looks up the registered Economy provider,
 * balance reads a player's money, and credit pays into an account and reports the outcome as a
 * Booking instead of throwing. Also formats amounts: exact with thousands separators, or short
 * with k, M and B.
 */
package net.beltaza.stats.lib.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault's economy, or nothing when no economy plugin is registered.
 */
public final class EconomyHook {

    /**
     * The result of one payment.
     *
     * @param done    whether the money was paid
     * @param outcome the economy's response type, or NO_ECONOMY / ERROR
     * @param reason  the economy's message or the exception, null when there is none
     */
    public record Booking(boolean done, String outcome, String reason) {
    }

    private final Plugin plugin;
    /** Null until hook() found a provider. */
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks up Vault's Economy provider and logs whether one was found. */
    public void hook() {
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        economy = registration == null ? null : registration.getProvider();
        if (economy == null) {
            plugin.getLogger().warning("Vault is installed, but no economy plugin is registered with it.");
        } else {
            plugin.getLogger().info("Hooked into the economy through Vault.");
        }
    }

    /** Whether an economy provider was found. */
    public boolean available() {
        return economy != null;
    }

    /** The player's balance, 0 without an economy. */
    public double balance(OfflinePlayer player) {
        Economy e = economy;
        return e == null ? 0 : e.getBalance(player);
    }

    /** Pays {@code amount} into the player's account. Never throws; see {@link Booking#done()}. */
    public Booking credit(OfflinePlayer player, double amount) {
        Economy e = economy;
        if (e == null) return new Booking(false, "NO_ECONOMY", null);
        try {
            EconomyResponse response = e.depositPlayer(player, amount);
            String reason = response.errorMessage;
            return new Booking(response.transactionSuccess(), response.type.name(),
                    reason == null || reason.isEmpty() ? null : reason);
        } catch (RuntimeException failed) {
            return new Booking(false, "ERROR", failed.toString());
        }
    }

    /** Exact display: 1234 gives "1,234", 12.5 gives "12.50". */
    public static String formatExact(double value) {
        // ROOT always groups with a comma and uses a dot for decimals.
        return String.format(Locale.ROOT, value == Math.rint(value) ? "%,.0f" : "%,.2f", value);
    }

    /** Short money display: exact below 1,000, else 1500 gives "1.5k", 2340000 "2.34M". */
    public static String format(double value) {
        if (value < 1_000) return formatExact(value);
        int unit = value < 1e6 ? 0 : value < 1e9 ? 1 : 2;
        // Up to two decimals, trailing zeros dropped.
        return BigDecimal.valueOf(value / Math.pow(1000, unit + 1)).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + "kMB".charAt(unit);
    }
}
