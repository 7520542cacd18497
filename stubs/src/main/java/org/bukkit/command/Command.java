// Stand-in of the Bukkit API, not the real server: the command that an executor receives.
package org.bukkit.command;

public abstract class Command {
}
