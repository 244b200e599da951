package tv.fenlebex.library.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe helpers over collections: a null collection counts as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static <T> boolean contains(Collection<? extends T> items, T item) {
        return items != null && items.contains(item);
    }

    /**
     * A new list with the matching elements in their original order.
     */
    public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * The first matching element in iteration order, or null when none matches.
     */
    public static <T> T find(Collection<? extends T> items, Predicate<? super T> predicate) {
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static <T> boolean anyMatch(Collection<? extends T> items, Predicate<? super T> predicate) {
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
