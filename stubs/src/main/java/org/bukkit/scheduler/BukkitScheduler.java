/* Stand-in for Paper's BukkitScheduler: delayed and repeating tasks run on server ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: runs each task whose delay is over. */
    public void tick() {
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && --task.ticksLeft <= 0) {
                task.task.run();
                if (task.period > 0) task.ticksLeft = task.period;
                else task.cancel();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
