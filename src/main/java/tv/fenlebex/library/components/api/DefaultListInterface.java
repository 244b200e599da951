/*
 * Contract for a wrapper around a list: read it, test it for emptiness, replace it, or append one
 * or many items.
 */
package tv.fenlebex.library.components.api;

import java.util.List;

public interface DefaultListInterface<Type> {

    List<Type> getList();

    boolean isEmpty();

    void setList(List<Type> list);

    void addToList(List<Type> list);

    boolean add(Type type);
}
