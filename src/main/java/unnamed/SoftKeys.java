package unnamed;

/**
 * Global pair of soft key codes, both initially 0. isSoftKey matches either one.
 */
public final class SoftKeys
{
  private static int left = 0;
  private static int right = 0;

  public static boolean isSoftKey(int keyCode)
  {
    if((keyCode == left) || (keyCode == right))
    {
      return true;
    }
    return false;
  }

  public static boolean isLeftSoftKey(int keyCode)
  {
    if(keyCode == left)
    {
      return true;
    }
    return false;
  }

  public static void setKeys(int leftKey, int rightKey)
  {
    left = leftKey;
    right = rightKey;
  }
}
