// Stand-in for Minecraft's NonNullList: a fixed-size list filled with a default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;
    private final E defaultValue;

    private NonNullList(List<E> items, E defaultValue) {
        this.items = items;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        // A null turns into the default here; vanilla throws on null.
        return items.set(index, value == null ? defaultValue : value);
    }

    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    @Override
    public void add(int index, E value) {
        items.add(index, value);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        // A m_122779_ list is nulled out rather than emptied, unlike vanilla.
        Collections.fill(items, defaultValue);
    }
}
