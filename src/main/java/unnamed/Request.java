package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A request waiting in the Dispatcher queue, and the LZW decoder for compressed bodies (the
 * inverse of the encoder in EbusChannel.encodeMessage; CFS archive entries use it too).
 */
final class Request
{
  /** Session the request is sent on. */
  Session session = null;
  /** q number; the reply carries the same one. */
  int sequence = 0;
  /** Compress the body. */
  boolean compress = false;
  /** Encrypt the body. */
  boolean encrypt = false;
  /** Request number. */
  int requestNumber = 0;
  /** Context (application) the request is for, or null. */
  String context = null;
  /** Body, or null for none. */
  byte[] body = null;

  Request(Dispatcher owner)
  {
  }

  /**
   * Decodes LZW data: codes MSB first, 9 bits wide at the start and after each 256 (clear),
   * growing to 12 bits as the dictionary fills, until 257 (end) or the end of the data. Throws on
   * a code that is not in the dictionary.
   */
  static byte[] decompress(byte[] data)
  {
    BitReader in = new BitReader(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[][] dict = new byte[4096][];
    byte[] prev = null;
    int width = 9;
    int next = 258;
    int code;
    while ((code = in.readBits(width)) >= 0 && 257 != code)
    {
      if (256 == code)
      {
        width = 9;
        next = 258;
        prev = null;
        continue;
      }
      byte[] entry;
      if (code < 256)
        entry = new byte[] { (byte)code };
      else if (code < next)
        entry = dict[code];
      else if (code == next && prev != null)
      {
        // the code being defined by this very step: previous string plus its own first byte
        entry = new byte[prev.length + 1];
        System.arraycopy(prev, 0, entry, 0, prev.length);
        entry[prev.length] = prev[0];
      }
      else
        throw new IllegalArgumentException("Invalid LZW code " + code);
      out.write(entry, 0, entry.length);
      if (prev != null && next < 4096)
      {
        byte[] added = new byte[prev.length + 1];
        System.arraycopy(prev, 0, added, 0, prev.length);
        added[prev.length] = entry[0];
        dict[next++] = added;
        // the decoder is one code behind the encoder, so it widens one code earlier
        if (next + 1 >= (1 << width) && width < 12)
          width++;
      }
      prev = entry;
    }
    return out.toByteArray();
  }
}
