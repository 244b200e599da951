package tv.fenlebex.helpscreen.listener;

/**
 * Callback receiving a view's window position and size after layout.
 */
public interface OnBoundsListener {
	public void onBoundsReady(int positionX, int positionY, int width, int height);
}
