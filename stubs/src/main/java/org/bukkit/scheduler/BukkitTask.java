/* Stand-in for Paper's BukkitTask: a scheduled task that counts server ticks. */
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    final long period;
    long ticksLeft;
    boolean cancelled;

    BukkitTask(Runnable task, long delay, long period) {
        this.task = task;
        this.ticksLeft = delay;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
