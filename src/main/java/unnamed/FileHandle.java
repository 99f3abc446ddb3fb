/*
 * Wraps one file connection opened from a path, with input and output streams that are opened
 * lazily. Every failure becomes a return value (false, null or a negative number), and most
 * exceptions are logged. Reads and skips share one input stream, so successive calls continue
 * where the last one stopped. Writes create the file if it is absent and go through one output
 * stream until closeStreams releases both streams. A null connection from a failed open makes
 * every method report failure.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileHandle
{
	/**
	 * Null when opening the path failed; each public method checks this before touching it.
	 */
	private FileConnection connection = null;
	private InputStream    input      = null;
	private OutputStream   output     = null;

	//----------------------------------------------------------------------------
	FileHandle()
	{
	}

	//----------------------------------------------------------------------------
	public FileHandle(String path)
	{
		try {
			// The cast expects a file connection. Any other connection type throws
			// ClassCastException, which is caught here like any other open failure.
			connection = (FileConnection) Connector.open(path);
		}
		catch (Throwable t) {
			connection = null;
		}
	}

	//----------------------------------------------------------------------------
	private boolean createIfMissing()
	{
		boolean ok = true;
		// exists() is false both for a missing file and for a null connection. In the null case
		// create() throws inside the catch, so the result is false.
		if (! exists()) {
			try {
				connection.create();
			}
			catch (Throwable t) {
				ok = false;
			}
		}
		return ok;
	}

	//----------------------------------------------------------------------------
	public boolean exists()
	{
		if (connection == null) {
			return false;
		}
		return connection.exists();
	}

	//----------------------------------------------------------------------------
	public boolean isDirectory()
	{
		if (connection == null) {
			return false;
		}
		return connection.isDirectory();
	}

	//----------------------------------------------------------------------------
	public boolean delete()
	{
		if (connection == null) {
			return false;
		}
		try {
			connection.delete();
		}
		catch (Throwable t) {
			Log.log(t);
			return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------
	public boolean canRead()
	{
		if (connection == null) {
			return false;
		}
		return connection.canRead();
	}

	//----------------------------------------------------------------------------
	public boolean canWrite()
	{
		if (connection == null) {
			return false;
		}
		return connection.canWrite();
	}

	//----------------------------------------------------------------------------
	public long getSize()
	{
		if (connection == null) {
			return -1;
		}
		try {
			// The true argument makes the directory size include subdirectories. A result of -1
			// means there is no connection or the size query failed.
			return isDirectory() ? connection.directorySize(true) : connection.fileSize();
		}
		catch (Throwable t) {
			Log.log(t);
		}
		return -1;
	}

	//----------------------------------------------------------------------------
	public boolean skip(long bytesCount)
	{
		// call any read() operation to create input if required
		if (read(new byte[1], 0, 0) < 0) {
			return false;
		}
		if (input == null) {
			return false;
		}
		try {
			// Succeeds only when exactly the requested count was skipped. A short skip near the
			// end of the file returns false even though the position has moved.
			return (bytesCount == input.skip(bytesCount));
		}
		catch (Throwable t) {
			Log.log(t);
		}
		return false;
	}

	//----------------------------------------------------------------------------
	public int read(byte[] buffer, int offset, int count)
	{
		// Negative results tell failures apart: -1 means no connection (the stream also returns -1
		// at end of data), -2 means the input stream could not be opened, and -3 means the read
		// threw.
		if (input == null) {
			if (connection == null) {
				return -1;
			}
			try {
				input = connection.openDataInputStream();
			}
			catch (Throwable t) {
				Log.log(t);
				return -2;
			}
		}
		try {
			return input.read(buffer, offset, count);
		}
		catch (Throwable t) {
			Log.log(t);
			return -3;
		}
	}

	//----------------------------------------------------------------------------
	public boolean write(byte[] buffer, int offset, int count)
	{
		// The file is created before the first write, so writing to a missing path leaves an empty
		// file even if opening the output stream then fails.
		if (! createIfMissing()) {
			return false;
		}
		if (output == null) {
			if (connection == null) {
				return false;
			}
			try {
				output = connection.openDataOutputStream();
			}
			catch (Throwable t) {
				Log.log(t);
				return false;
			}
		}
		try {
			output.write(buffer, offset, count);
			return true;
		}
		catch (Throwable t) {
			Log.log(t);
		}
		return false;
	}

	//----------------------------------------------------------------------------
	public void closeStreams()
	{
		// Each stream field is cleared even when close throws, so the next read or write opens a
		// fresh stream.
		if (input != null) {
			try {
				input.close();
			}
			catch (Throwable t) {
				Log.log(t);
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			}
			catch (Throwable t) {
				Log.log(t);
			}
			output = null;
		}
	}

	//----------------------------------------------------------------------------
	public String getUrl()
	{
		if (connection == null) {
			return null;
		}
		return connection.getURL();
	}
}
