/*
 * Restores a saved state into parts that already exist: each part's loadState receives this reader
 * and pulls its values in the order saveState wrote them, read big-endian through a
 * DataInputStream.
 */
package potato.system;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a saved state written by StateWriter, filling the existing parts in place.
 */
public class StateReader
{
	private final DataInputStream in;

	public StateReader(InputStream stream)
	{
		in = new DataInputStream(stream);
	}

	/**
	 * A null vector reads nothing, and elements that are not Saveable are skipped, so the vector
	 * must hold the same Saveable parts in the same order as when it was written.
	 */
	public void readVector(Vector v) throws IOException
	{
		if (v == null)
			return;
		for (Object o : v)
			if (o instanceof Saveable)
				((Saveable) o).loadState(this);
	}

	public void readDevice(Saveable device) throws IOException
	{
		device.loadState(this);
	}

	public void readIntArray(int[] a) throws IOException
	{
		// No length is stored, so exactly a.length ints are read and the array must be as long as
		// the one written.
		for (int i = 0; i < a.length; i++)
			a[i] = in.readInt();
	}

	public void readArray(int[] a) throws IOException
	{
		readIntArray(a);
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public long readLong() throws IOException
	{
		return in.readLong();
	}

	public double readDouble() throws IOException
	{
		return in.readDouble();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
