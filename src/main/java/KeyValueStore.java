import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Ordered string entries kept in one record of a MIDP record store, the most recently used first.
 */
public class KeyValueStore
{
	public Vector		entryList	= new Vector();

	private Hashtable	values		= new Hashtable();

	private String		name;

	private int			maxEntries;

	public KeyValueStore(String name, int maxEntries)
	{
		this.name = name;
		this.maxEntries = maxEntries;

		// name is the record store's name; a missing or unreadable store starts the list empty.
		byte[] data = access(name, 1, null);
		if (data == null)
		{
			return;
		}

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Layout: an int count, then count pairs of UTF key and value, most recent first.
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				entryList.addElement(key);
				values.put(key, in.readUTF());
			}
		}
		catch (Exception e)
		{
			// the entries read before a damaged part stay
		}
	}

	public synchronized String getString(String key)
	{
		String value = (String) values.get(key);
		return value == null ? "" : value;
	}

	/**
	 * A null key adds the value under a new key; a null value keeps the value and moves the entry
	 * to the front.
	 */
	public synchronized void putString(String key, String value)
	{
		if (key == null)
		{
			// A null key takes one more than the largest numeric key; with no entries it is "0".
			int next = 0;
			for (int i = 0; i < entryList.size(); i++)
			{
				int n = Utils.parseIntSafe((String) entryList.elementAt(i));
				if (n >= next)
				{
					next = n + 1;
				}
			}
			key = Utils.intToString(next);
		}

		if (value == null)
		{
			value = getString(key);
			// Removed first so the check below fails and the entry goes back at the front.
			entryList.removeElement(key);
		}

		if (!entryList.contains(key))
		{
			entryList.insertElementAt(key, 0);
			// Only a new key can push out the oldest entry, and only with a limit above 0.
			if (maxEntries > 0 && entryList.size() > maxEntries)
			{
				values.remove(entryList.lastElement());
				entryList.removeElementAt(entryList.size() - 1);
			}
		}
		values.put(key, value);
		// Every change rewrites the whole record.
		save();
	}

	public int getInt(String key)
	{
		try
		{
			// A missing or non-numeric value reads as 0.
			return Integer.parseInt(getString(key));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public void putInt(String key, int value)
	{
		putString(key, Utils.intToString(value));
	}

	public boolean getBoolean(String key)
	{
		return getInt(key) != 0;
	}

	public void putBoolean(String key, boolean value)
	{
		putInt(key, value ? 1 : 0);
	}

	public synchronized void remove(String key)
	{
		entryList.removeElement(key);
		values.remove(key);
		save();
	}

	public synchronized void clear()
	{
		entryList.removeAllElements();
		values.clear();
		save();
	}

	public synchronized void loadEntries(Vector keys, Vector entries)
	{
		for (int i = 0; i < entryList.size(); i++)
		{
			keys.addElement(entryList.elementAt(i));
			entries.addElement(values.get(entryList.elementAt(i)));
		}
	}

	/**
	 * Failures are dropped: the entries in memory stay even when the record is not written.
	 */
	private void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(entryList.size());
			for (int i = 0; i < entryList.size(); i++)
			{
				// writeUTF throws for text over 65535 encoded bytes, and then nothing is written.
				out.writeUTF((String) entryList.elementAt(i));
				out.writeUTF((String) values.get(entryList.elementAt(i)));
			}
			out.close();
			access(name, 0, bytes.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads (op 1, null when absent), writes (op 0) or deletes (op 3) a numbered record.
	 */
	public static byte[] access(int recordId, int op, byte[] data)
	{
		return access("r" + recordId, op, data);
	}

	// Each record is the one record of its own record store, so any number can name it.
	private static synchronized byte[] access(String storeName, int op, byte[] data)
	{
		try
		{
			// Deleting a store that does not exist throws and is swallowed; op 3 returns null
			// either way.
			if (op == 3)
			{
				RecordStore.deleteRecordStore(storeName);
				return null;
			}

			// Only a write creates the store; reading a missing one throws and gives null.
			RecordStore store = RecordStore.openRecordStore(storeName, op == 0);
			try
			{
				if (op == 1)
				{
					// The single record is id 1, the first id a new store hands out.
					return store.getNumRecords() > 0 ? store.getRecord(1) : null;
				}
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				// Closed on every path, a failed write included.
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
