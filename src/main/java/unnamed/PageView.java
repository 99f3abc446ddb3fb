package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PageView extends ScrollPane implements StreamListener {
    /**
     * One opener shared by every PageView; it is read and written only inside blocks locked on the
     * same string literal.
     */
    private static LinkOpener listener = null;
    /**
     * Delimiters of image markers in text; see appendFormatted.
     */
    private String varStart = null, varEnd = null;
    /**
     * Pictures that markers refer to by 1-based number.
     */
    private Vector images = null;
    /**
     * When set, rvtp links open in a new browser screen instead of replacing this page.
     */
    private boolean fetchAsync = false;
    /**
     * Decoded network pictures, keyed by the string they were cached under; created on first use.
     */
    private Hashtable cachedImages = null;
    private TextFont bodyFont = null;
    /**
     * pendingItems holds every page item in order and doubles as its own lock; itemBuffer is
     * refilled by PageLayout on each paint.
     */
    private Vector itemBuffer = new Vector<>(), pendingItems = new Vector<>();
    /**
     * Created in the field initializer, so it exists before the constructor installs it as
     * content.
     */
    private PageLayout pageLayout = new PageLayout(this);
    private ValueCallback linkHandler = null;

    public static void setListener(LinkOpener l) {
        synchronized ("0123456789") { listener = l; }
    }

    public PageView() {
        setContent(pageLayout, false, true);
        super.directScroll = true;
    }

    public final void requestFocus() {
        pageLayout.requestFocus();
    }

    public final void setBackground(RgbColor c) {
        if (pageLayout != null) pageLayout.setFillColor(c);
    }

    public final void setFetchAsync(boolean a) {
        fetchAsync = a;
    }

    final void handleLink(PageItem item) {
        // Only link items with non-empty text act. An rvtp address is loaded as an XML page;
        // anything else goes to the link handler or, without one, to MainCanvas.
        if (item == null || !(item instanceof LinkItem)) return;
        final String t = ((LinkItem) item).getText();
        if (t == null || t.length() <= 0) return;
        if (t.toLowerCase().startsWith("rvtp://")) {
            // Async mode opens a fresh browser screen and loads the page there, leaving this page
            // intact.
            if (fetchAsync) {
                MainCanvas canvas = MainCanvas.getInstance();
                BrowserScreen browser = new BrowserScreen();
                canvas.addScreen(new ScreenStack(browser), browser);
                browser.contents.loadViaListener(t, "xml");
            } else {
                loadViaListener(t, "xml");
            }
            return;
        }
        ValueCallback handler = null;
        // Read under the same lock setLinkHandler writes with.
        synchronized (this) { handler = linkHandler; }
        if (handler != null) handler.accept(t);
        else {
            MainCanvas.getInstance().openLink(t);
        }
    }

    /**
     * Appends under the list's lock and forces a full relayout, since a new item starts with
     * height 0.
     */
    private void enqueueItem(PageItem item) {
        if (item == null) return;
        synchronized (pendingItems) { pendingItems.addElement(item); }
        pageLayout.relayoutNeeded = true;
        invalidate();
    }

    public final void setLinkHandler(ValueCallback h) {
        synchronized (this) { linkHandler = h; }
    }

    private Picture scaleImage(Picture pic) {
        // The limit is the width less 12. For example, a 252-wide view allows 240, so a 480x320
        // picture is scaled by 0.5 to 240x160; a view 12 wide or narrower, or a failed resize,
        // leaves the picture as is.
        int maxW = getWidth2() - 12;
        if (maxW > 0 && pic.getWidth() > maxW) {
            double scale = maxW / ((double) pic.getWidth());
            Picture resized = UiUtils.resizeImage(pic, maxW, (int) (pic.getHeight() * scale));
            if (resized != null)
                pic = resized;
        }
        // Animated pictures are handed to the nearest PopupScreen ancestor as disposables; with no
        // such ancestor, nothing is registered.
        if (pic instanceof AnimatedGif) {
            Container parent = getParent();
            while (parent != null && !(parent instanceof PopupScreen))
                parent = parent.getParent();
            if (parent != null && parent instanceof PopupScreen)
                ((PopupScreen) parent).addDisposable((AnimatedGif) pic);
        }
        return pic;
    }

    public final void loadStream(String url, boolean success, InputStream is, Object context) {
        // Results of loads started by loadViaListener arrive here; calls that failed or lack a
        // stream, URL or context are dropped.
        if (url == null || !success || is == null || context == null) return;
        // Fills the placeholder that appendLink queued, then forces a full relayout so the item is
        // measured with its picture.
        if (context instanceof ImageItem) {
            ImageItem imgItem = (ImageItem) context;
            Picture pic = Picture.loadStream(is, url);
            if (pic == null || null == pic.getImage()) return;
            pic = scaleImage(pic);
            imgItem.image = pic;
            pageLayout.relayoutNeeded = true;
            invalidate();
            // Cached under the reported key, so a later appendLink whose path equals that key
            // reuses the picture without a download.
            cacheImage(url, pic);
            return;
        }
        if (context instanceof String && "xml".equals(context)) {
            // A page load replaces all content; without resource bytes, root-relative images and
            // background sounds are not read from resources.
            clearItems();
            parseDocument(is, null);
        }
    }

    public final double getPercent() {
        // For example, position 500 of max 2000 gives 25.0.
        return verticalScrollBar.position * 100.0 / verticalScrollBar.max;
    }

    public final void setScrollPercent(double percent) {
        if (percent > 100.00) percent = 100.00;
        // Applied by PageLayout after its next paint; only the upper bound is clamped here.
        pageLayout.pendingScrollPercent = percent;
    }

    public final void cacheImage(String key, Picture pic) {
        // Empty keys and pictures without an image are ignored; a repeated key replaces the
        // earlier picture.
        if (key == null || key.length() <= 0 || pic == null || null == pic.getImage()) return;
        if (cachedImages == null)
            cachedImages = new Hashtable();
        cachedImages.put(key, pic);
    }

    public final void addImage(Picture img) {
        if (img == null) return;
        if (images == null)
            images = new Vector();
        images.addElement(img);
    }

    public final int imageCount() {
        if (images == null) return 0;
        return images.size();
    }

    public final Picture getImage(int idx) {
        // The index is 0-based here, unlike the 1-based marker numbers.
        return (images == null || idx < 0 || idx >= images.size()) ? null : (Picture) images.elementAt(idx);
    }

    public final void setMarkers(String s, String e) {
        varStart = s;
        varEnd = e;
    }

    public final boolean loadReader(FileHandle r, String encoding) {
        return loadReaderWithColor(r, encoding, null);
    }

    public final boolean loadReaderWithColor(FileHandle r, String encoding, RgbColor fg) {
        if (r == null) return false;
        // The file size picks the buffer: the whole file if under 8192 bytes, else 8192; files
        // reporting size 0 or less fail.
        int total = (int) r.getSize();
        if (total <= 0) return false;
        if (encoding == null || encoding.length() <= 0)
            encoding = "utf-8";
        try {
            byte[] buf = new byte[total < 8192 ? total : 8192];
            int read = 0, kept = 0;
            // Carried bytes left at the end of the file are read as the last, short chunk.
            while ((read = r.read(buf, kept, buf.length - kept)) > 0 || kept > 0) {
                // read becomes the count of valid bytes in buf, carried bytes included.
                read = kept + (read > 0 ? read : 0);
                // A short chunk means the end was reached, and a buffer under 8192 means it holds
                // the whole file; either way it is decoded in full and reading stops.
                if (read < buf.length || buf.length < 8192) {
                    appendFormatted(new String(buf, 0, read, encoding), fg, -1, null, null);
                    break;
                }
                // Carry the chunk's tail, from its last ASCII byte, over to the next read; a chunk
                // without one is taken whole.
                int validEnd = read - 1;
                // For example, in an 8192-byte chunk whose last two bytes are above 127 and whose
                // byte 8189 is ASCII, bytes 0..8188 are decoded and 3 bytes move to the front, so
                // the next read fills from index 3.
                while (validEnd > 0) {
                    if ((buf[validEnd] & 0xff) <= 127)
                        break;
                    validEnd--;
                }
                // Index 0 is never tested, so a chunk with no ASCII byte after it is decoded
                // whole.
                if (validEnd == 0) validEnd = read;
                appendFormatted(new String(buf, 0, validEnd, encoding), fg, -1, null, null);
                read -= validEnd;
                System.arraycopy(buf, validEnd, buf, 0, read);
                kept = read;
            }
            // Ends the text with a break item once the whole file is in.
            appendBreak();
            return true;
        } catch (Throwable t) {
            Log.log(t);
            return false;
        }
    }

    /**
     * Alignment codes passed to the item methods: right gives 1, center 0, anything else or
     * missing -1.
     */
    private static int parseAlign(XmlElement elem) {
        if (elem != null) {
            String a = elem.getAttribute("align");
            if (a != null) {
                if ("right".equalsIgnoreCase(a)) return 1;
                else if ("center".equalsIgnoreCase(a)) return 0;
            }
        }
        return -1;
    }

    private static RgbColor parseColor(XmlElement elem, String attr, RgbColor defaultColor) {
        if (elem != null) {
            // A null attr reads the color attribute; a missing or empty value yields null.
            String val = elem.getAttribute(attr != null ? attr : "color");
            if (val != null && val.length() > 0)
                return UiUtils.parseColor(val, 0);
        }
        return null;
    }

    private static double parsePercent(XmlElement elem) {
        if (elem != null) {
            String val = elem.getAttribute("percent");
            if (val != null && val.length() > 0) {
                try {
                    // The integer percent is scaled to 0..1 and clamped: 40 gives 0.4, 150 gives
                    // 1.0 and -5 gives 0.0. Non-integers such as 40.5, like a missing value, give
                    // 1.0.
                    double p = Integer.parseInt(val) / 100.00;
                    if (p < 0.00) p = 0.00;
                    if (p > 1.00) p = 1.00;
                    return p;
                } catch (Throwable t) { return 1.00; }
            }
        }
        return 1.00;
    }

    private static InputStream openResource(XmlElement elem, String attr, byte[] buf) {
        if (elem != null) {
            String path = elem.getAttribute(attr);
            if (path != null && path.length() > 0) {
                try {
                    // The element's path names an entry inside buf; any failure yields null so the
                    // caller can fall back.
                    return ResourceLoader.openFiltered(buf, path);
                } catch (Throwable t) {}
            }
        }
        return null;
    }

    /**
     * Parses one XML document and appends an item for each recognized child of the root, in order;
     * existing items are kept. rezBytes, when given, is the source that root-relative image paths
     * and background sounds are read from. A missing root counts as success with nothing added.
     * Any failure returns false, possibly after some items were already appended.
     */
    public final boolean parseDocument(InputStream stream, byte[] rezBytes) {
        if (stream == null) return false;
        try {
            XmlDocument doc = new XmlDocument(stream);
            XmlElement root = doc.root;
            if (root == null) return true;
            String bgAttr = root.getAttribute("bgcolor");
            if (bgAttr != null && bgAttr.length() > 0)
                setBackground(UiUtils.parseColor(bgAttr, 0xFFFFFF));
            XmlElement child;
            while ((child = root.nextChild()) != null) {
                String name = child.tagName;
                if ("body".equalsIgnoreCase(name)) {
                    appendFormatted(child.text, parseColor(child, null, null), parseAlign(child), null, parseColor(child, "bgcolor", null));
                } else if ("line".equalsIgnoreCase(name)) {
                    appendLine(parsePercent(child), parseColor(child, null, null), parseAlign(child));
                } else if ("link".equalsIgnoreCase(name)) {
                    // Link text is appended with its href, which makes appendFormatted color it
                    // blue.
                    appendFormatted(child.text, null, parseAlign(child), child.getAttribute("href"), parseColor(child, "bgcolor", null));
                } else if ("image".equalsIgnoreCase(name)) {
                    String src = child.getAttribute("src");
                    if (src != null && src.length() > 0) {
                        boolean loaded = false;
                        // Root-relative sources are read from rezBytes when present; otherwise, or
                        // if that fails, appendLink tries a local file and then the network.
                        if (rezBytes != null && src.startsWith("/")) {
                            InputStream s = openResource(child, "src", rezBytes);
                            if (s != null) {
                                loaded = true;
                                appendImage(Picture.loadStream(s, src), parseAlign(child), child.getAttribute("href"));
                            }
                        }
                        if (!loaded)
                            appendLink(src, parseAlign(child), child.getAttribute("href"));
                    }
                } else if ("bgsnd".equalsIgnoreCase(name) && rezBytes != null) {
                    // Background sounds play only from resource bytes.
                    InputStream s = openResource(child, "src", rezBytes);
                    if (s != null)
                        TextUtil.playStream(s, child.getAttribute("type"));
                }
            }
        } catch (Throwable t) { return false; }
        return true;
    }

    public final boolean loadUrl(String url) {
        return loadViaListener(url, "xml");
    }

    private boolean loadViaListener(String url, Object ctx) {
        LinkOpener l = null;
        synchronized ("0123456789") { l = listener; }
        if (l == null || url == null || url.length() <= 7) return false;
        if (!url.toLowerCase().startsWith("rvtp://")) return false;
        return l.openUrl(url.substring(7), this, ctx);
    }

    /**
     * Closes the memory stream's streams afterwards when close is set, even when parsing fails.
     */
    public final boolean loadDocument(MemoryStream ms, boolean close) {
        if (ms == null) return false;
        try {
            // The memory stream's bytes serve both as the source of /main.xml and as the resource
            // bytes for the parse.
            byte[] raw = ms.buffer == null ? null : ms.buffer.getBytes(false);
            return parseDocument(ResourceLoader.openFiltered(raw, "/main.xml"), raw);
        } catch (Throwable t) { return false; }
        finally { if (close) ms.closeStreams(); }
    }

    public final void clearItems() {
        synchronized (pendingItems) { pendingItems.removeAllElements(); }
        pageLayout.relayoutNeeded = true;
        // Also returns the scroll to the top.
        verticalScrollBar.setPosition(0);
        invalidate();
    }

    public final void appendLink(String path, int align, String href) {
        if (path == null || path.length() <= 0) return;
        // A local file wins; the network path runs only when the file yields no image.
        Picture local = Picture.loadFile(path);
        if (local != null && null != local.getImage()) {
            appendImage(local, align, href);
            return;
        }
        String fullUrl = new StringBuffer().append("rvtp://").append(path).toString();
        // A placeholder without a picture is queued now so the item keeps its place in page order;
        // loadStream fills it when the download arrives.
        ImageItem imgItem = new ImageItem();
        imgItem.setText(href);
        imgItem.setImage(null, align);
        boolean cached = false;
        // A cached picture for the same path fills the placeholder at once and skips the download.
        if (cachedImages != null) {
            Object cachedObj = cachedImages.get(path);
            if (cachedObj != null && cachedObj instanceof Picture) {
                cached = true;
                imgItem.setImage((Picture) cachedObj, align);
            }
        }
        enqueueItem(imgItem);
        if (!cached)
            loadViaListener(fullUrl, imgItem);
    }

    public final void appendImageDefault(Picture img, int align) {
        appendImage(img, 0, null);
    }

    public final void appendImage(Picture img, int align, String href) {
        // Pictures without an image are dropped; the rest are scaled to the view width before
        // queuing.
        if (img == null || null == img.getImage()) return;
        ImageItem imgItem = new ImageItem();
        imgItem.setText(href);
        imgItem.setImage(scaleImage(img), align);
        enqueueItem(imgItem);
    }

    public final void appendText(String text) {
        appendTextWithColor(text, null, -1);
    }

    public final void appendTextWithColor(String text, RgbColor fg, int align) {
        appendFormatted(text, fg, align, null, null);
    }

    public final void appendFormatted(String text, RgbColor fg, int align, String href, RgbColor bg) {
        // Each turn consumes part of text and loops on the rest; prefixes and special pieces go
        // through recursion, so items come out in text order.
        while (text != null) {
            // Link text is always blue; otherwise a missing color falls back to the border color.
            if (href != null && href.length() > 0)
                fg = RgbColor.BLUE;
            if (fg == null)
                fg = getBorderColor();
            // Split on newlines
            int nlPos;
            // For example, "a\nb" appends a, then a break, then continues with b; a leading
            // newline adds only the break.
            while ((nlPos = text.indexOf('\n')) >= 0) {
                if (nlPos > 0)
                    appendFormatted(text.substring(0, nlPos), fg, align, href, bg);
                appendBreak();
                text = text.substring(nlPos + 1);
            }
            text = TextUtil.removeChar(text, '\r');
            text = TextUtil.removeChar(text, '\t');
            if (text == null || text.length() <= 0) return;
            // Check for image marker
            int markStart = -1, markEnd = -1;
            // Markers are searched only when images and both delimiters are set, and the end
            // marker must come after the start.
            if (images != null && varStart != null && varEnd != null) {
                markStart = text.indexOf(varStart);
                if (markStart >= 0)
                    markEnd = text.indexOf(varEnd, markStart + 1);
            }
            // For example, with markers [ and ] and three images, "see [2] here" gives the text
            // "see ", image 2 at default alignment, then " here". An index outside 1..size, or one
            // that is not a number, leaves the marker as ordinary text.
            if (markStart >= 0 && markEnd > markStart) {
                String idxStr = text.substring(markStart + varStart.length(), markEnd);
                try {
                    int index = Integer.parseInt(idxStr);
                    if (index > 0 && index <= images.size()) {
                        appendFormatted(text.substring(0, markStart), fg, align, href, bg);
                        appendImage(getImage(index - 1), -1, null);
                        appendFormatted(text.substring(markEnd + varEnd.length()), fg, align, href, bg);
                        return;
                    }
                } catch (Throwable t) {}
            }
            // Check for URL scheme
            int schemeIdx;
            // Plain URLs are detected only outside links, and only when :// is not at index 0.
            if ((href == null || href.length() <= 0) && (schemeIdx = text.indexOf("://")) > 0) {
                int schemeStart = 0, len = text.length(), i;
                String hostChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                String pathChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ;/?:@=&$-_.+!*',%";
                // Scan backwards for scheme start
                for (i = schemeIdx - 1; i >= 0; i--) {
                    // The scheme runs back over letters only; if every earlier character is a
                    // letter, it starts at 0.
                    if (hostChars.indexOf(text.charAt(i)) < 0) {
                        schemeStart = i + 1;
                        break;
                    }
                }
                // Scan forwards for URL end
                int urlEnd = schemeIdx + 3;
                while (urlEnd < len && pathChars.indexOf(text.charAt(urlEnd)) >= 0)
                    urlEnd++;
                appendFormatted(text.substring(0, schemeStart), fg, align, href, bg);
                String url = text.substring(schemeStart, urlEnd);
                // Passing the URL as href keeps the recursive call from scanning it for a URL
                // again.
                appendFormatted(url, RgbColor.BLUE, align, url, bg);
                text = text.substring(urlEnd);
            } else {
                // Whatever remains becomes one paragraph item carrying the color, alignment, link
                // and background.
                ParagraphItem para = new ParagraphItem();
                para.paragraph = text;
                para.align = align;
                para.color = fg;
                para.setText(href);
                para.backgroundColor = bg;
                enqueueItem(para);
                return;
            }
        }
    }

    public final void appendBreak() {
        // An empty paragraph item, queued at each newline and after a file load.
        enqueueItem(new ParagraphItem());
    }

    public final void appendLine(double percent, RgbColor color, int align) {
        RuleItem rule = new RuleItem();
        // percent is a 0..1 fraction, as parsePercent returns it.
        rule.scale = percent;
        rule.color = color;
        rule.align = align;
        enqueueItem(rule);
    }

    // Static field accessors
    static TextFont setBodyFont(PageView v, TextFont f) { return v.bodyFont = f; }
    /**
     * Package-level access for PageLayout to the view's private state; iteration over pendingItems
     * should hold its lock, as PageLayout does.
     */
    static Vector getPendingItems(PageView v) { return v.pendingItems; }
    static Vector getItemBuffer(PageView v) { return v.itemBuffer; }
    static TextFont getBodyFont(PageView v) { return v.bodyFont; }
}
