package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.Arrays;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A bounded list over a given array, drained whole. Its owner guards it.
 */
@NotThreadSafe
public class FastList<T> {
    private final T[] array;
    private int size;

    public FastList(final T[] array) {
        this.array = array;
    }

    public void add(final T t) {
        array[size++] = t;
    }

    /** Puts the given elements back in front of those held, as far as room allows. */
    public void addToFront(final T[] elements) {
        final int n = Math.min(elements.length, array.length - size);
        System.arraycopy(array, 0, array, n, size);
        System.arraycopy(elements, 0, array, 0, n);
        size += n;
    }

    public T get(final int i) {
        return array[i];
    }

    public int size() {
        return size;
    }

    public void clear() {
        Arrays.fill(array, 0, size, null);
        size = 0;
    }

    public boolean isFull() {
        return size == array.length;
    }

    /** All elements held, in order; the list is empty afterwards. */
    public T[] drain() {
        final T[] rv = Arrays.copyOf(array, size);
        Arrays.fill(array, 0, size, null);
        size = 0;
        return rv;
    }
}
