// Stand-in for the server API (served by no reachable registry).
package org.bukkit.plugin;

public interface Plugin {
}
