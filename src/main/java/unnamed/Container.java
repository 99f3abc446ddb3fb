package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds child widgets in insertion order. A Layout positions them, and BorderLayout is the
 * default. Children are painted clipped and translated to this container, and focus can be moved
 * through the whole widget tree.
 */
public class Container extends Widget {

	/** The layout manager to use when displaying this Container.
	*/
	private Layout layout;

	/** Store contained components in a Vector.
	*/
	private Vector children;

	public int prefWidth, prefHeight;


	public Container() {
		this.layout = new BorderLayout();
		this.children = new Vector();
		this.prefWidth = this.prefHeight = 0;
		// This is a virtual call that runs before any subclass field initialisers. An overriding
		// layout() can therefore see its own fields still null.
		layout();
	}


	/**
	 * Matches the exact runtime class, so subclasses of c do not match. The search starts with
	 * this container itself and walks up through getParent(). A null class returns null.
	 */
	public final Container findAncestor(Class c)
	{
		if (c == null)
			return null;

		for (Container container = this;
			 container != null;
			 container = container.getParent())
		{
			if (container.getClass().equals(c))
				return (container);
		}

		return null;
	}


	public void setBounds(int x, int y, int width, int height)
	{
		// Unchanged bounds return early because relayout() recurses into every nested container
		// and reruns the layout manager.
		if (getX() == x && getY() == y && getWidth2() == width && getHeight2() == height)
			return;
		super.setBounds(x, y, width, height);
		relayout();
	}


	/**
	* Adds widget to this container.
	* @param component The component to be added.
	* @param tag The component tag.
	*/
	public boolean addChild(Widget component, int tag)
	{
		if (component == null)
			return (false);

		// A widget already present is rejected without changing its tag or parent, so a duplicate
		// add returns false and has no side effects.
		synchronized (children)
		{
			if (children.contains(component))
				return (false);

			component.setTag(tag);
			component.setParent(this);
			children.addElement(component);
		}

		// Recalculate container size.
		if (layout != null)
			layout.invalidate();
		// Since we cannot determine what area this new widget needs
		// to be painted, the only safe thing to do is mark all our
		// visible children for repainting.
		relayout();
		return (true);
	}


	/**
	* Removes widget from this container.
	* @param component The component to be removed.
	*/
	public final void removeChild(Widget component)
	{
		synchronized (children)
		{
			children.removeElement(component);
		}
		if (layout != null)
			layout.invalidate();
		// Since the area where the child was located is important to a
		// repaint operation, we need to make sure our children are marked
		// as dirty.
		relayout();
	}


	/**
	* Removes all widgets from this container.
	*/
	public final void removeAllChildren()
	{
		synchronized (children)
		{
			children.removeAllElements();
		}
		if (layout != null)
			layout.invalidate();
		// Since the area where the children were located is important to a
		// repaint operation, we need to make sure our children are marked
		// as dirty.
		relayout();
	}


	/**
	* Returns the number of children in this container.
	* @return The number of children contained by this container.
	*/
	public int getChildCount()
	{
		return (children.size());
	}


	/**
	* Returns the child at the given index.
	* @param index The index of the desired widget.
	* @return The widget at the given index, or <code>null</code> if the index
	*		is invalid.
	*/
	public Widget getChild(int index)
	{
		synchronized (children)
		{
			if (index < 0 || index >= children.size())
				return (null);
			return ((Widget)children.elementAt(index));
		}
	}

	/**
	 * This only affects direct children. Deeper levels are reached because relayout() recurses
	 * first.
	 */
	final void markChildrenDirty()
	{
		int count = getChildCount();
		for (int n = 0; n < count; n++)
		{
			Widget child = getChild(n);
			if (child != null)
				child.layoutDirty = child.paintDirty = true;
		}
	}

	/**
	 * Nested containers are handled depth-first, before this layout manager runs. layoutChildren()
	 * comes last, once every direct child has been flagged dirty.
	 */
	public final void relayout()
	{
		int count = getChildCount();
		for (int n = 0; n < count; n++)
		{
			Widget child = getChild(n);
			if (child instanceof Container)
				((Container)child).relayout();
		}

		// Also mark all our children as dirty, so that they will be
		// both resized and repainted as necessary.
		//
		markChildrenDirty();

		// Invalidate and reset layout manager.
		//
		if (layout != null)
		{
			layout.invalidate();
			layout.layoutChildren(this);
		}
	}




	/**
	* Sets the layout manager for this Container.
	*/
	public void setLayout(Layout layout)
	{
		this.layout = layout;
	}


	public void setSize(int width, int height)
	{
		// This skips the layout cascade when the size is unchanged, for the same reason as
		// setBounds().
		if (getWidth2() == width && getHeight2() == height)
			return;
		super.setSize(width, height);
		relayout();
	}


	public void setEnabled(boolean enable)
	{
		if (enable == isEnabled())
			return;
		// The new state is pushed to each direct child. Child containers carry it further through
		// their own setEnabled().
		super.setEnabled(enable);
		int count = getChildCount();
		for (int n = 0; n < count; n++)
		{
			Widget child = getChild(n);
			if (child != null)
				child.setEnabled(enable);
		}
		relayout();
	}



	/**
	* Override of the layout method. Sets background color to canvas color.
	* Each child's layout method will also be called.
	*/
	public void layout()
	{
		// The theme is re-applied here and then recursively to the whole subtree, so a theme
		// change reaches every descendant.
		setFillColor(Theme.containerBackground);

		int count = getChildCount();
		for (int n = 0; n < count; n++)
		{
			Widget child = getChild(n);
			child.layout();
		}
	}


	/**
	* Returns this container's desired width. If the container is using a
	* layout manager, the method will call the layout manager to determine
	* the preferred width. Otherwise, the default value of "prefWidth" in
	* the component will be returned.
	*/
	public int getPreferredWidth()
	{
		// A positive prefWidth is a fixed override. The default of 0 defers to the layout manager,
		// or is returned as 0 when there is no layout.
		if (layout == null || prefWidth > 0)
			return (prefWidth);

		return (layout.getPreferredWidth(this));
	}

	/**
	* Returns this container's desired height. If the container is using a
	* layout manager, the method will call the layout manager to determine
	* the preferred height. Otherwise, the default value of "prefHeight" in
	* the component will be returned.
	*/
	public int getPreferredHeight()
	{
		if (layout == null || prefHeight > 0)
			return (prefHeight);

		return (layout.getPreferredHeight(this));
	}




	/**
	* Override of the paintForeground method. Each enabled child will have
	* its paint method called.
	*/
	public void paintForeground(Graphics g)
	{
		// Display this container's children.
		int count = getChildCount();
		for (int n = 0; n < count; n++)
		{
			Widget child = getChild(n);
			if (child != null && child.isEnabled())
			{
				// The caller's clip is saved so it can be restored after each child. clipRect()
				// intersects with this container's bounds in the current coordinates, so a child
				// cannot paint outside it.
				int clipX = g.getClipX(), clipY = g.getClipY();
				int clipW = g.getClipWidth(), clipH = g.getClipHeight();

				g.clipRect(getX(), getY(), getWidth2(), getHeight2());
				try
				{
					int tx = getX(), ty = getY();
					// Children paint relative to this container's origin. The translation is
					// undone before the clip is restored, in reverse order of setup, even if paint
					// throws.
					g.translate(tx, ty);
					try
					{
						child.paint(g);
					}
					finally
					{
						g.translate(-tx, -ty);
					}
				}
				finally
				{
					g.setClip(clipX, clipY, clipW, clipH);
				}
			}
		}
	}
	public void paintRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height)
	{

	}


	/**
	* Causes the next widget in the tree to become focused.
	* @param parent The container to search.
	* @param index The index (or predecessor) of the widget to search for the
	*		next sibling.
	* @param forward If <code>true</code>, the next widget is selected
	*		(otherwise, the previous widget is selected).
	* @return <code>true</code> if a widget was found and focused.
	*/
	private boolean navigateFocus(Container parent, int index, boolean forward)
	{
		// Loop while we have a parent container.

		find_loop:
		while (parent != null)
		{
			// Loop while we still have children.
			int count = parent.getChildCount();
			// The index is exclusive: the scan starts just past it. -1 (forward) or the child
			// count (backward) means start from the edge. Only interactive, enabled children
			// qualify. A highlighted one takes focus, and a non-highlighted container is searched
			// inside.
			if (forward == true)
			{
				// Look for the next component in the reported direction.
				for (int n = index + 1; n < count; n++)
				{
					Widget child = parent.getChild(n);
					if (child != null && child.isInteractive() && child.isEnabled())
					{
						if (child.isHighlighted())
						{
							// We found the next eligible widget in the path.
							child.requestFocus();
							return (true);
						}
						if (child instanceof Container)
						{
							// The widget may have children that need to
							// be checked as well, so handling this with
							// a nested loop is impractical.
							parent = (Container)child;
							// Setting the index to -1 makes the next pass start at child 0 of the
							// nested container.
							index = -1;
							continue find_loop;
						}
					}
				}
			}
			else
			{
				// Look for the previous component in the reported direction.
				for (int n = index - 1; n >= 0; n--)
				{
					Widget child = parent.getChild(n);
					if (child != null && child.isInteractive() && child.isEnabled())
					{
						if (child.isHighlighted())
						{
							// We found the next eligible widget in the path.
							child.requestFocus();
							return (true);
						}
						if (child instanceof Container)
						{
							// The widget may have children that need to
							// be checked as well, so handling this with
							// a nested loop is impractical.
							parent = (Container)child;
							// Setting the index to the child count makes the backward scan start
							// at the last child.
							index = parent.getChildCount();
							continue find_loop;
						}
					}
				}
			}
			// The next component not be found as a child of this container,
			// we need to traverse up the container tree.
			Container ancestor = parent.getParent();
			// At the root, one wrap is allowed. The index is reset to the root's edge and the scan
			// repeats. A second arrival here gives up and returns false.
			if (ancestor == null)
			{
				// At the top of the tree, we may need to wrap to the beginning
				// of the window somehow.
				if (++wrapAttempts > 1)
					return (false);
			}
			else
			{
				// Find our index in the ancestor's child list.
				count = ancestor.getChildCount();
				for (int n = 0; n < count; n++)
				{
					Widget child;
					if ((child = ancestor.getChild(n)) == parent)
					{
						// The scan resumes from the old parent's position in the ancestor, so its
						// later (or earlier) siblings are tried next.
						index = n;
						parent = ancestor;
						continue find_loop;
					}
				}
			}
			// Manually wrap.
			index = (forward == true ? -1 : parent.getChildCount());
		}
		return (false);
	}


	/**
	* Causes the next sibling of the given widget to become focused.
	* @param sender The widget that is currently focused.
	* @param forward If <code>true</code>, the next widget is selected
	*		(otherwise, the previous widget is selected).
	* @return <code>true</code> if a widget was found and focused.
	*/
	protected final boolean moveFocus(Widget sender, boolean forward)
	{
		// With no sender, navigation starts from whatever the topmost popup screen has focused,
		// and may start from nothing.
		if (sender == null)
		{
			// If the sender is null, use the focused widget of the
			// topmost window.
			MainCanvas canvas = MainCanvas.getInstance();
			PopupScreen window = canvas.getTopWidget();
			sender = (window == null ? null : window.focused);
		}

		// Resetting here gives each moveFocus call exactly one wrap around the tree.
		wrapAttempts = 0;

		Container parent = this;
		if (sender != null)
		{
			// A focused container is searched inside first, so its own children come before its
			// siblings.
			if (sender instanceof Container)
			{
				// If the sender is a container, navigation starts
				// inside it.
				return (navigateFocus((Container)sender,
						(forward == true ? -1 : ((Container)sender).getChildCount()),
						forward));
			}
			// If the sender has a parent, we don't want to pass the focus
			// to the sender's parent, we want to have the sender's parent
			// handle the call. This will let the parent find what is next
			// even if the parent contains distinct column groups.
			parent = sender.getParent();

			// Locate the starting index by searching the parent's
			// child list.
			int count = parent.getChildCount();
			// If the sender is not found in its parent's list, navigation returns false without
			// moving focus.
			for (int n = 0; n < count; n++)
			{
				if (parent.getChild(n) == sender)
					return (navigateFocus(parent, n, forward));
			}
			return (false);
		}
		// Without a sender, iterate starting with this container.
		return(navigateFocus(parent, -1, forward));
	}


	/**
	 * This is per-instance state shared by navigateFocus; only moveFocus resets it.
	 */
	private int wrapAttempts;

}
