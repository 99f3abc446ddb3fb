/*
 * Extends Interpreter with the built-in functions scripts call, resource opening and a list of
 * opened files. invokeExternal routes a call to callFunction when there is no target object, or to
 * the target's CallHandler.invoke with this environment as the frame; callFunction maps the name
 * through functionIds and switches on the number. openStream, markOpened, isOpenedFile and
 * forgetOpened share the instance's openedFiles, so a repeat marked open of a tracked name yields
 * an empty stream. The constructor seeds four built-in variables, and namedMaps shares named
 * dictionaries across all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 小程序栈
 */
public class ScriptEnvironment extends Interpreter
{

    /**
     * 检查文件是否已标志打开
     */
    public boolean isOpenedFile(String fileName)
    {
        // Only names ending in bis or .sxl are tracked; for any other name this returns false even
        // after markOpened. The bis test has no dot, so a name such as xbis also matches.
        return (fileName.endsWith("bis") || fileName.endsWith(".sxl")) && openedFiles.contains(fileName);
    }

    /**
     * 标志打开文件
     */
    public void markOpened(String fileName)
    {
        // A name marked twice is stored twice, and removeElement in forgetOpened drops only the
        // first copy, so it stays marked after one forget.
        openedFiles.addElement(fileName);
    }

    /**
     * 去除标志打开文件
     */
    public void forgetOpened(String fileName)
    {
        openedFiles.removeElement(fileName);
    }

    /**
     * 已打开文件返回的空流
     */
    protected static final InputStream emptyStream = new ByteArrayInputStream("".getBytes());

    /**
     * 打开内部文件
     */
    public InputStream openStream(String fileName, boolean markOpened)
    {
        try
        {
            // A repeat open is short-circuited only when markOpened is true; with false the
            // resource is opened again even if it is marked.
            if (isOpenedFile(fileName) && markOpened)
            {
                // The same static empty stream is returned for every repeat open, so all callers
                // share one instance.
                return emptyStream;
            }

            InputStream is = TextUtil.openResource(fileName);

            if (is == null)
            {
                // A missing resource becomes a Throwable with the file name, rethrown below
                // unchanged.
                throw new Throwable("File \"" + fileName + "\" not found.");
            }

            if (markOpened)
            {
                markOpened(fileName);
            }

            return is;
        }
        catch (Throwable thr)
        {
            // sneakyThrow rethrows the original Throwable unwrapped, even though this method
            // declares no checked exceptions.
            throw sneakyThrow(thr);
        }
    }

    /**
     * 复制运行堆栈
     */
    public ScriptEnvironment copy()
    {
        // The copy is a child with this as parent; it starts with an empty openedFiles list, host
        // set to null and freshly seeded built-in variables.
        return new ScriptEnvironment(this);
    }

    /**
     * 返回环境函数
     */
    public final Variant invokeExternal(Variant obj, String method, Vector args)
    {
        try
        {
            // A null object means a global call handled by callFunction; otherwise the object's
            // value must be a CallHandler.
            if (obj == null)
            {
                return callFunction(method, args);
            }

            if (obj.value instanceof CallHandler)
            {
                return ((CallHandler) obj.value).invoke(this, method, args);
            }

            throw new Throwable("Unknown object type: " + obj.value.getClass().getName());
        }
        catch (Throwable thr)
        {
            throw sneakyThrow(thr);
        }
    }

    /**
     * 调用环境函数
     */
    public Variant callFunction(String method, Vector args) throws IOException, AppException
    {
        Variant sv;

        // Ids run 1 to 22 and 64 to 73; each case label must match its entry in functionIds.
        switch (ScriptUtil.lookupIndex(functionIds, method))
        {
            case 1: // version
                // version returns the fixed number 1.0, while vEBUS returns the static version
                // string.
                return new Variant((byte) 16, new Double(1.0));
            case 2: // vEBUS
                return new Variant((byte) 32, version);
            case 3: // isPC
                return new Variant((byte) 2, new Boolean(false));
            case 4: // getProperty
                {
                    ScriptUtil.checkArgs(args, 32);
                    sv = (Variant) args.elementAt(0);

                    // A property that System.getProperty does not find is returned as a null
                    // string value.
                    return new Variant((byte) 32, System.getProperty(ScriptUtil.toStr(sv)));
                }
            case 5: // getVariable
                ScriptUtil.checkArgs(args, 32);
                return getVariable(ScriptUtil.toStr((Variant) args.elementAt(0)));
            case 6: // hasVariable
                {
                    ScriptUtil.checkArgs(args, 32);
                    sv = (Variant) args.elementAt(0);

                    return new Variant((byte) 2, new Boolean(hasVariable(ScriptUtil.toStr(sv))));
                }
            case 7: // print
                {
                    ScriptUtil.checkArgs(args, 0);
                    sv = (Variant) args.elementAt(0);

                    // A null value prints as the text null.
                    System.out.print(sv.value);
                    break;
                }
            case 8: // println
                {
                    ScriptUtil.checkArgs(args, 0);
                    sv = (Variant) args.elementAt(0);

                    System.out.println(sv.value);
                    break;
                }
            case 9: // alert
                {
                    int msgType = 2;
                    String msg;

                    // With fewer than two arguments only the message is read and the type stays 2;
                    // two or more arguments, or a null args vector, go to the second branch, where
                    // the second argument sets the type.
                    if ((args != null) && (args.size() < 2))
                    {
                        ScriptUtil.checkArgs(args, 0);

                        sv = (Variant) args.elementAt(0);
                        msg = ScriptUtil.toStr(sv);
                    }
                    else
                    {
                        ScriptUtil.checkArgs(args, 0, 28);

                        sv = (Variant) args.elementAt(0);
                        msg = ScriptUtil.toStr(sv);

                        sv = (Variant) args.elementAt(1);
                        msgType = ScriptUtil.toInt(sv);
                    }

                    Dialog.showMessage(msg, msgType);
                    break;
                }
            case 10: // input
                {
                    ScriptUtil.checkArgs(args, 32, 32, 28, 0);

                    // The first two values are cast straight to String, while the default text
                    // goes through toStr.
                    String msg = (String) ((Variant) args.elementAt(0)).value;
                    String ipt = (String) ((Variant) args.elementAt(1)).value;
                    int imd = ScriptUtil.toInt((Variant) args.elementAt(2));
                    String dft = ScriptUtil.toStr((Variant) args.elementAt(3));
                    String ret = Dialog.input(msg, ScriptUtil.getInputType(ipt), imd, dft);

                    return new Variant((byte) 32, ret);
                }
            case 11: // notify
                {
                    ScriptUtil.checkArgsAtLeast(args, 0, 0, 0, 0);

                    String msg = ScriptUtil.toStr((Variant) args.elementAt(0));
                    String apd = ScriptUtil.toStr((Variant) args.elementAt(1));
                    String hnd = ScriptUtil.toStr((Variant) args.elementAt(2));
                    Variant data = (Variant) args.elementAt(3);
                    CallbackForwarder onYes = null;

                    // A forwarder is created only for a non-empty handler name; otherwise onYes
                    // stays null.
                    if ((hnd != null) && (hnd.length() > 0))
                    {
                        onYes = new CallbackForwarder(this, hnd);
                    }

                    // Exactly four or six arguments choose a dialog; five, or seven and more, go
                    // to throwParamError.
                    switch (args.size())
                    {
                        case 4:
                            Dialog.showCallback(msg, apd, onYes, data);
                            break;
                        case 6:
                            Dialog.showCallbackDialog(msg, apd, onYes, data, ScriptUtil.toStr((Variant) args.elementAt(4)), ScriptUtil.toStr((Variant) args.elementAt(5)));
                            break;
                        default:
                            ScriptUtil.throwParamError();
                    }

                    break;
                }
            case 12: // confirm
                {
                    boolean useCancel = false;
                    int rslt;

                    ScriptUtil.checkArgsAtLeast(args, 32);
                    sv = (Variant) args.elementAt(0);

                    if (args.size() > 1)
                    {
                        ScriptUtil.checkArgs(args, 32, 2);
                        // The second argument's value is cast directly to Boolean after the type
                        // check.
                        useCancel = ((Boolean) (((Variant) args.elementAt(1)).value)).booleanValue();
                    }

                    rslt = Dialog.showConfirm((String) sv.value, useCancel);

                    return new Variant((byte) 4, new Integer(rslt));
                }
            case 13: // dpicker
                {
                    String defDate = null;
                    CalendarDate cd;
                    String result;

                    // Without an argument defDate stays null and is passed to CalendarDate.parse
                    // as null.
                    if (args.size() > 0)
                    {
                        ScriptUtil.checkArgs(args, 32);
                        defDate = ScriptUtil.toStr((Variant) args.elementAt(0));
                    }

                    cd = Dialog.pickValue(CalendarDate.parse(defDate));

                    // A null pick yields a null string rather than an error.
                    if (cd == null)
                    {
                        result = null;
                    }
                    else
                    {
                        result = cd.formatDate();
                    }

                    return new Variant((byte) 32, result);
                }
            case 14: // loadImage
                {
                    ScriptUtil.checkArgs(args, 32);
                    sv = (Variant) args.elementAt(0);

                    String pname = ScriptUtil.toStr(sv);
                    Picture image = Picture.loadFile(pname);

                    // When loadFile gives no usable image, the name is read as a resource through
                    // openStream without marking it opened, which throws if the resource is
                    // missing.
                    if ((image == null) || (null == image.getImage()))
                    {
                        image = Picture.loadStream(openStream(pname, false), pname);
                    }

                    return new Variant((byte) 1, image);
                }
            case 15: // isBusy
                {
                    PopupScreen ps = MainCanvas.getInstance().getTopWidget();

                    // Reports whether the top popup of MainCanvas is active.
                    return new Variant((byte) 2, new Boolean(ps.isActive()));
                }
            case 16: // setBusy
                {
                    ProgressSource ke = null;
                    int keys = 0;

                    PopupScreen ps = MainCanvas.getInstance().getTopWidget();

                    // keys defaults to 0 and the progress source to null; a second argument that
                    // is not a ProgressSource is ignored.
                    if (args.size() > 0)
                    {
                        ScriptUtil.checkArgsAtLeast(args, 28);
                        keys = ScriptUtil.toInt((Variant) args.elementAt(0));

                        if (args.size() > 1)
                        {
                            ScriptUtil.checkArgsAtLeast(args, 28, 1);
                            sv = (Variant) args.elementAt(1);

                            if ((sv.value != null) && (sv.value instanceof ProgressSource))
                            {
                                ke = (ProgressSource) sv.value;
                            }
                        }
                    }

                    // The returned table pairs the top popup with the label from beginBusy. clrBusy
                    // expects this same table and passes that label to the popup's endBusy.
                    SymbolTable st = new SymbolTable();

                    st.store("wind", new Variant((byte) 1, ps));
                    st.store("busy", new Variant((byte) 32, ps.beginBusy(keys, ke)));

                    return new Variant((byte) 1, st);
                }
            case 17: // clrBusy
                {
                    ScriptUtil.checkArgs(args, 1);
                    sv = (Variant) args.elementAt(0);

                    // Anything other than a table holding a PopupScreen under wind and a String
                    // under busy is ignored without error.
                    if ((sv != null) && (sv.value != null) && (sv.value instanceof SymbolTable))
                    {
                        SymbolTable st = (SymbolTable) sv.value;
                        Variant vWin = st.lookup("wind");
                        Variant vBsy = st.lookup("busy");

                        if ((vWin != null) && (vBsy != null) && (vWin.value != null) && (vWin.value instanceof PopupScreen) && (vBsy.value != null) && (vBsy.value instanceof String))
                        {
                            ((PopupScreen) vWin.value).endBusy((String) vBsy.value);
                        }
                    }

                    break;
                }
            case 18: // execFunc
                {
                    Vector eArgs = null;
                    Variant oRun;

                    // The first argument must hold a ScriptEnvironment and the second names the
                    // function; arguments from index 2 on are copied, so execFunc(env, "f", a, b)
                    // calls env.invoke("f", [a, b]), and with only two arguments eArgs stays null.
                    ScriptUtil.checkArgsAtLeast(args, 1, 0);
                    sv = (Variant) args.elementAt(0);
                    oRun = (Variant) args.elementAt(1);

                    ScriptEnvironment se = (ScriptEnvironment) sv.value;
                    int len = args.size();

                    if (len > 2)
                    {
                        eArgs = new Vector();

                        for (int i = 2; i < len; i++)
                        {
                            eArgs.addElement(args.elementAt(i));
                        }
                    }

                    return se.invoke(ScriptUtil.toStr(oRun), eArgs);
                }
            case 19: // typeof
                {
                    ScriptUtil.checkArgs(args, 0);
                    sv = (Variant) args.elementAt(0);

                    String sType;

                    // A null Variant and a null value both give an empty string; otherwise the
                    // Java class name of the value is returned.
                    if (sv == null)
                    {
                        sType = "";
                    }
                    else if (sv.value == null)
                    {
                        sType = "";
                    }
                    else
                    {
                        sType = sv.value.getClass().getName();
                    }

                    return new Variant((byte) 32, sType);
                }
            case 20: // omitSize
                {
                    ScriptUtil.checkArgs(args, 28);
                    // The argument is read as a long and formatted by TextUtil.formatBytes.
                    return new Variant((byte) 32, TextUtil.formatBytes(ScriptUtil.toLong((Variant) args.elementAt(0))));
                }
            case 21: // snap
                {
                    // Defaults are 320 by 240; any arguments must supply both width and height.
                    int sCX = 320, sCY = 240;

                    if (0 != args.size())
                    {
                        ScriptUtil.checkArgs(args, 28, 28);
                        sCX = ScriptUtil.toInt((Variant) args.elementAt(0));
                        sCY = ScriptUtil.toInt((Variant) args.elementAt(1));
                    }

                    byte[] data = CameraSnapshot.readBytes(sCX, sCY);

                    // A null from readBytes is returned as a null object instead of an error.
                    if (data == null)
                    {
                        return new Variant((byte) 1, null);
                    }

                    return new Variant((byte) 1, new MemoryStream(new ByteArrayInputStream(data)));
                }
            case 22: // createImage
                {
                    ScriptUtil.checkArgs(args, 1);
                    sv = (Variant) args.elementAt(0);

                    // A value that is not a MemoryStream, null included, is rejected by the
                    // instanceof test.
                    if (!(sv.value instanceof MemoryStream))
                    {
                        ScriptUtil.throwParamError();
                    }

                    MemoryStream ms = (MemoryStream) sv.value;

                    // The stream is decoded by Picture.loadStream with the fixed type string
                    // image/png.
                    return new Variant((byte) 1, ms == null ? null : Picture.loadStream(ms.getInputStream(), "image/png"));
                }
            case 64: // getDate
                return new Variant((byte) 1, new DateObject());
            case 65: // getFile
                ScriptUtil.checkArgs(args, 32);
                // The value is cast straight to String and wrapped in a new FileCallHandler.
                return new Variant((byte) 1, new FileCallHandler(((String) (((Variant) args.elementAt(0)).value))));
            case 66: // getLng
                ScriptUtil.checkArgs(args, 32);
                // Calls resolve on host, which this class initialises to null and never assigns,
                // so host must be set before getLng is used.
                return new Variant((byte) 32, host.resolve((String) (((Variant) args.elementAt(0)).value)));
            case 67: // getMap
                {
                    String chName;
                    Variant map;

                    // With no arguments a fresh, unnamed dictionary is returned on every call.
                    if (args.size() <= 0)
                    {
                        return new Variant((byte) 1, new DictionaryObject());
                    }

                    ScriptUtil.checkArgs(args, 0);
                    chName = ScriptUtil.toStr((Variant) args.elementAt(0));

                    // Named maps live in the static namedMaps, so the same name returns the same
                    // Variant in every environment. An empty name returns null.
                    if ((chName != null) && (chName.length() > 0))
                    {
                        map = (Variant) namedMaps.get(chName);

                        if (map == null)
                        {
                            map = new Variant((byte) 1, new DictionaryObject());
                            namedMaps.put(chName, map);
                        }

                        return map;
                    }

                    break;
                }
            case 68: // getVector
                return new Variant((byte) 1, new VectorFunctions());
            case 69: // getBarCode
                {
                    Picture img;

                    ScriptUtil.checkArgsAtLeast(args, 0);
                    sv = (Variant) args.elementAt(0);

                    // One argument uses createDefaultText; with a second, its value is converted
                    // to double and then float and passed to createText along with fixed remaining
                    // parameters.
                    if (args.size() < 2)
                    {
                        img = TextPainter.createDefaultText(9, ScriptUtil.toStr(sv));
                    }
                    else
                    {
                        ScriptUtil.checkArgs(args, 0, 28);
                        Variant ps = (Variant) args.elementAt(1);

                        img = TextPainter.createText(9, ScriptUtil.toStr(sv), (float) ScriptUtil.toDouble(ps), 2, RgbColor.BLACK, null);
                    }

                    return new Variant((byte) 1, img);
                }
            case 70: // getMemoryFile
                return new Variant((byte) 1, new MemoryStream());
            case 71: // getXML
                {
                    // The charset defaults to utf-8; a second argument replaces it without a type
                    // check.
                    String charSet = "utf-8";

                    ScriptUtil.checkArgsAtLeast(args, 0);
                    sv = (Variant) args.elementAt(0);

                    if (args.size() > 1)
                    {
                        charSet = ScriptUtil.toStr((Variant) args.elementAt(1));
                    }

                    // The file is opened without marking it, so the same XML can be read
                    // repeatedly.
                    InputStream inS = openStream(ScriptUtil.toStr(sv), false);
                    XmlDocument doc = new XmlDocument(inS, charSet, false);

                    return new Variant((byte) 1, new XmlNodeObject(doc));
                }
            case 72: // getEngine
                // Returns this environment itself, which execFunc can later accept as its first
                // argument.
                return new Variant((byte) 1, this);
            case 73: // getPathSep
                return new Variant((byte) 32, "/");
            default:
                // An unmatched name is passed to unknownFunction; if that returns, the call yields
                // null.
                ScriptUtil.unknownFunction(method);
        }

        return null;
    }

    /**
     * 直接抛出未声明的异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(thr).
        throw (T) thrown;
    }

    /**
     * Public and not final; vEBUS returns its current value.
     */
    public static String version = "3.0.03";
    /**
     * Static, so a name passed to getMap maps to the same Variant in every environment for the
     * life of the class.
     */
    private static final Hashtable namedMaps = new Hashtable();
    /**
     * Maps each built-in name to its case number in callFunction.
     */
    private static Hashtable functionIds = new Hashtable();

    static
    {
        functionIds.put("version", new Integer(1));
        functionIds.put("vEBUS", new Integer(2));
        functionIds.put("isPC", new Integer(3));
        functionIds.put("getProperty", new Integer(4));
        functionIds.put("getVariable", new Integer(5));
        functionIds.put("hasVariable", new Integer(6));
        functionIds.put("print", new Integer(7));
        functionIds.put("println", new Integer(8));
        functionIds.put("alert", new Integer(9));
        functionIds.put("input", new Integer(10));
        functionIds.put("notify", new Integer(11));
        functionIds.put("confirm", new Integer(12));
        functionIds.put("dpicker", new Integer(13));
        functionIds.put("loadImage", new Integer(14));
        functionIds.put("isBusy", new Integer(15));
        functionIds.put("setBusy", new Integer(16));
        functionIds.put("clrBusy", new Integer(17));
        functionIds.put("execFunc", new Integer(18));
        functionIds.put("typeof", new Integer(19));
        functionIds.put("omitSize", new Integer(20));
        functionIds.put("snap", new Integer(21));
        functionIds.put("createImage", new Integer(22));
        functionIds.put("getDate", new Integer(64));
        functionIds.put("getFile", new Integer(65));
        functionIds.put("getLng", new Integer(66));
        functionIds.put("getMap", new Integer(67));
        functionIds.put("getVector", new Integer(68));
        functionIds.put("getBarCode", new Integer(69));
        functionIds.put("getMemoryFile", new Integer(70));
        functionIds.put("getXML", new Integer(71));
        functionIds.put("getEngine", new Integer(72));
        functionIds.put("getPathSep", new Integer(73));
    }

    /**
     * Used only by getLng here; it stays null unless assigned from outside the constructors.
     */
    protected SxlLoader host = null;
    /**
     * Per-instance list of names marked as opened; copies start with their own empty list.
     */
    private Vector openedFiles = new Vector();

    public ScriptEnvironment()
    {
        // A root environment with no parent.
        this(null);
    }

    public ScriptEnvironment(ScriptEnvironment parent)
    {
        super(parent);

        // If creating one built-in throws, the error is logged and the variables after it are not
        // set, but construction still completes.
        try
        {
            setVariable("String", new Variant(new StringFunctions()));
            setVariable("System", new Variant(new DeviceFunctions(this)));
            setVariable("Timer", new Variant(new TimerFunctions(this)));
            setVariable("XImage", new Variant(new GraphicsFunctions()));
        }
        catch (Throwable thr)
        {
            Log.log(thr);
        }
    }
}
