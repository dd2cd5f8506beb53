/*
 * Handles the /stats and /skstats commands through one executor and tab completer, branching on
 * the command's registered name in onCommand. /stats opens the statistics menu for the sender or,
 * with a further permission, for a named player resolved by finde against the store and then the
 * online players. /skstats is the admin path: reload, or set/add on a stored statistic, checked in
 * a fixed order of permission, argument count, player, statistic, editability and number before
 * the store is touched. Every refusal still returns true, so the server never prints its own usage
 * line, and refusals sent through verweigere also play the deny sound for players.
 */
package net.beltaza.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.stats.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /stats}, {@code /skstats} and their admin tree. All output goes through
 * the plugin's configured messages.
 */
public final class StatsCommands implements CommandExecutor, TabCompleter {

    private final StatsPlugin plugin;

    public StatsCommands(StatsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Routing uses the command's registered name, not the typed label, so aliases of /skstats
        // still reach admin; every other command sent here falls through to stats.
        if (cmd.getName().equalsIgnoreCase("skstats")) return admin(sender, args);
        return stats(sender, args);
    }

    // --- /stats ---

    private boolean stats(CommandSender sender, String[] args) {
        // The menu is an inventory view, so non-players such as the console get only-player and
        // nothing else happens.
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "only-player");
            return true;
        }
        if (!player.hasPermission("skstats.use")) {
            verweigere(player, "no-permission");
            return true;
        }

        UUID target = player.getUniqueId();
        String targetName = player.getName();
        // Any first argument, even the sender's own name, needs skstats.other; arguments after the
        // first are ignored.
        if (args.length > 0) {
            if (!player.hasPermission("skstats.other")) {
                verweigere(player, "no-permission");
                return true;
            }
            UUID found = finde(args[0]);
            if (found == null) {
                verweigere(player, "unknown-player", Map.of("player", args[0]));
                return true;
            }
            target = found;
            // The name kept in the store is preferred, so the menu shows the stored spelling
            // rather than the typed one when the store has it.
            targetName = anzeigename(found, args[0]);
        }
        plugin.openStats(player, target, targetName);
        return true;
    }

    /**
     * The store is searched first, so offline players with a record are found; only then does it
     * fall back to an exact-name match among online players, returning null when both miss.
     */
    private UUID finde(String name) {
        UUID known = plugin.store().findByName(name);
        if (known != null) return known;
        Player online = Bukkit.getPlayerExact(name);
        return online == null ? null : online.getUniqueId();
    }

    private String anzeigename(UUID target, String fallback) {
        String stored = plugin.store().name(target);
        // The stored name is used without a null check; when it is empty, the name the user typed
        // is shown instead.
        return stored.isEmpty() ? fallback : stored;
    }

    // --- /skstats ---

    private boolean admin(CommandSender sender, String[] args) {
        // The admin permission is checked before any argument is read, so unauthorised senders
        // never see usage output.
        if (!sender.hasPermission("skstats.admin")) {
            verweigere(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.message(sender, "usage");
            return true;
        }
        // Lowercasing in the root locale makes subcommands case-insensitive whatever the server's
        // default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // reload needs no further arguments, so it is handled before the length check that set and
        // add require.
        if (sub.equals("reload")) {
            plugin.reload();
            plugin.message(sender, "reload");
            return true;
        }

        if (!sub.equals("set") && !sub.equals("add")) {
            plugin.message(sender, "usage");
            return true;
        }
        // set and add need subcommand, player, statistic id and number, e.g. "add Steve x 5";
        // arguments beyond the fourth are ignored.
        if (args.length < 4) {
            plugin.message(sender, "usage");
            return true;
        }

        UUID target = finde(args[1]);
        if (target == null) {
            plugin.message(sender, "unknown-player", Map.of("player", args[1]));
            return true;
        }
        // The error message lists every statistic id from ids(), including ones that cannot be
        // edited.
        Statistic statistic = Statistic.byId(args[2]);
        if (statistic == null) {
            plugin.message(sender, "unknown-statistic", Map.of("statistic", args[2], "list", ids()));
            return true;
        }
        // Statistics whose stored() is false are rejected, so set and add only ever write stored
        // values.
        if (!statistic.stored()) {
            plugin.message(sender, "not-editable", Map.of("statistic", statistic.id()));
            return true;
        }
        long value;
        try {
            // trim tolerates surrounding spaces; anything Long.parseLong refuses, such as 1.5 or a
            // value beyond the long range, gives bad-number.
            value = Long.parseLong(args[3].trim());
        } catch (NumberFormatException nope) {
            plugin.message(sender, "bad-number", Map.of("input", args[3]));
            return true;
        }

        // Only "set" and "add" get this far, so the else branch always means add.
        if (sub.equals("set")) plugin.store().set(target, statistic, value);
        else plugin.store().add(target, statistic, value);
        // The change is saved at once instead of waiting for the periodic save task.
        plugin.store().save(false, false);

        // Admin edits bypass the playtime task - check the level right away
        // for an online target.
        if (statistic == Statistic.PLAYTIME) {
            Player onTarget = Bukkit.getPlayer(target);
            if (onTarget != null) plugin.levels().check(onTarget);
        }

        // The reported value is read back from the store after the write, so add 5 on a stored 10
        // reports 15, not 5.
        plugin.message(sender, "changed", Map.of(
                "player", anzeigename(target, args[1]),
                "statistic", statistic.id(),
                "value", String.valueOf(plugin.store().get(target, statistic))));
        return true;
    }

    /**
     * Joins every statistic id in enum order, with ", " only between entries, so the list has no
     * leading or trailing separator.
     */
    private static String ids() {
        StringBuilder out = new StringBuilder();
        for (Statistic statistic : Statistic.values()) {
            if (out.length() > 0) out.append(", ");
            out.append(statistic.id());
        }
        return out.toString();
    }

    /** Denial: message, plus the deny sound for players. */
    private void verweigere(CommandSender sender, String path) {
        verweigere(sender, path, Map.of());
    }

    private void verweigere(CommandSender sender, String path, Map<String, String> placeholders) {
        plugin.message(sender, path, placeholders);
        // Console senders get only the message; the sound needs a Player.
        if (sender instanceof Player player) plugin.sounds().play(player, "deny");
    }

    // --- tab completion ---

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // An empty list, never null, is returned when nothing applies, so the server offers no
        // suggestions instead of its default player names.
        List<String> out = new ArrayList<>();
        // For /stats only the first argument completes, and only for senders allowed to look up
        // others.
        if (!cmd.getName().equalsIgnoreCase("skstats")) {
            if (args.length == 1 && sender.hasPermission("skstats.other")) namen(sender, args[0], out);
            return out;
        }
        // Without the admin permission nothing is suggested for /skstats.
        if (!sender.hasPermission("skstats.admin")) return out;

        switch (args.length) {
            case 1 -> {
                for (String sub : new String[] { "reload", "set", "add" }) {
                    // The typed text is lowercased before prefix matching, so "Se" suggests "set".
                    if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(sub);
                }
            }
            // The second argument completes player names whatever subcommand was typed, including
            // reload.
            case 2 -> namen(sender, args[1], out);
            case 3 -> {
                for (Statistic statistic : Statistic.values()) {
                    // Only stored statistics are offered, matching the editability check in admin.
                    if (statistic.stored() && statistic.id().startsWith(args[2].toLowerCase(Locale.ROOT))) {
                        out.add(statistic.id());
                    }
                }
            }
            default -> { }
        }
        return out;
    }

    private void namen(CommandSender sender, String prefix, List<String> out) {
        // Candidates come from Players.visibleNames, filtered by the sender and the typed prefix.
        out.addAll(Players.visibleNames(sender, prefix));
    }
}
