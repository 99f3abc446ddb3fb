/*
 * Builds a tabbed view from the <page> children of an XML element and exposes it to scripts. The
 * element's target wraps a ChoiceBar, and load adds one tab per page, each holding a LayoutPanel's
 * container. This object registers itself as the bar's index listener, so selection changes are
 * forwarded to the scripted onchange handler. Scripts query and change placement, titles, images,
 * content and selection through invoke, which sends names it does not know to BaseComponent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Tabbed pages element.
final class TabsElement extends BaseComponent
      implements IndexListener {

   // Metadata.
   //
   private static Hashtable tabCodes;

   // Static initializer.
   //
   static {
      // Shared load-time table; each code must match a case label in invoke.
      tabCodes = new Hashtable();
      tabCodes.put("getTabPlacement", new Integer(129));
      tabCodes.put("setTabPlacement", new Integer(130));
      tabCodes.put("getTabCount", new Integer(131));
      tabCodes.put("getImageAt", new Integer(132));
      tabCodes.put("getTitleAt", new Integer(133));
      tabCodes.put("setComponentAt", new Integer(134));
      tabCodes.put("getTabComponentAt", new Integer(135));
      tabCodes.put("getSelectedIndx", new Integer(136));
      tabCodes.put("setSelectedIndex", new Integer(137));
   }

   // Construct a new instance.
   //
   TabsElement(SxlLoader loader, ScriptEnvironment env,
         XmlElement xTabs) {
      super(loader, env);
      // Loading happens in the constructor, so the element is fully populated once built.
      this.load(xTabs);
   }

   // Load the element from XML.
   //
   final void load(XmlElement xTabs) {
      ChoiceBar choice = new ChoiceBar();
      synchronized (choice) {
         choice.listener = this;
      }
      // target must point at the ChoiceBar before super.load, since setAttribute casts
      // target.value to ChoiceBar when attributes such as place are applied.
      this.target = new Variant(choice);
      // Load common attirbutes.
      super.load(xTabs);
      // Add a tab for each <page> child.
      while (true) {
         // Children are consumed one by one until nextChild returns null; children with other tag
         // names are skipped silently.
         XmlElement xTab = xTabs.nextChild();
         if (xTab == null) {
            break;
         }
         // Check for <page> element.
         if ("page".equalsIgnoreCase(xTab.tagName)) {
            String title = xTab.getAttribute("title");
            String icon = xTab.getAttribute("image");
            // title and image are removed before the LayoutPanel is built from this same element,
            // so they are no longer on the element it receives.
            xTab.removeAttribute("title");
            xTab.removeAttribute("image");
            // Create the form of the page.
            LayoutPanel itemElement = new LayoutPanel(this.context,
                  this.engine, xTab
               );
            // The tab title is resolved through the context first, and the panel's target value
            // becomes the tab's content.
            choice.addItem(this.context.resolveRef(title, 0),
                  loadImage(icon),
                  (Container) itemElement.target.value, -1
               );
         }
      } // endwhile
   }

   // Map a placement name to its code (top is the default).
   //
   private static int parsePlacement(String placement) {
      // Matching is case-insensitive: "Left" gives 2 and "BOTTOM" gives 4. Any unrecognised value
      // gives 1, the top placement, and a null name would throw.
      String lower = placement.toLowerCase();
      if (lower.equals("left")) {
         return 2;
      }
      if (lower.equals("right")) {
         return 3;
      }
      if (lower.equals("bottom")) {
         return 4;
      }
      return 1;
   }

   // Implementation for IndexListener.
   //
   public final void onIndex(Object item, int index) {
      // Events from any other bar are ignored. onchange receives this element's target and the new
      // index as an integer Variant.
      if (item != this.target.value) {
         return;
      }
      // Invoke 'onchange' method (with parameters).
      Vector params = new Vector();
      params.addElement(this.target);
      params.addElement(new Variant(
            (byte) 4, new Integer(index)
         ));
      this.invoke("onchange", params);
   }

   // Apply an XML attribute.
   //
   public final void setAttribute(String attrName, String attrValue) {
      ChoiceBar choice = (ChoiceBar) this.target.value;
      // Only place is handled here; every other attribute goes to the base class.
      if (attrName.equals("place")) {
         choice.setLayout(
               parsePlacement(attrValue)
            );
         return;
      } else {
         super.setAttribute(attrName, attrValue);
      }
   }

   // Invoke a scripted method.
   //
   public final Variant invoke(Interpreter interpreter, String methodName,
         Vector parameters) {
      ChoiceBar choice = (ChoiceBar) this.target.value;
      // Invoke method.
      switch (ScriptUtil.lookupIndex(TabsElement.tabCodes, methodName)) {
         case 129: {
            // getTabPlacement(): String
            int arrangement = choice.headerPlacement;
            // Inverse of parsePlacement: any code other than 2, 3 or 4 is reported as top.
            String strArrangement = "top";
            if (2 == arrangement) {
               strArrangement = "left";
            } else if (3 == arrangement) {
               strArrangement = "right";
            } else if (4 == arrangement) {
               strArrangement = "bottom";
            }
            return new Variant((byte) 32, strArrangement);
         }
         case 130: {
            // setTabPlacement(String)
            ScriptUtil.checkArgs(parameters, 32); // check
            Variant arrangement = (Variant) parameters.elementAt(0);
            choice.setLayout(
                  parsePlacement(
                        (String) arrangement.value
                     )
               );
         } break;
         case 131: {
            // getTabCount(): Integer
            return new Variant((byte) 4,
                  new Integer(choice.getItemCount())
            );
         }
         case 132: {
            // Function getImageAt(Integer): Image
            ScriptUtil.checkArgs(parameters, 28); // check
            Variant tabIndex = (Variant) parameters.elementAt(0);
            int tabVal = ScriptUtil.toInt(tabIndex);
            // Out-of-range indexes produce a Variant holding null instead of an exception;
            // getTitleAt below follows the same rule and also trims the title.
            return new Variant((byte) 1,
                  (tabVal < 0 || tabVal >= choice.getItemCount())
                     ? null
                     : ((BarItem) choice.items.elementAt(tabVal)).icon
               );
         }
         case 133: {
            // Function getTitleAt(Integer): String
            ScriptUtil.checkArgs(parameters, 28); // check

            Variant tabIndex = (Variant) parameters.elementAt(0);
            int tabVal = ScriptUtil.toInt(tabIndex);
            String tabStr = null;
            if (tabVal >= 0 && tabVal < choice.getItemCount()) {
               tabStr = ((BarItem) choice.items.elementAt(tabVal)).text;
               if (tabStr != null) {
                  tabStr = tabStr.trim();
               }
            }
            return new Variant((byte) 32, tabStr);
         }
         case 134: {
            // Procedure setComponentAt(Integer, Any)
            ScriptUtil.checkArgs(parameters, 28, 1); // check, with variant
            Variant tabIndex = (Variant) parameters.elementAt(0);
            Variant component = (Variant) parameters.elementAt(1);
            int tabVal = ScriptUtil.toInt(tabIndex);
            // The second argument may be another element, whose target is unwrapped, or a widget
            // itself; either way the result is cast to Widget.
            Widget content = (Widget) (component.value instanceof BaseComponent ? ((BaseComponent) component.value).target.value : component.value);
            // Ignore bad index or bad item specification.
            if (content == null || tabVal < 0
                  || tabVal >= choice.getItemCount()
               ) {
               break;
            }
            BarItem item = ((BarItem) choice.items.elementAt(tabVal));
            item.content = content;
            // Update bar in ChoiceBar if changes are here.
            if (tabVal == choice.selectedIndex) {
               // Only a change to the selected tab triggers a redraw; content set on another tab
               // is just stored in its BarItem.
               choice.invalidate();
            }
         } break;
         case 135: {
            // getTabComponentAt(Integer): Container
            ScriptUtil.checkArgs(parameters, 28); // check
            Variant tabIndex = (Variant) parameters.elementAt(0);
            return new Variant((byte) 1,
                  choice.getItem(
                        ScriptUtil.toInt(tabIndex)
                     ));
         }
         case 136: {
            // getSelectedIndx(): Integer
            return new Variant((byte) 4,
                  new Integer(choice.selectedIndex)
            );
         }
         case 137: {
            // setSelectedIndex(Integer)
            ScriptUtil.checkArgs(parameters, 28); // check
            Variant tabIndex = (Variant) parameters.elementAt(0);
            // Selection goes through the ChoiceBar's own setter rather than writing selectedIndex
            // directly.
            choice.setSelectedIndex(
                  ScriptUtil.toInt(tabIndex)
            );
         } break;
         default: {
            // Names not in tabCodes are delegated to BaseComponent with the same arguments.
            return super.invoke(interpreter, methodName, parameters);
         }
      } // endswitch
      return null; // procedure - no result
   }

}
