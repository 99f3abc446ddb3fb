package unnamed;

import java.util.Vector;

/**
 * One table row: the icon index id, an optional background colour and the cell strings in
 * children, which starts empty, never null.
 */
final class TableRow {
  public int id;
  public RgbColor background;
  public Vector children;

  public TableRow(int id, RgbColor background) {
    this.id = id;
    this.background = background;
    this.children = new Vector();
  }
}
