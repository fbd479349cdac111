// Stand-in for Paper's entity, async and global-region schedulers: tasks run on the stand-in server's ticks.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** Sync tasks run on the main thread in tick(), in the order they fall due; async ones at once on a pool thread. */
final class Scheduler implements AsyncScheduler, GlobalRegionScheduler {
    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final StandInPlayer owner;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, StandInPlayer owner, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.retired = retired;
            this.owner = owner;
            this.period = period;
            this.due = tick + delay;
        }

        @Override
        public void cancel() { cancelled = true; }

        void run(Runnable what) {
            try {
                what.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "A task of " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private final Logger log;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Task Worker");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    Scheduler(Logger log) { this.log = log; }

    private synchronized Task add(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, StandInPlayer owner, long delay, long period) {
        if (delay < 1 || period < 0) throw new IllegalArgumentException("Delay ticks may not be < 1: " + delay + ", period " + period);
        Task task = new Task(plugin, body, retired, owner, delay, period);
        tasks.add(task);
        return task;
    }

    /** The scheduler of one player: null for a player who is gone; their tasks retire when they quit. */
    EntityScheduler entity(StandInPlayer player) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return player.isOnline() ? add(plugin, task, retired, player, delay, 0) : null;
            }
        };
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) {
        if (period < 1) throw new IllegalArgumentException("Period ticks may not be < 1: " + period);
        return add(plugin, task, null, null, initialDelay, period);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, null, null, 0, 0);
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            if (!task.cancelled) task.run(() -> body.accept(task));
            synchronized (asyncRunning) {
                asyncRunning.decrementAndGet();
                asyncRunning.notifyAll();
            }
        });
        return task;
    }

    /** One tick: the sync tasks due now; a task of a player who is gone runs its `retired` callback instead. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            due.sort((a, b) -> Long.compare(a.due, b.due));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.owner != null && !t.owner.isOnline()) {
                retire(t);
                continue;
            }
            t.run(() -> t.body.accept(t));
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.due += t.period; else tasks.remove(t);
            }
        }
    }

    /** Whether a task waits for the very next tick (work that follows at once on what was just done). */
    synchronized boolean dueNext() {
        return tasks.stream().anyMatch(t -> !t.cancelled && t.due <= tick + 1);
    }

    /** The player quit: their tasks run their `retired` callbacks instead. */
    void retire(StandInPlayer player) {
        List<Task> gone;
        synchronized (this) {
            gone = tasks.stream().filter(t -> t.owner == player).toList();
        }
        gone.forEach(this::retire);
    }

    private void retire(Task t) {
        synchronized (this) {
            tasks.remove(t);
        }
        if (t.retired != null && !t.cancelled) t.run(t.retired);
    }

    /** Waits until no async task runs, at most timeoutMillis. */
    void awaitAsync(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (asyncRunning) {
            for (long left; asyncRunning.get() > 0 && (left = end - System.currentTimeMillis()) > 0; ) {
                try {
                    asyncRunning.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Cancels every sync task and lets running async ones finish (5 seconds at most). */
    void shutdown() {
        synchronized (this) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
