/*
 * Holds one open page's state for SxlLoader: its window component, owning script environment, menu
 * buttons, back button and optional id.
 */
package unnamed;

public final class SxlPage
{
    String id;
    ScriptEnvironment owner;
    ListItem2 backButton;
    MenuButton leftMenu;
    MenuButton rightMenu;
    public WindowComponent context;

    SxlPage(SxlLoader master)
    {
        id = null;
        owner = null;
        backButton = null;
        leftMenu = null;
        rightMenu = null;
        context = null;
    }
}
