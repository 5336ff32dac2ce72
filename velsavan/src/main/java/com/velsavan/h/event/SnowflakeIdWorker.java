package com.velsavan.h.event;

/**
 * Packs a 64-bit id from high to low: milliseconds since EPOCH, then 5 datacenter bits, 5 worker
 * bits and 12 sequence bits. The shifts follow from this: 12, 12+5=17 and 12+5+5=22.
 */
public class SnowflakeIdWorker {
    // Custom epoch in milliseconds.
    private final long EPOCH = 1288834974657L;
    // Number of worker Id bits.
    private final long WORKER_ID_BITS = 5L;
    // Number of datacenter Id bits.
    private final long DATACENTER_ID_BITS = 5L;
    // Max support worker Id.
    private final long MAX_WORKER_ID = 31L;
    // Max support datacenter Id.
    private final long MAX_DATACENTER_ID = 31L;
    // Number of sequence bits.
    private final long SEQUENCE_BITS = 12L;
    // Worker Id shift left to Sequence bits.
    private final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    // Datacenter Id shift left to worker bits + sequence bits.
    private final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
    // Timestamp shift left to worker bits +  sequence bits + datacenter bits.
    private final long TIMESTAMP_LEFT_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;
    // Max support sequence number.
    private final long SEQUENCE_MASK = 4095L;// (0b111111111111=0xfff=4095)

    private final long workerId;
    private final long datacenterId;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * Every id from this process carries datacenter 1 and worker 1.
     */
    private static final SnowflakeIdWorker INSTANCE = new SnowflakeIdWorker(1, 1);

    private SnowflakeIdWorker(long workerId, long datacenterId) {
        if (workerId > MAX_WORKER_ID || workerId < 0L) {
            throw new IllegalArgumentException(String.format("Worker ID can't be greater than %d or less than 0", MAX_WORKER_ID));
        }
        if (datacenterId > MAX_DATACENTER_ID || datacenterId < 0L) {
            throw new IllegalArgumentException(String.format("Datacenter ID can't be greater than %d or less than 0", MAX_DATACENTER_ID));
        }

        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    /**
     * Synchronized so that sequence and lastTimestamp change together across threads.
     */
    public synchronized long nextId() {
        long timestamp = timeGen();

        // check system clock.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException(String.format("Clock moved backwards. Refusing to generate id for %d milliseconds", (lastTimestamp - timestamp)));
        }

        // sequence combine.
        if (lastTimestamp == timestamp) {
            // Wraps from 4095 to 0. The 4097th id in one millisecond waits for the next
            // millisecond instead.
            sequence = (sequence + 1L) & SEQUENCE_MASK;
            if (sequence == 0L) {
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }

        lastTimestamp = timestamp;

        // Example: 1000 ms after EPOCH, datacenter 1, worker 1, sequence 0 gives 4194304000 +
        // 131072 + 4096 = 4194439168.
        return ((timestamp - EPOCH) << TIMESTAMP_LEFT_SHIFT) |
                (datacenterId << DATACENTER_ID_SHIFT) |
                (workerId << WORKER_ID_SHIFT) |
                sequence;
    }

    /**
     * Busy-waits without sleeping. It is protected together with timeGen so the clock can be
     * overridden.
     */
    protected long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    protected long timeGen() {
        return System.currentTimeMillis();
    }

    /**
     * Long.toHexString prints the bits unsigned, in lowercase with no leading zeros.
     */
    public static String nextHexId() {
        return Long.toHexString(INSTANCE.nextId());
    }

}
