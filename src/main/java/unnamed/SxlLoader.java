/*
 * Opens SXL pages and tracks them. loadPage parses a document whose root is "sxl", builds the
 * window and its menu bar, puts the form on a screen and appends an SxlPage to pages. The first
 * entry in pages is the one getFirstPage and callFunction use. The loader registers itself as
 * close listener of each loaded form, so canSelect can veto a close through "onclose". select then
 * removes the page and raises "ondestroy", and also "onshutdown" once the last page is gone.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads SXL pages into forms, keeps the open pages in order, and resolves "$section/key" strings
 * against the initial data, the packed data and ConfigReader.
 */
public final class SxlLoader implements ActionHandler, SelectionHandler
{
    public String packageId;
    public String entryFunction;
    public SxlContext rootContext;
    public ScreenStack document;
    /**
     * Values from the initial data, looked up with keys of the form section.key. It is null when
     * no initial data was given.
     */
    private Hashtable entries;
    /**
     * Reused by resolveRef for every lookup key instead of allocating a new buffer.
     */
    private StringBuffer keyBuffer;
    /**
     * Packed language data, read through the shared IniReader on each lookup that misses entries.
     */
    private ByteArrayInputStream packedStream;
    public Vector pages;
    private IniReader parser;
    /**
     * While true, canSelect lets every form close without asking its script.
     */
    private boolean shuttingDown;
    /**
     * True only while loadPage runs; onAction ignores every action during that time.
     */
    private boolean loading;

    public SxlLoader(String packageId, String root_title, byte[] initialData, byte[] packedLangData)
    {
        this.packageId = null;
        entryFunction = null;
        rootContext = null;
        document = null;
        entries = null;
        keyBuffer = new StringBuffer();
        packedStream = null;
        pages = new Vector();
        parser = new IniReader();
        shuttingDown = false;
        loading = false;
        this.packageId = packageId;
        document = new ScreenStack(root_title);
        // The initial data is parsed into entries once, here. The packed data is only kept as a
        // stream and queried on demand in resolveRef.
        if (initialData != null)
        {
            entries = new Hashtable();
            ByteArrayInputStream is = new ByteArrayInputStream(initialData);
            parser.source = is;
            parser.load(entries);
        }
        if (packedLangData != null)
        {
            packedStream = new ByteArrayInputStream(packedLangData);
        }
    }

    public final void setShuttingDown(boolean value)
    {
        shuttingDown = value;
        // Walks from the newest page to the oldest and removes each form from the canvas.
        // shuttingDown is set first, so canSelect approves these closes without running "onclose".
        for (int i = pages.size() - 1; i >= 0; --i)
        {
            SxlPage page = (SxlPage)pages.elementAt(i);
            if (page != null && page.context != null)
            {
                FormPanel form = (FormPanel)page.context.target.value;
                MainCanvas.getInstance().removeWidget(form);
            }
        }
    }

    public final ScriptEnvironment getFirstPage()
    {
        if (pages.size() > 0)
        {
            SxlPage page = (SxlPage)pages.elementAt(0);
            if (page == null)
            {
                return null;
            }
            // The result is the script environment that loaded the oldest page, not that page's
            // window component.
            return page.owner;
        }
        else
        {
            return null;
        }
    }

    public final SxlPage loadPage(ScriptEnvironment context, InputStream stream, Vector params)
    {
        try
        {
            // The page's script environment gets this loader as its host.
            context.host = this;
            loading = true;
            try
            {
                XmlDocument doc;
                doc = new XmlDocument(stream);
                XmlElement root;
                if ((root = doc.root) != null && "sxl".equalsIgnoreCase(root.tagName))
                {
                    if (root.hasAttribute("import"))
                    {
                        // An "import" attribute names a script, which is opened and parsed into
                        // the context before the window is built.
                        context.parse(context.openStream(root.getAttribute("import"), true));
                    }
                    SxlPage loaded;
                    (loaded = new SxlPage(this)).owner = context;
                    // The first child element becomes the window, and buildMenus goes on reading
                    // the children after it.
                    loaded.context = new WindowComponent(this, context, root.nextChild());
                    // If an open page has the same mutex id, that page is shown and null is
                    // returned, with nothing added.
                    if (findDuplicate(loaded.context))
                    {
                        return null;
                    }
                    FormPanel form;
                    // Only forms other than FramedPanel get a status bar with menus, and this
                    // loader receives its selection callbacks.
                    if (!((form = (FormPanel)loaded.context.target.value) instanceof FramedPanel))
                    {
                        StatusBar statusBar;
                        (statusBar = buildMenus(this, context, root, loaded)).setCallback(this);
                        form.setMenu(statusBar);
                    }
                    if (form instanceof FramedPanel)
                    {
                        form.centerOnScreen();
                    }
                    ScreenStack parent = document;
                    // A FramedPanel goes onto the current screen. A detached window gets a new
                    // ScreenStack with the document's title. Every other form goes onto the
                    // document stack.
                    if (form instanceof FramedPanel)
                    {
                        parent = MainCanvas.getInstance().getCurrentScreen();
                    }
                    else if (loaded.context.detach)
                    {
                        (parent = new ScreenStack(parent.getTitle())).setParent(form);
                    }
                    MainCanvas.getInstance().addScreen(parent, form);
                    form.addCloseListener(this);
                    // The page is appended before "onload" runs, so the handler already finds it
                    // in pages. params reach the handler unchanged.
                    pages.addElement(loaded);
                    loaded.context.invoke("onload", params);
                    return loaded;
                }
                // This is also reached when the document has no root. In every case the finally
                // block clears loading.
                throw new Throwable("Invalid SXL format.");
            }
            finally
            {
                loading = false;
            }
        }
        catch (Throwable e)
        {
            // Any throwable, including the format error above, leaves without wrapping. The
            // RuntimeException return type lets the call stand after throw.
            throw sneakyThrow(e);
        }
    }

    public final Variant callFunction(String name, Vector params)
    {
        ScriptEnvironment page;
        if ((page = getFirstPage()) != null)
        {
            try
            {
                // A failure in the script is logged and yields null. Having no page open also
                // yields null.
                return page.invoke(name, params);
            }
            catch (Throwable e)
            {
                Log.log(e);
            }
        }
        return null;
    }

    public final String resolve(String key)
    {
        return resolveRef(key, 0);
    }

    // Resolves "$section/key" references, following chained references up to a fixed depth.
    final String resolveRef(String str, int depth)
    {
        String result;
        for (result = str; result != null; result = str)
        {
            // Only strings that start with '$' are resolved. Example: "$menu/title" looks up
            // "menu.title", and if the value found is itself "$menu/other", the loop resolves that
            // as well. At depth 4 the string is returned as it stands, so at most four lookups
            // happen.
            if (depth > 3 || 0 != result.indexOf('$'))
            {
                return result;
            }
            int slash;
            // Without a slash after the first character, the text after '$' is returned. For
            // example, "$abc" gives "abc" and "$/x" gives "/x".
            if ((slash = (result = result.substring(1)).indexOf('/')) <= 0)
            {
                return result;
            }
            String sec = result.substring(0, slash);
            String key = result.substring(slash + 1);
            // If no source has the key, str stays null and the loop ends by returning null.
            str = null;
            if (entries != null)
            {
                keyBuffer.setLength(0);
                keyBuffer.append(sec);
                keyBuffer.append(".");
                keyBuffer.append(key);
                str = (String)entries.get(keyBuffer.toString());
            }
            // Lookup order is the initial entries, then the packed data, then ConfigReader.
            if (str == null && packedStream != null)
            {
                // The shared parser is pointed at the packed stream on every lookup that reaches
                // this step.
                parser.source = packedStream;
                str = parser.get(sec, key, null);
            }
            if (str == null)
            {
                str = ConfigReader.getString(sec, key);
            }
            ++depth;
        }
        return null;
    }

    public final void onAction(Object widget)
    {
        if (loading)
        {
            return;
        }
        // The climb starts at the widget's parent. It stops at the first ancestor that is a
        // ListItem2 and keeps it, or at the topmost widget when there is none.
        Widget component = (Widget)widget;
        Widget parent;
        // climb to the enclosing menu item, or to the topmost widget
        do
        {
            if ((parent = component.getParent()) == null)
            {
                break;
            }
            component = parent;
        }
        while (!(parent instanceof ListItem2));
        if (component == null)
        {
            return;
        }
        // The page chosen is the one whose back button, left menu item or right menu item is the
        // widget the climb ended on.
        int size = pages.size();
        SxlPage page = null;
        for (int i = 0; i < size; ++i)
        {
            SxlPage p;
            if ((p = (SxlPage)pages.elementAt(i)) != null)
            {
                boolean c1 = component == p.backButton;
                boolean c2 = p.leftMenu != null && component == p.leftMenu.target.value;
                boolean c3 = p.rightMenu != null && component == p.rightMenu.target.value;
                if (c1 || c2 || c3)
                {
                    page = p;
                    break;
                }
            }
        }
        if (page == null)
        {
            return;
        }
        FormPanel form = (FormPanel)page.context.target.value;
        // The back button is compared with the original widget. Clicking it removes the form from
        // the canvas without calling any script.
        if (widget == page.backButton)
        {
            MainCanvas.getInstance().removeWidget(form);
            return;
        }
        // Each menu the page has receives the original widget, whichever one matched above.
        if (page.leftMenu != null)
        {
            page.leftMenu.dispatchClick(widget);
        }
        if (page.rightMenu != null)
        {
            page.rightMenu.dispatchClick(widget);
        }
    }

    public final boolean canSelect(PopupScreen screen)
    {
        if (shuttingDown)
        {
            return true;
        }
        int size = pages.size();
        for (int i = 0; i < size; ++i)
        {
            SxlPage page;
            if ((page = (SxlPage)pages.elementAt(i)) != null && page.context.target.value == screen)
            {
                // When the oldest page closes while other pages stay open, its close listener is
                // removed and "onclose" is not asked.
                if (i == 0 && size > 1)
                {
                    screen.removeCloseListener(this);
                }
                else
                {
                    Variant res;
                    // Only an explicit Boolean false from "onclose" blocks the close. No result,
                    // or any other value, lets it close.
                    if ((res = page.context.invoke("onclose", new Vector())) != null && 2 == res.type && !(Boolean)res.value)
                    {
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }

    public final void select(PopupScreen screen)
    {
        int size = pages.size();
        for (int i = 0; i < size; ++i)
        {
            SxlPage page;
            if ((page = (SxlPage)pages.elementAt(i)) != null && page.context.target.value == screen)
            {
                // The page is removed before the events fire, so handlers no longer find it in
                // pages.
                pages.removeElementAt(i);
                if (page.id != null)
                {
                    // A page with an id is also dropped from its owner's record of opened pages.
                    page.owner.forgetOpened(page.id);
                }
                page.context.fireEvent("ondestroy");
                if (pages.size() > 0)
                {
                    break;
                }
                // This runs only after the last page is gone. The loader detaches from
                // rootContext, and the owner gets "onshutdown", whose errors are ignored.
                if (rootContext != null)
                {
                    rootContext.detachLoader(this);
                }
                try
                {
                    page.owner.invoke("onshutdown", null);
                }
                catch (Throwable ignore)
                {
                }
                break;
            }
        }
    }

    // Brings an already open page with the same mutex id to the front instead of opening it again.
    private boolean findDuplicate(WindowComponent ui)
    {
        // A page without a mutex id never counts as a duplicate. Otherwise pages match when their
        // mutex ids are equal.
        if (ui != null && ui.mutexId == null)
        {
            return false;
        }
        int size = pages.size();
        for (int i = 0; i < size; ++i)
        {
            SxlPage page;
            if ((page = (SxlPage)pages.elementAt(i)) != null && page.context != null)
            {
                if ((null != page.context.mutexId && page.context.mutexId.equals(ui.mutexId)))
                {
                    FormPanel form = (FormPanel)page.context.target.value;
                    MainCanvas.getInstance().showWidget(form);
                    return true;
                }
            }
        }
        return false;
    }

    private static StatusBar buildMenus(SxlLoader docloader, ScriptEnvironment context, XmlElement root, SxlPage page)
    {
        StatusBar statusBar = new StatusBar();
        XmlElement menu;
        // Reading stops at the first child that is not a menu. That child has already been taken
        // from root by nextChild.
        while ((menu = root.nextChild()) != null && "menu".equals(menu.tagName))
        {
            String pos = menu.getAttribute("position");
            menu.removeAttribute("position");
            // A missing position means left, and any other position than "left" (in any letter
            // case) means right. A later menu replaces an earlier one in the same slot. The
            // attribute is removed before MenuButton reads the element.
            boolean left = pos == null ? true : pos.equalsIgnoreCase("left");
            MenuButton btn = new MenuButton(docloader, context, menu);
            if (left)
            {
                page.leftMenu = btn;
                statusBar.setLeftItem((ListItem2)btn.target.value);
            }
            else
            {
                page.rightMenu = btn;
                statusBar.setRightItem((ListItem2)btn.target.value);
            }
        }
        // Without a right menu a back button takes the right slot, and onAction closes the form
        // when it is clicked.
        if (null == statusBar.getRightItem())
        {
            page.backButton = new ListItem2(MainCanvas.getInstance().getString("btn.back"));
            statusBar.setRightItem(page.backButton);
        }
        return statusBar;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked, so a checked throwable leaves as it is, without being
        // declared or wrapped. The method never returns normally.
        throw (T)thrown;
    }
}
