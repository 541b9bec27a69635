// Stand-in for the server API (served by no reachable registry).
package org.bukkit.util;

public interface Consumer<T> {

    void accept(T t);
}
