/*
 * Base for the plugin's main class: the final enable and disable hooks fix the startup order and
 * leave start and stop to the subclass. onEnable loads settings.yml, creates the economy hook,
 * detects Vault through the plugin manager and hooks the economy only then, and finally calls
 * start. If start throws, the plugin disables itself. The service and message helpers read the
 * fields set there, so they depend on onEnable having run.
 */
package net.beltaza.stats;

import java.util.Map;

import net.beltaza.stats.lib.SKModule;
import net.beltaza.stats.lib.config.ConfigFile;
import net.beltaza.stats.lib.economy.EconomyHook;
import net.beltaza.stats.lib.platform.Startup;
import net.beltaza.stats.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public abstract class StatsBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;
    private boolean vault;

    @Override
    protected abstract void start() throws Exception;

    @Override
    protected void stop() {
    }

    /** Loads the config, hooks Vault, starts everything, or disables itself. */
    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true,
                "holograms.boards", "playtime-levels.levels");
        economy = new EconomyHook(this);
        // Vault is detected by its registered plugin name; without it, balance returns 0 and hook
        // is never called.
        vault = getServer().getPluginManager().getPlugin("Vault") != null;
        if (!vault) {
            getLogger().info("No Vault installed - the money ranking stays empty. "
                    + "Everything else is counted as normal.");
        } else {
            economy.hook();
        }
        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/lang/" + ConfigFile.language(this) + "/settings.yml");
            e.printStackTrace();
            // Any exception from start, checked or unchecked, ends here, so a half-started plugin
            // is switched off.
            disableSelf();
        }
    }

    /** Stops everything started in the subclass. */
    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    // -------------------------------------------------------- services --

    public EconomyHook economy() {
        return economy;
    }

    public boolean vaultPresent() {
        return vault;
    }

    /** The current Vault balance, 0 without Vault. */
    public double balance(final OfflinePlayer player) {
        return vault ? economy.balance(player) : 0;
    }

    /**
     * messages.<key> out of the config with the prefix in front, placeholders
     * applied on the way out - missing or empty keys send nothing.
     */
    public void message(final CommandSender to, final String key, final Map<String, String> vars) {
        // An absent key yields the empty default, and the method returns without sending anything.
        final String text = config.yaml().getString("messages." + key, "");
        if (to == null || text == null || text.isEmpty()) {
            return;
        }
        final String prefix = config.yaml().getString("prefix", "");
        // Variables are applied to the prefix plus the text before colour translation, so both
        // parts may hold placeholders.
        to.sendMessage(Text.chat(Text.apply((prefix == null ? "" : prefix) + text, vars)));
    }

    public void message(final CommandSender to, final String key) {
        message(to, key, Map.of());
    }

}
