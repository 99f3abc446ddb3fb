/*
 * Loads one archive entry fully into memory at construction. It reads the rest of the header,
 * skips to the entry's offset, reads its length in bytes and inflates them through
 * Request.decompress when flagged compressed. Reads are then served from that array. Any failure
 * while loading is logged and leaves the stream returning -1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//
// This file is a C.F.S. archive data stream reader used by CfsArchive class to read entry data.
//

final class CfsEntryStream extends InputStream {
	private final CfsArchive owner;

	public CfsEntryStream(CfsArchive owner, InputStream stream, CfsEntryInfo info) {
		super();
		this.owner = owner;

		source = null;
		data = null;
		size = 0;
		position = 0;

		source = stream;
		try {
			skipHeader(info);
			size = 0;
			position = 0;
			if(info.length < 0 || info.length > Integer.MAX_VALUE) {
				throw new IOException("Invalid cfs entry length.");
			}
			byte[] compData = readEntryData(info.length);
			if(!info.compressed) {
				data = compData;
			}
			else {
				try {
					data = Request.decompress(compData);
				} catch (Throwable ex) {
					throw new IOException(ex.toString());
				}
			}
			size = data.length;
		} catch (Throwable e) {
			source = null;
			Log.log(e);
		}
	}

	private InputStream source;
	private byte[] data;
	private int size;
	private int position;

	public final int available() {
		// Reports 1 while bytes remain, not the exact count.
		return (position < size) ? 1 : 0;
	}

	public final int read() {
		return (data != null && position < size) ? (0xff & data[position++]) : -1;
	}
	
	private byte[] readEntryData(long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in chunks of at most 4096 bytes; a stream that ends early yields fewer bytes than
		// length.
		byte[] buffer = new byte[(int)Math.min(length, 4096L)];
		long remaining = length;
		while(remaining > 0) {
			int count = source.read(buffer, 0, (int)Math.min(remaining, buffer.length));
			if(count < 0) {
				break;
			}
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/**
	 * openEntry passes the stream positioned just after the matched header line, so this reads the
	 * remaining header lines up to the empty one before skipping to the entry's offset.
	 */
	private void skipHeader(CfsEntryInfo info) throws IOException {
		String line;
		do {
			line = CfsArchive.readLine(source);
		} while(null != line && line.length() > 0);
		// A stream may skip fewer bytes than asked, so skip is repeated until it skips none.
		long left = info.offset;
		long skipped;
		while(left > 0 && (skipped = source.skip(left)) > 0) {
			left -= skipped;
		}
	}
}
