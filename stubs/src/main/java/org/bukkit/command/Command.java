// Stand-in for the Bukkit API's org.bukkit.command.Command.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** null asks the host to complete online player names. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
