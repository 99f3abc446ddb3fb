package unnamed;

/**
 * The script tests' steps: opening an installed package from the main menu's grid, waiting for
 * its pages, and reading its script variables.
 */
final class Scripts {

    /** Picks the package with that name in the main menu's grid and opens it; returns its page. */
    static FormPanel open(String title) {
        Phone.waitFor(MainWindow.class);
        for (int i = 0; i < PackageRegistry.getPackageCount(); i++) {
            if (title.equals(PackageRegistry.getPackageAt(i).name)) {
                MainWindow.selection.setSelectedIndex(i);
            }
        }
        Phone.activate(MainWindow.selection);
        return page();
    }

    /** Waits for a package page (a plain form, or a framed one for a dlg) on top. */
    static FormPanel page() {
        final FormPanel[] page = {null};
        Phone.await("a package page on top", new Phone.Condition() {
            public boolean holds() {
                PopupScreen top = Phone.top();
                if (top != null && (top.getClass() == FormPanel.class || top.getClass() == FramedPanel.class)) {
                    page[0] = (FormPanel) top;
                }
                return page[0] != null;
            }
        });
        Phone.pause(100);
        return page[0];
    }

    /** A global variable of the package's first page, as text. */
    static String var(String pkg, String name) {
        Variant v = loader(pkg).getFirstPage().getVariable(name);
        return v == null || v.value == null ? null : v.value.toString();
    }

    static SxlLoader loader(String pkg) {
        try {
            // An open package comes from the registry's cache, as it is.
            return PackageRegistry.openCache(PackageRegistry.findPackage(pkg));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
