// Stand-in for the Bukkit API, written from its callers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    // The event goes to each @EventHandler whose parameter takes it; one that throws is logged.
    public void callEvent(Object event) {
        listeners.forEach((listener, plugin) -> {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run without the priority or ignoreCancelled that Bukkit's EventHandler
                // offers.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + method.getName(), e.getCause());
                    }
                }
            }
        });
    }
}
