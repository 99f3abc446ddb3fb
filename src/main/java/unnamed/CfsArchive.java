/*
 * Reads a CFS archive made of a three-letter signature, a version byte and the rest of that line,
 * then text header lines up to an empty line, followed by the concatenated entry data. findEntry
 * walks the header once and resolves shortcut aliases. It either collects every entry as a
 * Resource or stops at the named entry, summing the lengths of earlier entries into its offset.
 * listEntries closes the stream when done. openEntry hands the stream to a CfsEntryStream on
 * success and closes it otherwise.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

//
// This file is a CFS archive loader/reader.
//

public final class CfsArchive {
	/**
	 * Versions are stored as major * 100 + minor, so 100 is 1.0.
	 */
	private static final byte ARCHIVE_VERSION = 100; // 1.0

	/**
	 * Splits the stored value into major and minor, so 100 gives "1.0" and 105 gives "1.5".
	 */
	private static String formatVersion(byte ver) {
		StringBuffer s = new StringBuffer();
		s.append(ver / 100);
		s.append(".");
		s.append(ver % 100);
		return s.toString();
	}

	/**
	 * Reads bytes up to '\n' as single characters and drops the newline; end of stream before a
	 * newline raises IOException.
	 */
	static String readLine(InputStream input) throws IOException {
		StringBuffer s = new StringBuffer();
		int c;
		while(true) {
			if((c = input.read()) < 0) {
				throw new IOException();
			}
			if('\n' == c) {
				break;
			}
			s.append((char)c);
		}
		return s.toString();
	}

	// Header lines are either "name=path" shortcuts or "compression,length,path" entries;
	// the header ends with an empty line and is followed by the entries' data.
	private CfsEntryInfo findEntry(InputStream input, String entry, Vector listItems) throws Throwable {
		StringBuffer ver = new StringBuffer();
		ver.append((char)input.read());
		ver.append((char)input.read());
		ver.append((char)input.read());
		if(!"CFS".equals(ver.toString())) {
			throw new Throwable("Invalid cfs file format.");
		}
		int version = input.read();
		// Only archives at or below the supported version are read.
		if(version > ARCHIVE_VERSION) {
			throw new Throwable("High version cfs format (" + formatVersion((byte)version) + " > " + formatVersion(ARCHIVE_VERSION) + ").");
		}
		// The rest of the signature line is discarded.
		readLine(input);
		CfsEntryInfo ret = new CfsEntryInfo(this);
		Hashtable shortCuts = null;
		while(true) {
			String line = readLine(input);
			// The empty line ends the header; reaching it means the named entry was not present,
			// or that listing has added every entry.
			if(null == line || line.length() <= 0) {
				return null;
			}
			String[] paramsInLine = TextUtil.splitString(line, ",");
			// A line without commas is a shortcut. A value not starting with '/' is expanded
			// through an earlier shortcut: with a=/res, "b=a/img" stores "/res/img".
			if(paramsInLine.length < 2) {
				if(null == shortCuts) {
					shortCuts = new Hashtable();
				}
				int equalIndex = line.indexOf('=');
				String shortCutName = line.substring(0, equalIndex);
				String shortCutFirstPart = line.substring(equalIndex + 1);
				if(!shortCutFirstPart.startsWith("/")) {
					int slachIndex = shortCutFirstPart.indexOf('/');
					String prefix = (String)shortCuts.get(shortCutFirstPart.substring(0, slachIndex));
					shortCutFirstPart = prefix + shortCutFirstPart.substring(slachIndex);
				}
				shortCuts.put(shortCutName, shortCutFirstPart);
				continue;
			}
			// Entry paths are expanded the same way once any shortcut exists, so with the
			// shortcuts above "b/x.png" becomes "/res/img/x.png".
			if(null != shortCuts && null != paramsInLine[2]) {
				if(!paramsInLine[2].startsWith("/")) {
					int slachIndex = paramsInLine[2].indexOf('/');
					String alias = paramsInLine[2].substring(0, slachIndex);
					String remainder = paramsInLine[2].substring(slachIndex);
					paramsInLine[2] = shortCuts.get(alias) + remainder;
				}
			}
			if(null != listItems) {
				Resource itemInfo = new Resource();
				int ilength = Integer.parseInt(paramsInLine[0]);
				long isize = Long.parseLong(paramsInLine[1]);
				itemInfo.path = paramsInLine[2];
				int indexLastSlash = itemInfo.path.lastIndexOf('/');
				// Each listed path is split at its last slash into a directory path with trailing
				// slash and a file name in query: "/res/a.png" gives "/res/" and "a.png".
				itemInfo.query = itemInfo.path.substring(indexLastSlash + 1);
				itemInfo.path = itemInfo.path.substring(0, indexLastSlash + 1);
				listItems.addElement(itemInfo);
			}
			// The second field is the stored data length; the first is the compression flag, where
			// non-zero means compressed.
			long length = Long.parseLong(paramsInLine[1]);
			if(length < 0 || length > Integer.MAX_VALUE) {
				throw new Throwable("Invalid cfs entry length.");
			}
			if(null != entry && entry.equals(paramsInLine[2])) {
				int compression = Integer.parseInt(paramsInLine[0]);
				ret.compressed = (0 != compression);
				ret.length = length;
				return ret;
			}
			// Each skipped entry adds its length, so offset ends up at the match's start within
			// the data section.
			ret.offset += length;
		}
	}

	/**
	 * A null name makes findEntry walk the whole header; errors are logged and the entries read so
	 * far are returned.
	 */
	public final Vector listEntries(InputStream archive) {
		Vector listItems = new Vector();
		try {
			findEntry(archive, null, listItems);
		} catch (Throwable e) {
			Log.log(e);
		} finally {
			try {
				if(null != archive) {
					archive.close();
				}
			} catch (Throwable e) {
				Log.log(e);
			}
		}
		return listItems;
	}

	/**
	 * Returns null when the entry is absent or the header is bad; isok keeps the stream open only
	 * once CfsEntryStream owns it.
	 */
	public final InputStream openEntry(InputStream archive, String entry) {
		boolean isok = false;
		try {
			CfsEntryInfo info = findEntry(archive, entry, null);
			if(null != info) {
				InputStream ret = new CfsEntryStream(this, archive, info);
				isok = true;
				return ret;
			}
		} catch (Throwable e) {
			Log.log(e);
		}
		if(!isok) {
			try {
				if(null != archive) {
					archive.close();
				}
			} catch (Throwable e) {
				Log.log(e);
			}
		}
		return null;
	}
}
