/*
 * A Writer that appends all text to one in-memory StringBuilder; toString returns everything
 * written so far, and close and flush do nothing, so the writer stays usable after closing.
 */
package app.io;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
	public void close() {
	}

	public void flush() {
	}

	private final StringBuilder builder;

	public String toString() {
		return builder.toString();
	}

	public void write(String str) {
		// A null string or char array is ignored, while the append methods pass values straight to
		// StringBuilder, which adds "null" for a null CharSequence.
		if (str != null)
			builder.append(str);
	}

	public StringBuilderWriter(int capacity) {
		builder = new StringBuilder(capacity);
	}

	public void write(char cbuf[], int off, int len) {
		if (cbuf != null)
			builder.append(cbuf, off, len);
	}

	public Writer append(char value) {
		builder.append(value);
		return this;
	}

	public Writer append(CharSequence value) {
		builder.append(value);
		return this;
	}

	public Writer append(CharSequence value, int start, int end) {
		builder.append(value, start, end);
		return this;
	}

}
