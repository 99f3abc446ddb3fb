/*
 * Pull-style XML reader. Every element of a document shares one XmlScanner. Building an element
 * reads its opening tag, its attributes and, when it has content, the text up to its first child
 * or its closing tag. Children are built lazily by nextChild from the same scanner, so they must
 * be taken in stream order, and a parent's text keeps growing as the text between its children is
 * read. Processing instructions, comments and declarations ahead of an element are consumed before
 * parsing retries. A failed parse throws, and nextChild turns that into null.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class XmlElement
{
	public XmlScanner reader = null;
	private XmlElement parent = null;
	public String tagName = null;
	private Hashtable attributes = new Hashtable();
	public String text = "";
	/**
	 * Stays true until the tag is known to be empty or its closing tag has been read; nextChild
	 * builds nothing once it is false.
	 */
	private boolean hasContent = true;
	private TextBuffer textBuf = new TextBuffer();

	public XmlElement(XmlScanner source)
	{
		this(source, null);
	}

	private XmlElement(XmlScanner source, XmlElement parent)
	{
		this.reader = source;
		this.parent = parent;
		if (!parse(this))
		{
			// Throws a bare Throwable without declaring it; XmlDocument and nextChild catch
			// Throwable to handle it.
			throw sneakyThrow(new Throwable());
		}
	}

	public final void removeAttribute(String name)
	{
		// Names are stored lowercased, so "Name" and "NAME" refer to the same attribute.
		attributes.remove(name.toLowerCase());
	}

	public final boolean hasAttribute(String name)
	{
		return attributes.containsKey(name.toLowerCase());
	}

	public final String getAttribute(String name)
	{
		return (String) attributes.get(name.toLowerCase());
	}

	/**
	 * The order is the Hashtable's enumeration order, not the order in the document.
	 */
	public final String[] getAttributeNames()
	{
		int i = 0;
		String[] array = new String[attributes.size()];
		for (Enumeration e = attributes.keys(); e.hasMoreElements(); )
		{
			array[i++] = (String) e.nextElement();
		}
		return array;
	}

	/**
	 * Discards every remaining child subtree; the loop ends when a child parse fails, which for
	 * nested tags is when this element's closing tag is read and consumed.
	 */
	public final void skipChildren()
	{
		XmlElement child;
		while ((child = nextChild()) != null)
		{
			child.skipChildren();
		}
	}

	/**
	 * A closing tag or the end of the stream makes the child constructor throw; that failure is
	 * swallowed and null is returned.
	 */
	public final XmlElement nextChild()
	{
		XmlElement instance = null;
		if (hasContent)
		{
			try
			{
				instance = new XmlElement(reader, this);
			}
			catch (Throwable skipped)
			{
			}
		}
		return instance;
	}

	private boolean parse(XmlElement obj)
	{
		int chr = 0;
		XmlElement target = this;
		target.textBuf.reset();
		try
		{
			// 60 is '<'. The bytes before it are this element's leading text, and the '<' is put
			// back so readToken returns it as its own token.
			while ((chr = target.reader.readByte()) != 60)
			{
				target.textBuf.write(chr);
			}
			target.reader.unread(1);
		}
		catch (Throwable skipped)
		{
		}
		if (obj.parent != null)
		{
			// Text between siblings belongs to the parent and is decoded without entity handling.
			// In "<a>x<b></b>y</a>", parsing a's next child appends "y", so a.text becomes "xy".
			obj.parent.text = new StringBuffer().append(obj.parent.text).append(target.reader.decodeBytes(target.textBuf)).toString();
		}
		String curToken = target.reader.readToken();
		if (curToken != null && curToken.equals("<"))
		{
			try
			{
				switch (target.reader.readByte())
				{
					case (0x3f):
					{/* '?' processing instruction */
						// The "?" prefix lets parseBody read the instruction's attributes as if it
						// were a tag.
						target.tagName = new StringBuffer().append("?").append(target.reader.readToken()).toString();
						target.parseBody(target);
						if ("?xml".equalsIgnoreCase(target.tagName))
						{
							String encName = "encoding", encValue;
							if (target.hasAttribute(encName))
							{
								encValue = target.getAttribute(encName);
								if (!target.reader.encodingLocked)
								{
									// A declared encoding replaces the scanner's only when it is
									// not locked, and it affects all later decoding.
									target.reader.encoding = encValue;
								}
							}
						}
						// The instruction is discarded and parsing restarts to find the element
						// this object stands for.
						target.tagName = null;
						target.attributes.clear();
						target.hasContent = true;
						return parse(obj);
					}
					case (0x2f):
					{/* '/' */
						target.reader.readToken();/* <name */
						target.reader.readToken();/* > */
						// A closing tag consumes its name and '>' and yields false, so the
						// constructor throws.
						return false;
					}
					case (0x21):
					{/* '!' */
						switch (target.reader.readByte())
						{
							case (0x2d):
							{/* '<!-' comment */
								skipComment();
								break;
							}
							case (0x5b):
							{/* '<![' CDATA section */
								readCData();
								break;
							}
							default:
							{/* other declaration, skipped up to its matching '>' */
								// Nested '<' and '>' are counted, so "<!DOCTYPE x [<!ENTITY y
								// 'z'>]>" goes 1, 2, 1, 0 and is skipped whole.
								int depth = 1;
								do
								{
									switch (target.reader.readByte())
									{
										case (0x3c):
										{
											depth++;
											break;
										}
										case (0x3e):
										{
											depth--;
											break;
										}
										default:
										{
											break;
										}
									}
								}
								while (depth > 0);
								break;
							}
						}
						return parse(obj);
					}
					default:
					{
						// The peeked first byte of the name is put back so readToken reads the
						// full tag name.
						target.reader.unread(1);
						break;
					}
				}
			}
			catch (Throwable skipped)
			{
				return false;
			}
			obj.tagName = target.reader.readToken();
			return parseBody(obj);
		}
		return false;
	}

	private boolean parseBody(XmlElement obj)
	{
		String curToken;
		while (true)
		{
			curToken = this.reader.readToken();
			if (curToken == null)
			{
				return false;
			}
			if (curToken.endsWith(">"))
			{
				// The attribute loop ends at the tag's closing '>' token.
				obj.hasContent = !curToken.endsWith("/>");
				break;
			}
			// In "<br />", readToken gives "/" and then ">", so the tag is treated as empty and
			// its '>' is consumed here.
			if (curToken.equals("?") || curToken.equals("/"))
			{
				this.reader.readToken();/* closing > */
				obj.hasContent = false;
				break;
			}
			// An attribute name not followed by "=" ends the loop, and the token read after it has
			// already been consumed.
			if (!"=".equals(this.reader.readToken()))
			{
				break;
			}
			String attrValue = this.reader.readQuoted();
			if (attrValue == null)
			{
				return false;
			}
			obj.attributes.put(curToken.toLowerCase(), attrValue);
		}
		if (obj.hasContent)
		{
			try
			{
				int chr = 0;
				XmlElement target = this;
				target.textBuf.reset();
				while (true)
				{
					if ((chr = target.reader.readByte()) == 60)
					{
						int code1 = target.reader.readByte();
						// 47 is '/': this element's closing tag. The collected text is decoded
						// with entities and appended, and hasContent drops.
						if (47 == code1)
						{/* '</' closing tag of this element */
							target.reader.readToken();/* tag name */
							target.reader.readToken();/* > */
							obj.text = new StringBuffer().append(obj.text).append(target.reader.decodeEntities(target.textBuf.getBytes(false), target.textBuf.size())).toString();
							obj.hasContent = false;
							return true;
						}
						if (target.textBuf.size() > 0)
						{
							obj.text = new StringBuffer().append(obj.text).append(target.reader.decodeEntities(target.textBuf.getBytes(false), target.textBuf.size())).toString();
						}
						int code2 = target.reader.readByte();
						// Puts back '<' and both peeked bytes so the next parse starts at the '<'.
						target.reader.unread(3);/* leave '<' and the two peeked bytes for the next reader */
						if (33 == code1)
						{
							if (45 == code2)
							{/* '<!-' comment */
								target.skipComment();
								return true;
							}
							/* '<![CDATA[' ... ']]>' */
							obj.text = new StringBuffer().append(obj.text).append(target.readCData()).toString();
							// After a CDATA section, nextChild yields nothing more for this
							// element.
							obj.hasContent = false;
							target.parse(obj);
						}
						return true;
					}
					target.textBuf.write(chr);
				}
			}
			catch (Throwable skipped)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips the 9-byte "<![CDATA[" opener, then slides a 3-byte window until it reads "]]>",
	 * keeping each byte that leaves the window. For "ab]]>": the window holds "ab]" and keeps a,
	 * then "b]]" and keeps b, then "]]>" and stops, giving "ab".
	 */
	private String readCData() throws IOException
	{
		XmlElement target = this;
		target.textBuf.reset();
		/* skip the '<![CDATA[' opener */
		for (int i = 0; i < 9; i++)
		{
			target.textBuf.write(target.reader.readByte());
		}
		target.textBuf.reset();
		byte[] bytes = new byte[3];
		bytes[0] = (byte) (target.reader.readByte());
		bytes[1] = (byte) (target.reader.readByte());
		bytes[2] = (byte) (target.reader.readByte());
		while (93 != bytes[0] || 93 != bytes[1] || 62 != bytes[2])
		{
			target.textBuf.write(bytes[0]);
			bytes[0] = bytes[1];
			bytes[1] = bytes[2];
			bytes[2] = (byte) (target.reader.readByte());
		}
		return target.reader.decodeBytes(target.textBuf);
	}

	/* reads until a '>' that follows at least two '-' */
	private void skipComment() throws IOException
	{
		int i = 0;
		boolean inComment = true;
		do
		{
			switch (reader.readByte())
			{
				case (-1):
				{
					inComment = false;
					break;
				}
				case (45):
				{
					i++;
					break;
				}
				case (62):
				{
					inComment = (i < 2);
					break;
				}
				default:
				{
					// Any other byte resets the dash count, so only consecutive dashes count
					// before the '>'.
					i = 0;
					break;
				}
			}
		}
		while (inComment);
	}

	/**
	 * The unchecked cast lets any Throwable escape without a throws clause; the RuntimeException
	 * return type lets callers write "throw sneakyThrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
