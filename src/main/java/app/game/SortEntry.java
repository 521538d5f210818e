/*
 * Key/value pair that also acts as its own comparator, ordering by key and, when keys are equal,
 * by value. Example: (a,2) sorts before (b,1), and (a,1) before (a,2).
 */
package app.game;

public final class SortEntry implements Comparator
{

	public SortEntry()
	{
	}

	public final String getKey()
	{
		return key;
	}

	public final void setKey(String s)
	{
		key = s;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String s)
	{
		value = s;
	}

	public final int compare(Object a, Object b)
	{
		SortEntry first = (SortEntry)a;
		SortEntry second = (SortEntry)b;
		if(first.key.compareTo(second.key) == 0)
			return first.value.compareTo(second.value);
		else
			return first.key.compareTo(second.key);
	}

	private String key;
	private String value;
}
