package tv.fenlebex.library.core;

/**
 * A condition on one element, used by {@link CollectionUtils}.
 */
public interface Predicate<T> {

    boolean test(T object);
}
