// Stand-in for the server API (served by no reachable registry): a player at the stand-in server's console;
// what the player gets is printed with the player's name.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player implements CommandSender {

    private final String name;
    private final Collection<String> permissions;

    public Player(String name, Collection<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.current.print("[" + name + "] " + message);
    }

    /**
     * Only the names given on join count here; Bukkit also grants permissions through operator
     * status and plugin.yml defaults.
     */
    public boolean hasPermission(String name) {
        return permissions.contains(name);
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sendMessage("sound " + sound + " " + volume + " " + pitch);
    }

    public void kickPlayer(String message) {
        StandInServer.current.players.remove(this);
        sendMessage("kicked: " + message);
    }
}
