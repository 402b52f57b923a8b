/*
 * Turns bytes written to an output stream into log records, one record per LF-terminated line, at
 * a fixed logger and level. It is meant to replace System.out or System.err.
 */
package legacy.smart.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * OutputStream that sends each written line to a logger at a level (for System.out/err).
 */
public class LOS extends OutputStream
{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LOS(Logger logger, Level level)
	{
		this.logger = logger;
		this.level = level;
	}

	/**
	 * A line ends at LF; a CR before it is dropped.
	 */
	@Override
	public synchronized void write(int b)
	{
		if (b == '\n') {
			// Bytes are buffered until LF, so a multi-byte character split across write calls is
			// decoded whole, in the platform charset.
			String text = line.toString();
			if (text.endsWith("\r"))
				text = text.substring(0, text.length() - 1);
			line.reset();
			logger.log(level, text);
		} else {
			// Bytes after the last LF stay buffered and are not logged until another LF arrives.
			line.write(b);
		}
	}
}
