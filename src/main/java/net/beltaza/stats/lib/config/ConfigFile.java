/*
 * Manages one plugin YAML file, either localized under lang/<LANG>/ or shared at its given path in
 * the plugin folder. The language is read once per plugin from config.yml, which is created on
 * first use and can take over a language from an older settings.yml. load() moves an old root copy
 * of a localized file into lang/EN/, creates the file from the packaged template if it is missing,
 * parses it, and on request fills in missing leaf keys from the templates while leaving the
 * buyer's listed sections alone. A file that fails to parse is flagged, the template is used in
 * memory instead, and save() then refuses to write. yaml() and save() need load() to have run
 * first.
 */
package net.beltaza.stats.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file of a plugin, either sorted by language below
 * {@code lang/<language>/} or shared, with missing default keys filled in and
 * a broken file never written over.
 */
public class ConfigFile {

    /**
     * The plugin's own config.yml. It is read only for the language setting, and liesSprache
     * creates it when it is missing.
     */
    private static final String TOGGLE = "config.yml";
    /** Used when no language is set. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /**
     * Resolved language per plugin name. The map is static, so the value stays fixed for as long
     * as this class is loaded.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    private final Plugin plugin;
    /** What the caller asked for, relative to the plugin folder. */
    private final String path;
    /** Where it really lives. Either {@link #path}, or below {@code lang/<language>/}. */
    private final String realPath;
    private final File file;
    /**
     * Set when the file could not be parsed or read at the last load. It stops load() from filling
     * in keys and stops every save().
     */
    private boolean kaputt;

    /**
     * Null until load() has run, and yaml() throws until then.
     */
    private YamlConfiguration config;

    /**
     * @param path path inside the plugin's language folder
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // Localized files are sorted by language.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file directly at {@code path} in the plugin folder, not sorted by language.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * The language this plugin was told to read – {@code language:} in {@code config.yml},
     * trimmed and upper-cased.
     */
    public static String language(Plugin plugin) {
        // Read once per plugin and then fixed.
        return LANGUAGES.computeIfAbsent(plugin.getName(), n -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);

        if (!toggle.exists()) {
            // config.yml fehlt: aus dem Jar oder mit Standardtext anlegen und
            // eine alte Sprache aus settings.yml uebernehmen.
            plugin.getDataFolder().mkdirs();

            // The old language is read before config.yml is created. It is written in by text
            // replacement only after the file exists.
            String alt = alteSprache(plugin);
            if (gepackt(plugin, TOGGLE)) {
                // The file does not exist here, so saveResource with false copies the packaged
                // config.yml.
                plugin.saveResource(TOGGLE, false);
                if (alt != null) setzeSprache(plugin, toggle, alt);
            } else {
                schreibeStandardToggle(plugin, toggle);
                if (alt != null) setzeSprache(plugin, toggle, alt);
            }
        }

        // If config.yml still could not be created, it reads as empty and the default EN applies.
        String value = YamlConfiguration.loadConfiguration(toggle)
                .getString("language", DEFAULT_LANGUAGE);
        // Example: " de " becomes DE, and a missing or blank value gives EN.
        return value == null || value.isBlank() ? DEFAULT_LANGUAGE : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Die Sprache aus einer alten {@code settings.yml} – oder {@code null}.
     */
    private static String alteSprache(Plugin plugin) {
        File f = new File(plugin.getDataFolder(), "settings.yml");
        if (!f.isFile()) return null;
        String s = YamlConfiguration.loadConfiguration(f).getString("language");
        if (s == null || s.isBlank()) return null;
        // EN counts as no old setting, because the new config.yml already says EN.
        s = s.trim().toUpperCase(Locale.ROOT);
        // Was nichts geaendert haette, wird nicht angefasst.
        return s.equals(DEFAULT_LANGUAGE) ? null : s;
    }

    /**
     * Schreibt die alte Sprache in die gerade angelegte {@code config.yml}.
     */
    private static void setzeSprache(Plugin plugin, File toggle, String language) {
        try {
            String yaml = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // A plain text replace keeps the file's comments. It depends on the exact text
            // "language: EN". If that text is absent, the file stays unchanged, but the info line
            // is still logged.
            yaml = yaml.replace("language: " + DEFAULT_LANGUAGE, "language: " + language);
            Files.writeString(toggle.toPath(), yaml, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into " + TOGGLE + ".");
        } catch (IOException couldNot) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + couldNot
                    + " - set language: " + language + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Legt eine Standard-{@code config.yml} an, wenn das Plugin keine mitbringt.
     */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        // The default text carries the line language: EN so that setzeSprache can rewrite it.
        String text = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            // If this fails, no file exists, and the language read afterwards falls back to EN.
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException couldNot) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + couldNot + " - ich bleibe auf EN.");
        }
    }

    /** Welche Abschnitte dem Käufer gehören und beim Ergänzen in Ruhe gelassen werden. */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Wie {@link #load(boolean)}, merkt sich vorher die Abschnitte, die dem
     * Käufer gehören.
     */
    public ConfigFile load(boolean ergaenzen, String... eigeneAbschnitte) {
        // Null varargs are treated as no sections.
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(ergaenzen);
    }

    /**
     * Liegt dieser Schlüssel in einem der Abschnitte des Käufers?
     *
     * <p>Präfixe mit Punkt: "menus.menu" trifft "menus.menu.x", nicht "menus.menu2".
     */
    private static boolean gehoertDemKaeufer(String schluessel, Set<String> abschnitte) {
        for (String a : abschnitte) {
            if (schluessel.equals(a) || schluessel.startsWith(a + ".")) return true;
        }
        return false;
    }

    /** Dateien, deren Ergänzung in diesem Lauf schon gemeldet und gespeichert wurde. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Hat der Käufer an dieser Stelle eigene Einträge – oder nur einen leeren Abschnitt?
     */
    private boolean istBelegt(String abschnitt) {
        // Example: menus.menu: {} counts as empty, so template keys may be filled into it.
        // menus.menu holding a value or a list counts as set.
        if (!config.contains(abschnitt)) return false;
        ConfigurationSection s = config.getConfigurationSection(abschnitt);
        // Kein Abschnitt, sondern ein Wert (oder eine Liste): der ist da.
        return s == null || !s.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> da = new HashSet<>();
        // Only sections that are present and not empty protect their keys when keys are filled in.
        for (String a : eigeneAbschnitte) if (istBelegt(a)) da.add(a);
        return da;
    }

    /**
     * Loads the file, creating it from the packaged defaults if it is missing.
     *
     * @param ergaenzen Schlüssel der Standardvorlage nachtragen, die in der
     *        vorhandenen Datei fehlen.
     */
    public ConfigFile load(boolean ergaenzen) {
        // A reload of the same instance starts clean, so a file fixed since the last load is used.
        kaputt = false;
        // This runs before the existence check, so a moved file is found in place when the
        // language is EN.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // Without any template, nothing is created and the config stays empty.
            final String vorlage = quelle();
            if (vorlage != null) schreibe(vorlage);
        }
        config = new YamlConfiguration();

        try {
            // isFile covers the case where no template could create the file.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException kaputt) {
            // Never overwrite a file whose only problem is a typo: it holds the
            // admin's settings. Work with the defaults in memory, say exactly
            // what is wrong, and let save() refuse until the file is valid again.
            this.kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + kaputt.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. "
                    + "Fix the error and reload.");
            String vorlage = quelle();
            // The defaults come from the same template that would have created the file. If that
            // template cannot be read either, config stays empty.
            if (vorlage != null) try (InputStream in = plugin.getResource(vorlage)) {
                if (in != null) config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException ignorieren) {
                // not even the defaults can be read
            }

        } catch (IOException unlesbar) {
            this.kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + unlesbar);
        }
        // Filling in is skipped for a broken file, which also keeps ergaenze() from saving over
        // it.
        if (ergaenzen && !kaputt) ergaenze();
        return this;
    }

    /**
     * The packaged file to start from: in the configured language if shipped,
     * in English if not, and the plain path if even that is missing.
     *
     * <p>Falling back to English is warned about once per plugin and language.
     */
    private String quelle() {
        // Order of lookup: the configured language, then English, then the bare path.
        if (gepackt(plugin, realPath)) return realPath;

        String englisch = "lang/EN/" + path;
        // Comparing with the English path avoids testing the same resource twice when the language
        // is EN.
        if (!realPath.equals(englisch) && gepackt(plugin, englisch)) {
            String gemeldet = plugin.getName() + "/" + language(plugin);
            // The key is the plugin name plus the language, so each combination warns only once
            // per run.
            if (gewarnt.add(gemeldet)) plugin.getLogger().warning("No " + language(plugin)
                    + " translation shipped with this plugin - using English."
                    + " Set language: " + DEFAULT_LANGUAGE + " in " + TOGGLE
                    + " to silence this.");
            return englisch;
        }
        // Null when even the bare path is not packaged, and then no file is created.
        return gepackt(plugin, path) ? path : null;
    }

    /** Whether the plugin ships {@code name}; the stream opened to find out is closed again. */
    private static boolean gepackt(Plugin plugin, String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Legt die Datei aus der Vorlage an. Liegt die Vorlage unter einem anderen
     * Namen im Paket, wird sie kopiert.
     */
    private void schreibe(String vorlage) {
        // When the packaged name matches, saveResource copies it without overwriting.
        if (vorlage.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(vorlage)) {
            // When the name differs, for example lang/EN/x.yml for a DE file, the stream is copied
            // into realPath.
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException couldNot) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + couldNot);
        }
    }

    /**
     * Trägt fehlende Schlüssel aus der Vorlage nach, und zusätzlich aus der
     * englischen Vorlage.
     */
    private void ergaenze() {
        // The configured template comes first, then English as a second source. A key already
        // added from the first template is present, so the second never overwrites it.
        boolean geaendert = ergaenzeAus(quelle());
        String englisch = "lang/EN/" + path;
        if (!englisch.equals(quelle())) geaendert |= ergaenzeAus(englisch);

        // add runs whether or not anything changed, and it is true only the first time per plugin
        // and file in this run. Later fills of the same file change only the copy in memory.
        boolean heute = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && heute) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Trägt nur das NACH, was noch fehlt.
     */
    private boolean ergaenzeAus(String vorlage) {
        if (vorlage == null) return false;
        YamlConfiguration standard;
        try (InputStream paket = plugin.getResource(vorlage)) {
            if (paket == null) return false;
            standard = YamlConfiguration.loadConfiguration(new InputStreamReader(paket, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        boolean geaendert = false;
        // Computed once per template, before any keys are added, so keys added in this loop do not
        // change which sections count as set.
        Set<String> belegte = vorhandeneEigeneAbschnitte();
        // getKeys(true) lists every nested path. Sections are skipped so that only leaf values are
        // copied, and set() creates their parents.
        for (String key : standard.getKeys(true)) {
            if (standard.isConfigurationSection(key)) continue;
            // Keys inside the buyer's own sections are left alone
            if (!config.contains(key) && !gehoertDemKaeufer(key, belegte)) {
                // The template's comments come along with each added key.
                config.set(key, standard.get(key));
                config.setComments(key, standard.getComments(key));
                geaendert = true;
            }
        }
        return geaendert;
    }

    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    /**
     * Moves a file left at {@link #path} in the plugin root to {@code lang/EN/},
     * or warns once that it is no longer read if that target already exists.
     */
    private void holeAlteDatei() {
        // Shared files have realPath equal to path and are never moved.
        if (realPath.equals(this.path)) return; // shared files are not sorted by language
        File old = new File(plugin.getDataFolder(), this.path);
        if (!old.isFile()) return;
        // The old file always goes to lang/EN, whatever language is configured.
        File target = new File(plugin.getDataFolder(), "lang/EN/" + this.path);
        if (target.exists()) {
            // While both files exist, this warns once per plugin and path and leaves the root copy
            // in place.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + this.path)) plugin.getLogger().warning(this.path + " in the plugin folder is NOT read any more."
                    + " Edit " + realPath + " instead - your changes there are ignored.");
            return;
        }
        try {
            target.getParentFile().mkdirs();
            // ATOMIC_MOVE throws an IOException when the file system cannot move atomically. That
            // ends in the warning below, and the file then starts from the packaged defaults.
            Files.move(old.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + this.path + " to lang/EN/" + this.path
                    + " - that is where anything with text in it lives now.");
            // With another language, realPath is not the moved file, so load() next creates it
            // from the template.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) plugin.getLogger().warning("You run language: " + language(plugin)
                    + ", so " + realPath + " was created fresh from the plugin."
                    + " Anything you had changed is kept in lang/EN/" + this.path + " - copy it across if you need it.");
        } catch (IOException couldNot) {
            plugin.getLogger().warning("Could not move " + this.path + ": " + couldNot
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        // A broken file is never written, so the admin's own text survives until it is fixed.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error"
                    + " and your version would be lost.");
            return;
        }
        try {
            // Parent folders are created in case the lang folder was never made.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    public String path() {
        return path;
    }

    /** Where the file actually lives, relative to the plugin folder. */
    public String realPath() {
        return realPath;
    }
}
