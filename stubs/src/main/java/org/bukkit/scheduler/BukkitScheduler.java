/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on a tick count that the server advances, 20 ticks a second. A task handed in,
 * from any thread, runs at the earliest on the next tick.
 */
public class BukkitScheduler {

    /** One scheduled task; a period of 0 runs it once. */
    public final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 1, 0);
    }

    /** Queues a task that is handed itself, as Folia's are; the delay counts from the next tick. */
    public Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        incoming.add(task);
        return task;
    }

    /** Advances one tick and runs every task due on it. */
    public void tick() {
        tick++;
        for (Task t; (t = incoming.poll()) != null; ) {
            t.due += tick - 1;
            tasks.add(t);
        }
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || !t.plugin.isEnabled()) {
                tasks.remove(t);
                continue;
            }
            if (t.due > tick) continue;
            if (t.period > 0) t.due += t.period;
            else tasks.remove(t);
            t.body.accept(t);
        }
    }
}
