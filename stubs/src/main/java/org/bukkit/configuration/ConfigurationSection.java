/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values in file order, addressed by dotted paths; maps become sections. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The path separator is always '.', unlike Bukkit, where the configuration's options can
     * change it.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value, creating the sections above it; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                if (value == null) return;
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, wrap(value));
        }
    }

    /** Maps become sections with their keys read as strings; lists keep their elements. */
    protected static Object wrap(Object value) {
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection s = new ConfigurationSection();
            map.forEach((k, v) -> { if (v != null) s.values.put(String.valueOf(k), wrap(v)); });
            return s;
        }
        return value;
    }

    /** Every key in file order; with deep, every nested path too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        // Sections and lists give def here, unlike Bukkit, where getString returns the toString of
        // any non-null value.
        return v == null || v instanceof ConfigurationSection || v instanceof List ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every non-null element is kept as its String.valueOf, unlike Bukkit, whose
            // getStringList keeps only strings and primitive wrappers and skips maps or other
            // objects.
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The plain maps and lists of this section, for writing. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.plain() : v));
        return out;
    }
}
