package app.game;

import java.util.Vector;

/**
 * A single entry in a ranking list.
 */
public final class RankItem {
	public String label;

	public String text;

	/** Value of this entry as a string, "0" by default. */
	public String value = "0";

	/**
	 * Nested entries. Null until assigned, unlike value, which starts at "0".
	 */
	public Vector children;

	/** the entry this one is filed under */
	public String parentId;
}
