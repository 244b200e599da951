package tv.fenlebex.utils.callbacks;

/**
 * Callback que recebe itens
 *
 * @param <T> tipo do item
 */
public interface ItemCallback<T> {
    void onReset();
    void onIndex(int index);
    void onItem(T item, int index);
}
