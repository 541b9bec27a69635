// Stand-in for the server API (served by no reachable registry): the sounds that config.yml names.
package org.bukkit;

public enum Sound {
    /**
     * Only one constant here; Bukkit's Sound lists many.
     */
    BLOCK_NOTE_BLOCK_PLING
}
