package unnamed;

/**
 * <p>A panel with a title, an optional close button and a contents container.</p>
 * 
 */
public class FormPanel extends PopupScreen
{
    /**
     * <p>The close button.</p>
     * 
     */
	private CloseButtonItem closeButton = null;
	
    /**
     * <p>The title item.</p>
     * 
     */
	private LabelItem titleItem = new LabelItem();
	
	/**
     * <p>The command bar.</p>
     * 
     */
	public StatusBar menu = null;
	
	/**
     * <p>The contents panel.</p>
     * 
     */
	public Container layout2 = new Container();

	/**
	 * <p>Creates the panel with a close button.</p>
	 * 
	 */
    public FormPanel()
    {
    	// Panels have a close button by default.
    	this(true);
    }

	/**
	 * <p>Creates the panel.</p>
	 * 
	 * @param hasCloseButton True if this dialog has a close button. 
	 * 
	 */
    public FormPanel(boolean hasCloseButton)
    {
    	// set all parameters
    	fillScreen();
    	    	
    	// add title and set its values
		titleItem.showIcon = !(this instanceof FramedPanel);
		// Panels that are FramedPanel instances show no title icon.
		titleItem.setVisible(true);
		
    	// check if there is a close button
		if(hasCloseButton){
	        // close container
	        closeButton = new CloseButtonItem(this);
			closeButton.setVisible(true);
			
	        // close container
			Container container = new Container();
	        // The title and close button share one row, added before the contents.
	        container.addChild(titleItem, 5);
	        container.addChild(closeButton, 1);
	        addChild(container, 3);
		}else{
			addChild(titleItem, 3);
		}
		
		// add contents
        addChild(layout2, 5);
        // Applies theme colours once the children are in place.
        layout();
    }
    
	/**
	 * <p>Creates the panel with a close button and a preset title.</p>
	 * 
	 * @param title The window's title. 
	 * 
	 */
    public FormPanel(String title)
    {
    	this(true, title);
    }
    
	/**
	 * <p>Creates the panel with a preset title.</p>
	 * 
	 * @param hasCloseButton True if this dialog has a close button. 
	 * @param title The window's title. 
	 * 
	 */
    public FormPanel(boolean hasCloseButton, String title)
    {
    	// set all parameters
    	this(hasCloseButton);
    	
    	// set the title
        setTitle2(title);
    }
    
    /**
     * <p>Returns the widget's title.</p>
     * 
     * @return The widget's title.
     */
    public final String getTitle()
    {
        return titleItem.text;
    }

    /**
     * <p>Sets the widget's title.</p>
     * 
     * @param title The new title.
     */
    public final void setTitle2(String title)
    {
        titleItem.text = title;
        // Invalidating makes the new title get repainted.
        titleItem.invalidate();
    }
    
    /**
     * <p>Called to notify the widget to distribute its children.</p>
     * 
     */
    public void layout()
    {
        super.layout();
        
        setFillColor(Theme.mainBackground);
        if(closeButton != null){
        	closeButton.setFillColor(Theme.titleBackground);
        }
    }
    
    /**
	 * <p>Sets the menu.</p>
	 * 
	 * @param menu The menu.
	 */
	public final void setMenu(StatusBar menu)
	{
		// Removing the old bar first keeps at most one status bar among the children.
		if(this.menu != null){
			removeChild(this.menu);
		}
		
		// add child
		this.menu = menu;
		addChild(this.menu, 4);
	}
	
	 /**
	 * <p>Sets the layout manager of the contents panel.</p>
	 * 
	 * @param layout The new layout.
	 */
	public final void setLayout(Layout layout)
	{
		// Only the contents panel takes this layout. The title row keeps its own.
		layout2.setLayout(layout);
	}
	
}
