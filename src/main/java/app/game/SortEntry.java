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

	public final int compare(Object obj, Object obj1)
	{
		SortEntry sortentry1 = (SortEntry)obj;
		SortEntry sortentry2 = (SortEntry)obj1;
		if(sortentry1.key.compareTo(sortentry2.key) == 0)
			return sortentry1.value.compareTo(sortentry2.value);
		else
			return sortentry1.key.compareTo(sortentry2.key);
	}

	private String key;
	private String value;
}
