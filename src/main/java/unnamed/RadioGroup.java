/*
 * Listens to each added RadioButton and, when one reports being checked, unchecks every other
 * checked member; reports of unchecking are ignored, so those setChecked(false) calls cause no
 * further work here.
 */
package unnamed;

import java.util.Vector;

/**
 * Keeps at most one RadioButton checked. Null and duplicate items are ignored.
 */
public final class RadioGroup implements BooleanListener {
  private Vector items = new Vector();

  public final void add(RadioButton item) {
    if (item == null) return;
    if (items.contains(item)) return;
    item.addListener(this);
    items.addElement(item);
  }

  public final void onToggle(Object source, boolean checked) {
    if (!checked) return;
    for (int i = 0, n = items.size(); i < n; i++) {
      RadioButton item = (RadioButton)items.elementAt(i);
      if (item == null) continue;
      if (item == source) continue;
      if (!item.checked) continue;
      item.setChecked(false);
    }
  }
}
