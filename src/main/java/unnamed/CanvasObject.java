/*
 * Exposes a PageView to scripts. load builds the view, applies bgcolor and stores it in target
 * before the base class loads the rest of the element. invoke turns a command name into its number
 * and switches on it to append lines, text, links and images, scroll, load documents, manage
 * images or register a link listener; unmatched names go to BaseComponent.invoke. setAttribute and
 * invoke cast target.value to PageView, so they depend on load having run first. After
 * setUrlListener, link clicks come back through accept, which calls the stored script function by
 * name with the URL.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Script-facing wrapper around a PageView. Script calls are dispatched by name through commandIds,
 * and link clicks arrive through accept as a ValueCallback.
 */
final class CanvasObject extends BaseComponent implements ValueCallback
{

    private String urlCallback = null;

    CanvasObject(SxlLoader scope, ScriptEnvironment host, XmlElement xele)
    {
        super(scope, host);

        // load runs inside the constructor, so target already holds the PageView before any later
        // setAttribute or invoke call.
        load(xele);
    }

    final void load(XmlElement xele)
    {
        String color;
        PageView pv = new PageView();

        // The background is applied only when bgcolor is present and non-empty; otherwise the
        // PageView keeps its own background.
        if (((color = xele.getAttribute("bgcolor")) != null) && (color.length() > 0))
        {
            pv.setBackground(UiUtils.parseColor(color, 16777215));
        }

        // target is assigned before super.load, so any setAttribute call reached from the base
        // load already finds the PageView to cast.
        target = new Variant(pv);

        super.load(xele);
    }

    public final void setAttribute(String attr, String value)
    {
        PageView pv = (PageView) target.value;

        // Only newind is handled here, switching async fetching on or off; every other attribute
        // is passed to BaseComponent.
        if (attr.equals("newind"))
        {
            pv.setFetchAsync(ScriptUtil.parseBoolean(value));
        }
        else
        {
            super.setAttribute(attr, value);
        }
    }

    public final void accept(Object value)
    {
        // Only String values are acted on; the instanceof test alone already rejects null, and
        // other types are ignored.
        if ((value != null) && (value instanceof String))
        {
            String url = (String) value;

            // Without a stored callback name the click is dropped; setUrlListener also detaches
            // this handler when the name is empty.
            if ((urlCallback != null) && (urlCallback.length() > 0))
            {
                Vector args = new Vector();

                args.addElement(new Variant((byte) 32, url));

                // Errors from the script function are logged here instead of propagating back into
                // the PageView.
                try
                {
                    engine.invoke(urlCallback, args);
                }
                catch (Throwable t)
                {
                    Log.log(t);
                }
            }
        }
    }

    public final Variant invoke(Interpreter frame, String name, Vector args)
    {
        PageView pv = (PageView) target.value;
        Variant sv;

        // The numbers 129 to 145 come from commandIds; any other result of lookupIndex goes to the
        // default branch and the base class.
        switch (ScriptUtil.lookupIndex(commandIds, name))
        {
            case 129: // reset
                {
                    pv.clearItems();
                    break;
                }
            case 130: // putLine
                {
                    // All three arguments are optional, with defaults width 1, gray and style 0.
                    // Each extra argument adds one entry to the check pattern before it is read,
                    // so putLine(2, c) sets width 2 and color c and leaves style at 0.
                    RgbColor color = RgbColor.GRAY;
                    double width = 1;
                    int style = 0;

                    if (args.size() > 0)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 28);
                        width = ScriptUtil.toDouble((Variant) args.elementAt(0));
                    }

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 28, 28);
                        color = RgbColor.fromArgb(ScriptUtil.toInt((Variant) args.elementAt(1)));
                    }

                    if (args.size() > 2)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 28, 28, 28);
                        style = ScriptUtil.toInt((Variant) args.elementAt(2));
                    }

                    pv.appendLine(width, color, style);
                    break;
                }
            case 131: // putLink
                {
                    RgbColor color = null;
                    String link, text;
                    int align = -1;

                    // Text and link are required; alignment (default -1) and color (default null)
                    // are read only when a third and fourth argument exist.
                    ScriptUtil.checkArgsAtLeast(args, 0, 0);

                    text = ScriptUtil.toStr((Variant) args.elementAt(0));
                    link = ScriptUtil.toStr((Variant) args.elementAt(1));

                    if (args.size() > 2)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 0, 0, 28);
                        align = ScriptUtil.toInt((Variant) args.elementAt(2));

                        if (args.size() > 3)
                        {
                            ScriptUtil.checkArgs(args, 0, 0, 28, 28);
                            color = RgbColor.fromArgb(ScriptUtil.toInt((Variant) args.elementAt(3)));
                        }
                    }

                    // The optional color goes into the same position putText uses for its
                    // background, while the position putText uses for the foreground stays null.
                    pv.appendFormatted(text, null, align, link, color);
                    break;
                }
            case 132: // putText
                {
                    RgbColor back = null, color = null;
                    String text;
                    int align = -1;

                    // Arguments nest: alignment is read only with two or more arguments,
                    // foreground with three, background with four. For example putText("a", 1)
                    // sets alignment 1 and leaves both colors null.
                    ScriptUtil.checkArgsAtLeast(args, 0);

                    text = ScriptUtil.toStr((Variant) args.elementAt(0));

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 0, 28);
                        align = ScriptUtil.toInt((Variant) args.elementAt(1));

                        if (args.size() > 2)
                        {
                            ScriptUtil.checkArgsAtLeast(args, 0, 28, 28);
                            color = RgbColor.fromArgb(ScriptUtil.toInt((Variant) args.elementAt(2)));

                            if (args.size() > 3)
                            {
                                ScriptUtil.checkArgs(args, 0, 28, 28, 28);
                                back = RgbColor.fromArgb(ScriptUtil.toInt((Variant) args.elementAt(3)));
                            }
                        }
                    }

                    pv.appendFormatted(text, color, align, null, back);

                    break;
                }
            case 133: // putImage
                {
                    int align = -1;
                    String alt = null;

                    // The first argument is required; alignment defaults to -1 and alt text to
                    // null unless a second and third argument are given.
                    ScriptUtil.checkArgsAtLeast(args, 33);

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 33, 28);
                        align = ScriptUtil.toInt((Variant) args.elementAt(1));

                        if (args.size() > 2)
                        {
                            ScriptUtil.checkArgs(args, 33, 28, 0);
                            alt = ScriptUtil.toStr((Variant) args.elementAt(2));
                        }
                    }

                    sv = (Variant) args.elementAt(0);

                    // A Picture is appended directly; any other value is converted to a string and
                    // handed to appendLink instead.
                    if (sv.value instanceof Picture)
                    {
                        pv.appendImage((Picture) sv.value, align, alt);
                        break;
                    }

                    pv.appendLink(ScriptUtil.toStr(sv), align, alt);
                    break;
                }
            case 134: // getPercent
                {
                    // Returns the view's current percent as a Double; no arguments are checked.
                    return new Variant((byte) 16, new Double(pv.getPercent()));
                }
            case 135: // setPercent
                {
                    ScriptUtil.checkArgs(args, 28);
                    pv.setScrollPercent(ScriptUtil.toDouble((Variant) args.elementAt(0)));
                    break;
                }
            case 136: // readFromFile
                {
                    boolean result = false;
                    String charset = null;

                    // charset stays null with a single argument and is passed to loadReader as is.
                    ScriptUtil.checkArgsAtLeast(args, 1);
                    sv = (Variant) args.elementAt(0);

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgs(args, 1, 32);
                        charset = ScriptUtil.toStr((Variant) args.elementAt(1));
                    }
                    
                    // The result stays false unless the first argument wraps a FileCallHandler
                    // whose file is non-null.
                    if ((sv != null) && (sv.value != null) && (sv.value instanceof FileCallHandler))
                    {
                        FileCallHandler fch = (FileCallHandler) sv.value;

                        if ((fch != null) && (fch.file != null))
                        {
                            result = pv.loadReader(fch.file, charset);
                        }
                    }

                    return new Variant((byte) 2, new Boolean(result));
                }
            case 137: // readFromPackage
                {
                    // fmt defaults to true and applies only to the FileCallHandler route.
                    boolean fmt = true, result = false;

                    ScriptUtil.checkArgsAtLeast(args, 0);
                    sv = (Variant) args.elementAt(0);

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgs(args, 0, 2);
                        fmt = ScriptUtil.toBoolean((Variant) args.elementAt(1));
                    }

                    if ((sv != null) && (sv.value != null))
                    {
                        FileCallHandler fch;

                        if (sv.value instanceof FileCallHandler)
                        {
                            fch = (FileCallHandler) sv.value;

                            if ((fch != null) && (fch.file != null))
                            {
                                // A FileCallHandler is loaded only when its file is a
                                // MemoryStream; any other file type leaves the result false.
                                if (fch.file instanceof MemoryStream)
                                {
                                    result = pv.loadDocument((MemoryStream) fch.file, fmt);
                                }
                            }
                        }
                        else if (sv.value instanceof String)
                        {
                            // A String argument is turned into a stream with
                            // MemoryStream.fromString and loaded with true, whatever the second
                            // argument says.
                            MemoryStream ms = MemoryStream.fromString(ScriptUtil.toStr(sv));

                            if (ms != null)
                            {
                                result = pv.loadDocument(ms, true);
                            }
                        }
                    }

                    return new Variant((byte) 2, new Boolean(result));
                }
            case 138: // addImage
                {
                    ScriptUtil.checkArgs(args, 0);
                    sv = (Variant) args.elementAt(0);

                    // A Picture is added as is; otherwise the argument's string form goes to
                    // Picture.loadFile and whatever that returns is passed to addImage.
                    if (sv.value instanceof Picture)
                    {
                        pv.addImage((Picture) sv.value);
                        break;
                    }

                    pv.addImage(Picture.loadFile(ScriptUtil.toStr(sv)));
                    break;
                }
            case 139: // getImageCount
                {
                    return new Variant((byte) 4, new Integer(pv.imageCount()));
                }
            case 140: // getImage
                {
                    ScriptUtil.checkArgs(args, 28);
                    sv = (Variant) args.elementAt(0);

                    // The argument is converted to an int index and the image from getImage is
                    // returned wrapped as an object value.
                    return new Variant((byte) 1, pv.getImage(ScriptUtil.toInt(sv)));
                }
            case 141: // setImageKey
                {
                    ScriptUtil.checkArgs(args, 0, 0);

                    String mlfmt = ScriptUtil.toStr((Variant) args.elementAt(0));
                    String mlurl = ScriptUtil.toStr((Variant) args.elementAt(1));

                    // The two string arguments are handed unchanged to setMarkers.
                    pv.setMarkers(mlfmt, mlurl);
                    break;
                }
            case 142: // setUrlListener
                {
                    ScriptUtil.checkArgs(args, 0);

                    urlCallback = ScriptUtil.toStr((Variant) args.elementAt(0));

                    // A null or empty name detaches this object as link handler; a non-empty name
                    // registers it so clicks reach accept.
                    if ((urlCallback != null) && (urlCallback.length() > 0))
                    {
                        pv.setLinkHandler(this);
                    }
                    else
                    {
                        pv.setLinkHandler(null);
                    }

                    break;
                }
            case 143: // setBgColor
                {
                    ScriptUtil.checkArgs(args, 28);
                    pv.setBackground(RgbColor.fromArgb(ScriptUtil.toInt((Variant) args.elementAt(0))));
                    break;
                }
            case 144: // readFromXML
                {
                    MemoryStream source = null;
                    // close defaults to true and decides whether the stream built or taken here is
                    // closed after parsing.
                    boolean result = false, close = true;

                    ScriptUtil.checkArgsAtLeast(args, 0);
                    sv = (Variant) args.elementAt(0);

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgs(args, 0, 2);
                        close = ScriptUtil.toBoolean((Variant) args.elementAt(1));
                    }

                    // Any Throwable in this block returns false, because every assignment to
                    // result is the last step of its call and never completes when that call
                    // throws; a null first argument also ends up here through sv.value.
                    try
                    {
                        if (sv.value instanceof FileCallHandler)
                        {
                            FileCallHandler fch = (FileCallHandler) sv.value;

                            if ((fch != null) && (fch.file != null))
                            {
                                if (fch.file instanceof MemoryStream)
                                {
                                    source = (MemoryStream) fch.file;
                                    result = pv.parseDocument(source.getInputStream(), null);
                                }
                            }
                        }
                        else if (sv.value instanceof String)
                        {
                            source = MemoryStream.fromString(ScriptUtil.toStr(sv));

                            if (source != null)
                            {
                                result = pv.parseDocument(source.getInputStream(), null);
                            }
                            else
                            {
                                // When fromString yields null, the string is loaded as a URL.
                                // source stays null in that case, so nothing is closed.
                                result = pv.loadUrl(ScriptUtil.toStr(sv));
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // On failure the stream is still closed when requested, the same as on the
                        // normal path.
                        if ((source != null) && close)
                        {
                            source.closeStreams();
                        }

                        return new Variant((byte) 2, new Boolean(result));
                    }

                    if ((source != null) && close)
                    {
                        source.closeStreams();
                    }

                    return new Variant((byte) 2, new Boolean(result));
                }
            case 145: // addCacheImage
                {
                    // Both a key and a Picture are required; a second argument that is not a
                    // Picture, or a missing one, goes to throwParamError.
                    ScriptUtil.checkArgs(args, 32, 1);
                    String key = ScriptUtil.toStr((Variant) args.elementAt(0));
                    Variant picVal = (Variant) args.elementAt(1);

                    if ((picVal == null) || !(picVal.value instanceof Picture))
                        ScriptUtil.throwParamError();

                    pv.cacheImage(key, (Picture) picVal.value);
                    break;
                }
            default:
                {
                    return super.invoke(frame, name, args);
                }
        }

        // Commands that produce no value return null to the script.
        return null;

    }
    /**
     * Maps each command name to its case number in invoke; an entry added here needs a matching
     * case label there.
     */
    private static Hashtable commandIds = new Hashtable();

    static
    {
        commandIds.put("reset", new Integer(129));
        commandIds.put("putLine", new Integer(130));
        commandIds.put("putLink", new Integer(131));
        commandIds.put("putText", new Integer(132));
        commandIds.put("putImage", new Integer(133));
        commandIds.put("getPercent", new Integer(134));
        commandIds.put("setPercent", new Integer(135));
        commandIds.put("readFromFile", new Integer(136));
        commandIds.put("readFromPackage", new Integer(137));
        commandIds.put("addImage", new Integer(138));
        commandIds.put("getImageCount", new Integer(139));
        commandIds.put("getImage", new Integer(140));
        commandIds.put("setImageKey", new Integer(141));
        commandIds.put("setUrlListener", new Integer(142));
        commandIds.put("setBgColor", new Integer(143));
        commandIds.put("readFromXML", new Integer(144));
        commandIds.put("addCacheImage", new Integer(145));
    }
}
