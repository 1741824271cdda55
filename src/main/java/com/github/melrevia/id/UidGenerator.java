/*
 * Builds 64-bit ids from the milliseconds since a fixed epoch shifted left by 22, OR-ed with a
 * 5-bit data-center id at bit 17, a 5-bit worker id at bit 12 and a 12-bit sequence. The static
 * block creates a shared instance from node ids derived from the first local address and the host
 * name, and generateId delegates to it, while newInstance makes other instances. nextId is
 * synchronized over the mutable sequence and lastTimestamp, so one instance yields rising ids and
 * refuses to run when the clock goes backwards.
 */
package com.github.melrevia.id;

import com.github.melrevia.util.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * generator uid(id)
 * <p>
 * Current uid is an 64-bit long:
 * 0 (+1bit 符号)
 * |----------------------------------------- 41 timewaste ---------------------------------------------------------|------5 workId-----|-----5 dataCenterId-----|---12 sequence---|
 * 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000 0000000
 * <p>
 * 最多69年
 *
 * <p>
 *
 */
public class UidGenerator {

    private static final Logger logger = LoggerFactory.getLogger(UidGenerator.class);

    /**
     * Both ids must fit their 5-bit fields, i.e. lie in 0..31; otherwise an
     * IllegalArgumentException is thrown.
     */
    private UidGenerator(long workerId, long dataCenterId) {
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("Worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        if (dataCenterId > maxDataCenterId || dataCenterId < 0) {
            throw new IllegalArgumentException(String.format("DataCenter Id can't be greater than %d or less than 0", maxDataCenterId));
        }
        this.workerId = workerId;
        this.dataCenterId = dataCenterId;
    }

    /**
     * 使用port取模作为节点
     */
    public static UidGenerator newInstance(long port) {
        // The port becomes the data-center id by remainder 32, e.g. 8080 % 32 = 16; a negative
        // port gives a negative remainder, which the constructor rejects.
        return new UidGenerator(getWorkId(), toNodeId(port));
    }

    public static UidGenerator newInstance(long workerId, long dataCenterId) {
        return new UidGenerator(workerId, dataCenterId);
    }

    public static Long generateId() {
        return uidGenerator.nextId();
    }

    private long workerId;
    private long dataCenterId;
    private long sequence = 0L;
    /**
     * -1 cannot equal a real timestamp, so the first nextId call takes the reset branch and starts
     * at sequence 0.
     */
    private long lastTimestamp = -1L;

    private static long twepoch = 1625113292000L;
    private static long workerIdBits = 5L;
    private static long dataCenterIdBits = 5L;
    /**
     * -1L << 5 leaves the low 5 bits clear, and XOR with -1 keeps just those bits, giving 31; the
     * same construction below gives 4095 for 12 bits.
     */
    private static long maxWorkerId = -1L ^ (-1L << workerIdBits);
    private static long maxDataCenterId = -1L ^ (-1L << dataCenterIdBits);
    private static long sequenceBits = 12L;

    private static long workerIdShift = sequenceBits;
    private static long dataCenterIdShift = sequenceBits + workerIdBits;
    private long timestampLeftShift = sequenceBits + workerIdBits + dataCenterIdBits;

    private static long sequenceMask = -1L ^ (-1L << sequenceBits);

    public synchronized long nextId() {
        long timestamp = getTimeMillis();
        if (timestamp < lastTimestamp) {
            throw new IllegalArgumentException(String.format("Clock moved backwards. Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
        }
        if (lastTimestamp == timestamp) {
            // Same millisecond: the mask wraps 4095 + 1 to 0, signalling that all 4096 ids for
            // this millisecond are used.
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                // Spins until the clock passes lastTimestamp; the id then uses that new
                // millisecond with sequence 0.
                timestamp = tilNextTimeMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }
        // Saving the millisecond actually used, which may be later than the first reading, makes
        // the next call compare against it; e.g. epoch+1 ms, data center 2, worker 3, sequence 5
        // gives (1<<22)|(2<<17)|(3<<12)|5.
        lastTimestamp = timestamp;
        // shift and |
        return ((timestamp - twepoch) << timestampLeftShift) | (dataCenterId << dataCenterIdShift) | (workerId << workerIdShift) | sequence;
    }

    /**
     * Busy-waits without sleeping until a later millisecond is observed.
     */
    protected long tilNextTimeMillis(long lastTimestamp) {
        long timestamp = getTimeMillis();
        while (timestamp <= lastTimestamp) {
            timestamp = getTimeMillis();
        }
        return timestamp;
    }

    /**
     * Both nextId and tilNextTimeMillis read time through this method, so overriding it changes
     * the clock for both.
     */
    protected long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /*--------------------------------------------------------------------------------------------------------
     *
     *                                               get  workId dataCenterId
     *
     *--------------------------------------------------------------------------------------------------------*/

    private static long toNodeId(String str) {
        int[] codePoints = StringUtils.toCodePoints(str);
        int sums = 0;
        for (final int codePoint : codePoints) {
            sums += codePoint;
        }
        return toNodeId(sums);
    }

    private static long toNodeId(long nodeIdSeed) {
        return nodeIdSeed % 32L;
    }

    private static long getWorkId() {
        try {
            final Set<InetAddress> addressSet = NetworkUtils.getInetAddress();
            // Only the first address the set yields is used; an empty set leads to
            // NoSuchElementException and a random id.
            final String host = addressSet.stream().findFirst()
                    .map(InetAddress::getHostAddress)
                    .orElseThrow(NoSuchElementException::new);
            return toNodeId(host);
        } catch (NoSuchElementException e) {
            logger.warn("Get workId failed then use random id", e);
            // nextLong excludes its upper bound, so the random fallback lies in 0..30.
            return RandomUtils.nextLong(0, maxWorkerId);
        }
    }

    private static long getDataCenterId() {
        try {
            final String hostName = SystemUtils.getHostName();
            // Falls back to resolving the local host when SystemUtils finds no host name; that
            // lookup can throw UnknownHostException.
            final String host = Objects.nonNull(hostName) ? hostName : InetAddress.getLocalHost().getHostName();
            return toNodeId(host);
        } catch (UnknownHostException e) {
            logger.warn("Get dataCenterId failed then use random id", e);
            return RandomUtils.nextLong(0, maxDataCenterId);
        }
    }

    /*--------------------------------------------------------------------------------------------------------
     *
     *                                               初始化
     *
     *--------------------------------------------------------------------------------------------------------*/
    private static final UidGenerator uidGenerator;

    static {
        // Static initializers run in textual order, so the bit constants above are set before
        // these calls use them.
        long workId = getWorkId();
        long dataCenterId = getDataCenterId();
        uidGenerator = newInstance(workId, dataCenterId);
    }
}
