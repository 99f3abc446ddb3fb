package unnamed;

import java.util.Vector;

/**
 * Its children vector starts empty, never null.
 */
final class Slot2 {
  public int id;
  public RgbColor component;
  public Vector children;

  public Slot2(int id, RgbColor component) {
    this.id = id;
    this.component = component;
    this.children = new Vector();
  }
}
