/*
 * connectDirect builds a socket URL, opens a read-write connection, and takes its input and output
 * streams; read, write and flush then work on those streams until reset closes them and sets all
 * three back to null. Each method reports failure through its return value and puts a message in
 * the inherited data field. Messages and the URL are built in the per-instance errorBuffer under
 * its lock. read and write refuse to run until connectDirect has succeeded.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Socket transport over the MIDP connection framework. Failures are stored in data rather
 * than thrown, and callers get -1 or false.
 */
public final class SocketStream
  extends ProxyStream
{
  /**
   * Read only by connectDirect, and only when UiUtils.isRimDevice(3) also holds, so it must be set
   * before connecting to have any effect.
   */
  public boolean useWifi = false;

  private Connection connection = null;
  private InputStream input = null;
  private OutputStream output = null;
  /**
   * Scratch buffer for the URL and for every error message; each use clears it and holds its lock
   * so two messages never mix.
   */
  private StringBuffer errorBuffer = new StringBuffer();

  public final int[] getSupportedTypes()
  {
    return new int[]{0, 2};
  }

  /**
   * connection is non-null only after a successful connectDirect, because a failed open resets all
   * three fields, so a true result here also means input and output are set.
   */
  public final boolean isConnected()
  {
    if(null != connection)
    {
      return true;
    }
    return false;
  }

  /**
   * With no connection the call throws, and the failure is caught and stored in data, so callers
   * learn of it only by checking data.
   */
  public final void setKeepAlive(boolean active)
  {
    try
    {
      ((SocketConnection)connection).setSocketOption(
        SocketConnection.KEEPALIVE, 1);
    }
    catch(Throwable t)
    {
      synchronized(errorBuffer)
      {
        errorBuffer.setLength(0);
        errorBuffer.append("setTcpNoDelay error").append('/').
          append(t.getMessage());
        data = errorBuffer.toString();
      }
    }
  }

  /**
   * Same error handling as setKeepAlive: nothing is returned, and a failure only changes data.
   */
  public final void setNoDelay(boolean enabled)
  {
    try
    {
      ((SocketConnection)connection).setSocketOption(
        SocketConnection.DELAY, 0);
    }
    catch(Throwable t)
    {
      synchronized(errorBuffer)
      {
        errorBuffer.setLength(0);
        errorBuffer.append("setTcpNoDelay error").append('/').
          append(t.getMessage());
        data = errorBuffer.toString();
      }
    }
  }

  protected final boolean connectDirect(String host, int port)
  {
    String url;
    boolean success = false;

    // Closes any earlier connection first, so its streams are not left open when the fields are
    // overwritten.
    reset();
    synchronized(errorBuffer)
    {
      errorBuffer.setLength(0);
      errorBuffer.append("socket://").append(host).append(":").append(port);
      if(UiUtils.isRimDevice(3) && useWifi)
      {
        errorBuffer.append(";interface=wifi");
      }
      url = errorBuffer.toString();
    }
    try
    {
      // The third argument asks for timeout exceptions, which the catch below turns into a false
      // result.
      connection = Connector.open(url, Connector.READ_WRITE, true);
      SocketConnection conn = (SocketConnection)connection;
      input = conn.openInputStream();
      output = conn.openOutputStream();
      success = true;
    }
    catch(Throwable t)
    {
      // Clears any partial state, for example a connection opened before openOutputStream failed,
      // so isConnected reports false.
      reset();
      synchronized(errorBuffer)
      {
        errorBuffer.setLength(0);
        errorBuffer.append("Open NET socket (").append(url).
          append(") fail/").append(t.getMessage());
        data = errorBuffer.toString();
      }
    }

    return success;
  }

  public final boolean flush()
  {
    // Without an output stream there is nothing to flush, so this returns true even when not
    // connected.
    if(null != output)
    {
      try
      {
        output.flush();
      }
      catch(Throwable t)
      {
        synchronized(errorBuffer)
        {
          errorBuffer.setLength(0);
          errorBuffer.append("flush error").append('/').
            append(t.getMessage());
          data = errorBuffer.toString();
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Reads at most length bytes into data from index start. Returns -1 on error and, as with
   * InputStream.read, at end of stream.
   */
  public final int read(byte[] data, int start, int length)
  {
    // The parameter shadows the inherited field, so the message must go through this.data.
    if((null == data) || (0 >= data.length))
    {
      this.data = "Invalid arguments";
      return -1;
    }
    if(!isConnected())
    {
      this.data = "Not connected";
      return -1;
    }
    try
    {
      // At end of stream -1 comes back with no new message; a start or length out of range makes
      // InputStream.read throw, which is caught and also gives -1.
      return input.read(data, start, length);
    }
    catch(Throwable t)
    {
      synchronized(errorBuffer)
      {
        errorBuffer.setLength(0);
        errorBuffer.append("Read stream error").append('/').
          append(t.getMessage());
        this.data = errorBuffer.toString();
      }
    }
    return -1;
  }

  public final int write(byte[] src, int index, int length)
  {
    // A zero length passes and returns 0; index is not checked here, and an out-of-range value
    // fails inside write and is caught below.
    if((null == src) || (0 > length))
    {
      data = "Invalid arguments";
      return -1;
    }
    if(!isConnected())
    {
      data = "Not connected";
      return -1;
    }
    try
    {
      // Writes length bytes of src from index and flushes at once.
      output.write(src, index, length);
      output.flush();

      // OutputStream.write either writes every byte or throws, so the requested length is the
      // count written.
      return length;
    }
    catch(Throwable t)
    {
      synchronized(errorBuffer)
      {
        errorBuffer.setLength(0);
        errorBuffer.append("Write stream fail").append('/').
          append(t.getMessage());
        data = errorBuffer.toString();
      }
    }
    return -1;
  }

  /**
   * Closes input, output, then the connection. Failures are ignored and each field is cleared
   * anyway, so repeated calls are harmless and isConnected becomes false.
   */
  public final void reset()
  {
    try
    {
      if(null != input)
      {
        input.close();
      }
    }
    catch(Throwable t)
    {
    }
    finally
    {
      input = null;
    }
    try
    {
      if(null != output)
      {
        output.close();
      }
    }
    catch(Throwable t)
    {
    }
    finally
    {
      output = null;
    }
    try
    {
      if(null != connection)
      {
        connection.close();
      }
    }
    catch(Throwable t)
    {
    }
    finally
    {
      connection = null;
    }
  }
}
