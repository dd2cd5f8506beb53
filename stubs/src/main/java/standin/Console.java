/* The stand-in server's console: runs a plug-in jar as a server would and reads console lines
 * from standard input until `stop` or the end of input. Not a real server. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    /** java -jar server.jar <plugin.jar> [server folder, default run] [--no-vault] [--no-papi] */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: java -jar server.jar <plugin.jar> [folder] [--no-vault] [--no-papi]");
            return;
        }
        List<String> options = List.of(args);
        String folder = args.length > 1 && !args[1].startsWith("--") ? args[1] : "run";
        Server server = new Server(new File(folder), System.out::println,
                !options.contains("--no-vault"), !options.contains("--no-papi"));
        server.getPluginManager().enablePlugin(server.load(new File(args[0])));
        Console console = new Console(server);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Only a line that is exactly stop ends input here; it never reaches the command
        // dispatcher, unlike a real server's stop command.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            if (echo) System.out.println("> " + line);
            console.run(line);
        }
        server.stop();
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(w[1], rest.equalsIgnoreCase("op"));
            case "quit" -> { Player p = player(w[1]); if (p != null) server.quit(p); }
            case "as" -> { Player p = player(w[1]); if (p != null) server.dispatchCommand(p, rest); }
            case "tab" -> {
                String[] t = line.stripLeading().split(" ", 3);
                CommandSender sender = t[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(t[1]);
                if (sender != null) server.print("[tab] " + String.join(", ", server.tab(sender, t.length > 2 ? t[2] : "")));
            }
            case "mine" -> { Player p = player(w[1]); if (p != null) call(new BlockBreakEvent(p)); }
            case "place" -> { Player p = player(w[1]); if (p != null) call(new BlockPlaceEvent(p)); }
            case "mode" -> { Player p = player(w[1]); if (p != null) p.setGameMode(GameMode.valueOf(rest.toUpperCase(Locale.ROOT))); }
            case "die" -> { Player p = player(w[1]); if (p != null) call(new PlayerDeathEvent(p)); }
            case "kill" -> {
                Player killer = player(w[1]);
                Player victim = player(rest);
                if (killer == null || victim == null) return;
                victim.setKiller(killer);
                call(new PlayerDeathEvent(victim));
                victim.setKiller(null);
            }
            case "mobkill" -> {
                Player p = player(w[1]);
                if (p == null) return;
                LivingEntity mob = new LivingEntity();
                mob.setKiller(p);
                call(new EntityDeathEvent(mob));
            }
            case "click" -> {
                Player p = player(w[1]);
                Inventory open = p == null ? null : p.getOpenInventory();
                if (open == null) return;
                InventoryClickEvent click = new InventoryClickEvent(p, open);
                call(click);
                server.print("[click] " + (click.isCancelled() ? "cancelled" : "not cancelled"));
            }
            case "tick" -> server.tick(Integer.parseInt(w[1]));
            case "money" -> {
                Player p = player(w[1]);
                if (p == null || server.economy() == null) return;
                if (!rest.isEmpty()) server.economy().set(p.getUniqueId(), Double.parseDouble(rest));
                server.print("[money] " + p.getName() + ": " + server.economy().getBalance(p));
            }
            case "papi" -> {
                Player p = player(w[1]);
                if (p != null) server.print("[papi] " + PlaceholderAPI.setPlaceholders(p, rest));
            }
            // Any line whose first word is not one of the keywords above runs as a console
            // command, as a server console would run every line.
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.print("[server] No player " + name + " online.");
        return p;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }
}
