package unnamed;

/**
 * EBUS frame coder and decoder.
 */
public final class EbusChannel
{

  /**
   * Current sequence number value.
   */
  public int sequence = 0;

  /**
   * Temporary buffer to read data from the connection.
   * Allocated and reused by the method receive(...)
   */
  private byte buf[] = null;

  /**
   * Internal helper object to perform session encoding and decoding.
   */
  private TeaCipher SessionCoder = new TeaCipher();

  /**
   * Check whether every character of a string is contained in a
   * set of allowed characters.
   *
   * @param text     String to check.
   * @param charset  Allowed characters.
   * @return         false if text is null or empty or charset is null,
   *                 or if text contains a character not found in charset.
   */
  public static boolean consistsOf(String text, String charset)
  {
    if (text != null && text.length() > 0 && charset != null)
    {
      int len = text.length();
      for (int i = 0; i < len; i++)
      {
        if (charset.indexOf(text.charAt(i)) < 0)
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Try to analyse and break down a request/response header.
   *
   * @param header String that has to be analyzed.
   * @return          EbusMessage header representation or null if the
   *                  input does not contain a valid message header.
   */
  private static EbusMessage parseMessage(String header)
  {
    if (header != null && header.length() > 0)
    {
      String parts[] = TextUtil.splitByChar(header, (char)0);
      if (parts.length < 4 || null == parts[0] || parts[0].length() < 13)
        return null;
      String headerInfo[] = TextUtil.splitString(parts[0], " ");
      if (headerInfo == null || 3 != headerInfo.length ||
          null == headerInfo[1] || null == headerInfo[2] ||
          !headerInfo[2].startsWith("EBUS"))
        return null;
      EbusMessage result = new EbusMessage();
      if (headerInfo[0].equals("REQU"))
      {
        result.request = true;
        // search the slash from end (!) of the string
        // because it is possible that the application path
        // contains a slash, too.
        int i = headerInfo[1].lastIndexOf('/');
        if (i < 0)
          return null;
        String reqNumStr = headerInfo[1].substring(i + 1);
        try { result.requestNumber = Integer.parseInt(reqNumStr); } catch (Throwable e) { return null; }
        if (i > 1)
        {
          String ctxPath = headerInfo[1].substring(1, i);
          result.context = ctxPath;
        }
      }
      else if (headerInfo[0].equals("RESP"))
      {
        result.request = false;
        try { result.returnCode = Integer.parseInt(headerInfo[1]); } catch (Throwable e) { return null; }
      }
      else
        return null;
      String addrParts[] = TextUtil.splitString(headerInfo[2], "/");
      if (addrParts == null || 2 != addrParts.length ||
          null == addrParts[0] || null == addrParts[1])
        return null;
      if (addrParts[0].startsWith("EBUS-"))
      {
        // there may be optional flags 'Z' (compressed) and 'E' (encrypted)
        String optionals = addrParts[0].substring(5);
        if (optionals.indexOf('Z') >= 0)
          result.compressed = true;
        if (optionals.indexOf('E') >= 0)
          result.encrypted = true;
      }
      try
      {
        EbusAddress a = EbusAddress.parse(addrParts[1]);
        result.target = a;
      }
      catch (Throwable e) { return null; }
      // parse the other parts of the header
      for (int i = 1; i < parts.length; i++)
      {
        if (null == parts[i] || parts[i].length() < 3)
          continue;
        String nvPair[] = TextUtil.splitString(parts[i], ":");
        if (nvPair == null || 2 != nvPair.length ||
            null == nvPair[0] || nvPair[0].length() <= 0 ||
            null == nvPair[1] || nvPair[1].length() <= 0)
          continue;
        if (nvPair[0].equals("l"))
        {
          try { result.length = Integer.parseInt(nvPair[1]); } catch (Throwable e) { return null; }
        }
        else if (nvPair[0].equals("s"))
        {
          try { result.originalLength = Integer.parseInt(nvPair[1]); } catch (Throwable e) { return null; }
        }
        else if (nvPair[0].equals("m"))
        {
          result.checksum = nvPair[1];
        }
        else if (nvPair[0].equals("q"))
        {
          try { result.sequence = Integer.parseInt(nvPair[1]); } catch (Throwable e) { return null; }
        }
      }
      if (result.target == null)
        return null;
      if (result.length < 0)
        return null;
      if (result.checksum == null || result.checksum.length() <= 0)
        return null;
      if (result.sequence < 0)
        return null;
      return result;
    }
    return null;
  }

  // -----------------------------------------------------------
  //  private methods
  // -----------------------------------------------------------

  /**
   * Try to read one frame from the given buffer. If the
   * buffer does not (yet) contain a complete frame, the method
   * will return <code>null</code> and keep the
   * current state of the decoding process in the provided
   * <code>FrameSlot</code> object.
   *
   * @param fb    Slot object that holds the input data and the current
   *              decoding state.
   * @param cmd   Not used.
   * @return      Message object that represents the frame
   *              or null if the buffer does not contain
   *              a complete valid frame.
   */
  private EbusMessage readFrame(FrameSlot fb, String cmd)
  {
    // Retrieve the input buffer from the FrameSlot object.
    if (fb == null)
      return null;
    TextBuffer ib = fb.getBuffer();
    if (ib == null)
      return null;

    // Is there a message header inside our frame input buffer already?
    EbusMessage result = (EbusMessage)fb.getAttachment();
    if (null == result)
    {
      // No. Let's check whether we can find out what the client wants to tell us.
      result = null;
      if (ib != null && fb != null)
      {
        // There had been no valid message header yet. Try to
        // analyze the current content of the input buffer
        // and fill the FrameSlot accordingly.
        int endCount = 0, off = 0, len = ib.size();
        byte data[] = ib.getBytes(false);
        for (int i = 0; i < len; i++)
        {
          if (0 == data[i])
            endCount++;
          else
            endCount = 0;
          // have a header end?
          if (endCount >= 2)
          {
            String msg = new String(data, off, i + 1);
            EbusMessage hdr = EbusChannel.parseMessage(msg);
            if (hdr != null && hdr.length <= 16384)   // max. accepted frame size
            {
              fb.setAttachment(hdr);
              fb.setKey(msg);
              ib.trimPrefix(off, i + 1);
              result = hdr;
            }
            else
              // drop a bad header, so that the next scan starts behind it
              ib.trimPrefix(off, i + 1);
            // accept a header only once.
            break;
          }
        }
      }
      if (null == result)
        return null;
    }

    // There had been a valid message header. Has the whole
    // body arrived?
    if (ib.size() < result.length)
      return null;

    // We have a full (compressed, encrypted) frame now.
    // Now we only have to decode the thing and
    // we can handle this frame.
    byte body[] = null;
    int size = -1;
    if (ib.toByteArray().length > result.length)
    {
      // there are superfluous bytes in the current
      // input buffer; take only the bytes of this frame.
      int len = result.length;
      size = len;
      byte tmp[] = ib.toByteArray();
      body = new byte[len];
      System.arraycopy(tmp, 0, body, 0, len);
    }
    else
      body = ib.toByteArray();
    if (result.encrypted)
    {
      this.SessionCoder.setKey(fb.getKey());
      this.SessionCoder.decrypt(body);
    }
    String md5sum = TextUtil.hashToHex(body);
    if (!md5sum.equals(result.checksum))
    {
      // error handling is simple: the frame is dropped
      fb.reset(size);
      return null;
    }
    if (result.compressed)
    {
      // Body data are compressed. We try to decompress it.
      try { body = Request.decompress(body); }
      catch (Throwable e)
      {
        fb.reset(size);
        Log.log(e);
        return null;  // decompression error
      }
    }
    if (result.originalLength > 0 && body.length > result.originalLength)
    {
      // the decompressed data have an extra behind the real data
      // trim them off.
      byte temp[] = new byte[result.originalLength];
      System.arraycopy(body, 0, temp, 0, temp.length);
      body = temp;
    }
    // Then load it into the content variable of
    // the EbusMessage object
    fb.reset(size);
    result.content = body;
    return result;
  }

  // -----------------------------------------------------------
  //  public methods
  // -----------------------------------------------------------

  /**
   * Try to read a EBUS frame from a given connection.
   *
   * @param in    connection to read the frame from.
   * @param fb    FrameSlot object for storing header information
   *              and intermediate frame data. Must not be null.
   * @param ttl   time to live. Max time to complete a request in millis.
   * @return      parsed frame as EbusMessage object or null if
   *              an error occurred or the time ran out.
   */
  public final EbusMessage receive(Transport in, FrameSlot fb, int ttl)
  {
    if (in == null || fb == null)
      return null;
    EbusMessage result = null;
    if (null == this.buf)
      this.buf = new byte[4096];
    long startTime = System.currentTimeMillis();
    int currentState = 1;
    do
    {
      if (currentState > 0 && fb.getBuffer().size() > 0)
      {
        // had been data to work on - so check whether the current
        // buffer already contains a complete frame
        result = this.readFrame(fb, null);
        if (result != null)
          return result;
      }
      else
        // No new data from the client.
        // Let's wait a bit for further data to arrive.
        try { Thread.sleep(300); } catch (Throwable ix) {}
      // read more data or end
      int rc = 0;
      {
        // If the header has not been decoded yet,
        // try to fill the buffer up to 32 bytes (at least 1 byte).
        // If there had been a valid header, read the missing
        // part of the frame, at most one temporary buffer full.
        int maxSize;
        Object hdr = fb.getAttachment();
        if (hdr == null)
           rc = (fb.getBuffer().size() >= 32) ? 1 : 32 - fb.getBuffer().size();
        else
        {
          if (((EbusMessage)hdr).length - fb.getBuffer().size() > this.buf.length)
            maxSize = this.buf.length;
          else
            maxSize = ((EbusMessage)hdr).length - fb.getBuffer().size();
          rc = maxSize;
        }
      }
      currentState = rc = in.read(this.buf, 0, rc);
      if (rc < 0)
      {
        // connection closed by peer
        in.reset();
        return null;
      }
      if (rc > 0)
        fb.getBuffer().write(this.buf, 0, rc);
    } while ((System.currentTimeMillis() - startTime) <= ttl);

    return null;
  }

  /**
   * Encode an EBUS request frame.
   *
   * @param compress  Should the content be compressed? If compression
   *                  will give no advantage, the data will be sent
   *                  uncompressed.
   * @param encrypt   Should the data get encrypted with the session coder?
   * @param tgtID     Target address.
   * @param tgtContext
   *                  Name of the (optional) subcontext in the target, this
   *                  message is dedicated to. Optional.
   * @param request   Number to identify the request on the client side.
   * @param content   Content as byte array. May be null or empty.
   * @return          Header and body as byte array or null if no target
   *                  has been given or the body could not be encrypted.
   */
  public final byte[] encodeMessage(boolean compress, boolean encrypt, EbusAddress tgtID,
                             String tgtContext, int request, byte content[])
  {
    // fail safe
    if (tgtID == null)
      return null;
    if (content == null || content.length <= 0)
      content = "".getBytes();

    // remember the length of the original content
    int orgLen = content.length;

    // try to zip the request if requested to do so
    if (compress)
    {
      byte zip[];
      if (content != null && 0 != content.length)
      {
        // LZW with code widths from 9 to 12 bits;
        // 256 starts or resets the dictionary, 257 ends the data
        TreeNode dict = new TreeNode(-1);
        dict.initChildren();
        int codeBits = 9;
        int nextCode = 258;
        BitWriter out = new BitWriter();
        out.writeBits(256, 9);
        ByteBuilder current = new ByteBuilder();
        for (int i = 0; i < content.length; i++)
        {
          byte b = content[i];
          TreeNode node = dict.findNode(current);
          if (node.getChild(b) != null)
            current.append(b);
          else
          {
            out.writeBits(node.getValue(), codeBits);
            current.append(b);
            dict.insert(current, nextCode++);
            current.length = 0;
            current.append(b);
            switch (nextCode)
            {
              case 512:
                codeBits = 10;
                break;
              case 1024:
                codeBits = 11;
                break;
              case 2048:
                codeBits = 12;
                break;
              case 4096:
                // dictionary full: start over
                out.writeBits(256, codeBits);
                dict.initChildren();
                codeBits = 9;
                nextCode = 258;
                break;
              default:
                break;
            }
          }
        }
        out.writeBits(dict.findValue(current), codeBits);
        out.writeBits(257, codeBits);
        int zipLen = out.byteIndex;
        if (out.bitIndex > 0)
          zipLen++;
        zip = new byte[zipLen];
        System.arraycopy(out.bytes, 0, zip, 0, zipLen);
      }
      else
        zip = content;
      if (zip != null && zip.length < content.length)
        content = zip;
      else
        // compression gave no advantage - so it seems to be better
        // to send the original content.
        compress = false;
    }

    // The cipher works on whole blocks. If the buffer length is not
    // a multiple of 16, we add 0s to fill it up.
    byte crypt[] = content;
    if (encrypt && 0 != content.length && 0 != (content.length % 16))
    {
      int delta = 16 - (content.length % 16);
      crypt = new byte[content.length + delta];
      TextUtil.clearBytes(crypt, content.length, crypt.length, (byte)0);
      System.arraycopy(content, 0, crypt, 0, content.length);
    }

    EbusMessage em = new EbusMessage();
    em.request = true;
    em.compressed = compress;
    em.encrypted = encrypt;
    em.target = tgtID;
    em.length = crypt.length;
    em.originalLength = orgLen;
    em.checksum = TextUtil.hashToHex(crypt);
    em.context = tgtContext;
    em.requestNumber = request;
    em.sequence = this.sequence;

    // Convert the EbusMessage to the header string.
    String data = em.toString();
    byte tmp[] = data.getBytes();

    // encryption, when enabled
    if (encrypt && crypt.length > 0)
    {
      // the encrypter is initialized with the header string.
      this.SessionCoder.setKey(data);

      // encipher in place, 8 bytes per block, 32 rounds with the coder's subkeys
      TeaCipher coder = this.SessionCoder;
      boolean enciphered;
      if (0 != crypt.length % 16)
        enciphered = false;
      else
      {
        for (int off = 0; off < crypt.length; off += 8)
        {
          int left = crypt[off] << 24 | (crypt[off + 1] & 0xff) << 16 | (crypt[off + 2] & 0xff) << 8
              | crypt[off + 3] & 0xff;
          int right = crypt[off + 4] << 24 | (crypt[off + 5] & 0xff) << 16 | (crypt[off + 6] & 0xff) << 8
              | crypt[off + 7] & 0xff;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey0;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey1;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey2;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey3;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey4;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey5;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey6;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey7;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey8;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey9;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey10;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey11;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey12;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey13;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey14;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey15;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey16;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey17;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey18;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey19;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey20;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey21;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey22;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey23;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey24;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey25;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey26;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey27;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey28;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey29;
          left += (right << 4 ^ right >>> 5) + right ^ coder.subKey30;
          right += (left >>> 5 ^ left << 4) + left ^ coder.subKey31;
          crypt[off] = (byte)(left >> 24);
          crypt[off + 1] = (byte)(left >> 16);
          crypt[off + 2] = (byte)(left >> 8);
          crypt[off + 3] = (byte)left;
          crypt[off + 4] = (byte)(right >> 24);
          crypt[off + 5] = (byte)(right >> 16);
          crypt[off + 6] = (byte)(right >> 8);
          crypt[off + 7] = (byte)right;
        }
        enciphered = true;
      }
      if (!enciphered)
        return null;
    }

    // (Re-)alloc byte buffer and copy previously encrypted
    // content behind the header data.
    byte block[] = tmp;
    if (crypt.length > 0)
    {
      block = new byte[tmp.length + crypt.length];
      System.arraycopy(tmp, 0, block, 0, tmp.length);
      System.arraycopy(crypt, 0, block, tmp.length, crypt.length);
    }
    return block;

  }


}
