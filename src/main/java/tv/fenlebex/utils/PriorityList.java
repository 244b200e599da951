/*
 * Keeps values in a list sorted by ascending integer priority, with equal priorities kept in
 * insertion order. insert returns the index where the value lands, and values and indexOf read
 * back that same order.
 */
package tv.fenlebex.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PriorityList<V>
{
	class Entry
	{
		public V value;

		public int priority;
	}

	private List<Entry> entries = new ArrayList<Entry>();

	public int insert(int priority, V newValue)
	{
		int c = 0;

		Entry newEntry = new Entry();
		newEntry.priority = priority;
		newEntry.value = newValue;

		if (entries.isEmpty())
		{
			entries.add(newEntry);
			return c;
		}

		// new entry goes after all entries with an equal or lower priority
		Iterator<Entry> iterator = entries.iterator();
		// Example: with priorities 1,3,3,5 and a new 3, the loop counts 1,3,3 and stops at 5, so c
		// is 3 and the new entry goes after both existing 3s.
		while (iterator.hasNext() && iterator.next().priority <= priority)
		{
			c++;
		}

		entries.add(c, newEntry);
		return c;
	}

	public List<V> values()
	{
		List<V> values = new ArrayList<V>();

		for (Entry v : entries)
		{
			values.add(v.value);
		}

		return values;
	}

	public int indexOf(V val)
	{
		int c = 0;
		for (Entry v : entries)
		{
			// Matching uses the stored value's equals, so the first match in priority order wins;
			// -1 means the value is absent.
			if (v.value.equals(val))
			{
				return c;
			}
			
			c++;
		}
		return -1;
	}

	public void clear()
	{
		entries.clear();
	}
}
