// Stand-in of the Bukkit API, not the real server.
package org.bukkit.plugin;

public interface Plugin {
}
