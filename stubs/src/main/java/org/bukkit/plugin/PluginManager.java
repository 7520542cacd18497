// Stand-in of the Bukkit API, not the real server: hands each event to the @EventHandler methods
// of the registered listeners that take its type.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Rethrows; Bukkit logs a handler's exception and goes on.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
