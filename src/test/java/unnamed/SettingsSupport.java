package unnamed;

/**
 * Steps the tests of the account, settings and window screens share: reading the text and the
 * images of a page, and the program's text resources.
 */
final class SettingsSupport {

    /** The text of a page's paragraphs, one line each, once the page holds that text (20 s at most). */
    static String pageText(final PageView page, final String awaited) {
        final String[] text = {""};
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                StringBuffer sb = new StringBuffer();
                java.util.Vector items = PageView.getPendingItems(page);
                synchronized (items) {
                    for (int k = 0; k < items.size(); k++) {
                        if (items.elementAt(k) instanceof ParagraphItem && ((ParagraphItem) items.elementAt(k)).paragraph != null) {
                            sb.append(((ParagraphItem) items.elementAt(k)).paragraph).append('\n');
                        }
                    }
                }
                text[0] = sb.toString();
                return text[0].indexOf(awaited) >= 0;
            }
        });
        return text[0];
    }

    /** How many of a page's items are shown images. */
    static int pageImages(PageView page) {
        int n = 0;
        java.util.Vector items = PageView.getPendingItems(page);
        for (int k = 0; k < items.size(); k++) {
            if (items.elementAt(k) instanceof ImageItem && ((ImageItem) items.elementAt(k)).image != null) {
                n++;
            }
        }
        return n;
    }

    /** The first line of a text resource of the program. */
    static String firstLine(String resource) throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(SettingsSupport.class.getResourceAsStream(resource), "UTF-8")).readLine();
    }
}
