// Stand-in for Bukkit's PluginManager.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> commandOwners = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public Plugin load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init((String) description.get("name"));
        plugins.add(plugin);
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commandOwners.put(command, plugin));
        return plugin;
    }

    public Plugin getCommandOwner(String command) {
        return commandOwners.get(command);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit ties each listener to its plugin.
        listeners.add(listener);
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Every annotated public handler whose parameter fits gets the event, in
                // registration order, without Bukkit's priorities or ignoreCancelled.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
