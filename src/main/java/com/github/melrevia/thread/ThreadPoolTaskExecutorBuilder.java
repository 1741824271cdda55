/*
 * Collects settings for a Spring ThreadPoolTaskExecutor through chained setters, with sizes
 * defaulting from the processor count, then build copies every value onto a new executor,
 * initializes it and, unless disabled, schedules periodic status logging for it. Setters only
 * store values, so invalid ones surface when build passes them to Spring or the JDK. Monitor tasks
 * of all built pools share one lazily created ScheduledThreadPoolExecutor kept in a static
 * volatile field.
 */
package com.github.melrevia.thread;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * ThreadPoolTaskExecutor build
 *
 */
public class ThreadPoolTaskExecutorBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolTaskExecutorBuilder.class);

    /**
     * Read once at class load; with 8 processors the defaults are 8 core and 16 max threads.
     */
    private static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int DEFAULT_QUEUE_CAPACITY = 10000;

    /**
     * 监控线程池
     */
    private static volatile ScheduledThreadPoolExecutor monitorExecutor;

    /**
     * Five minutes, 300000 ms: the default monitor period and the upper bound of each monitor's
     * random first delay.
     */
    private static final long MONITOR_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();



    /**
     * 核心线程数
     */
    private int corePoolSize = DEFAULT_POOL_SIZE;

    /**
     * 最大核心线程数 corePoolSize 可用的2倍
     */
    private int maxPoolSize = DEFAULT_POOL_SIZE * 2;

    /**
     * 线程池关闭等待所有任务完成
     */
    private boolean waitForTasksToCompleteOnShutdown = false;

    /**
     * 线程池关闭最长等待时间
     */
    private int awaitTerminationSeconds = 3;

    /**
     * 线程名称前缀
     */
    private String threadNamePrefix;

    /**
     * 任务队列容量
     * 超出执行拒绝策略
     */
    private int queueCapacity = DEFAULT_QUEUE_CAPACITY;
    /**
     * 拒绝策略
     * 默认{@link java.util.concurrent.ThreadPoolExecutor.AbortPolicy}
     */
    private RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

    /**
     * 核心线程是否超时释放或终止
     */
    private boolean allowCoreThreadTimeOut = true;

    /**
     * 空闲线程存活秒数
     */
    private int keepAliveSeconds = 60;

    /**
     * 任务执行时可以增强装饰的实现（输入、输出信息，定时任务调试）
     */
    private TaskDecorator taskDecorator;

    /**
     * 创建线程是否为守护线程
     */
    private boolean daemon = false;

    /**
     * 线程优先级 {@link Thread#MIN_PRIORITY} {@link Thread#NORM_PRIORITY} {@link Thread#MAX_PRIORITY}
     */
    private int threadPriority = Thread.NORM_PRIORITY;


    /**
     * 线程池监控
     */
    private long period = MONITOR_INTERVAL_MILLIS;

    /**
     * On by default, so every build schedules a monitor task unless this is turned off.
     */
    private boolean enableMonitor = true;


    public ThreadPoolTaskExecutorBuilder corePoolSize(int size) {
        this.corePoolSize = size;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder maxPoolSize(int size) {
        this.maxPoolSize = size;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder waitForTasksToCompleteOnShutdown(boolean bool) {
        this.waitForTasksToCompleteOnShutdown = bool;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder awaitTerminationSeconds(int seconds) {
        this.awaitTerminationSeconds = seconds;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder queueCapacity(int capacity) {
        this.queueCapacity = capacity;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder rejectedExecutionHandler(RejectedExecutionHandler handler) {
        this.rejectedExecutionHandler = handler;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder threadNamePrefix(String prefix) {
        this.threadNamePrefix = prefix;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder allowCoreThreadTimeOut(boolean bool) {
        this.allowCoreThreadTimeOut = bool;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder keepAliveSeconds(int seconds) {
        this.keepAliveSeconds = seconds;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder taskDecorator(TaskDecorator taskDecorator) {
        this.taskDecorator = taskDecorator;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder daemon(boolean bool) {
        this.daemon = bool;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder threadPriority(int priority) {
        this.threadPriority = priority;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder enableMonitor(boolean flag) {
        this.enableMonitor = flag;
        return this;
    }

    /**
     * Read as milliseconds; zero or a negative value makes build throw while scheduling the
     * monitor, after the pool is already initialized.
     */
    public ThreadPoolTaskExecutorBuilder setMonitorPeriod(long period) {
        this.period = period;
        return this;
    }

    public ThreadPoolTaskExecutor build() {
        ThreadPoolTaskExecutor threadPool = new ThreadPoolTaskExecutor();
        threadPool.setCorePoolSize(this.corePoolSize);
        threadPool.setMaxPoolSize(this.maxPoolSize);
        /*线程池关闭等待所有任务完成 默认false*/
        threadPool.setWaitForTasksToCompleteOnShutdown(this.waitForTasksToCompleteOnShutdown);
        /*线程池关闭等待时间*/
        threadPool.setAwaitTerminationSeconds(this.awaitTerminationSeconds);
        // With the default true, idle core threads also exit after keepAliveSeconds (60), so an
        // idle pool can shrink to no threads.
        threadPool.setAllowCoreThreadTimeOut(this.allowCoreThreadTimeOut);
        threadPool.setKeepAliveSeconds(this.keepAliveSeconds);
        // The prefix reaches the executor only as its bean name, which Spring uses to name threads
        // when no explicit thread name prefix is set.
        threadPool.setBeanName(this.threadNamePrefix);
        //任务缓存队列 超出执行拒绝策略
        threadPool.setQueueCapacity(this.queueCapacity);
        // 任务装饰
        threadPool.setTaskDecorator(this.taskDecorator);
        // 线程是否为守护线程
        threadPool.setDaemon(this.daemon);
        // 线程优先级
        threadPool.setThreadPriority(this.threadPriority);
        // 拒绝策略
        threadPool.setRejectedExecutionHandler(this.rejectedExecutionHandler);
        // 初始化
        threadPool.initialize();

        // Monitoring is added after initialize because getThreadPoolExecutor fails on an
        // uninitialized Spring executor.
        if (enableMonitor) {
            // 线程池监控
            addMonitor(threadPool, this.period);
        }
        return threadPool;
    }

    /**
     * 设置固定频率监控连接池
     */
    private void addMonitor(ThreadPoolTaskExecutor threadPool, final long period) {
        // The task is never cancelled, so after the pool shuts down it keeps logging with status
        // Shutdown or Terminated; the random first delay in [0, period) spreads out monitors built
        // together.
        getMonitorExecutor().scheduleAtFixedRate(() -> {
            try {
                final ThreadPoolExecutor poolExecutor = threadPool.getThreadPoolExecutor();
                final String status;
                // Terminated is tested first because a terminated pool also reports isShutdown.
                if (poolExecutor.isTerminated()) {
                    status = "Terminated";
                } else if (poolExecutor.isShutdown()) {
                    status = "Shutdown";
                } else {
                    status = "Running";
                }
                // taskCount and completedTaskCount are approximations per ThreadPoolExecutor, and
                // the logged values are read one by one, not as a single snapshot.
                logger.info("Monitor {}%d threadPool status [{}] poolSize [{}] maxPoolSize [{}] activeCount [{}] taskCount [{}] completedTaskCount [{}] queueSize [{}]", threadNamePrefix, status, poolExecutor.getPoolSize(), poolExecutor.getMaximumPoolSize(), poolExecutor.getActiveCount()
                        , poolExecutor.getTaskCount(), poolExecutor.getCompletedTaskCount(), poolExecutor.getQueue().size());
            } catch (Exception e) {
                // Catching here matters: a periodic task that throws is silently stopped by the
                // scheduler, ending this pool's monitoring.
                logger.error("Monitor {}%d error", threadNamePrefix, e);
            }
        }, RandomUtils.nextLong(0, period), period, TimeUnit.MILLISECONDS);
    }

    /**
     * 获取监控线程池对象
     */
    private static ScheduledThreadPoolExecutor getMonitorExecutor() {
        // Double-checked creation: the volatile field and the re-check under the class lock give
        // one shared monitor executor even when builds race.
        if (Objects.isNull(monitorExecutor)) {
            synchronized (ThreadPoolTaskExecutorBuilder.class) {
                if (Objects.isNull(monitorExecutor)) {
                    // Daemon threads, named TaskExecutor-Monitor-0, -1 and so on, so the monitor
                    // alone does not keep the JVM running.
                    monitorExecutor = new ScheduledThreadPoolExecutor(DEFAULT_POOL_SIZE, new ThreadFactoryBuilder().setNameFormat("TaskExecutor-Monitor-%d").setDaemon(true).build());
                }
            }
        }
        return monitorExecutor;
    }
}
