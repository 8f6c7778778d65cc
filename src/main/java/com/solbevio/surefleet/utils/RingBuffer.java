/*
 * Fixed-size circular store of the latest SpeedTracker entries; once full, each add overwrites the
 * oldest entry. A one-permit semaphore makes add and snapshot take turns across threads. snapshot
 * returns a new array ordered from oldest to newest.
 */
package com.solbevio.surefleet.utils;

import com.solbevio.surefleet.location.SpeedTracker;
import com.google.common.collect.ObjectArrays;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class RingBuffer {
    private final Semaphore lock = new Semaphore(1);
    private SpeedTracker[] items;
    private int capacity;

    private int head = 0;
    private boolean wrapped = false;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new SpeedTracker[capacity];
    }

    public void add(SpeedTracker item) throws InterruptedException {
        lock.acquire();
        // Wrapping is checked before the write, so head always points one past the newest entry.
        if (head >= this.capacity) {
            // Reached end of array, wrap around to index 0
            head = 0;
            wrapped = true;
        }
        items[head] = item;
        head++;
        lock.release();
    }

    public SpeedTracker[] snapshot() throws InterruptedException {
        lock.acquire();
        SpeedTracker[] result;
        // Example with capacity 3, adding a, b, c, d: d overwrites index 0 and head becomes 1, so
        // the copy is items 1..2 then item 0, giving b, c, d. Before the first wrap only the
        // filled prefix is returned.
        if (wrapped) {
            result = ObjectArrays.concat(Arrays.copyOfRange(items, head, items.length),
                    Arrays.copyOfRange(items, 0, head), SpeedTracker.class);
        } else {
            result = Arrays.copyOfRange(items, 0, head);
        }
        lock.release();

        return result;
    }
}
