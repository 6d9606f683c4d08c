/*
 * Creates the address-check pool: no core threads, idle ones ending after 30 seconds, at most two
 * at once, and a SynchronousQueue that holds nothing, so a third concurrent submit is rejected.
 */
package red.blokino.launcher;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CheckExecutor {
    private CheckExecutor() {
    }

    static ThreadPoolExecutor create() {
        return new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS,
                new SynchronousQueue<>(), task -> {
                    Thread thread = new Thread(task, "blokino-address-check");
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
