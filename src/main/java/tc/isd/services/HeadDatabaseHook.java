/*
 * Fetches head items from the HeadDatabase plugin by calling its API through reflection. The API
 * is discovered on the first getHead call, and the instance and method found are kept in static
 * fields. Each head is cached under its trimmed ID. The cache holds up to 512 items, and an item
 * is kept until it has gone 10 minutes without being read. Callers always receive a clone, so
 * editing a returned item never changes the cached copy.
 */
package tc.isd.services;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves HeadDatabase entries through its API without linking the plugin at compile time.
 */
public final class HeadDatabaseHook {
    private static final String PLUGIN_NAME = "HeadDatabase";
    private static final String API_CLASS = "me.arcaniax.hdb.api.HeadDatabaseAPI";

    private static Object api;
    private static Method getItemHeadMethod;
    /**
     * This is set before the plugin check runs, so discovery is tried only once. If HeadDatabase
     * is not enabled on the first call, every later call returns null.
     */
    private static boolean initialized;
    private static final BoundedCache<String, ItemStack> HEAD_CACHE =
            new BoundedCache<>(512, 10, TimeUnit.MINUTES);

    private HeadDatabaseHook() {
    }

    public static ItemStack getHead(String id, Logger logger) {
        if (id == null || id.trim().isEmpty() || !initialize(logger)) {
            return null;
        }
        String key = id.trim();
        ItemStack prototype = HEAD_CACHE.getIfPresent(key);
        if (prototype != null) {
            // The cached item is a prototype. Handing out a clone lets callers change the item
            // freely.
            return prototype.clone();
        }
        try {
            Object head = getItemHeadMethod.invoke(api, key);
            // A null or non-ItemStack result is not cached, so the same ID is looked up again on
            // the next call.
            if (!(head instanceof ItemStack headItem)) {
                return null;
            }
            ItemStack loaded = headItem.clone();
            // The cache stores a separate clone from the one returned, so the caller and the cache
            // never share an instance.
            HEAD_CACHE.put(key, loaded.clone());
            return loaded;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (logger != null) {
                logger.log(Level.WARNING, "Could not load HeadDatabase head '" + key + "'.", exception);
            }
            return null;
        }
    }

    private static boolean initialize(Logger logger) {
        if (initialized) {
            // Once initialization has run, the answer depends only on whether both reflective
            // handles were obtained.
            return api != null && getItemHeadMethod != null;
        }
        initialized = true;

        if (!Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME)) {
            return false;
        }

        try {
            Class<?> apiClass = Class.forName(API_CLASS);
            api = apiClass.getDeclaredConstructor().newInstance();
            getItemHeadMethod = apiClass.getMethod("getItemHead", String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            api = null;
            getItemHeadMethod = null;
            if (logger != null) {
                logger.log(Level.WARNING, "HeadDatabase was detected but its API could not be initialized.", exception);
            }
            return false;
        }
    }
}
