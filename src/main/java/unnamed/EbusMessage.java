package unnamed;

import java.util.Hashtable;

/**
 * Representation of an EBUS request or response.
 */
public final class EbusMessage
{

  /**
   * true: the message represents a request, false: message represents the
   * answer to a request
   */
  public boolean request = true;

  /**
   * true: message body is compressed
   */
  boolean compressed = false;

  /**
   * true: the content is encrypted
   */
  boolean encrypted = false;

  /**
   * ID of the target object this message is addressed to
   */
  EbusAddress target = null;

  /**
   * Length (in Bytes) of the msg body
   */
  int length = -1;

  /**
   * Length of the original body before compression and padding
   */
  int originalLength = -1;

  /**
   * Checksum of the body as transmitted (before encryption)
   */
  String checksum = null;

  /**
   * Sequence number
   */
  public int sequence = 0;

  /**
   * Optional context name of the request
   */
  public String context = null;

  /**
   * If the EbusMessage represents a request
   * (i.e. request == true): The number identifying this request.
   * Otherwise -1.
   */
  public int requestNumber = -1;

  /**
   * If the EbusMessage represents a response: the Return Code.
   * Otherwise -1.
   */
  public int returnCode = -1;

  /**
   * null or the content of the message body
   */
  public byte[] content = null;

  /**
   * Repository for the key/value pairs extracted from the message body.
   */
  public Hashtable properties = new Hashtable();

  // ------------------------------------------------------------------
  //  public methods
  // ------------------------------------------------------------------

  /**
   * Convert the EbusMessage object into a frame header.
   *
   * @return String representing the parameters of the header.
   */
  public final String toString()
  {
    // generate an evaluation string for compressed
    // and encrypted contents.
    String compEnc = "";
    if (this.compressed)
      compEnc += "Z";  // zipped / compressed
    if (this.encrypted)
      compEnc += "E";  // encrypted
    StringBuffer head = new StringBuffer(
        ((compEnc.length() > 0) ? ("EBUS-" + compEnc) : "EBUS") +
          "/" + this.target);
    StringBuffer nv = new StringBuffer();
    if (this.request)
    {
      // the message represents a request
      String ctx = "";
      if (this.context != null && this.context.length() > 0)
        // request message has a subcontext in target
        ctx = this.context + "/";
      nv.append("REQU /").append((ctx + this.requestNumber)).append(" ").append(head).append((char)0);
    }
    else
    {
      // the message represents a response
      nv.append("RESP ").append(this.returnCode).append(" ").append(head).append((char)0);
    }
    // the other header fields
    nv.append("l:").append(this.length).append((char)0);
    // the original size is only written for compressed or
    // encrypted bodies.
    if (compEnc.length() > 0)
      nv.append("s:").append(this.originalLength).append((char)0);
    nv.append("m:").append(this.checksum).append((char)0);
    nv.append("q:").append((Integer.toString(this.sequence))).append((char)0);
    // final frame separation
    nv.append((char)0);
    return nv.toString();
  }

  /**
   * Get the content as string, decoded as UTF-8 if possible.
   *
   * @return the content with 0 values replaced by line breaks,
   *         or an empty string if there is no content.
   */
  public final String getContentString()
  {
    String s = null;
    if (this.content != null && this.content.length > 0)
    {
      try { s = new String(this.content, 0, this.content.length, "utf-8"); }
      catch (Throwable x) { s = new String(this.content, 0, this.content.length); }
      // for the display we replace the 0 values by line breaks.
      s = TextUtil.replaceAll(s, "\0", "\n");
    }
    else
      s = "";
    return s;
  }

  /**
   * Try to parse the message content as NV pairs separated by 0.
   * If rtrim is false, only the bytes up to the first double 0 are
   * parsed and the rest is kept as content. Otherwise the whole
   * content is parsed and dropped afterwards.
   * Fields without a ':' after the first character are skipped.
   * After that, all NV values can be got using the property methods.
   *
   * @param rtrim     Should the whole content be parsed?
   * @return          true if there was content to parse.
   */
  public final boolean parseProperties(boolean rtrim)
  {
    String content = null;

    // remove properties that may exist from a former call
    properties.clear();
    if (this.content == null || this.content.length <= 0)
      return false;

    if (!rtrim)
    {
      // count the number of text header bytes and
      // convert content bytes into a string
      int end = 0;
      int zeroCtr = 0;
      for (end = 0; end < this.content.length; end++)
      {
        // stop behind a double 0
        if (0 == this.content[end])
          zeroCtr++;
        else
          zeroCtr = 0;
        if (zeroCtr >= 2)
        {
          end++;
          break;
        }
      }
      try { content = new String(this.content, 0, end, "utf-8"); }
      catch (Throwable x) { content = new String(this.content, 0, end); }
      if (end >= this.content.length)
        this.content = null;
      else
      {
        // cut off content
        byte[] body = new byte[this.content.length - end];
        System.arraycopy(this.content, end, body, 0, this.content.length - end);
        this.content = body;
      }
    }
    else
    {
      try { content = new String(this.content, "utf-8"); }
      catch (Throwable x) { content = new String(this.content); }
      // whole content parsed now
      this.content = null;
    }

    String fields[] = TextUtil.splitByChar(content, (char)0);
    if (fields == null || fields.length <= 0)
      return false;
    for (int i = 0; i < fields.length; i++)
    {
      // NV pairs are marked by the sequence '<key>:<value>'
      int c = fields[i].indexOf(":");
      if (c > 0)
      {
        String key = fields[i].substring(0, c);
        String value = fields[i].substring(c + 1);
        properties.put(key, value);
      }
    }
    return true;
  }

  /**
   * Get a property from the content.
   *
   * @param key name of the property
   * @return the value of the property if found. May be NULL.
   */
  public final String getProperty(String key)
  {
    return (String)properties.get(key);
  }

  /**
   * Get a property from the content.
   *
   * @param key name of the property
   * @return the value of the property if found or the given
   *         def if no such key-value entry has been parsed.
   */
  public final String getString(String key, String def)
  {
    String value = getProperty(key);
    if (value == null)
      return def;
    return value;
  }
  /**
   * Get a property from the content and typecast it to integer.
   *
   * @param key name of the property
   * @return the value as an int if found or the given
   *         def if no such key-value entry has been parsed
   *         or the contained value could not be interpreted
   *         as a number.
   */
  public final int getInt(String key, int def)
  {
    String value = getProperty(key);
    if (value == null || value.length() <= 0)
      return def;
    try { return Integer.parseInt(value); }
    catch (Throwable x) { return def; }
  }


  /**
   * Get a property from the content and typecast it to long.
   *
   * @param key name of the property
   * @return the value as a long if found or the given
   *         def if no such key-value entry has been parsed
   *         or the contained value cannot be interpreted
   *         as a valid number.
   */
  public final long getLong(String key, long def)
  {
    String value = getProperty(key);
    if (value == null || value.length() <= 0)
      return def;
    try { return Long.parseLong(value); }
    catch (Throwable x) { return def; }
  }

  public final boolean getBoolean(String key, boolean def)
  {
    int value = this.getInt(key, (def ? 1 : 0));
    return (0 != value);
  }

} // class EbusMessage
