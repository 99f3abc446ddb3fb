/*
 * Exposes to scripts a TreeView of groups, where each GroupItem holds child Item entries. load
 * registers this object as the tree's toggle and index listener and stores the tree in target
 * before the base loader runs. Scripts address a group by its index, and a child by the group
 * index plus the child index. Most invoke cases look the group up with getItem and do nothing, or
 * return a default, when the lookup gives null. onToggle and onIndex turn tree callbacks back into
 * positions and raise onchanged and onselected events.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class GroupList extends BaseComponent implements BooleanListener, IndexListener {
    /**
     * Maps script method names to the codes that invoke switches on; it is shared by every
     * instance and filled once in the static block.
     */
    private static Hashtable methodIds2;

    static {
        methodIds2 = new Hashtable();

        methodIds2.put("addGroup", new Integer(129));
        methodIds2.put("delGroup", new Integer(130));
        methodIds2.put("removeAllGroups", new Integer(131));
        methodIds2.put("setBgColor", new Integer(132));
        methodIds2.put("getGroupCount", new Integer(133));
        methodIds2.put("setSelectedItem", new Integer(134));
        methodIds2.put("addItem", new Integer(135));
        methodIds2.put("delItem", new Integer(136));
        methodIds2.put("removeAllItems", new Integer(137));
        methodIds2.put("getItemCount", new Integer(138));
        methodIds2.put("isExpand", new Integer(139));
        methodIds2.put("setExpand", new Integer(140));
        methodIds2.put("setExpandImage", new Integer(141));
        methodIds2.put("getHint", new Integer(142));
        methodIds2.put("setHint", new Integer(143));
        methodIds2.put("isSelected", new Integer(144));
        methodIds2.put("getName", new Integer(145));
        methodIds2.put("setName", new Integer(146));
        methodIds2.put("setImage", new Integer(147));
        methodIds2.put("getSelectedItem", new Integer(148));
        methodIds2.put("getSelectedInGroup", new Integer(149));
        methodIds2.put("addItem2", new Integer(150));
        methodIds2.put("isShowImage", new Integer(151));
        methodIds2.put("setShowImage", new Integer(152));
        methodIds2.put("isFlatMode", new Integer(153));
        methodIds2.put("setFlatMode", new Integer(154));
    }

    GroupList(SxlLoader paramSxlLoader, ScriptEnvironment paramScriptEnvironment, XmlElement paramXmlElement) {
        super(paramSxlLoader, paramScriptEnvironment);
        load(paramXmlElement);
    }

    final void load(XmlElement paramXmlElement) {
        TreeView localTreeView = new TreeView();
        // Each listener field is written while holding the tree's monitor, the same lock that any
        // synchronized method of TreeView takes, so the writes are ordered with those methods.
        synchronized (localTreeView) {
            localTreeView.toggleListener = this;
        }
        synchronized (localTreeView) {
            localTreeView.indexListener = this;
        }
        // target is set before super.load, because every method here casts target.value to
        // TreeView.
        this.target = new Variant(localTreeView);

        super.load(paramXmlElement);
    }

    public final void onToggle(Object paramObject, boolean paramBoolean) {
        // Only GroupItem sources are handled. The group's position is found by an identity search
        // over the tree, so a group that is no longer in the tree raises no event.
        if ((paramObject != null) && ((paramObject instanceof GroupItem))) {
            GroupItem localGroupItem = (GroupItem) paramObject;
            TreeView localTreeView = (TreeView) this.target.value;
            int i = -1;

            int j = localTreeView.getItemCount();
            for (int k = 0; k < j; k++) {
                GroupItem localGroupItem2 = localTreeView.getItem(k);
                if ((localGroupItem != null) && (localGroupItem2 == localGroupItem)) {
                    i = k;
                    break;
                }
            }
            if (i < 0) {
                return;
            }

            // onchanged gets the group index as a type-4 integer and the boolean passed to
            // onToggle as a type-2 Boolean. For example, a callback for the third group with true
            // gives (2, true).
            Vector localVector = new Vector(2);
            localVector.addElement(new Variant((byte) 4, new Integer(i)));
            localVector.addElement(new Variant((byte) 2, new Boolean(paramBoolean)));
            invoke("onchanged", localVector);
        }
    }

    public final void onIndex(Object paramObject, int paramInt) {
        // A child is located by scanning each group in order and, within it, each child for the
        // same object. j holds the child's position and i the position of its group.
        if ((paramObject != null) && ((paramObject instanceof Item))) {
            Item localItem1 = (Item) paramObject;
            TreeView localTreeView = (TreeView) this.target.value;
            int i = -1;
            int j = -1;

            int k = localTreeView.getItemCount();
            for (int m = 0; m < k; m++) {
                GroupItem localGroupItem = localTreeView.getItem(m);
                if (localGroupItem != null) {
                    int n = localGroupItem.getChildCount();
                    for (int i1 = 0; i1 < n; i1++) {
                        Item localItem2 = localGroupItem.getChild(i1);
                        if ((localItem2 != null) && (localItem2 == localItem1)) {
                            j = i1;
                            break;
                        }
                    }
                    // j only becomes non-negative when the inner loop has found the child, so the
                    // outer loop stops at the first group that contains it.
                    if (j >= 0) {
                        i = m;
                        break;
                    }
                }
            }

            // A child that is found in no group raises no event.
            if ((i < 0) || (j < 0)) {
                return;
            }

            // onselected gets (groupIndex, childIndex) as two integers. For example, the second
            // child of the first group yields (0, 1).
            Vector localVector = new Vector(2);
            localVector.addElement(new Variant((byte) 4, new Integer(i)));
            localVector.addElement(new Variant((byte) 4, new Integer(j)));
            invoke("onselected", localVector);
        }
    }

    public final void setAttribute(String paramString1, String paramString2) {
        // GroupList has no attributes of its own, so every attribute goes to the base class.
        super.setAttribute(paramString1, paramString2);
    }

    public final Variant invoke(Interpreter paramCaller, String paramString, Vector paramVector) {
        TreeView localTreeView = (TreeView) this.target.value;

        switch (ScriptUtil.lookupIndex(methodIds2, paramString)) {
            // addGroup(name[, position]): position is -1 when omitted and is passed to
            // TreeView.addItem. The new group's index is then found by identity search and
            // returned. The result is -1 if addItem gave null or the group is not found in the
            // tree.
            case 129: {
                int i = -1;
                ScriptUtil.checkArgsAtLeast(paramVector, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                if (paramVector.size() > 1) {
                    ScriptUtil.checkArgs(paramVector, 0, 28);
                    i = ScriptUtil.toInt((Variant) paramVector.elementAt(1));
                }
                GroupItem localGroupItem1 = localTreeView.addItem(ScriptUtil.toStr(localVariant1), i);
                int j = -1;
                if (localGroupItem1 != null) {
                    int k = localTreeView.getItemCount();
                    for (int m = 0; m < k; m++) {
                        GroupItem localGroupItem2 = localTreeView.getItem(m);
                        if ((localGroupItem2 != null) && (localGroupItem1 == localGroupItem2)) {
                            j = m;
                            break;
                        }
                    }
                }
                return new Variant((byte) 4, new Integer(j));
            }
            case 130: {
                // Only the first argument is checked and read; its type decides the removal path
                // below.
                ScriptUtil.checkArgs(paramVector, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                // a numeric argument removes by index, anything else by name
                if (0 != (localVariant1.type & 0x1C)) {
                    localTreeView.removeItem(ScriptUtil.toInt(localVariant1));
                } else {
                    localTreeView.removeByName(ScriptUtil.toStr(localVariant1));
                }
                break;
            }
            case 131:
                // Removes every group through the tree's clear method.
                localTreeView.clear();
                break;
            // setBgColor(groupIndex, argb): the integer goes through RgbColor.fromArgb and is
            // stored as the group's background.
            case 132: {
                ScriptUtil.checkArgs(paramVector, 28, 28);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant2 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem1 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem1 != null) {
                    RgbColor localRgbColor3 = RgbColor.fromArgb(ScriptUtil.toInt(localVariant2));
                    localGroupItem1.background = localRgbColor3;
                }
                break;
            }
            case 133:
                // getGroupCount returns the number of groups as a type-4 integer.
                return new Variant((byte) 4, new Integer(localTreeView.getItemCount()));
            // setSelectedItem(group, child): the child is selected through the tree only when both
            // indices resolve; otherwise the selection is left unchanged.
            case 134: {
                ScriptUtil.checkArgs(paramVector, 28, 28);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant2 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem2 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem2 != null) {
                    Item localItem1 = localGroupItem2.getChild(ScriptUtil.toInt(localVariant2));
                    if (localItem1 != null)
                        localTreeView.setSelectedItem(localItem1);
                }
                break;
            }
            // addItem(group, text[, image[, position]]): the argument checks widen as more
            // optional arguments are present. The position stays -1 unless a fourth argument is
            // given.
            case 135: {
                ScriptUtil.checkArgsAtLeast(paramVector, 28, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant3 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem3 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem3 != null) {
                    int i = -1;
                    Item localItem3 = new Item(localGroupItem3, ScriptUtil.toStr(localVariant3));
                    if (paramVector.size() > 2) {
                        ScriptUtil.checkArgsAtLeast(paramVector, 28, 0, 0);
                        Variant localVariant5 = (Variant) paramVector.elementAt(2);
                        // A Picture value is used as is. Anything else is turned into a string and
                        // loaded with Picture.loadFile.
                        if ((localVariant5.value instanceof Picture)) {
                            localItem3.icon = ((Picture) localVariant5.value);
                        } else
                            localItem3.icon = Picture.loadFile(ScriptUtil.toStr(localVariant5));
                        if (paramVector.size() > 3) {
                            ScriptUtil.checkArgs(paramVector, 28, 0, 0, 28);
                            i = ScriptUtil.toInt((Variant) paramVector.elementAt(3));
                        }
                    }
                    // The child is only created and added when the group exists; a position of -1
                    // is handed to addChild unchanged.
                    localGroupItem3.addChild(localItem3, i);
                }
                break;
            }
            // delItem(group, child): the child object is looked up first, so a child index that
            // getChild does not resolve leaves the group unchanged.
            case 136: {
                ScriptUtil.checkArgs(paramVector, 28, 28);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant4 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem4 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem4 != null) {
                    Item localItem2 = localGroupItem4.getChild(ScriptUtil.toInt(localVariant4));
                    if (localItem2 != null)
                        localGroupItem4.removeChild(localItem2);
                }
                break;
            }
            case 137: {
                // removeAllItems(group) clears the children of one group and leaves the group
                // itself in place.
                ScriptUtil.checkArgs(paramVector, 28);
                GroupItem localGroupItem5 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                if (localGroupItem5 != null)
                    localGroupItem5.removeAllChildren();
                break;
            }
            case 138: {
                ScriptUtil.checkArgs(paramVector, 28);
                GroupItem localGroupItem6 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                // getItemCount(group) returns -1 for a missing group, which keeps it apart from an
                // empty group's 0.
                return new Variant((byte) 4, new Integer(localGroupItem6 == null ? -1 : localGroupItem6.getChildCount()));
            }
            case 139: {
                ScriptUtil.checkArgs(paramVector, 28);
                GroupItem localGroupItem7 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                // isExpand reports false for a missing group as well as for a collapsed one.
                return new Variant((byte) 2, new Boolean(localGroupItem7 == null ? false : localGroupItem7.isExpanded()));
            }
            case 140: {
                // setExpand(group, flag): the second argument goes through ScriptUtil.toBoolean.
                ScriptUtil.checkArgs(paramVector, 28, 2);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant8 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem8 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem8 != null)
                    localGroupItem8.setExpanded(ScriptUtil.toBoolean(localVariant8));
                break;
            }
            case 141: {
                // setExpandImage(group, first, second): both image arguments are turned into
                // strings and loaded as file paths, then given together to setIcons.
                ScriptUtil.checkArgs(paramVector, 28, 0, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant9 = (Variant) paramVector.elementAt(1);
                Variant localVariant10 = (Variant) paramVector.elementAt(2);
                GroupItem localGroupItem9 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem9 != null)
                    localGroupItem9.setIcons(Picture.loadFile(ScriptUtil.toStr(localVariant9)), Picture.loadFile(ScriptUtil.toStr(localVariant10)));
                break;
            }
            case 142: {
                ScriptUtil.checkArgs(paramVector, 28);
                GroupItem localGroupItem10 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                // getHint returns the group's text field as a type-32 Variant, whose value is null
                // when the group is missing.
                return new Variant((byte) 32, localGroupItem10 == null ? null : localGroupItem10.text);
            }
            case 143: {
                ScriptUtil.checkArgs(paramVector, 28, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant11 = (Variant) paramVector.elementAt(1);
                GroupItem localGroupItem11 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                // setHint writes through setText, which getHint then reads back from the text
                // field.
                if (localGroupItem11 != null)
                    localGroupItem11.setText(ScriptUtil.toStr(localVariant11));
                break;
            }
            case 144: {
                // isSelected(group[, child]): with one argument it reports the group's own
                // selection; with two, the selection of the child at the second index. A missing
                // group or child gives false.
                ScriptUtil.checkArgsAtLeast(paramVector, 28);
                GroupItem localGroupItem12 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                boolean bool = false;
                if (localGroupItem12 != null)
                    if (paramVector.size() < 2) {
                        bool = localGroupItem12.isSelected();
                    } else {
                        ScriptUtil.checkArgs(paramVector, 28, 28);
                        Item localItem4 = localGroupItem12.getChild(ScriptUtil.toInt((Variant) paramVector.elementAt(1)));
                        if (localItem4 != null)
                            bool = localItem4.isSelected();
                    }
                return new Variant((byte) 2, new Boolean(bool));
            }
            case 145: {
                // getName(group[, child]): returns the group's label, or its child's label when a
                // second index is given. The result is null when either lookup fails.
                ScriptUtil.checkArgsAtLeast(paramVector, 28);
                GroupItem localGroupItem13 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                String str = null;
                if (localGroupItem13 != null)
                    if (paramVector.size() > 1) {
                        ScriptUtil.checkArgs(paramVector, 28, 28);
                        Item localItem5 = localGroupItem13.getChild(ScriptUtil.toInt((Variant) paramVector.elementAt(1)));
                        if (localItem5 != null)
                            str = localItem5.getLabel();
                    } else {
                        str = localGroupItem13.getLabel();
                    }
                return new Variant((byte) 32, str);
            }
            case 146: {
                // setName takes the new label first, then the group index, then an optional child
                // index, so its argument order differs from getName.
                ScriptUtil.checkArgsAtLeast(paramVector, 0, 28);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                GroupItem localGroupItem14 = localTreeView.getItem(ScriptUtil.toInt((Variant) paramVector.elementAt(1)));
                if (localGroupItem14 != null)
                    if (paramVector.size() > 2) {
                        ScriptUtil.checkArgs(paramVector, 0, 28, 28);
                        Item localItem6 = localGroupItem14.getChild(ScriptUtil.toInt((Variant) paramVector.elementAt(2)));
                        if (localItem6 != null)
                            localItem6.setLabel(ScriptUtil.toStr(localVariant1));
                    } else {
                        localGroupItem14.setLabel(ScriptUtil.toStr(localVariant1));
                    }
                break;
            }
            // setImage(image, group[, child]): the picture is resolved first, either from a
            // Picture value or by loading a path. A load that gives null changes nothing.
            case 147: {
                ScriptUtil.checkArgsAtLeast(paramVector, 0, 28);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant13 = (Variant) paramVector.elementAt(1);
                Picture localPicture;
                if ((localVariant1.value instanceof Picture))
                    localPicture = (Picture) localVariant1.value;
                else
                    localPicture = Picture.loadFile(ScriptUtil.toStr(localVariant1));
                GroupItem localGroupItem15 = localTreeView.getItem(ScriptUtil.toInt(localVariant13));
                // With a third argument the icon goes on that child; otherwise it goes on the
                // group.
                if ((localGroupItem15 != null) && (localPicture != null))
                    if (paramVector.size() > 2) {
                        ScriptUtil.checkArgs(paramVector, 0, 28, 28);
                        Item localItem7 = localGroupItem15.getChild(ScriptUtil.toInt((Variant) paramVector.elementAt(2)));
                        if (localItem7 != null)
                            localItem7.setIcon(localPicture);
                    } else {
                        localGroupItem15.setIcon(localPicture);
                    }
                break;
            }
            case 148:
                // getSelectedItem reports the tree's selected child index, while
                // getSelectedInGroup below reports getSelectedIndex; both are type-4 integers.
                return new Variant((byte) 4, new Integer(localTreeView.getSelectedChildIndex()));
            case 149:
                return new Variant((byte) 4, new Integer(localTreeView.getSelectedIndex()));
            case 150: {
                // addItem2(group, leftImage, text, rightImage): builds a LeafItem with icons on
                // both sides. Each icon is given either as a Picture value or as a path string.
                // The item is appended to the group with position -1.
                ScriptUtil.checkArgsAtLeast(paramVector, 28, 0, 0, 0);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                Variant localVariant2 = (Variant) paramVector.elementAt(1);
                Variant localVariant14 = (Variant) paramVector.elementAt(2);
                Variant localVariant15 = (Variant) paramVector.elementAt(3);
                GroupItem localGroupItem2 = localTreeView.getItem(ScriptUtil.toInt(localVariant1));
                if (localGroupItem2 != null) {
                    LeafItem localLeafItem = new LeafItem(localTreeView, ScriptUtil.toStr(localVariant14));
                    if ((localVariant2.value instanceof Picture))
                        localLeafItem.setIcon((Picture) localVariant2.value);
                    else
                        localLeafItem.setIcon(Picture.loadFile(ScriptUtil.toStr(localVariant2)));
                    if ((localVariant15.value instanceof Picture))
                        localLeafItem.setRightIcon((Picture) localVariant15.value);
                    else
                        localLeafItem.setRightIcon(Picture.loadFile(ScriptUtil.toStr(localVariant15)));

                    localGroupItem2.addChild(localLeafItem, -1);
                }
                break;
            }
            case 151:
                // isShowImage and setShowImage read and write the tree's active flag.
                return new Variant((byte) 2, new Boolean(localTreeView.isActive()));
            case 152:
                // Only the first argument is read and converted with toBoolean; extra arguments
                // are ignored.
                ScriptUtil.checkArgsAtLeast(paramVector, 2);
                localTreeView.setActive(ScriptUtil.toBoolean((Variant) paramVector.elementAt(0)));
                break;
            case 153:
                // isFlatMode and setFlatMode read and write the tree's flat flag in the same way.
                return new Variant((byte) 2, new Boolean(localTreeView.isFlat()));
            case 154:
                ScriptUtil.checkArgsAtLeast(paramVector, 2);
                localTreeView.setFlat(ScriptUtil.toBoolean((Variant) paramVector.elementAt(0)));
                break;
            default:
                return super.invoke(paramCaller, paramString, paramVector);
        }

        // Cases that break give null back to the calling script.
        return null;
    }
}
