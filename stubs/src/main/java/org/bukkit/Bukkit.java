// Stand-in for the server API (served by no reachable registry): a static front over the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    public static Logger getLogger() {
        return StandInServer.current.logger;
    }

    public static Collection<Player> getOnlinePlayers() {
        return StandInServer.current.players;
    }

    /**
     * Style and flags are dropped in this stub, unlike Bukkit, which applies them to the bar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title, color);
    }

    public static void shutdown() {
        StandInServer.current.shutdown();
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current;
    }
}
