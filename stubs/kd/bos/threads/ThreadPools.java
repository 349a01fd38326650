// Stand-in for the host platform: the thread pools; tasks run with the submitting request's context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(newExecutor(name, size, size));
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return newExecutor(name, coreSize, maxSize);
    }

    private static ExecutorService newExecutor(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }) {
            @Override
            public void execute(Runnable task) {
                RequestContext rc = RequestContext.get();
                super.execute(() -> {
                    RequestContext.set(rc);
                    task.run();
                });
            }
        };
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
