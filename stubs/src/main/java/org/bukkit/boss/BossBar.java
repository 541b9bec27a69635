// Stand-in for the server API (served by no reachable registry): prints each change for each of its players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {

    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private boolean visible = true;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        show(players);
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(Collections.singletonList(player));
    }

    public void setColor(BarColor color) {
        this.color = color;
        show(players);
    }

    public void setTitle(String title) {
        this.title = title;
        show(players);
    }

    /**
     * Changes print as chat lines here, unlike Bukkit, whose bar shows on the player's screen.
     */
    private void show(List<Player> to) {
        for(Player player : to) {
            player.sendMessage("boss bar " + (visible ? title + " (" + color + ")" : "hidden"));
        }
    }
}
