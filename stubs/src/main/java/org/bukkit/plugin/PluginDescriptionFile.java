/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says: name, version, main class, commands with aliases, permission defaults. */
public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml as plain maps: permission names hold dots, which are no paths here. */
    public PluginDescriptionFile(Reader pluginYml) {
        Map<String, Object> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(pluginYml);
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.getOrDefault("version", ""));
        main = String.valueOf(yml.get("main"));
        map(yml.get("commands")).forEach((cmd, body) -> {
            Object aliases = map(body).get("aliases");
            commands.put(cmd, aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
        });
        map(yml.get("permissions")).forEach((perm, body) ->
                permissions.put(perm, String.valueOf(map(body).getOrDefault("default", "op"))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command with its aliases. */
    public Map<String, List<String>> getCommands() {
        return commands;
    }

    /** Each permission with its default: true, op or false. */
    public Map<String, String> getPermissions() {
        return permissions;
    }
}
