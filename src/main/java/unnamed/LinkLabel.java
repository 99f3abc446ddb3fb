package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * <p>A text label that notifies a handler when it is activated by a key
 * or the pointer.</p>
 * 
 */
public final class LinkLabel extends TextLabel
{
	/**
     * <p>The value a click reports; at first the text given at construction.</p>
     * 
     */
	public String value = null;
	
    /**
     * <p>The pending key indicator.</p>
     * 
     */
	private boolean pendingKey = false;
	
    /**
     * <p>The handler to be notified.</p>
     * 
     */
	public ActionHandler listener = null;

	/**
	 * <p>The default constructor.</p>
     * 
     * @param defaultText The text to show.
     */
	public LinkLabel(String defaultText)
	{
		// Construct widget
		super(defaultText);
		
		// set parameters
		value = defaultText;
		
		setVisible(false);
		setHighlighted(true);
		setBorderColor(RgbColor.BLUE);
	}

	/**
	 * <p>Invoked when a key state changes.</p>
     * 
	 * @param keycode The key code representing the key.
	 * @param state The key state.
	 */
	public final void keyStateChanged(int keycode, boolean state)
	{
		// Marks that a key state change reached this widget, so only a keyPressed following one
		// can fire.
		pendingKey = true;
		super.keyStateChanged(keycode, state);
	}

	/**
     * <p>This method perform the key press action.</p>
     * 
     * @param keyCode Key code of the key that changed state.
	 */
	public final void keyPressed(int keyCode)
	{
		// super method
		super.keyPressed(keyCode);
		
		// fire only if pending to answer keys
		if(listener != null && pendingKey && Canvas.FIRE == SyncWaiter.mapKeyToAction(keyCode)){
			listener.onAction(this);
		}
		// Cleared after every press, so each state change allows at most one action.
		pendingKey = false;
	}
	
    /**
     * <p>Invoked when a pointer button is released.</p>
     *
     * @param x The x position of the pointer that was released.
     * @param y The y position of the pointer that was released.
     */
	public final void pointerReleased(int x, int y)
	{
        // Tested before the superclass handles the release, using the pressed state as it was.
        if(pressed && !moved && listener != null){
			listener.onAction(this);
		}
		super.pointerReleased(x, y);
	}
}
