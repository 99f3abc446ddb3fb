/*
 * Builds an about screen and fills it in the background. The constructor titles the form, adds a
 * page view, puts a back button in a status bar that reports to this object, and then starts a
 * thread that runs run(). run() appends images, text lines, separators and a legal text chosen by
 * locale, all inside a busy state. onAction closes the window.
 */
package unnamed;

public class AboutWindow extends FormPanel implements ActionHandler, Runnable
{
	private PageView panel = new PageView();
	private ListItem2 backButton;

	public AboutWindow()
	{
		super(ConfigReader.getString("WndAbout", "name"));
		this.backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));
		layout2.addChild(panel, 5);
		StatusBar sb = new StatusBar();
		sb.setRightItem(backButton);
		sb.setCallback(this);
		setMenu(sb);
		new Thread(this).start();
	}

	public void run()
	{
		// The token from beginBusy is handed to endBusy in the finally block, so the busy state
		// ends even when loading fails.
		String task = beginBusy(0, null);
		try
		{
			panel.appendImageDefault(Picture.loadFile("/res/EBUSv3.png"), 0);
			panel.appendTextWithColor(ConfigReader.getString("WndMain", "name"), RgbColor.BLACK, 0);
			panel.appendTextWithColor(ScriptEnvironment.version, RgbColor.BLACK, 0);
			panel.appendTextWithColor("(2011/01/09 16:08:47)", RgbColor.BLACK, 0);
			panel.appendLine(0.65, RgbColor.GRAY, 0);
			panel.appendBreak();
			panel.appendImageDefault(Picture.loadFile("/res/PD.png"), 0);
			panel.appendTextWithColor(ConfigReader.getString("WndAbout", "p.copy"), RgbColor.BLACK, 0);
			panel.appendLine(0.85, RgbColor.GRAY, 0);
			panel.appendBreak();
			panel.appendTextWithColor(ConfigReader.getString("WndAbout", "p.lega"), RgbColor.BLUE, 0);
			MemoryStream ms;
			String locl = ConfigReader.getString(Screens.languageSection, "locale");
			// A missing locale, or any locale not starting with "zh", selects the English legal
			// text; "zh-TW" still gets the Chinese file.
			if (locl == null || !locl.startsWith("zh"))
			{
				ms = new MemoryStream(TextUtil.openResource("/res/lng/legal.en-US"));
			}
			else
			{
				ms = new MemoryStream(TextUtil.openResource("/res/lng/legal.zh-CN"));
			}
			try
			{
				panel.loadReaderWithColor(ms, "utf-8", RgbColor.BLACK);
			}
			finally
			{
				// Closed even when loadReaderWithColor throws.
				ms.closeStreams();
			}
		}
		catch (Throwable t)
		{
			// Any Throwable is logged and swallowed, leaving whatever was already appended to the
			// page.
			Log.log(t);
		}
		finally
		{
			endBusy(task);
		}
	}

	public final void onAction(Object sender)
	{
		// The sender is ignored: any action reported to this handler removes the window.
		MainCanvas.getInstance().removeWidget(this);
	}
}
