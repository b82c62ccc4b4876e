/*
 * Dispatches Runnables to whichever scheduler the running server actually offers. Reflection looks
 * for a global region scheduler and a per-entity scheduler; when a method is missing or its call
 * fails, the work goes to Bukkit's main-thread scheduler instead. runForPlayer tries the player's
 * own scheduler first and otherwise calls runSync, so both entry points end on the same fallback.
 * The plugin given at construction is passed as the task owner to every scheduler.
 */
package tc.isd.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Executes gameplay work on the correct thread for Bukkit and Folia.
 */
public final class ServerTaskRunner {

    /**
     * Passed as the owning plugin to every scheduling call, both the reflective ones and the
     * Bukkit fallback.
     */
    private final JavaPlugin plugin;

    public ServerTaskRunner(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs a global synchronous task (Folia: global region scheduler, Bukkit: main thread). */
    public void runSync(Runnable task) {
        // A null task is dropped silently rather than handed to a scheduler.
        if (task == null) {
            return;
        }

        // The reflective path reports true only after execute was actually invoked; otherwise
        // control falls through to the classic scheduler.
        if (runOnFoliaGlobalScheduler(task)) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs player-scoped work on Folia, otherwise falls back to a global sync task. */
    public void runForPlayer(Player player, Runnable task) {
        if (task == null) {
            return;
        }

        // The entity scheduler is only tried with a non-null player; if that reflection fails, the
        // task still runs, just globally.
        if (player != null && runOnFoliaEntityScheduler(player, task)) {
            return;
        }

        runSync(task);
    }

    private boolean runOnFoliaGlobalScheduler(final Runnable task) {
        // Check static Bukkit first, then the server instance.
        if (runOnGlobalScheduler(Bukkit.class, null, task)) {
            return true;
        }
        return runOnGlobalScheduler(Bukkit.getServer().getClass(), Bukkit.getServer(), task);
    }

    private boolean runOnGlobalScheduler(final Class<?> ownerType, final Object owner, final Runnable task) {
        try {
            final Method getGlobalRegionScheduler = ownerType.getMethod("getGlobalRegionScheduler");
            final Object regionScheduler = getGlobalRegionScheduler.invoke(owner);
            // execute is resolved on the scheduler's runtime class with (Plugin, Runnable)
            // parameters; a missing method, denied access or an exception thrown inside the call
            // is turned into false.
            final Method execute = regionScheduler.getClass().getMethod("execute", Plugin.class, Runnable.class);
            execute.invoke(regionScheduler, plugin, task);
            return true;
        } catch (final ClassCastException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return false;
        }
    }

    private boolean runOnFoliaEntityScheduler(final Player player, final Runnable task) {
        try {
            final Method getScheduler = player.getClass().getMethod("getScheduler");
            final Object entityScheduler = getScheduler.invoke(player);
            final Method execute = entityScheduler.getClass().getMethod(
                    "execute",
                    Plugin.class,
                    Runnable.class,
                    Runnable.class,
                    long.class);
            // Matches EntityScheduler.execute(plugin, task, retired, delay): no retired callback
            // is supplied and the delay is 1 tick.
            execute.invoke(entityScheduler, plugin, task, null, 1L);
            return true;
        } catch (final ClassCastException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return false;
        }
    }
}
