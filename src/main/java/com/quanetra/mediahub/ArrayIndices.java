/*
 * Walks an int array from a chosen position to its end, boxing each value. Each iterator() call
 * starts a fresh cursor at start, so the iterable can be walked again.
 */
package com.quanetra.mediahub;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The values of an int array from {@code start} on, in order. */
public final class ArrayIndices implements Iterable<Integer> {

    private final int start;
    private final int[] values;

    public ArrayIndices(int start, int... values) {
        this.start = start;
        this.values = values;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            // A start at or past the length gives an empty walk: start 3 over {7, 8, 9} has no
            // next.
            private int next = start;

            @Override
            public boolean hasNext() {
                return next < values.length;
            }

            @Override
            public Integer next() {
                if (!hasNext()) throw new NoSuchElementException();
                return values[next++];
            }
        };
    }
}
