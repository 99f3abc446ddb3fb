package unnamed;

/**
 * Base of the connections (socket or HTTP); host and port stay null and 0 until connect is called.
 */
public abstract class Transport
{
    private String host;
    private int port;
    protected String data;

    public Transport()
    {
        host = null;
        port = 0;
        data = null;
    }

    /**
     * Formats as host:port, e.g. "null:0" before connect has been called.
     */
    public String toString()
    {
        return new StringBuffer().append(host).append(":").append(port).toString();
    }

    public final String getHost()
    {
        return host;
    }

    public final int getPort()
    {
        return port;
    }

    public final String getError()
    {
        return data;
    }

    public final void clearError()
    {
        data = null;
    }

    /**
     * Always returns false.
     */
    public boolean connect(String host, int port)
    {
        this.host = host;
        this.port = port;
        return false;
    }

    /**
     * Writes the whole array from offset 0 whatever timeout is; a null array yields 0.
     */
    public final int writeAll(byte[] buf, int timeout)
    {
        if (buf != null)
        {
            return write(buf, 0, buf.length);
        }
        return 0;
    }

    public abstract int read(byte[] buf, int off, int len);

    public abstract int write(byte[] buf, int off, int len);

    public abstract void reset();

    public abstract boolean isSocket();

    public abstract boolean usesProxy();

    public abstract boolean isConnected();
}
