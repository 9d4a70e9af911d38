package com.ralbetec.onclan.model;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 12-byte id in the BSON ObjectId layout: 4 bytes of seconds since the epoch, 5 random bytes
 * fixed for the process and a 3-byte counter, so ids made later sort after earlier ones.
 */
public class ObjectId {

    private static final byte[] PROCESS_BYTES = new byte[5];
    private static final AtomicInteger COUNTER;

    static {
        SecureRandom random = new SecureRandom();
        random.nextBytes(PROCESS_BYTES);
        COUNTER = new AtomicInteger(random.nextInt(0x1000000));
    }

    private final byte[] bytes = new byte[12];

    public ObjectId() {
        int time = (int) (System.currentTimeMillis() / 1000);
        int counter = COUNTER.getAndIncrement() & 0xffffff;
        bytes[0] = (byte) (time >> 24);
        bytes[1] = (byte) (time >> 16);
        bytes[2] = (byte) (time >> 8);
        bytes[3] = (byte) time;
        System.arraycopy(PROCESS_BYTES, 0, bytes, 4, 5);
        bytes[9] = (byte) (counter >> 16);
        bytes[10] = (byte) (counter >> 8);
        bytes[11] = (byte) counter;
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder(24);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
