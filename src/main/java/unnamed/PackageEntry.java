package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * An installed package (.eba file, a CFS archive). Its header is the archive entry DATA_KEY, an
 * INI text in UTF-8 (every line, the last one too, ends with a newline):
 *
 * <pre>
 * [package]
 * id=demo                package id, also the name of its RMS store
 * type=app               app, lng (language) or skn (theme)
 * version=1.0.0
 * minver=3.0.00          runtime version needed, above 2.9.99 and not above 3.0.03
 * key=/main.sxl          start page of an app; the language or theme INI of lng and skn
 * entry=main             function called by execApp and signalApp
 * icon=/icon.png         icon in the main menu
 * xcl=/app.xcl           descriptor ([app] name=...); xclstem + locale names the localized one
 * xclstem=/app_
 * group=demo             context the dependencies are routed under
 * depends=300,301        request numbers routed to the package
 * schemes=demo:onUrl     URL schemes and the functions that handle them, comma separated
 * ids=app:12,13          sent at login as "ap" (from its fifth character)
 * tags=news              sent at login as "sv"
 * </pre>
 */
final class PackageEntry {
    /**
     * Archive entry that holds the header
     */
    static String DATA_KEY = "/package.ini";

    String id, name, version, minVersion, type, key, entryFunction, iconPath, entryName, entryStem;
    String group, idList, tagList, path;
    String[] dependencies;

    /**
     * URL scheme (lower case) to function name
     */
    Hashtable schemeHandlers = new Hashtable();

    PackageEntry(String path) {
        this.path = path;
    }

    /**
     * Reads the header; false when it is missing or names no id.
     */
    boolean parseData(byte[] data) {
        if (null == data) {
            return false;
        }

        IniReader reader = new IniReader();

        reader.source = new ByteArrayInputStream(data);
        id = reader.get("package", "id", null);
        type = reader.get("package", "type", null);
        version = reader.get("package", "version", "");
        minVersion = reader.get("package", "minver", null);
        key = reader.get("package", "key", null);
        entryFunction = reader.get("package", "entry", null);
        iconPath = reader.get("package", "icon", null);
        entryName = reader.get("package", "xcl", null);
        entryStem = reader.get("package", "xclstem", null);
        group = reader.get("package", "group", id);
        dependencies = TextUtil.splitString(reader.get("package", "depends", ""), ",");
        idList = reader.get("package", "ids", null);
        tagList = reader.get("package", "tags", null);

        String[] schemes = TextUtil.splitString(reader.get("package", "schemes", ""), ",");

        for (int pos, i = 0; null != schemes && i < schemes.length; ++i) {
            if ((pos = schemes[i].indexOf(':')) > 0) {
                schemeHandlers.put(schemes[i].substring(0, pos).trim().toLowerCase(), schemes[i].substring(pos + 1).trim());
            }
        }

        return null != id && id.length() > 0;
    }
}
