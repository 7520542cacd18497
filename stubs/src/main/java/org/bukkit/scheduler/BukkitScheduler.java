// Stand-in of the Bukkit API, not the real server: repeating tasks run as the stub server's ticks
// pass.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Runs repeating tasks as tick advances the clock; the plugin argument is ignored, whereas Bukkit
 * rejects a disabled plug-in.
 */
public class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastId;
    private long now;

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastId, new Task(task, now + Math.max(1, delay), Math.max(1, period)));
        return lastId;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            now++;
            for (Task t : new ArrayList<>(tasks.values())) {
                if (t.next > now || !tasks.containsValue(t)) continue;
                t.next += t.period;
                t.run.run();
            }
        }
    }
}
