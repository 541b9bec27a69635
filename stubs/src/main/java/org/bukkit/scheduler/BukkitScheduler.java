// Stand-in for the server API (served by no reachable registry).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /**
     * Returns no BukkitTask here, unlike Bukkit.
     */
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
