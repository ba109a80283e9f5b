import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Fixed grid of rows, each holding columnCount value/key pairs kept sorted by key, stored as one
 * record in a record store. Descending order keeps the largest keys first, ascending the smallest.
 */
public final class RecordTable
{
	private int rowCount;
	public int columnCount;
	private boolean descending;
	private String[][] values;
	private int[][] keys;
	private String storeName;

	/**
	 * Loads record 1 if its header matches the requested rows, columns and order. Otherwise the
	 * store is deleted and refilled with defaults. Counts are written and read as signed bytes, so
	 * they must stay within 0..127 to match on reload.
	 */
	public RecordTable(String storeName, String defaultValue, int defaultKey, int totalRows, int columnsPerRow, boolean isDescending) throws Exception
	{
		this.storeName = storeName;
		this.rowCount = totalRows;
		this.columnCount = columnsPerRow;
		this.descending = isDescending;
		DataInputStream inputStream = null;
		RecordStore recordStore = null;

		boolean isInvalid = false;	//store record is new or invalid
		// A store that cannot be opened is deleted and recreated empty. It is then marked invalid
		// so defaults get written below.
		try {recordStore = RecordStore.openRecordStore(storeName, true);}
		catch (Exception e) {
			RecordStore.deleteRecordStore(storeName);
			recordStore = RecordStore.openRecordStore(storeName, true);
			isInvalid = true;
		}

		if (recordStore.getNumRecords() == 0); //do nothing
		else {
			byte[] record = recordStore.getRecord(1);

			try
			{
				//get number of rows and columns and order
				inputStream = new DataInputStream(new ByteArrayInputStream(record));
				byte rows = inputStream.readByte();
				byte cols = inputStream.readByte();
				boolean descending = inputStream.readBoolean();

				//if rows and columns do not match, delete record, and do not use values read from it
				if ((rows != totalRows) || (cols != columnsPerRow) || (isDescending != descending))
				{
					inputStream.close();
					inputStream = null;
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					recordStore = RecordStore.openRecordStore(storeName, true);
					isInvalid = true;
				}
				else
				{
					values = new String[totalRows][];
					keys = new int[totalRows][];

					for (int row = 0; row < totalRows; row++)
					{
						values[row] = new String[columnsPerRow];
						keys[row] = new int[columnsPerRow];

						for (int col = 0; col < columnsPerRow; col++)
						{
							//store read values
							values[row][col] = inputStream.readUTF();
							keys[row][col] = inputStream.readInt();
						}
					}

					inputStream.close();
					inputStream = null;
				}
			}
			catch (Exception e)
			{
				// Any read failure, such as a truncated record or malformed UTF, discards the
				// whole store. Partly filled arrays are overwritten with defaults below.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordStore = RecordStore.openRecordStore(storeName, true);
				isInvalid = true;
			}
			finally
			{
				//close input stream, if it hasn't already been closed
				if (inputStream != null) inputStream.close();
			}
		}

		if ((recordStore.getNumRecords() == 0) || (isInvalid))
		{
			//no record, or invalid record, initialize arrays with default values
			values = new String[totalRows][];
			keys = new int[totalRows][];

			for (int row = 0; row < totalRows; row++)
			{
				values[row] = new String[columnsPerRow];
				keys[row] = new int[columnsPerRow];
				for (int col = 0; col < columnsPerRow; col++)
				{
					values[row][col] = defaultValue;
					keys[row][col] = defaultKey;
				}
			}

			//dump values to record store
			byte[] record = serialize();
			try {recordStore.addRecord(record, 0, record.length);}
			catch (Exception e) {recordStore.closeRecordStore(); throw e;}
		}

		recordStore.closeRecordStore();
	}

	/**
	 * The store is deleted and recreated rather than updated in place, so the data always sits in
	 * record 1, the only one the constructor reads.
	 */
	public final void save() throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore(storeName, true);

		try
		{
			//dump values to record store
			byte[] record = serialize();

			if (recordStore.getNumRecords() == 0) recordStore.addRecord(record, 0, record.length);
			else {
				//delete current record and add new values
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordStore = RecordStore.openRecordStore(storeName, true);
				recordStore.addRecord(record, 0, record.length);
			}
		}
		finally
		{
			//close the store even when adding the record fails
			recordStore.closeRecordStore();
		}
	}

	/**
	 * Layout: row count byte, column count byte, order flag, then for each row and column a UTF
	 * string followed by a 4-byte int key.
	 */
	private byte[] serialize() throws Exception
	{
		DataOutputStream outputStream = null;
		ByteArrayOutputStream baos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(baos);

			outputStream.writeByte(rowCount);
			outputStream.writeByte(columnCount);
			outputStream.writeBoolean(descending);

			for (int row = 0; row < rowCount; row++)
				for (int col = 0; col < columnCount; col++)
				{
					outputStream.writeUTF(values[row][col]);
					outputStream.writeInt(keys[row][col]);
				}

			return baos.toByteArray();
		}
		finally
		{
			if (baos != null) baos.close();
		}
	}

	/**
	 * True when key sorts strictly ahead of the last column's entry in table order, the same case
	 * in which insert stores it. A tie returns false.
	 */
	public final boolean isPastLast(int row, int key)
	{
		int max = keys[row][columnCount - 1];
		if (descending)
		{
			if (key > max) return true;
			else return false;
		}
		else
		{
			if (key < max) return true;
			else return false;
		}
	}

	/**
	 * True when key sorts ahead of or ties with the first column's entry. On a tie, insert places
	 * the new entry after the existing one.
	 */
	public final boolean isPastFirst(int row, int key)
	{
		int min = keys[row][0];
		if (descending)
		{
			if (key >= min) return true;
			else return false;
		}
		else
		{
			if (key <= min) return true;
			else return false;
		}
	}

	public final int getKey(int row, int column)
	{
		return keys[row][column];
	}

	/**
	 * Null or empty values become a single space before storing. Inserting shifts later entries
	 * right and drops the last column's entry. A key equal to existing keys goes after them.
	 */
	public final void insert(final int row, String value, final int key)
	{
		if ((value == null) || (value.equals(""))) value = " ";

		//start at the last column
		int col = columnCount - 1;

		//find element in row with smaller or bigger key
		if (descending) {while ((col >= 0) && (key > keys[row][col])) col--;}
		else {while ((col >= 0) && (key < keys[row][col])) col--;}

		// col is now the first slot whose key sorts after the new key. Example, ascending keys
		// {10,20,30} and key 15: the scan stops at 0, col becomes 1, and the row becomes
		// {10,15,20}.
		col++;

		//move all elements, starting at found column, one position down
		for (int r = columnCount - 2; r >= col; r--)
		{
			values[row][r + 1] = values[row][r];
			keys[row][r + 1] = keys[row][r];
		}

		//store new name and key
		if (col < columnCount)
		{
			values[row][col] = value;
			keys[row][col] = key;
		}
	}
}
