/*
 * Checks the builder. build returns an executor that already runs tasks, on threads named from the
 * prefix plus "-", and each task passes through the decorator. A core size above the maximum fails
 * at build with IllegalArgumentException.
 */
package com.github.melrevia.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class ThreadPoolTaskExecutorBuilderTest {

    @Test
    void buildGivesARunningDecoratedExecutor() throws Exception {
        AtomicInteger decorated = new AtomicInteger();
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutorBuilder()
                .corePoolSize(1).maxPoolSize(2).threadNamePrefix("worker")
                .taskDecorator(task -> () -> {
                    decorated.incrementAndGet();
                    task.run();
                })
                .build();
        // get waits up to five seconds, and it returns only after the task has run, so the count
        // can be read right after.
        String name = executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        assertTrue(name.startsWith("worker-"), name);
        assertEquals(1, decorated.get());
        executor.shutdown();
    }

    @Test
    void corePoolAboveMaxFailsAtBuild() {
        // Core size 3 is above the maximum of 2.
        ThreadPoolTaskExecutorBuilder builder = new ThreadPoolTaskExecutorBuilder().corePoolSize(3).maxPoolSize(2);
        assertThrows(IllegalArgumentException.class, builder::build);
    }
}
