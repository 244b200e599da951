/*
 * Holds the screen point a help tooltip points at, whether an arrow is shown, and which side and
 * alignment the tooltip takes relative to that point.
 */
package tv.fenlebex.helpscreen;

public class HelpTarget {
	public int positionX;
	public int positionY;
	public boolean showArrow;
	public enum Alignment { LEFT, RIGHT, CENTER }
	public enum Side { TOP, BOTTOM }

	public Alignment horizontal;
	public Side vertical;
	
	/**
	 * Defaults are horizontal CENTER and vertical BOTTOM; the longer constructors override one or
	 * both of them.
	 */
	public HelpTarget(int positionX, int positionY, boolean showArrow) {
		this.positionX = positionX;
		this.positionY = positionY;
		this.showArrow = showArrow;
		this.horizontal = Alignment.CENTER;
		this.vertical = Side.BOTTOM;
	}

	public HelpTarget(int positionX, int positionY, boolean showArrow, Alignment horizontal) {
		this.positionX = positionX;
		this.positionY = positionY;
		this.showArrow = showArrow;
		this.horizontal = horizontal;
		this.vertical = Side.BOTTOM;
	}
	public HelpTarget(int positionX, int positionY, boolean showArrow, Alignment horizontal, Side vertical) {
		this.positionX = positionX;
		this.positionY = positionY;
		this.showArrow = showArrow;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
}
