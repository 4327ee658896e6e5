// Stand-in for the game's BlockableEventLoop: one main thread that runs queued tasks in order and ticks
// every 50 ms.
package net.minecraft.util.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BlockableEventLoop implements Runnable {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    /**
     * Unlike the game's loop, which runs on a thread made elsewhere, this starts its own daemon
     * thread.
     */
    protected BlockableEventLoop(String threadName) {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void execute(Runnable task) { tasks.add(task); }

    protected abstract void tick();

    @Override
    public void run() {
        while (true) {
            long end = System.nanoTime() + 50_000_000L;
            try {
                for (Runnable task; (task = tasks.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) task.run();
                tick();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
