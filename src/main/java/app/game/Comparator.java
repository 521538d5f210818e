package app.game;

/** Orders two objects: negative, zero or positive. */
public interface Comparator {
	int compare(Object a, Object b);
}
