/*
 * Holds a mutable list of items behind DefaultListInterface, starting from an empty ArrayList or
 * from the list passed in, and left abstract for subclasses to extend. setList replaces the list,
 * while addToList and add append to whichever list is current. getList returns that same list
 * object, not a copy.
 */
package tv.fenlebex.library.components.impl;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.DefaultListInterface;

public abstract class DefaultList<Type> implements DefaultListInterface<Type> {

    private List<Type> list;

    public DefaultList() {
        list = new ArrayList<>();
    }

    /**
     * Keeps the given list as is, so later changes through this object show up in the caller's
     * list and the other way round; a null list makes isEmpty, add and addToList throw
     * NullPointerException.
     */
    public DefaultList(List<Type> list) {
        this.list = list;
    }

    public List<Type> getList() {
        return list;
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void setList(List<Type> list) {
        this.list = list;
    }

    public void addToList(List<Type> list) {
        // Appends the items in their given order to the current list; a null argument throws
        // NullPointerException.
        this.list.addAll(list);
    }

    @Override
    public boolean add(Type type) {
        return list.add(type);
    }
}
