package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.utils.FastList;

import java.util.Arrays;

/**
 * A list that threads add to and one drains whole; it grows when full.
 */
public class ConcurrentList<T> {
    private FastList<T> list;
    private T[] array;

    public ConcurrentList(final T[] array) {
        this.array = array;
        this.list = new FastList<T>(array);
    }

    public synchronized void add(final T t) {
        if (list.isFull()) {
            final T[] held = list.drain();
            array = Arrays.copyOf(array, array.length * 2 + 1);
            list = new FastList<T>(array);
            list.addToFront(held);
        }
        list.add(t);
    }

    /** Puts elements back in front of those added since. */
    public synchronized void addToFront(final T[] elements) {
        final T[] held = list.drain();
        array = Arrays.copyOf(array, Math.max(array.length, elements.length + held.length));
        list = new FastList<T>(array);
        list.addToFront(held);
        list.addToFront(elements);
    }

    /** All elements, in order; the list is empty afterwards. */
    public synchronized T[] drain() {
        return list.drain();
    }
}
