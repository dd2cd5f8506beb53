/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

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

    public PluginDescriptionFile(Reader pluginYml) throws IOException, InvalidConfigurationException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.load(pluginYml);
        name = yml.getString("name");
        version = yml.getString("version", "");
        main = yml.getString("main");
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            for (String cmd : cmds.getKeys(false)) {
                List<String> aliases = cmds.getStringList(cmd + ".aliases");
                if (aliases.isEmpty() && cmds.isString(cmd + ".aliases")) aliases = List.of(cmds.getString(cmd + ".aliases"));
                commands.put(cmd, aliases);
            }
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        if (perms != null) {
            for (String perm : perms.getKeys(false)) permissions.put(perm, perms.getString(perm + ".default", "op"));
        }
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
