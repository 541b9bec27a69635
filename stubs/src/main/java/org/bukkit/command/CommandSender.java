// Stand-in for the server API (served by no reachable registry).
package org.bukkit.command;

/**
 * Lacks hasPermission, unlike Bukkit's sender.
 */
public interface CommandSender {

    void sendMessage(String message);
}
