// Stand-in for the server API (served by no reachable registry): the stand-in's players have no place.
package org.bukkit;

/**
 * Empty here; Bukkit's Location holds a world and coordinates.
 */
public class Location {
}
