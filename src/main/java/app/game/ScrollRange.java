package app.game;

/** Keeps a list's scroll position within its content. */
public final class ScrollRange {
	/** base moved by delta, kept between 0 and content - view */
	public static int scroll(boolean wrap, int base, int delta, int view, int content) {
		return Math.max(0, Math.min(base + delta, content - view));
	}
}
