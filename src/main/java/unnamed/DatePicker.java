/*
 * Exposes a CalendarScreen to scripts. load() creates the screen, stores it in target and
 * registers itself as the listener before the base class processes the element. invoke() routes
 * getDate, setDate and setDaysMark by id and passes every other name to the base class. Actions
 * from the screen call the script's "onchange" handler with the target as its argument.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DatePicker extends BaseComponent implements ActionHandler
{
	/**
	 * Maps script method names to the ids switched on in invoke; it is filled once in the static
	 * block.
	 */
	private static Hashtable dispatchIds = null;

	static
	{
		dispatchIds = new Hashtable();
		dispatchIds.put("getDate", new Integer(129));
		dispatchIds.put("setDate", new Integer(130));
		dispatchIds.put("setDaysMark", new Integer(131));
	}

	public DatePicker(SxlLoader sxld, ScriptEnvironment script, XmlElement dom)
	{
		super(sxld, script);
		load(dom);
	}

	final void load(XmlElement dom)
	{
		CalendarScreen screen = new CalendarScreen();
		// setAttribute and invoke both read the screen from target, so it is in place before
		// super.load handles the element.
		target = new Variant(screen);
		screen.listener = this;
		super.load(dom);
	}

	public final void onAction(Object sender)
	{
		// Only actions from this picker's own screen reach onchange; any other sender is ignored.
		if (sender != target.value)
		{
			return;
		}
		Vector args = new Vector();
		args.addElement(target);
		invoke("onchange", args);
	}

	public final void setAttribute(String key, String value)
	{
		CalendarScreen screen = (CalendarScreen) target.value;
		if (key.equals("value"))
		{
			// A "value" attribute is parsed as a date and applied in milliseconds; other keys go
			// to the base class.
			screen.setTimeMillis(CalendarDate.parse(value).getMillis());
		}
		else
		{
			super.setAttribute(key, value);
		}
	}

	public final Variant invoke(Interpreter interp, String name, Vector args)
	{
		CalendarScreen screen = (CalendarScreen) target.value;
		switch (ScriptUtil.lookupIndex(dispatchIds, name))
		{
			case (129):
			{/* getDate() */
				return new Variant((byte) 32, screen.getDate().formatDate());
			}
			case (130):
			{/* setDate(date) */
				ScriptUtil.checkArgsAtLeast(args, 32);
				screen.setTimeMillis(CalendarDate.parse(ScriptUtil.toStr((Variant) args.elementAt(0))).getMillis());
				break;
			}
			case (131):
			{/* setDaysMark(days) */
				ScriptUtil.checkArgsAtLeast(args, 1);
				Variant arg = (Variant) args.elementAt(0);
				if (!(arg.value instanceof VectorFunctions))
				{
					ScriptUtil.throwParamError();
				}
				Vector daysvec = ((VectorFunctions) arg.value).items;
				// One flag per index 0..30, indexed by the day value itself; a list of [1, 15, 40]
				// marks indices 1 and 15, and 40 is dropped by the bound check.
				boolean[] booleans = new boolean[31];
				int i;
				for (i = 0; i < booleans.length; i++)
				{
					booleans[i] = false;
				}
				int size = daysvec.size();
				for (i = 0; i < size; i++)
				{
					int day;
					if ((day = ScriptUtil.toInt(arg = (Variant) daysvec.elementAt(i))) < booleans.length)
					{
						booleans[day] = true;
					}
				}
				// The whole array is swapped under the screen's monitor rather than edited in
				// place.
				synchronized (screen)
				{
					screen.markedDays = booleans;
				}
				break;
			}
			default:
			{
				return super.invoke(interp, name, args);
			}
		}
		// setDate and setDaysMark give the script a null result.
		return null;
	}
}
