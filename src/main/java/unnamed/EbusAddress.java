package unnamed;

/**
 * Target address of an EBUS frame, the token after "EBUS/" in the first header line. It is an
 * opaque name: any non-empty text without '/', space or NUL.
 */
public final class EbusAddress
{
  private String name = null;

  /**
   * Throws IllegalArgumentException for a null or empty name or one holding '/', space or NUL.
   */
  public static EbusAddress parse(String text)
  {
    if (text == null || text.length() <= 0 || text.indexOf('/') >= 0 || text.indexOf(' ') >= 0 || text.indexOf('\0') >= 0)
      throw new IllegalArgumentException("bad EBUS address: " + text);
    EbusAddress a = new EbusAddress();
    a.name = text;
    return a;
  }

  public final String toString()
  {
    return this.name;
  }
}
