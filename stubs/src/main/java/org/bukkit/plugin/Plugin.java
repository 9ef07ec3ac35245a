// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import org.bukkit.command.*;

public interface Plugin {
    String getName();

    void onEnable();

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
