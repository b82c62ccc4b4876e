// Stand-in for the Bukkit API's org.bukkit.plugin.SimplePluginManager: plugins by name, their listeners, and the
// command map that holds their commands.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class SimplePluginManager implements PluginManager {
    private final SimpleCommandMap commandMap;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public SimplePluginManager(SimpleCommandMap commandMap) {
        this.commandMap = commandMap;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Registers the commands of plugin.yml, then enables the plugin. */
    public void enablePlugin(Plugin plugin) {
        // No PluginEnableEvent is fired here, unlike on Bukkit.
        if (plugin instanceof JavaPlugin javaPlugin) {
            for (String name : plugin.getDescription().getCommands()) {
                commandMap.register(plugin.getName(), new PluginCommand(name, plugin));
            }
            JavaPluginLoader.setEnabled(javaPlugin, true);
        } else {
            plugin.onEnable();
        }
    }

    public void disablePlugin(Plugin plugin) {
        // Bukkit also fires PluginDisableEvent, cancels the plugin's tasks and unregisters its
        // services.
        if (plugin instanceof JavaPlugin javaPlugin) {
            JavaPluginLoader.setEnabled(javaPlugin, false);
        } else {
            plugin.onDisable();
        }
        handlers.removeIf(handler -> handler[2] == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plugin is allowed, unlike Bukkit.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method, plugin});
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order; Bukkit runs them by priority.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(handler[0], event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                ((Plugin) handler[2]).getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getEventName(), ex);
            }
        }
    }
}
