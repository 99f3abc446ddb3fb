/*
 * Exposes one FileHandle's operations to a script interpreter by name. A static table maps each
 * method name to a case number. invoke switches on that number, calls the matching FileHandle
 * method and wraps its result in a Variant. Several cases check and convert their script arguments
 * first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles file system invocations
 */
public final class FileCallHandler implements CallHandler
{
    /**
     * A mapping of invocation identifiers to file system calls
     */
    private static Hashtable methodIds;
    
    /**
     * The file to handle invocations for
     */
    FileHandle file = null;

    /**
     * The table is filled once, when the class loads. Each number must match a case label in
     * invoke, so the two have to be changed together.
     */
    static
    {
        methodIds = new Hashtable();

        // Filesystem function lookup table
        methodIds.put("exists", new Integer(1));
        methodIds.put("isDirectory", new Integer(2));
        methodIds.put("delete", new Integer(3));
        methodIds.put("canRead", new Integer(4));
        methodIds.put("canWrite", new Integer(5));
        methodIds.put("length", new Integer(6));
        methodIds.put("readSkip", new Integer(7));
        methodIds.put("read", new Integer(8));
        methodIds.put("write", new Integer(9));
        methodIds.put("close", new Integer(10));
        methodIds.put("getAbsolutePath", new Integer(11));
    }

    /**
     * Constructor that sets file to handle invocations on
     */
    FileCallHandler(String url)
    {
        file = new FileHandle(url);
    }

    /**
     * Constructor that sets file to handle invocations on
     */
    public FileCallHandler(FileHandle file)
    {
        this.file = file;
    }

    /**
     * Translates a method invocation into a file system call
     */
    public final Variant invoke(Interpreter interpreter, String methodName, Vector args)
    {
        // Any index without a case falls to the default branch and ends in unknownFunction,
        // including whatever lookupIndex returns for a name that is not in the table.
        switch (ScriptUtil.lookupIndex(methodIds, methodName))
        {
            case 1:
                return new Variant((byte) 2, new Boolean(file.exists()));
            case 2:
                return new Variant((byte) 2, new Boolean(file.isDirectory()));
            case 3:
                return new Variant((byte) 2, new Boolean(file.delete()));
            case 4:
                return new Variant((byte) 2, new Boolean(file.canRead()));
            case 5:
                return new Variant((byte) 2, new Boolean(file.canWrite()));
            case 6:
                return new Variant((byte) 8, new Long(file.getSize()));
            case 7:
            {
                ScriptUtil.checkArgs(args, 28);
                Variant numBytes = (Variant) args.elementAt(0);
                return new Variant((byte) 2, new Boolean(file.skip(ScriptUtil.toLong(numBytes))));
            }
            case 8:
            {
                ScriptUtil.checkArgs(args, 28, 32);
                Variant numBytes = (Variant) args.elementAt(0);
                Variant charset = (Variant) args.elementAt(1);
                
                // The first argument sets the buffer size. Only the len bytes that read actually
                // returns are decoded. A negative len leaves s null, and the null string is still
                // wrapped and returned.
                byte buf[] = new byte[ScriptUtil.toInt(numBytes)];
                int len = file.read(buf, 0, buf.length);
                String s = null;
                
                // Translate data using character set
                if (len >= 0)
                {
                    // If the second argument names a charset that cannot be used, the exception is
                    // caught and the bytes are decoded with the platform default instead.
                    try
                    {
                        s = new String(buf, 0, len, ScriptUtil.toStr(charset));
                    }
                    catch (Throwable t)
                    {
                        // Character set not supported
                        s = new String(buf, 0, len);
                    }
                }
                
                return new Variant((byte) 32, s);
            }
            case 9:
            {
                ScriptUtil.checkArgs(args, 32);
                Variant s = (Variant) args.elementAt(0);
                // Encoding always uses the platform default charset, whatever charset a matching
                // read was given.
                byte buf[] = ScriptUtil.toStr(s).getBytes();
                return new Variant((byte) 2, new Boolean(file.write(buf, 0, buf.length)));
            }
            case 10:
            {
                // Unlike the other cases, close returns null rather than a Variant.
                file.closeStreams();
                return null;
            }
            case 11:
                return new Variant((byte) 32, file.getUrl());
            default:
                break;
        }

        return ScriptUtil.unknownFunction(methodName);
    }
}
