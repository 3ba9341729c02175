/*
 * Pairs each item of another iterable with a zero-based position. Each iterator() call takes a new
 * source iterator and a counter reset to 0, so order and end follow the source.
 */
package com.quanetra.mediahub;

import java.util.Iterator;

/** Yields each item of an iterable as an {@link IndexedValue}, counting from 0. */
public final class IndexedIterable<T> implements Iterable<IndexedValue<T>> {

    private final Iterable<T> source;

    public IndexedIterable(Iterable<T> source) {
        this.source = source;
    }

    @Override
    public Iterator<IndexedValue<T>> iterator() {
        final Iterator<T> items = source.iterator();
        return new Iterator<IndexedValue<T>>() {
            private int index;

            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public IndexedValue<T> next() {
                // The index is read before it is incremented, so items "a", "b" give (0, "a") then
                // (1, "b").
                return new IndexedValue<>(index++, items.next());
            }
        };
    }
}
