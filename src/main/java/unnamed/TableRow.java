package unnamed;

import java.util.Vector;

/**
 * Its children vector starts empty, never null.
 */
final class TableRow {
  public int id;
  public RgbColor component;
  public Vector children;

  public TableRow(int id, RgbColor component) {
    this.id = id;
    this.component = component;
    this.children = new Vector();
  }
}
