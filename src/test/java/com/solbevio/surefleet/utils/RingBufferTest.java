/*
 * Tests RingBuffer with a capacity of three: an empty buffer snapshots to an empty array, and
 * after five SpeedTracker samples with speeds 1 to 5 the snapshot holds 3, 4, 5, oldest first.
 */
package com.solbevio.surefleet.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.location.SpeedTracker;

import java.util.Arrays;

import org.junit.Test;

public class RingBufferTest extends AppTest {

    /**
     * Turns a snapshot into the speed of each sample, in snapshot order, so whole arrays can be
     * compared.
     */
    private double[] speeds(RingBuffer buffer) throws InterruptedException {
        return Arrays.stream(buffer.snapshot()).mapToDouble(SpeedTracker::getSpeed).toArray();
    }

    /** Oldest first, newest kept; once full, the oldest samples make way. */
    @Test
    public void snapshotKeepsNewestSamplesInOrder() throws Exception {
        RingBuffer buffer = new RingBuffer(3);
        assertEquals(0, buffer.snapshot().length);
        for (int speed = 1; speed <= 5; speed++) {
            SpeedTracker sample = new SpeedTracker(app);
            sample.setSpeed(speed);
            buffer.add(sample);
            if (speed == 2) assertArrayEquals(new double[] {1, 2}, speeds(buffer), 0);
        }
        assertArrayEquals(new double[] {3, 4, 5}, speeds(buffer), 0);
    }
}
