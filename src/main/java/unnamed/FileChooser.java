package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * <p>This is a File or Folder selector dialog implementation using the
 * FileConnection API.</p>
 * 
 */
public class FileChooser implements ValueCallback, ActionHandler, IndexListener, Runnable
{
	/**
     * <p>The open mode indicator.</p>
     * 
     */
	private boolean openMode = true;
	
	/**
	 * <p>The filter Extensions splitted in an array of String items.</p>
	 * 
	 */
	private String[] filterExtensions = null;
	
	/**
     * <p>The list of items, contains directories and files.</p>
     * 
     */
	private MenuPanel fileList = new MenuPanel();
	
	/**
     * <p>The file name field, to hold the name used as a save input.</p>
     * 
     */
	private TextInput nameField = new TextInput(MainCanvas.getInstance().
	getString("tit.fc.save"), 0, 128);
	
	/**
     * <p>The filter label.</p>
     * 
     */
	private TextLabel filterLabel = new TextLabel();
	
	/**
     * <p>The overwrite checkbox.</p>
     * 
     */
	private CheckBox overwriteCheck = new CheckBox(MainCanvas.getInstance().
	getString("tit.fc.open"));
	
	/**
     * <p>The new folder button.</p>
     * 
     */
	private Button newButton = new Button(MainCanvas.getInstance().
	getString("btn.new"));

	/**
     * <p>The refresh list button.</p>
     * 
     */
	private Button refreshButton = new Button(MainCanvas.getInstance().
	getString("btn.refr"));
	
	/**
     * <p>The open button.</p>
     * 
     */
	private Button openButton = new Button(MainCanvas.getInstance().
	getString("btn.open"));
	
	/**
     * <p>The save button.</p>
     * 
     */
	private Button saveButton = new Button(MainCanvas.getInstance().
	getString("btn.save"));

	
	/**
     * <p>The selected item index.</p>
     * 
     */
	private int selectedIndex = -1;
	
	/**
     * <p>The file connection.</p>
     * 
     */
	private FileConnection currentConnection = null;
	
	/**
     * <p>The current path.</p>
     * 
     */
	private String currentPath = null;
	
	/**
     * <p>The result path.</p>
     * 
     */
	private String resultPath = null;
	
	/**
     * <p>The main constructor of the class.</p>
     * 
     * @param openMode True if it is to open a file, false if it is to save a file.
     */
	public FileChooser(boolean openMode)
	{
		this.openMode = openMode;
	}
	
	/**
     * <p>Detects the parent FormPanel (if any) and sets its title.</p>
     * 
     * @param newPath The current path.
     */
	private void updatePathTitle(String newPath)
	{
		// the path
		currentPath = newPath;
		
		// the form panel 
		FormPanel fp = null;
		// Walks up from the list to the nearest FormPanel ancestor. currentPath is already updated
		// even when none is found and the title stays unchanged.
		Widget w = fileList;
		while(null != (w = w.getParent()))
		{
			if(w instanceof FormPanel)
			{
				fp = (FormPanel) w;
				break;
			}
		}
		
		if(fp == null){
			return;
		}
		// set title
		String str = currentPath;
		if(openMode == true){
			str = openButton.text + " " + str;
		}else{
			str = saveButton.text + " " + str;
		}
		fp.setTitle2(str);
	}
	
	/**
     * <p>Checks if the parameter string is a directory.</p>
     * 
     * @param file The file to evaluate.
     * 
     * @return True if the parameter string is a directory.
     */
	private static boolean isDirectory(String file)
	{
		if(file == null || file.length() <= 0){
			return false;
		}
		// A FileConnection listing marks directories with a trailing "/", and only that is tested.
		// The ".." entry therefore does not count as a directory here.
		return file.endsWith("/");
	}
	
	/**
     * <p>Checks if the parameter string is accepted by the filters.</p>
     * 
     * @param str The file to evaluate.
     * 
     * @return True if the file is accepted by the filters.
     */
	private boolean acceptFile(String str)
	{
		// check if no filter is defined, so everything is accepted
		if(filterExtensions == null || filterExtensions.length <= 0){
			return true;
		}
		
		// a null or empty string is rejected
		if(str == null || str.length() <= 0){
			return false;
		}
		
		// retrieve the extension
		int extIndex =  str.lastIndexOf('.');
		// Names with no dot, or whose only dot is the first character, are rejected. "a.TXT"
		// passes a "txt" filter because the comparison ignores case.
		if(extIndex <= 0){
			return false;
		}
		
		String strExt = str.substring(extIndex + 1);
		for(int i=0;i<filterExtensions.length;i++){
			if(strExt.equalsIgnoreCase(filterExtensions[i])){
				return true;
			}
		}
		
		// rejected
		return false;
	}
	
	/**
     * <p>Called when an action button is pressed.</p>
     * 
     * @param target The event source.
     */
	private void onActionButton(Button target)
	{
		// resultPath is set only for the open and save buttons, but the mode's button fires for
		// any target.
		if(target == openButton || target == saveButton){
			// the name
			String name;
			if(openMode == true){
				// Select an item
				if(fileList.view.selectedRow < 0){
					return;
				}
				
				// get the name
				name = fileList.getItemText(fileList.view.selectedRow, 0);
				// The ".." entry can never become a result.
				if(name.equals("..")){
					return;
				}
				
				// there is no connection open
				if(currentConnection == null){
					return;
				}
			}else{
				// there is no connection open
				if(currentConnection == null){
					return;
				}
				
				// get name
				name = nameField.getText();
				
				// the name cannot be null or empty
				if(name == null || name.length() <= 0){
					// An empty save name sets no result and moves focus back to the name field.
					nameField.requestFocus();
					return;
				}
			}
			
			// the selected value
			resultPath = currentConnection.getURL() + name;
		}
				
		// execute the button
		if(openMode == true){
			openButton.fireAction();
		}else{
			saveButton.fireAction();
		}
	}
	
	// Runnable interface public methods -------------------------------------------------
		
	/**
     * <p>Moves to the selected entry and reloads the listing.</p>
     * 
     */
	public void run()
	{
		// get the top widget
		MainCanvas canvas = MainCanvas.getInstance();
		PopupScreen top = (canvas == null? null: canvas.getTopWidget());
		if(top == null){
			return;
		}
		
		// show the top widget
		top.onShow();
		// The busy label is ended and onHide runs even on the early return above or after an
		// exception.
		try{
			// begin the busy label
			String title = top.beginBusy(0,null);
			try{
				// Rebuild the file selected
				if(selectedIndex >= 0){
					// With no connection, the list shows roots (for example "e/"), so the root
					// name is opened as a full URL.
					if(null == currentConnection){
						try {
							currentConnection = (FileConnection) Connector.open(
								"file:///" + fileList.getItemText(selectedIndex, 0));
						}catch(Throwable t){
							// ignored
						}
					}else if(selectedIndex == 0){
						// get URL
						String url = currentConnection.getURL();
						
						// remove last slash
						int index = url.lastIndexOf('/', url.length() - 2);
						if(index < 0){
							return;
						}
						
						url = url.substring(0, index + 1);
						if(url.equals("file:///")){
							currentConnection = null;
						}else{
							currentConnection.setFileConnection("..");
						}
					}else{
						// If moving the existing connection fails, a new connection is opened on
						// the current URL plus the entry name.
						try {
							currentConnection.setFileConnection(fileList.getItemText(selectedIndex, 0));
						}catch(Throwable t){
							currentConnection = (FileConnection)Connector.open(
								currentConnection.getURL()
								+ fileList.getItemText(selectedIndex, 0));
						}
					}

					// Check if the file of folder exists
					currentConnection = (currentConnection == null? null: (!currentConnection.exists()? null: currentConnection));
				}
				
				// populate 
				fileList.clearGroups();
				
				// the list
				Enumeration list;
				if(currentConnection == null){
					updatePathTitle("/");
					list = FileSystemRegistry.listRoots();
				}else{
					updatePathTitle(currentConnection.getURL());
					// ".." must be added before anything else so that it sits at index 0, which
					// both this method and onIndex rely on.
					fileList.addGroupWithItems("..", 2,null);
					list = currentConnection.list();
				}
				
				// add directories
				Vector files = new Vector();
				// Directories are added in listing order as they arrive. Files are held back so
				// they all follow the directories. The extension filter applies only to files.
				while(list.hasMoreElements()){
					// get value and detect if it is a directory
					String file = (String) list.nextElement();
					boolean directory = isDirectory(file);
					
					// add directly the directories, but keep the files
					// to add them after the directories
					if(directory == false){
						if(acceptFile(file)){
							files.addElement(file);
						}
					}else{
						// The icon index follows the addIcon order in showDialog: 0 file, 1
						// folder, 2 folder up.
						fileList.addGroupWithItems(file,
							directory? 1: 0, null);
					}
				}
				
				// add accepted files
				int count = files.size();
				for(int i =0;i<count;i++){
					fileList.addGroupWithItems((String)files.elementAt(i),
						0, null);
				}
			}catch(Throwable t){
				// Any failure is logged, and the list keeps whatever was added before it.
				Log.log(t);
			}finally{
				// end the busy label
				top.endBusy(title);
			}
		}finally{
			// hide the top widget
			top.onHide();
		}
	}
	
	// Callback interface public methods -------------------------------------------------
	
	/**
     * <p>Called before showing the dialog, to initialize everything.</p>
     * 
     * @param source The event source.
     */
	public final void accept(Object source)
	{
		try{
			// Any failure to open the start path leaves the connection null, and the roots are
			// listed.
			currentConnection = (FileConnection) Connector.open(currentPath);
		}catch(Throwable t){
			currentConnection = null;
		}
		
		// Check if the file of folder exists
		currentConnection = (currentConnection == null? null: (!currentConnection.exists()? null: currentConnection));
		
		// populate the root
		new Thread(this).start();
	}
	
	// ActionHandler interface public methods --------------------------------------------
	
	/**
     * <p>Called when an action is performed.</p>
     * 
     * @param command The event source.
     */
	public final void onAction(Object command)
	{
		if(command == newButton){
			// get name
			String name = Dialog.input(MainCanvas.getInstance().
			getString("str.newfldr"), 0, 64, null);
			
			// Check if name is valid
			if(name != null && name.length() > 0){
				
				boolean dir = false;
				try{
					// At the root listing there is no connection, so this throws, the outer catch
					// runs, and no folder is created.
					FileConnection con = (FileConnection)Connector.open(
						currentConnection.getURL() + name);
					try {
						// create directory
						con.mkdir();
						// The trailing "/" makes the new entry count as a directory. It is
						// appended to the list without reloading.
						name +=  "/";
						dir = true;
					}catch(Throwable t){
						// do nothing
					}
				}catch(Throwable t){
					dir = false;
				}
				if(dir){
					fileList.addGroupWithItems(name, 1, null);
				}
				return;
			}
		}else if(command == refreshButton){
			// select nothing
			selectedIndex = -1;
			
			// reload items
			new Thread(this).start();
		}
	}
	
	// IndexListener interface public methods --------------------------------------------
	
	/**
     * <p>Called when the index of a menu changed.</p>
     * 
     * @param indexWidget The changed menu item.
     * @param index The new index.
     */
	public final void onIndex(Object indexWidget, int index)
	{
		// Some another thing
		if(indexWidget != fileList){
			return;
		}
		
		// Index 0 and directory entries navigate. Other entries are files.
		if(index != 0 && !isDirectory(fileList.getItemText(index, 0))){
			if(openMode){
				// In open mode, choosing a file acts as pressing the open button.
				onActionButton(openButton);
				return;
			}
			// In save mode, the file name is copied only when both the name field and the filter
			// label are enabled. Otherwise nothing happens.
			if(nameField.isEnabled() && filterLabel.isEnabled()){
				nameField.setText(fileList.getItemText(index, 0));
				return;
			}
		}else{
			// reload path
			selectedIndex = index;
			new Thread(this).start();			
		}
	}
	
	// private static FileResult showDialog() -------------------------------------------
	
    /**
	 * <p>Displays a file dialog for selecting a file on the file system.</p>
	 *
	 * @param open True if a file is to be opened, false if a file is to be saved.
	 * @param currentPath The path to the directory the file chooser dialog will start in,
	 * such as "file:///example/" or "/" to fetch root. Use null or an empty file path to
	 * open the first available file system root.
	 * @param filterExtensions The filter extensions to use to filter file items displayed
	 * in the file chooser dialog, separated by commas. For example, <tt>txt,rtf</tt> to
	 * filter text and RTF documents. A null or empty string will show all file types.
	 * @param defaultName The suggested file to use as an initial suggestion to the
	 * user in the file chooser dialog. Use null or an empty filename to not set
	 * a suggested filename.
	 * @param showOverwriteConfirmation True if the overwrite checkbox is to be enabled
	 * when saving, false to not enable it.
	 *
	 * @return A FileResult object holding information about the user's file selection,
	 * or null if the dialog was cancelled.
	 */
	private static FileResult showDialog(boolean open, String currentPath, String filterExtensions,
	String defaultName, boolean showOverwriteConfirmation)
	{
		FileChooser chooser;
		String newName;
		boolean exist;
		// The whole dialog is rebuilt on each pass. It repeats while the chosen name exists and
		// overwriting is not confirmed.
		do{
			// prepare interface
			chooser = new FileChooser(open);
			Container tmp = new Container();
			chooser.newButton.listener = chooser;
			chooser.refreshButton.listener = chooser;
			
			// Add icons
			chooser.fileList.addIcon(Theme.fileImage);  
			chooser.fileList.addIcon(Theme.folderImage);
			chooser.fileList.addIcon(Theme.folderUpImage);

			// Add the "?" entry
			chooser.fileList.addTextWithValue("?", 1, 0.9999);
			chooser.fileList.model.setEnabled(false);
			
			// Add listener
			chooser.fileList.addListener(chooser);
			
			// Add the add directory button
			Container panel = new Container();
			panel.setLayout(new BoxLayout(2, 3, 0));
			panel.addChild(chooser.newButton, -1);
			panel.addChild(chooser.refreshButton, -1);
			
			// the right 
			Container optionsBar = new Container();
			optionsBar.addChild(chooser.overwriteCheck, 5);
			optionsBar.addChild(panel, 1);
			
			// the left 
			panel = new Container();
			panel.setVisible(false);
			// The filter label stays disabled unless a non-empty filter string is given.
			chooser.filterLabel.setEnabled(false);
			panel.addChild(chooser.filterLabel, 5);
			panel.addChild(optionsBar, 4);
			
			// put the file list in a container
			Container bar = new Container();
			bar.addChild(new SizedItem(0,1000), 2);
			bar.addChild(chooser.fileList, 5);
			tmp.addChild(bar, 5);
			
			// Add filter creation option
			if(chooser.openMode){
				tmp.addChild(panel, 4);
			}else{
				// name field and filter
				bar = new Container();
				bar.addChild(chooser.nameField, 3);
				bar.addChild(panel, 5);
				
				// add to panel
				tmp.addChild(bar, 4);
			}
			
			// set filter
			if(filterExtensions != null && filterExtensions.length() > 0){
				chooser.filterLabel.setText(filterExtensions);
			
				// prepare the filter
				if(filterExtensions == null || filterExtensions.length() <= 0){
					chooser.filterExtensions = null;
					chooser.filterLabel.setEnabled(false);
				}else{
					// "txt,rtf" becomes {"txt", "rtf"}.
					chooser.filterExtensions = TextUtil.splitString(filterExtensions, ",");
					chooser.filterLabel.setEnabled(true);
				}
			}
			
			// set path
			chooser.currentPath = currentPath;
			
			// defaults
			chooser.nameField.setText(defaultName);
			// The name field is enabled only with a non-empty default name. A disabled field skips
			// the existence check and the name suffix.
			chooser.nameField.setEnabled(defaultName != null && defaultName.length() > 0);
			// The overwrite checkbox is enabled only when saving and requested.
			chooser.overwriteCheck.setEnabled(open? false: showOverwriteConfirmation);
					
			// Prepare buttons
			Button[] buttons = new Button[2];
			buttons[0] = (open == true? chooser.openButton: chooser.saveButton);
			buttons[1] = new Button(MainCanvas.getInstance().getString("btn.cancel"));
			// Cancel is the default button, and finishing on it returns null below.
			Button defaultButton = buttons[1];
			String title = buttons[0].text;
			
			// create the dialog
			Dialog dialog = new Dialog(false);
			dialog.setTitle2(title);
			
			// Add the chooser
			dialog.layout2.removeAllChildren();
			dialog.layout2.addChild(tmp, 5);
			
			// prepare panel
			panel = new Container();
			panel.setLayout(new BoxLayout(3));
			
			// add buttons
			dialog.defaultButton = defaultButton;
			defaultButton.listener = dialog;
			for(int i=0;i<buttons.length;i++){
				buttons[i].listener = dialog;
				panel.addChild(buttons[i],-1);
			}	
			dialog.addChild(panel, 4);
			
			// show the dialog
			Dialog.display(dialog);
			
			// Invoke the callback
			if(chooser != null){
				// This runs after the dialog is displayed, so the chooser widgets are already
				// inside it when the listing thread starts.
				chooser.accept(tmp);
			}
					
			// wait for the user to select the file
			dialog.showAndWait();
			
			// check if cancel is called
			if(defaultButton == dialog.result){
				return null;
			}
			
			// Result file
			chooser.onActionButton(buttons[0]);
			
			// check if a name is taken
			newName = chooser.nameField.getText();
			if(!chooser.nameField.isEnabled() || newName == null || newName.length() <= 0){
				break;
			}
			
			// check if already exist
			exist = false;
			// The check is against the entries currently listed, ignoring case. Folders carry a
			// trailing "/", so "docs" does not match "docs/".
			for(int i=chooser.fileList.getGroupCount() - 1; i >= 0; i--){
				if(newName.equalsIgnoreCase(chooser.fileList.getItemText(i, 0))){
					// found
					exist = true;
					break;
				}
			}
			
			// show the dialog again unless the name is free or overwriting is confirmed
		}while(exist &&
			Dialog.showConfirm(TextUtil.replaceAll(
			MainCanvas.getInstance().getString("tit.fc.exist"),
			"@name@", newName), false) != 1);
		
		// create result
		FileResult result = new FileResult();
		
		// set the base path needed
		String resultPath = (open? chooser.resultPath: chooser.currentPath);
		if(resultPath != null){
			if(resultPath.endsWith("/") || resultPath.endsWith("\\")){
				resultPath = resultPath.substring(0, resultPath.length() - 1);
			}
		}
		result.path = resultPath;
		
		// add extra name if any
		if(chooser.nameField.isEnabled() &&
			newName != null && newName.length() > 0){
			resultPath += "/" + newName;
		}
		result.fullPath = resultPath;
		
		// confirmed
		result.confirmed = (chooser.overwriteCheck.isEnabled() &&
			chooser.overwriteCheck.checked);
		
		// result
		return result;
	}

	// public static String selectFile() -------------------------------------------------
	
    /**
     * <p>Displays a file dialog for selecting a single file on the file system.</p>
     *
     * @param currentPath The path to the directory the file chooser dialog will start in,
     * such as "file:///example/" or "/" to fetch root. Use null or an empty file path to
     * open the first available file system root.
     * @param filterExtensions The filter extensions to use to filter file items displayed
     * in the file chooser dialog, separated by commas. For example, <tt>txt,rtf</tt> to
     * filter text and RTF documents. A null or empty string will show all file types.
     *
     * @return The file path selected by the user, or null if a file was not chosen.
     */
	public static String selectFile(String currentPath, String filterExtensions)
	{
		// return the file
		FileResult result = showDialog(true, currentPath,
			filterExtensions, null, false);
		// In open mode this is the chosen entry's URL without a trailing separator.
		return (result == null? null: result.path);
	}
	
	// public static FileResult chooseFileDetailed() -------------------------------------
	
    /**
	 * <p>Displays a file dialog for saving a file on the file system.</p>
	 *
	 * @param currentPath The path to the directory the file chooser dialog will start in,
	 * such as "file:///example/" or "/" to fetch root. Use null or an empty file path to
	 * open the first available file system root.
	 * @param filterExtensions The filter extensions to use to filter file items displayed
	 * in the file chooser dialog, separated by commas. For example, <tt>txt,rtf</tt> to
	 * filter text and RTF documents. A null or empty string uses the extension of the
	 * suggested file name, if any.
	 * @param suggestedFileName The suggested file to use as an initial suggestion to the
	 * user in the file chooser dialog. For example, if a filename "unnamed.dat" is passed
	 * then when the file chooser UI is presented, "unnamed.dat" is
	 * shown as the default filename to the user. Use null or an empty filename to not set
	 * a suggested filename.
	 * @param showOverwriteConfirmation True if the overwrite checkbox is to be enabled,
	 * false to not enable it.
	 *
	 * @return A FileResult object holding information about the user's file selection,
	 * or null if the dialog was cancelled.
	 */
	public static FileResult chooseFileDetailed(String currentPath, String filterExtensions,
	String suggestedFileName, boolean showOverwriteConfirmation)
	{
		// prepare the suggested file name
		suggestedFileName = TextUtil.urlDecode(suggestedFileName, null);
		
		// check the filter is null
		int extIndex;
		// The name is decoded before use. With no filter, the suggested name's extension becomes
		// the filter, so "report.pdf" gives "pdf". Names with no dot, or with only a leading dot,
		// leave the filter empty.
		if((filterExtensions == null || filterExtensions.length() <= 0) &&
			(suggestedFileName != null && suggestedFileName.length() > 0) &&
			(extIndex = suggestedFileName.lastIndexOf('.')) > 0){
			filterExtensions = suggestedFileName.substring(extIndex + 1);
		}
		
		// return the saved file
		return showDialog(false, currentPath,
			filterExtensions, suggestedFileName, showOverwriteConfirmation);
	}
}
