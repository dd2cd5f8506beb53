/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plug-ins by name, their enabling and disabling, and the events handed to them. */
public class PluginManager {

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** A loaded plug-in by name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Enables a plug-in; one whose onEnable throws is disabled again. */
    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        server.print("[server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            server.print("[server] Error enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.print("[server] Disabling " + plugin.getName());
        java.setEnabled(false);
        try {
            java.onDisable();
        } catch (Throwable e) {
            server.print("[server] Error disabling " + plugin.getName() + ": " + e);
        }
        handlers.removeIf(r -> r.plugin() == plugin);
    }

    /** Every public @EventHandler method of the listener with one event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Registration(plugin, listener, m, h));
            }
        }
    }

    /** Hands the event to each handler whose parameter accepts it, in priority order. */
    public void callEvent(Event event) {
        List<Registration> due = handlers.stream()
                .filter(r -> r.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(r -> r.handler().priority())).toList();
        for (Registration r : due) {
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("[server] " + r.plugin().getName() + " failed on "
                        + event.getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
