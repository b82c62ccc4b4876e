// Installs the stand-ins for the plugins TagCustom hooks: LuckPerms, PlaceholderAPI and HeadDatabase,
// enabled before the plugins the server loads, with their input lines "lp ..." and "papi ...".
package standins;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;

import me.clip.placeholderapi.PlaceholderAPI;
import net.luckperms.api.LuckPerms;
import stubserver.StubServer;

/**
 * Puts LuckPerms, PlaceholderAPI and HeadDatabase on the server as plugins it provides itself,
 * with no jar; enabling one only sets its flag and runs its callback.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void install(StubServer server) throws ReflectiveOperationException {
        LuckPermsStandIn luckPerms = new LuckPermsStandIn(server);
        LuckPerms api = luckPerms.api();
        server.addPlugin(new HostedPlugin("LuckPerms", () ->
                Bukkit.getServicesManager().register(LuckPerms.class, api, Bukkit.getPluginManager().getPlugin("LuckPerms"),
                        ServicePriority.Normal)));
        server.addJoinHook(luckPerms::onJoin);
        server.addLineHandler("lp", luckPerms::command);

        server.addPlugin(new HostedPlugin("PlaceholderAPI", PlaceholderAPI::unregisterAll));
        // PlaceholderAPI's own command is papi parse <player> <text>; this line takes papi <name>
        // <text>, with the text being every word after the name.
        server.addLineHandler("papi", words -> {
            String text = String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length));
            server.print("[papi] " + PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(words[1]), text));
        });

        server.addPlugin(new HostedPlugin("HeadDatabase", () -> { }));
    }

    /** A plugin the server provides itself. */
    private static final class HostedPlugin implements Plugin {
        private final PluginDescriptionFile description;
        private final Runnable enable;
        private boolean enabled;

        HostedPlugin(String name, Runnable enable) {
            this.description = new PluginDescriptionFile(name, "stand-in", "");
            this.enable = enable;
        }

        @Override
        public String getName() {
            return description.getName();
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(getName());
        }

        @Override
        public File getDataFolder() {
            return new File("plugins", getName());
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void onEnable() {
            enabled = true;
            enable.run();
        }

        @Override
        public void onDisable() {
            enabled = false;
        }
    }
}
