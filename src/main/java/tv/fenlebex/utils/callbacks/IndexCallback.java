package tv.fenlebex.utils.callbacks;

/**
 * Callback que recebe ints
 */
public interface IndexCallback {
    void onIndex(int index);
}
