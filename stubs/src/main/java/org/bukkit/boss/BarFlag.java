// Stand-in for the server API (served by no reachable registry).
package org.bukkit.boss;

public enum BarFlag {
    /**
     * Bukkit also has DARKEN_SKY and CREATE_FOG.
     */
    PLAY_BOSS_MUSIC
}
