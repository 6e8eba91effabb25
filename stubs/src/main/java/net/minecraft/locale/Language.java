// Stand-in for Minecraft's Language (Minecraft can't be had here): en_us.json of each namespace a key names,
// read from the class path; an unknown key shows the key.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Map<String, String> TEXTS = new HashMap<>();
    private static final Set<String> LOADED = new java.util.HashSet<>();

    public static synchronized String format(String key, Object... args) {
        // Only en_us is read, from the class path, and each dot-separated part of the key is
        // treated as a namespace; Minecraft loads the chosen language from all resource packs.
        for (String namespace : key.split("\\.")) if (LOADED.add(namespace)) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in != null) TEXTS.putAll(new Gson().<Map<String, String>>fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
            } catch (java.io.IOException ignored) {}
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        String pattern = TEXTS.getOrDefault(key, key);
        try { return String.format(pattern, values); } catch (IllegalFormatException malformed) { return pattern; }
    }
}
