package unnamed;

/**
 * Global pair of mode values, both initially 0. isCurrentOrPrevious matches either one.
 */
public final class SoftKeys
{
  private static int current = 0;
  private static int previous = 0;

  public static boolean isCurrentOrPrevious(int mode)
  {
    if((mode == current) || (mode == previous))
    {
      return true;
    }
    return false;
  }

  public static boolean isCurrent(int mode)
  {
    if(mode == current)
    {
      return true;
    }
    return false;
  }

  public static void setModes(int current_mode, int previous_mode)
  {
    current = current_mode;
    previous = previous_mode;
  }
}
