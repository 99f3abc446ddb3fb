/*
 * Byte-level tokenizer over an InputStream, with a 128-byte buffer that keeps up to 8 earlier
 * bytes so that unread can step back. readToken splits on whitespace and isolates '<', '>' and
 * '='. readQuoted returns a quoted value. decodeBytes and decodeEntities turn bytes into Strings
 * using the current encoding, which XmlElement may change mid-stream. All elements of a document
 * share one scanner.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XmlScanner
{
	public String encoding = "utf-8";
	/**
	 * When true, an encoding declared inside the document is ignored.
	 */
	boolean encodingLocked = false;
	InputStream input = null;
	private int bufFill = 0;
	private int bufPos = 0;
	private byte[] buffer = new byte[128];
	private StringBuffer textBuf = new StringBuffer();
	private TextBuffer tokenBuf = new TextBuffer();

	public XmlScanner(InputStream source, String defEnc, boolean locked)
	{
		this.encoding = defEnc;
		this.encodingLocked = locked;
		this.input = source;
	}

	public final void close()
	{
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Throwable ignored)
			{
			}
			input = null;
		}
	}

	/**
	 * No bounds check: callers step back only over bytes just read, and at most 3 of them.
	 */
	public final void unread(int lastReadBytes)
	{
		bufPos -= lastReadBytes;
	}

	public final int readByte() throws IOException
	{
		int i;
		if (bufPos >= bufFill)
		{
			// keep up to 8 bytes at the front so that unread() can step back
			bufFill = (bufFill < 8) ? (i = bufFill) : (i = 8);
			// Once the buffered bytes are consumed, the last 8 of them move to slots 0..7 and
			// reading resumes at 8.
			System.arraycopy(buffer, bufPos - i, buffer, 0, i);
			bufPos = i;
		}
		// Reads only when every buffered byte is consumed, so a stream that stays open is not
		// waited on while bytes are left. A read of 0 or -1 leaves bufFill unchanged.
		if (bufPos >= bufFill && bufFill < buffer.length && (i = input.read(buffer, bufFill, buffer.length - bufFill)) > 0)
		{
			bufFill += i;
		}
		if (bufPos < bufFill)
		{
			// Returns the signed byte, so bytes above 0x7F come back negative while ASCII
			// comparisons still hold.
			return buffer[bufPos++];
		}
		else
		{
			// The end of the stream is signalled by this IOException; callers treat it as the end
			// of input.
			throw new IOException();
		}
	}

	public final String readToken()
	{
		tokenBuf.reset();
		try
		{
			while (true)
			{
				int chr = readByte();
				// Space, tab, CR and LF end a token.
				if (32 == chr || 9 == chr || 13 == chr || 10 == chr)
				{
					break;
				}
				// In "a=", the '=' is put back, so this call returns "a" and the next one returns
				// "=".
				if (61 == chr && tokenBuf.size() > 0)
				{
					unread(1);
					break;
				}
				// '<', '>' or '=' is returned alone when it comes first; otherwise it is put back
				// to end the current token.
				if (60 == chr || 62 == chr || 61 == chr)
				{
					if (0 == tokenBuf.size())
					{
						tokenBuf.write(chr);
					}
					else
					{
						unread(1);
					}
					break;
				}
				tokenBuf.write(chr);
			}
			if (tokenBuf.size() <= 0)
			{
				// A token of pure whitespace gives an empty buffer, and the recursive call skips
				// past it.
				return readToken();
			}
			else
			{
				return decodeBytes(tokenBuf);
			}
		}
		catch (Throwable e)
		{
		}
		// null means the stream ended before a token was read.
		return null;
	}

	public final String readQuoted()
	{
		tokenBuf.reset();
		int quoteChar = '"';
		boolean quoted = false;
		try
		{
			while (true)
			{
				int chr = readByte();
				// Bytes before the first quote, such as spaces after '=', are skipped. The other
				// quote character counts as text, so 'say "hi"' gives say "hi".
				if (39 == chr || 34 == chr)
				{
					if (false == quoted)
					{
						quoteChar = chr;
						quoted = true;
					}
					else if (chr == quoteChar)
					{
						return decodeEntities(tokenBuf.getBytes(false), tokenBuf.size());
					}
					else
					{
						tokenBuf.write(chr);
					}
				}
				else if (quoted)
				{
					tokenBuf.write(chr);
				}
			}
		}
		catch (Throwable e)
		{
		}
		// null when the stream ends before the closing quote.
		return null;
	}

	public final String decodeBytes(TextBuffer text)
	{
		String str;
		try
		{
			str = new String(text.getBytes(false), 0, text.size(), encoding);
		}
		catch (Throwable e)
		{
			// If the encoding is unknown, it falls back to the buffer's own toString.
			str = text.toString();
		}
		// The buffer is emptied here, so callers need not reset it after decoding.
		text.reset();
		return str;
	}

	/**
	 * Decodes only &lt; &gt; &amp; &apos; &quot;. Other "&...;" runs are kept as written. For
	 * example "a&lt;b" gives "a<b".
	 */
	public final String decodeEntities(byte[] buffer, int length)
	{
		if (buffer == null || length == 0)
		{
			return "";
		}
		// The shared StringBuffer is locked for the whole decode.
		synchronized (textBuf)
		{
			textBuf.setLength(0);
			int decodePos = 0;
			int i = 0;
			do
			{
				switch (buffer[i])
				{
					case (byte) ('&'):
					{
						try
						{
							textBuf.append(new String(buffer, decodePos, i - decodePos, encoding));
						}
						catch (Throwable e)
						{
							textBuf.append(new String(buffer, decodePos, i - decodePos));
						}
						// The pending run now starts at '&', so the next ';' closes a candidate
						// entity.
						decodePos = i;
						break;
					}
					case (byte) (';'):
					{
						String text;
						try
						{
							// Covers decodePos through the ';'. Without a preceding '&' this is
							// plain text, so "a;b" appends "a;" unchanged and later "b".
							text = new String(buffer, decodePos, i - decodePos + 1, encoding);
						}
						catch (Throwable e)
						{
							text = new String(buffer, decodePos, i - decodePos + 1);
						}
						if (text.equals("&lt;"))
						{
							text = "<";
						}
						else if (text.equals("&gt;"))
						{
							text = ">";
						}
						else if (text.equals("&amp;"))
						{
							text = "&";
						}
						else if (text.equals("&apos;"))
						{
							text = "'";
						}
						else if (text.equals("&quot;"))
						{
							text = "\"";
						}
						textBuf.append(text);
						decodePos = i + 1;
						break;
					}
				}
			}
			while (++i < length);
			// Appends the tail after the last ';', including an unterminated run such as "&x".
			if (decodePos < length)
			{
				try
				{
					textBuf.append(new String(buffer, decodePos, length - decodePos, encoding));
				}
				catch (Throwable e)
				{
					textBuf.append(new String(buffer, decodePos, length - decodePos));
				}
			}
			return textBuf.toString();
		}
	}
}
