// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop: a task queue drained on its own thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final String name;

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract Thread getRunningThread();

    public boolean isSameThread() {
        return Thread.currentThread() == getRunningThread();
    }

    /** Runs the task now when called on the loop's thread, otherwise queues it for the next drain. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pending.add(task);
    }

    public void tell(Runnable task) {
        pending.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pending.poll()) != null) task.run();
    }

    public String name() {
        return name;
    }
}
