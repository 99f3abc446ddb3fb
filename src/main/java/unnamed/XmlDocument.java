/*
 * Wraps an XmlScanner over the stream and parses the first element as root; if that parse fails,
 * root stays null.
 */
package unnamed;

import java.io.InputStream;

public final class XmlDocument
{
	public XmlScanner scanner = null;
	public XmlElement root = null;

	public XmlDocument(InputStream source)
	{
		this(source, "utf-8", false);
	}

	public XmlDocument(InputStream source, String defEnc, boolean locked)
	{
		this.scanner = new XmlScanner(source, defEnc, locked);
		try
		{
			this.root = new XmlElement(scanner);
		}
		catch (Throwable ignored)
		{
		}
	}
}
