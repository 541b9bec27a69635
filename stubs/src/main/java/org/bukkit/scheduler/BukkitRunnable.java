// Stand-in for the server API (served by no reachable registry).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public abstract class BukkitRunnable implements Runnable {

    /**
     * Runs on the server's thread after that many ticks.
     */
    public void runTaskLater(Plugin plugin, long delay) {
        // Scheduling twice isn't refused here; Bukkit throws IllegalStateException.
        StandInServer.current.schedule(this, delay);
    }
}
