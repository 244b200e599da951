/*
 * Callback that receives the four edges of a rectangle as int coordinates.
 */
package tv.fenlebex.utils.callbacks;

public interface RectCallback {
    void onRect(int left, int top, int right, int bottom);
}
