/*
 * In-memory file: writes append to a TextBuffer and drop any cached byte snapshot, and the next
 * read rebuilds the snapshot from the buffer and continues from the saved position. closeStreams
 * resets the position and discards both snapshot and buffer, after which getSize returns 0, read
 * returns -1 and write stores nothing but still returns true. fromString fills a new instance from
 * a named file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A <code>FileHandle</code> whose contents are held in an in-memory buffer.
 */
public final class MemoryStream extends FileHandle {
	private int position = 0;
	private byte[] data = null;
	public TextBuffer buffer = new TextBuffer();

	public MemoryStream() {
	}

	/**
	 * Copies the stream in 128-byte chunks until read returns 0 or -1; any exception is swallowed,
	 * keeping whatever was already copied.
	 */
	public MemoryStream(InputStream inputStream) {
		try {
			byte[] buffer = new byte[128];
			int len;
			while ((len = inputStream.read(buffer)) > 0)
				this.write(buffer, 0, len);
		} catch (final Throwable t) {
		}
	}

	@Override
	final public boolean exists() {
		return true;
	}

	@Override
	final public boolean isDirectory() {
		return false;
	}

	@Override
	final public boolean delete() {
		this.closeStreams();

		return true;
	}

	@Override
	final public boolean canRead() {
		return true;
	}

	@Override
	final public boolean canWrite() {
		return true;
	}

	@Override
	final public long getSize() {
		if (null == this.buffer)
			return 0;

		return this.buffer.size();
	}

	@Override
	final public boolean skip(long position) {
		final byte[] buffer = new byte[1];
		int result;
		// Advances one byte at a time and returns false once a read yields no byte because the end
		// is reached.
		for (int i = 0; i < position; ++i) {
			result = this.read(buffer, 0, 1);
			if (1 != result)
				return false;
		}

		return true;
	}

	@Override
	final public int read(byte[] buffer, final int offset, int count) {
		if (null == this.data) {
			if (null == this.buffer)
				return -1;

			this.data = this.buffer.toByteArray();
		}

		// Clamps the request to what remains: with 10 bytes, position 8 and count 5, only 2 are
		// copied.
		if (count > this.data.length - position)
			count = this.data.length - position;
		System.arraycopy(this.data, position, buffer, offset, count);

		position += count;

		return count;
	}

	@Override
	final public boolean write(byte[] buffer, final int offset, final int count) {
		this.data = null;

		if (null != this.buffer)
			this.buffer.write(buffer, offset, count);
		return true;
	}

	@Override
	public final void closeStreams() {
		position = 0;
		this.data = null;
		if (null != this.buffer)
			this.buffer.reset();

		this.buffer = null;
	}

	@Override
	final public String getUrl() {
		return this.getClass().getName();
	}

	final public InputStream getInputStream() {
		// The one-byte read builds the snapshot when none exists; the returned stream starts at
		// the beginning of that snapshot.
		final byte[] buffer = new byte[1];
		this.read(buffer, 0, 1);

		return new ByteArrayInputStream(this.data);
	}

	public static MemoryStream fromString(String fileName) {
		// Returns null for an empty name, a missing file or a directory; otherwise copies the file
		// in 128-byte chunks until read returns 0 or less.
		if (null == fileName || fileName.length() <= 0)
			return null;

		final FileHandle file = new FileHandle(fileName);

		try {
			if (false == file.exists() || file.isDirectory())
				return null;

			final byte[] buffer = new byte[128];
			int fetched;
			MemoryStream result = new MemoryStream();
			while (true) {
				fetched = file.read(buffer, 0, buffer.length);
				if (fetched > 0) {
					if (false == result.write(buffer, 0, fetched))
						break;
				} else
					return result;
			}

			result.closeStreams();
			return null;
		} finally {
			file.closeStreams();
		}
	}
}
