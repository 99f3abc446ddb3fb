/*
 * Holds the look of the UI as public static images, colours, fonts and layout numbers that
 * components read directly. load fills all of them in one pass: it parses an INI property table
 * when resource bytes and a stream are both given, points the ThemeTable store at it, resolves
 * each entry with a fallback colour, style spec or bundled image path, then drops the table and
 * asks MainCanvas to repaint everything. Fonts come from the store's style cache, so one TextFont
 * object can back several fields, and setFontSize later resizes those shared objects in place
 * instead of reassigning fields.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The private store is shared by load, loadImages and setFontSize; its property table is present
 * only while load runs, so lookups at any other time return the supplied defaults.
 */
public final class Theme {
	
	/*=====================================================================================*
	 * Default store instance and default font
	 *=====================================================================================*/

	private static ThemeTable store = new ThemeTable();
	
	/* icon images */
	
	public static Picture infoImage = null;
	/**
	 * Icon pictures stay null until load runs, and remain null when neither the configured file
	 * nor the default file can be loaded.
	 */
	public static Picture warnImage = null;
	public static Picture errorImage = null;
	public static Picture questionImage = null;
	
	public static Picture fileImage = null;
	public static Picture folderImage = null;
	public static Picture folderUpImage = null;
	
	public static Picture prevImage = null;
	public static Picture nextImage = null;
	public static Picture prev2Image = null;
	public static Picture next2Image = null;
	public static Picture todayImage = null;
	
	public static Picture expandImage = null;
	public static Picture collapsedImage = null;
	
	public static Picture checkOnImage = null;
	public static Picture checkOffImage = null;
	public static Picture radioOnImage = null;
	public static Picture radioOffImage = null;

	/* default font */
	
	public static TextFont defaultFont = store.getStyle(null, null);
	
	/* busy animation frames */
	
	public static Image[] busyImages = null;

	/*
	 * common components
	 */

	public static RgbColor mainBackground = null;
	/**
	 * Component colours and fonts are null until load, then hold what the store resolves for each
	 * key: a configured value, or else the fallback given in load.
	 */
	public static RgbColor disabledBackground = null;
	public static RgbColor focusedForeground = null;
	public static RgbColor desktopBackground = null;
	public static RgbColor titleBackground = null;
	public static RgbColor titleForeground = null;
	public static TextFont titleFont = null;
	/**
	 * Stays 0 until load, which falls back to -1 when Title.inLayout is unset or not a number.
	 */
	public static int titleLayout = 0;
	public static Picture titleImage = null;
	public static RgbColor titleBackgroundX = null;
	public static RgbColor titleForegroundX = null;
	
	public static RgbColor buttonBackground = null;
	public static RgbColor buttonForeground;
	public static RgbColor buttonBorder = null;
	public static RgbColor buttonDownBackground = null;
	public static TextFont buttonFont = null;

	public static RgbColor checkBoxBackground = null;
	public static RgbColor checkBoxForeground = null;
	public static TextFont checkBoxFont = null;
	public static RgbColor comboBoxBackground = null;
	public static RgbColor comboBoxArrowBackground = null;
	public static RgbColor comboBoxBorder = null;
	public static RgbColor comboBoxWindowBackground = null;
	public static RgbColor comboBoxForeground = null;
	public static RgbColor comboBoxSelBackground = null;
	public static TextFont comboBoxFont = null;
	
	public static RgbColor containerBackground = null;
	
	public static RgbColor datePickerBackground = null;
	public static RgbColor datePickerForeground = null;
	public static RgbColor datePickerGridForeground = null;
	public static RgbColor datePickerInForeground = null;
	public static RgbColor datePickerOutForeground = null;
	public static RgbColor datePickerSelBackground = null;
	public static RgbColor datePickerBarBackground = null;
	public static RgbColor datePickerHeadBackground = null;
	public static RgbColor datePickerHeadForeground = null;
	public static TextFont datePickerHeadFont = null;
	public static TextFont datePickerBodyFont = null;
	
	public static RgbColor groupViewBackground = null;
	public static RgbColor groupViewSelBackground = null;
	public static RgbColor groupViewCatgForeground = null;
	public static RgbColor groupViewItemForeground = null;
	public static RgbColor groupViewCatgBackground = null;
	public static TextFont groupViewCatgFont = null;
	public static TextFont groupViewItemFont = null;
	
	public static RgbColor headerBackground = null;
	public static RgbColor headerForeground = null;
	public static RgbColor headerBorder = null;
	public static TextFont headerFont = null;
	
	public static RgbColor iconListBackground = null;
	public static RgbColor iconListForeground = null;
	public static RgbColor iconListSelBackground = null;
	public static TextFont iconListFont = null;
	public static Picture iconListImage = null;
	/**
	 * Stays 0 until load, which uses 2 when IconList.ly is unset or not numeric.
	 */
	public static int iconListLayout = 0;

	public static RgbColor labelBackground = null;
	public static RgbColor labelForeground = null;
	public static TextFont labelFont = null;
	
	public static RgbColor listViewBackground = null;
	public static RgbColor listViewForeground = null;
	public static RgbColor listViewBorder = null;
	public static RgbColor listViewHoverBackground = null;
	public static TextFont listViewFont = null;
	
	public static RgbColor menuBackground = null;
	public static RgbColor menuForeground = null;
	public static TextFont menuFont = null;
	public static RgbColor menuItemBackground = null;
	public static RgbColor menuItemForeground = null;
	public static TextFont menuItemFont = null;
	
	public static RgbColor progressBackground = null;
	public static RgbColor progressIndicatorBackground = null;
	public static RgbColor progressForeground = null;
	public static TextFont progressFont = null;
	
	public static RgbColor radioButtonBackground = null;
	public static RgbColor radioButtonForeground = null;
	public static TextFont radioButtonFont = null;

	public static RgbColor richViewForeground = null;
	public static TextFont richViewFont = null;

	public static RgbColor scrollBarBackground = null;
	public static RgbColor scrollBarForeground = null;
	public static RgbColor scrollPaneBackground = null;
	
	public static RgbColor tabbedPaneBackground = null;
	public static RgbColor tabbedPaneForeground = null;
	public static RgbColor tabbedPaneBorder = null;
	public static RgbColor tabbedPaneHighlight = null;
	public static TextFont tabbedPaneFont = null;
	
	public static RgbColor textComponentBackground = null;
	public static RgbColor textComponentForeground = null;
	public static RgbColor textComponentBorder = null;
	public static TextFont textComponentFont = null;

	/*=====================================================================================*
	 * Startup theme
	 *=====================================================================================*/

	/**
	 * Splits a strip image into frames; the frame size comes from the file name suffix (e.g. -32x32).
	 */
	private static Image[] loadImages(String $key, String $defaultURL, byte[] $resData) {
		// The frame size is parsed from this path, so a configured strip needs the same -WxH
		// suffix in its file name.
		String url = store.getProperty($key, $defaultURL);
		
		Picture im = store.getImage($key, $defaultURL, $resData);
		
		if (url == null || url.length() == 0 || im == null)
			return null;
		
		// Worked through with /res/wait-32x32.png: the text after the last dash is 32x32.png,
		// cutting at the first dot leaves 32x32, and splitting on x gives w 32 and h 32.
		int sep = url.lastIndexOf('-');
		
		url = url.substring(sep + 1);
		sep = url.indexOf('.');
		
		String[] s = TextUtil.splitByChar(url.substring(0, sep), 'x');

		int w = Integer.parseInt(s[0]);
		int h = Integer.parseInt(s[1]);
		
		Image[] f;
		int x = 0, y = 0;
		
		// When the frame width equals the strip width the frames are stacked vertically, so a
		// 32x256 strip yields 256 / 32 = 8 frames; otherwise they run horizontally and the count
		// is width / w. A remainder smaller than one frame is dropped by integer division.
		if (w == im.getWidth()) {
			f = new Image[im.getHeight() / h];
		} else {
			f = new Image[im.getWidth() / w];
		}
		
		// x or y advances by one frame per step along the axis chosen above, so frame i starts at
		// i * w or i * h.
		for (int i = 0; i < f.length; i++) {
			f[i] = im.getSubImage(x, y, w, h).getImage();
			if (w == im.getWidth()) {
				y += h;
			} else {
				x += w;
			}
		}
		
		return f;
	}

	/*=====================================================================================*
	 * Theme functions
	 *=====================================================================================*/

	public static void setFontSize(int $value) {
		// Setting the same size again does nothing, so repeated calls neither rebuild fonts nor
		// repaint.
		if ($value != store.fontSize) {
			
			// Stored before the loop so fonts parsed later by getStyle are built with the new size
			// as well.
			store.fontSize = $value;
			
			/* flush cached font */
			
			for (Enumeration e = store.styleCache.keys(); e.hasMoreElements();) {
				
				// Cache keys are style specs such as "s:p" or "m:b". Each cached TextFont is
				// rebuilt in place with setFont, so objects already held in Theme fields pick up
				// the new size without being reassigned.
				String key = (String)e.nextElement();
				TextFont font = (TextFont)store.styleCache.get(key);

				if (key == null || font == null)
					continue;
				
				// x[0] selects the face and x[1] the style letters, decoded by the same ThemeTable
				// parsers getStyle uses, so a rebuilt font keeps the face and style it was first
				// created with.
				String[] x = TextUtil.splitString(key, ":");
				
				if (x == null || x.length < 2)
					continue;
				
				font.setFont(
					ThemeTable.parseKind(x[0]), 
					ThemeTable.parseStyleFlags(x[1]),
					store.fontSize
					);
			}
			
			/* force redraw all */
			
			MainCanvas.getInstance().updateAll();
		}
	}
	
	/**
	 * Each call rebuilds every field; when either argument is null the property table stays empty,
	 * so every entry takes its fallback value or bundled path.
	 */
	public static void load(byte[] $resBytes, InputStream $resStream) {

		Hashtable prop = new Hashtable();

		// Both inputs are needed to read overrides: the stream supplies the INI text, while
		// $resBytes is passed on to every image lookup.
		if ($resBytes != null && $resStream != null) {
			IniReader rd = new IniReader();
			rd.source = $resStream;
			rd.load(prop);
		}
		
		// Must be set before any getter below runs, because getProperty reads this table and
		// returns the default while it is null.
		store.properties = prop;

		/*--------------------------------------------------------------------------*
		 * Bitmap and fonts
		 *--------------------------------------------------------------------------*/
		
		store.getProperty("Theme.name", "Theme?");
		
		// Each image key may name a path in the INI; if that file fails to load,
		// ThemeTable.getImage retries the default path given here.
		infoImage = store.getImage("Images.info", "/res/s/info.png", $resBytes);
		warnImage = store.getImage("Images.warn", "/res/s/warn.png", $resBytes);
		errorImage = store.getImage("Images.eror", "/res/s/eror.png", $resBytes);
		questionImage = store.getImage("Images.qust", "/res/s/qust.png", $resBytes);

		fileImage = store.getImage("Images.file", "/res/s/file.png", $resBytes);
		folderImage = store.getImage("Images.folder", "/res/s/folder.png", $resBytes);
		folderUpImage = store.getImage("Images.folderup", "/res/s/folderup.png", $resBytes);
		
		prevImage = store.getImage("Images.prev", "/res/s/prev.png", $resBytes);
		nextImage = store.getImage("Images.next", "/res/s/next.png", $resBytes);
		prev2Image = store.getImage("Images.prev2", "/res/s/prev2.png", $resBytes);
		next2Image = store.getImage("Images.next2", "/res/s/next2.png", $resBytes);
		todayImage = store.getImage("Images.today", "/res/s/today.png", $resBytes);
		
		expandImage = store.getImage("Images.expand", "/res/s/exp_on.png", $resBytes);
		collapsedImage = store.getImage("Images.collapsed", "/res/s/exp_off.png", $resBytes);

		checkOnImage = store.getImage("Images.check_on", "/res/s/ckb_on.png", $resBytes);
		checkOffImage = store.getImage("Images.check_off", "/res/s/ckb_off.png", $resBytes);
		radioOnImage = store.getImage("Images.radio_on", "/res/s/rad_on.png", $resBytes);
		radioOffImage = store.getImage("Images.radio_off", "/res/s/rad_off.png", $resBytes);

		// "s:p" is seeded in the style cache, so this returns the same TextFont object every time,
		// the one setFontSize also updates.
		defaultFont = store.getStyle(null, "s:p");
		
		try {
			// Caught so that a frame-size suffix that does not parse leaves busyImages as it was
			// instead of aborting the rest of the theme; a strip that cannot be loaded gives null
			// without throwing.
			busyImages = Theme.loadImages("Main.imBusy", "/res/wait-32x32.png", $resBytes);
		} catch (Throwable th) {
		}

		/*--------------------------------------------------------------------------*
		 * common components
		 *--------------------------------------------------------------------------*/

		mainBackground = store.getColor("Main.bgMain", 0xFFFFFF);
		// Colour keys are Section.name; the int is the fallback handed to the colour parser when
		// the property is unset or empty.
		disabledBackground = store.getColor("Main.bgDisable", 0xA0A0A0);
		focusedForeground = store.getColor("Main.fgFocused", 0x88CCCC);
		desktopBackground = store.getColor("Main.bgDesktop", 0x5F5F5F);
		titleBackground = store.getColor("Title.bg", 0x336633);
		titleForeground = store.getColor("Title.fg", 0xFFFFFF);
		// Style specs are face:style, here the system face in bold; a Title.fn property replaces
		// the spec, and equal specs share one cached TextFont.
		titleFont = store.getStyle("Title.fn", "s:b");
		titleLayout = store.getInt("Title.inLayout", -1);
		titleImage = store.getImage("Title.im", "/res/title.png", $resBytes);
		titleBackgroundX = store.getColor("Title.bgX", 0x66CC66);
		titleForegroundX = store.getColor("Title.fgX", 0xAD0000);
		
		buttonBackground = store.getColor("Button.bg", 0x66CC66);
		buttonForeground = store.getColor("Button.fg", 0x000000);
		buttonBorder = store.getColor("Button.bgBorder", 0x88CC88);
		buttonDownBackground = store.getColor("Button.bgDown", 0x55BB55);
		// With no Button.fn override this returns the very object stored in defaultFont, so a
		// font-size change affects both together.
		buttonFont = store.getStyle("Button.fn", "s:p");

		checkBoxBackground = store.getColor("CheckBox.bg", 0xFFFFFF);
		checkBoxForeground = store.getColor("CheckBox.fg", 0x000000);
		// A null spec means only a CheckBox.fn property can choose a style here; the other
		// null-spec font lookups below work the same way.
		checkBoxFont = store.getStyle("CheckBox.fn", null);

		comboBoxBackground = store.getColor("ComboBox.bg", 0xFFFFFF);
		comboBoxArrowBackground = store.getColor("ComboBox.bgArrow", 0xFFFFFF);
		comboBoxBorder = store.getColor("ComboBox.bgBorder", 0x66CC66);
		comboBoxWindowBackground = store.getColor("ComboBox.bgWindow", 0xFFFFFF);
		comboBoxForeground = store.getColor("ComboBox.fg", 0x000000);
		comboBoxSelBackground = store.getColor("ComboBox.bgSel", 0x88EE88);
		comboBoxFont = store.getStyle("ComboBox.fn", null);
		
		containerBackground = store.getColor("Container.bg", 0x88EE88);

		datePickerBackground = store.getColor("DatePicker.bg", 0x88EE88);
		datePickerForeground = store.getColor("DatePicker.fg", 0x000000);
		datePickerGridForeground = store.getColor("DatePicker.fgGrid", 0x66CC66);
		datePickerInForeground = store.getColor("DatePicker.fgIn", 0x000000);
		datePickerOutForeground = store.getColor("DatePicker.fgOut", 0x505050);
		datePickerSelBackground = store.getColor("DatePicker.bgSel", 0x339933);
		datePickerBarBackground = store.getColor("DatePicker.bgBar", 0x88EE88);
		datePickerHeadBackground = store.getColor("DatePicker.bgHead", 0x66CC66);
		datePickerHeadForeground = store.getColor("DatePicker.fgHead", 0x000000);
		datePickerHeadFont = store.getStyle("DatePicker.fnHead", null);
		datePickerBodyFont = store.getStyle("DatePicker.fnBody", null);

		groupViewBackground = store.getColor("GroupView.bg", 0xFFFFFF);
		groupViewSelBackground = store.getColor("GroupView.bgSel", 0x88EE88);
		groupViewCatgForeground = store.getColor("GroupView.fgCatg", 0x000000);
		groupViewItemForeground = store.getColor("GroupView.fgItem", 0x000000);
		groupViewCatgBackground = store.getColor("GroupView.bgCatg", 0x66CC66);
		// m:b is the monospace face in bold, built once at the current font size and then cached
		// for any later m:b lookup.
		groupViewCatgFont = store.getStyle("GroupView.fnCatg", "m:b");
		groupViewItemFont = store.getStyle("GroupView.fnItem", null);

		headerBackground = store.getColor("Header.bg", 0x66CC66);
		headerForeground = store.getColor("Header.fg", 0x111111);
		headerBorder = store.getColor("Header.bgBorder", 0x88CC88);
		headerFont = store.getStyle("Header.fn", "s:b");

		iconListBackground = store.getColor("IconList.bg", 0x88EE88);
		iconListForeground = store.getColor("IconList.fg", 0x000000);
		iconListSelBackground = store.getColor("IconList.bgSelected", 0x88CCCC);
		iconListFont = store.getStyle("IconList.fn", null);
		iconListImage = store.getImage("IconList.im", "/res/bg.png", $resBytes);
		iconListLayout = store.getInt("IconList.ly", 2);
		
		labelBackground = store.getColor("Label.bg", 0x88EE88);
		labelForeground = store.getColor("Label.fg", 0x000000);
		labelFont = store.getStyle("Label.fn", null);

		listViewBackground = store.getColor("ListView.bg", 0xFFFFFF);
		listViewForeground = store.getColor("ListView.fg", 0x000000);
		listViewBorder = store.getColor("ListView.bgBorder", 0x88CC88);
		listViewHoverBackground = store.getColor("ListView.bgHover", 0xC0C0C0);
		listViewFont = store.getStyle("ListView.fn", null);

		menuBackground = store.getColor("Menu.bg", 0x336633);
		menuForeground = store.getColor("Menu.fg", 0xFFFFFF);
		menuFont = store.getStyle("Menu.fn", null);
		
		menuItemBackground = store.getColor("MenuItem.bg", 0x88EE88);
		menuItemForeground = store.getColor("MenuItem.fg", 0x000000);
		menuItemFont = store.getStyle("MenuItem.fn", null);

		progressBackground = store.getColor("Progress.bg", 0x66CC66);
		progressIndicatorBackground = store.getColor("Progress.bgIndicator", 0x88EE88);
		progressForeground = store.getColor("Progress.fg", 0x000000);
		progressFont = store.getStyle("Progress.fn", null);
		
		radioButtonBackground = store.getColor("RadioButton.bg", 0xFFFFFF);
		radioButtonForeground = store.getColor("RadioButton.fg", 0x000000);
		radioButtonFont = store.getStyle("RadioButton.fn", null);

		store.getColor("RichView.bg", 0xFFFFFF);
		richViewForeground = store.getColor("RichView.fg", 0x000000);
		richViewFont = store.getStyle("RichView.fn", null);
		
		scrollBarBackground = store.getColor("ScrollBar.bg", 0xD0D0D0);
		scrollBarForeground = store.getColor("ScrollBar.fg", 0x336633);
		scrollPaneBackground = store.getColor("ScrollPane.bg", 0x88EE88);

		tabbedPaneBackground = store.getColor("TabbedPane.bg", 0x66CC66);
		tabbedPaneForeground = store.getColor("TabbedPane.fg", 0x000000);
		tabbedPaneBorder = store.getColor("TabbedPane.bgBorder", 0x88CC88);
		tabbedPaneHighlight = store.getColor("TabbedPane.bgHighLight", 0x88CCCC);
		tabbedPaneFont = store.getStyle("TabbedPane.fn", null);

		textComponentBackground = store.getColor("TextComponent.bg", 0xFFFFFF);
		textComponentForeground = store.getColor("TextComponent.fg", 0x000000);
		textComponentBorder = store.getColor("TextComponent.bgBorder", 0x88CC88);
		// After this last lookup load discards the property table and repaints through MainCanvas,
		// so any store lookup made later sees only fallbacks.
		textComponentFont = store.getStyle("TextComponent.fn", null);
		
		/*--------------------------------------------------------------------------*
		 * finish for this time
		 *--------------------------------------------------------------------------*/
		
		store.properties = null;
		
		/* force redraw all for UI color changed */
		
		MainCanvas.getInstance().updateAll();
	}
}
