// Stand-in for Bukkit's scheduler: runs each task at once.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    public void runTask(Plugin plugin, Runnable task) {
        task.run();
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        task.run();
    }
}
