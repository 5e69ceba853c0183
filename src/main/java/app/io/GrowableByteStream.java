/*
 * Collects written bytes in a chain of byte arrays rather than one array that is copied on growth;
 * when the current array fills, a larger one is appended and earlier arrays stay untouched. count
 * holds the total bytes written and flushedCount the combined length of the arrays before the
 * current one, so count - flushedCount is the write position inside currentBuffer.
 */
package app.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GrowableByteStream extends OutputStream {
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	private final List buffers;
	private int currentIndex;
	private byte[] currentBuffer;
	private int flushedCount;
	private int count;

	public GrowableByteStream() {
		this(1024);
	}

	private void addBuffer(int minCapacity) {
		if (currentIndex < buffers.size() - 1) {
			flushedCount += currentBuffer.length;
			int next = ++currentIndex;
			currentBuffer = (byte[]) buffers.get(next);
		} else {
			byte[] newBuffer;
			if (currentBuffer == null)
				flushedCount = 0;
			else {
				// The new array is at least twice the current one, or larger when the pending
				// write needs more; with 1024 bytes full and a 3000-byte write, minCapacity -
				// flushedCount is 3000, so the new array holds 3000.
				minCapacity = Math.max(currentBuffer.length << 1, minCapacity
						- flushedCount);
				flushedCount += currentBuffer.length;
			}

			currentIndex++;
			currentBuffer = newBuffer = new byte[minCapacity];
			buffers.add(newBuffer);
		}
	}

	public synchronized byte[] toByteArray() {
		int remaining = count;
		if (remaining == 0)
			return EMPTY_BYTE_ARRAY;
		byte newBuffer[] = new byte[remaining];
		int currentPosition = 0;
		byte[] tempBuffer;
		int bytesCopied;
		// Arrays are joined in order and only the first count bytes are taken, so unused room at
		// the end of the last array is dropped.
		for (Iterator i = buffers.iterator(); i.hasNext(); remaining -= bytesCopied) {
			tempBuffer = (byte[]) i.next();
			bytesCopied = Math.min(tempBuffer.length, remaining);
			System.arraycopy(tempBuffer, 0, newBuffer, currentPosition, bytesCopied);
			currentPosition += bytesCopied;
			if (remaining == bytesCopied)
				break;
		}

		return newBuffer;
	}

	public void close() {
	}

	public String toString() {
		// Decodes with the platform default charset.
		return new String(toByteArray());
	}

	public void write(byte b[], int off, int len) {
		// The off + len < 0 test catches int overflow of the sum.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length
				|| off + len < 0)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return;
		synchronized (this) {
			int newCount = count + len;
			int remaining = len;
			int inBufferPos;
			for (inBufferPos = count - flushedCount; remaining > 0;) {
				int copyLength = Math
						.min(remaining, currentBuffer.length - inBufferPos);
				// off + len - remaining is the source index of the first byte not yet copied.
				System.arraycopy(b, off + len - remaining, currentBuffer,
						inBufferPos, copyLength);
				remaining -= copyLength;
				if (remaining > 0) {
					addBuffer(newCount);
					inBufferPos = 0;
				}
			}

			count = newCount;
		}
	}

	public GrowableByteStream(int initialSize) {
		buffers = new ArrayList();
		// A size of zero is allowed; the first write then appends a new array.
		if (initialSize < 0)
			throw new IllegalArgumentException((new StringBuilder())
					.append("Negative initial size: ").append(initialSize)
					.toString());
		synchronized (this) {
			addBuffer(initialSize);
		}
	}

	public synchronized void write(int b) {
		int inBufferPos = count - flushedCount;
		if (inBufferPos == currentBuffer.length) {
			addBuffer(count + 1);
			inBufferPos = 0;
		}
		currentBuffer[inBufferPos] = (byte) b;
		count++;
	}
}
