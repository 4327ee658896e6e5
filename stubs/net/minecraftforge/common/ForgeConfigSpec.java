// Stand-in for Forge's ForgeConfigSpec: values answer what a config file set (key = value lines), else
// their defaults.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    /**
     * Forge reads TOML; here a line is split at its first = and used only if its trimmed key
     * equals a defined path.
     */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            String[] pair = line.split("=", 2);
            ConfigValue<?> value = pair.length == 2 ? values.get(pair[0].trim()) : null;
            if (value != null) value.parse(pair[1].trim());
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new HashMap<>();

        /**
         * Forge keeps the comment for the file; it is dropped here.
         */
        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.put(path, value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            ConfigValue<T> value = new ConfigValue<>(defaultValue);
            values.put(path, value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private volatile T value;

        ConfigValue(T defaultValue) { value = defaultValue; }
        public T get() { return value; }
        public void set(T value) { this.value = value; }

        @SuppressWarnings("unchecked")
        void parse(String text) {
            set((T) (value instanceof Boolean ? Boolean.valueOf(text) : text.replaceAll("^\"|\"$", "")));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }
}
