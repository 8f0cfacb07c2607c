package potato.system;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes a saved state; StateReader reads it back in the same order.
 */
public class StateWriter
{
	private final DataOutputStream out;

	public StateWriter(OutputStream stream)
	{
		out = new DataOutputStream(stream);
	}

	/**
	 * Writes the Saveable elements of a vector; a null vector is written as empty.
	 */
	public void writeVector(Vector v) throws IOException
	{
		// Non-Saveable elements are skipped, and no element count is written.
		if (v == null)
			return;
		for (Object o : v)
			if (o instanceof Saveable)
				((Saveable) o).saveState(this);
	}

	public void writeDevice(Saveable device) throws IOException
	{
		device.saveState(this);
	}

	/**
	 * Only the values are written, four big-endian bytes each, with no length. For example, a
	 * 3-element array takes 12 bytes.
	 */
	public void writeIntArray(int[] a) throws IOException
	{
		for (int value : a)
			out.writeInt(value);
	}

	public void writeArray(int[] a) throws IOException
	{
		writeIntArray(a);
	}

	public void writeInt(int v) throws IOException
	{
		out.writeInt(v);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		out.writeBoolean(v);
	}

	public void writeLong(long v) throws IOException
	{
		out.writeLong(v);
	}

	public void writeDouble(double v) throws IOException
	{
		out.writeDouble(v);
	}

	public void close() throws IOException
	{
		// Closing flushes the buffered file stream, so the state file is only complete after this
		// call.
		out.close();
	}
}
