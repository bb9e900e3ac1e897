/*
 * Builds 64-bit long keys from the current millisecond, a fixed worker ID and a counter within
 * each millisecond. All state sits in lastTimestamp and sequence and changes only under the
 * instance lock.
 */
package io.github.alrimex.common.util;

/**
 * 雪花算法ID生成器：41位毫秒时间戳（自EPOCH起）、10位工作机器ID、12位毫秒内序列。<br>
 * 线程安全，同一实例生成的ID唯一且递增。
 */
public class SnowflakeKeyGenerator {
    /**
     * 起始时间 2020-01-01 00:00:00 UTC
     */
    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_ID_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Equals 4095; masking wraps 4095 + 1 back to 0.
     */
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
    /**
     * 工作机器ID，单实例部署固定为0
     */
    private static final long WORKER_ID = 0L;

    private long lastTimestamp = -1L;
    private long sequence = 0L;

    public SnowflakeKeyGenerator() {
    }

    public synchronized long generateKey() {
        long timestamp = System.currentTimeMillis();
        // 时钟回拨时沿用上次的时间戳，保证递增
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // A wrap to 0 means 4096 keys were already issued in this millisecond, so the loop
            // spins until the clock moves past it and keeps sequence 0 there.
            if (sequence == 0) {
                // 本毫秒序列用完，等待下一毫秒
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The time part is shifted left by 22 bits and the worker ID by 12, and the sequence fills
        // the low 12 bits.
        return ((timestamp - EPOCH) << (WORKER_ID_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
    }
}
