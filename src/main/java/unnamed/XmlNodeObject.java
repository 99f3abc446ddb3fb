/*
 * Makes an XmlDocument and its elements callable from scripts. invoke maps the name to an id.
 * root, getEncoding and close act on the document itself. Every other method takes the element as
 * its first argument and delegates to XmlElement, wrapping results as Variants.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class XmlNodeObject implements CallHandler
{
	private static Hashtable methodIds = new Hashtable();

	static
	{
		methodIds.put("root", new Integer(1));
		methodIds.put("getEncoding", new Integer(2));
		methodIds.put("close", new Integer(3));
		methodIds.put("getName", new Integer(4));
		methodIds.put("getValue", new Integer(5));
		methodIds.put("hasAttri", new Integer(6));
		methodIds.put("delAttri", new Integer(7));
		methodIds.put("getAttri", new Integer(8));
		methodIds.put("getAttriKeys", new Integer(9));
		methodIds.put("skipChilds", new Integer(10));
		methodIds.put("nextChild", new Integer(11));
	}

	private XmlDocument doc = null;

	XmlNodeObject(XmlDocument document)
	{
		this.doc = document;
		return;
	}

	public final Variant invoke(Interpreter interp, String name, Vector args)
	{
		int idx;
		switch (idx = ScriptUtil.lookupIndex(methodIds, name))
		{
			case 1:
			case 2:
			case 3:
			{
				if (1 == idx)
				{
					// root is null when the document's first element failed to parse.
					return new Variant((byte) 1, doc.root);
				}
				if (2 == idx)
				{
					// The encoding is read from the root's scanner, so it reflects an applied
					// <?xml encoding?> declaration; it needs a non-null root.
					return new Variant((byte) 32, doc.root.reader.encoding);
				}
				if (doc.scanner != null)
				{
					// close() closes the stream and drops the document's scanner reference;
					// elements keep their own reference to the scanner.
					doc.scanner.close();
				}
				doc.scanner = null;
				return null;
			}
		}
		ScriptUtil.checkArgsAtLeast(args, 1);
		Variant what = (Variant) args.elementAt(0);
		// From here on, the first argument must wrap an XmlElement, or the cast throws.
		XmlElement instance = (XmlElement) what.value;
		switch (idx)
		{
			case 4:
			{
				return new Variant((byte) 32, instance.tagName);
			}
			case 5:
			{
				return new Variant((byte) 32, instance.text);
			}
			case 6:
			{
				ScriptUtil.checkArgs(args, 1, 0);
				// The attribute name comes from the second argument, and it is lowercased by the
				// element.
				return new Variant((byte) 2, new Boolean(instance.hasAttribute(ScriptUtil.toStr((Variant) args.elementAt(1)))));
			}
			case 7:
			{
				ScriptUtil.checkArgs(args, 1, 0);
				instance.removeAttribute(ScriptUtil.toStr((Variant) args.elementAt(1)));
				break;
			}
			case 8:
			{
				ScriptUtil.checkArgs(args, 1, 0);
				return new Variant((byte) 32, instance.getAttribute(ScriptUtil.toStr((Variant) args.elementAt(1))));
			}
			case 9:
			{
				// Attribute names come back as a new list of strings in Hashtable order.
				String[] keys = instance.getAttributeNames();
				VectorFunctions vf = new VectorFunctions();
				for (int i = 0; i < keys.length; i++)
				{
					(vf.items).addElement(new Variant((byte) 32, keys[i]));
				}
				return new Variant((byte) 1, vf);
			}
			case 10:
			{
				instance.skipChildren();
				break;
			}
			case 11:
			{
				// Yields null once no child remains, which lets a script loop until null.
				return new Variant((byte) 1, instance.nextChild());
			}
			default:
			{
				return ScriptUtil.unknownFunction(name);
			}
		}
		// delAttri and skipChilds return null.
		return null;
	}
}
