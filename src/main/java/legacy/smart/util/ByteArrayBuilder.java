/*
 * Collects bytes into an array that doubles its capacity whenever it is full; toByteArray returns
 * a trimmed copy.
 */
package legacy.smart.util;

import java.util.Arrays;

/**
 * Growing byte array.
 */
public class ByteArrayBuilder
{
	private byte[] buf;
	private int size = 0;

	public ByteArrayBuilder()
	{
		this(64);
	}

	public ByteArrayBuilder(int capacity)
	{
		// The minimum capacity of 1 keeps doubling from getting stuck, because 0*2 stays 0.
		buf = new byte[Math.max(capacity, 1)];
	}

	public void append(byte b)
	{
		// Growth happens only when the array is exactly full, for example 64 to 128 on the 65th
		// byte.
		if (size == buf.length)
			buf = Arrays.copyOf(buf, buf.length * 2);
		buf[size++] = b;
	}

	/**
	 * Appends one byte (the low 8 bits of b).
	 */
	public void append(int b)
	{
		append((byte) b);
	}

	public void append(byte[] bytes)
	{
		for (byte b : bytes)
			append(b);
	}

	public byte[] toByteArray()
	{
		// Only the first size bytes are copied, so the unused capacity never leaks out and later
		// appends do not change the returned array.
		return Arrays.copyOf(buf, size);
	}

	public int getSize()
	{
		return size;
	}

	public byte getByte(int index)
	{
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return buf[index];
	}
}
