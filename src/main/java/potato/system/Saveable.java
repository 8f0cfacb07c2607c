package potato.system;

import java.io.IOException;

/**
 * A part whose state goes into a saved state. loadState reads back what saveState wrote, in the
 * same order.
 */
public interface Saveable
{
	/**
	 * Must write exactly what loadState reads, in the same order, because the stream holds no
	 * names, counts or lengths.
	 */
	void saveState(StateWriter writer) throws IOException;

	void loadState(StateReader reader) throws IOException;
}
