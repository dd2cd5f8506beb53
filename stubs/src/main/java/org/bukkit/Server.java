/* Stand-in of the server API for the stand-in server; not the real library. This class is the
 * stand-in server itself: it loads plug-ins by their plugin.yml, keeps the players, commands,
 * scheduler and services, and prints what a person on the server would see. */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.MemoryEconomy;

public class Server {
    /** Vanilla commands the stand-in knows: printed, not run. */
    private static final Set<String> VANILLA = Set.of("execute", "give", "say");

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final MemoryEconomy economy;

    /**
     * A server in the given folder (plug-ins get plugins/<name>/), printing to out, with the
     * stand-in plug-ins Vault (and its economy) and PlaceholderAPI where asked for.
     */
    public Server(File folder, Consumer<String> out, boolean vault, boolean placeholderApi) {
        this.folder = folder;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
        economy = vault ? new MemoryEconomy() : null;
        if (vault) {
            standIn("Vault");
            services.register(Economy.class, economy);
        }
        if (placeholderApi) standIn("PlaceholderAPI");
    }

    private JavaPlugin standIn(String name) {
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(this, new PluginDescriptionFile(name, "stand-in", null), new File(folder, "plugins/" + name), null);
        loaded.add(plugin);
        pluginManager.addPlugin(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    // ------------------------------------------------------------- the host's part

    public void print(String line) {
        out.accept(line);
    }

    /** Loads a plug-in from its jar. */
    public JavaPlugin load(File jar) throws Exception {
        return load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml and classes the loader holds, and registers its commands. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        description.getCommands().forEach((name, aliases) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.put(alias.toLowerCase(Locale.ROOT), command);
        });
        permissions.putAll(description.getPermissions());
        loaded.add(plugin);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Disables every plug-in, the last loaded first. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) pluginManager.disablePlugin(loaded.get(i));
        print("[server] Stopped.");
    }

    /** A player joins; the UUID is the offline-mode one of the name, so it survives a restart. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, name, id, op);
        online.put(id, player);
        seen.put(id, name);
        print("[server] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        online.remove(player.getUniqueId());
        player.setOnline(false);
        print("[server] " + player.getName() + " left the game");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** The completions of a command line; a trailing space means an empty last argument. */
    public List<String> tab(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null || parts.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The stand-in economy, or null without Vault. */
    public MemoryEconomy economy() {
        return economy;
    }

    /** A permission's default from plugin.yml; undeclared ones are for operators. */
    public String permissionDefault(String permission) {
        return permissions.getOrDefault(permission, "op");
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------- what plug-ins call

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new Offline(id, seen.get(id));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line as the sender; unknown vanilla commands are printed and count as known. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command != null && command.getPlugin().isEnabled() && command.getExecutor() != null) {
            try {
                command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
                return true;
            } catch (RuntimeException e) {
                print("[server] An internal error occurred while running /" + label + ": " + e);
                return false;
            }
        }
        if (VANILLA.contains(label.toLowerCase(Locale.ROOT))) {
            print("[server] /" + line.trim());
            return true;
        }
        print("[server] Unknown command: /" + line.trim());
        return false;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
