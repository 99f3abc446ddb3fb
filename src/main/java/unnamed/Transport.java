package unnamed;

/**
 * Base for stream decoders; name and version stay null and 0 until setIdentity is called.
 */
public abstract class Transport
{
    private String name;
    private int version;
    protected String data;

    public Transport()
    {
        name = null;
        version = 0;
        data = null;
    }

    /**
     * Formats as name:version, e.g. "null:0" before setIdentity has been called.
     */
    public String toString()
    {
        StringBuffer sb;
        String s;
        s = (sb = new StringBuffer()).append(name).append(":").append(version).toString();
        return s;
    }

    public final String getName()
    {
        return name;
    }

    public final int getVersion()
    {
        return version;
    }

    public final String getData()
    {
        return data;
    }

    public final void clearData()
    {
        data = null;
    }

    /**
     * Always returns false.
     */
    public boolean setIdentity(String s, int i)
    {
        name = s;
        version = i;
        return false;
    }

    /**
     * Decodes the whole array from offset 0 whatever i is; a null array yields 0.
     */
    public final int readAll(byte[] abyte0, int i)
    {
        if (abyte0 != null)
        {
            return decodeRange(abyte0, 0, abyte0.length);
        }
        return 0;
    }

    public abstract int readInto(byte[] abyte0, int i, int j);

    public abstract int decodeRange(byte[] abyte0, int i, int j);

    public abstract void reset();

    public abstract boolean isComplete();

    public abstract boolean isValid();

    public abstract boolean isFinished();
}
