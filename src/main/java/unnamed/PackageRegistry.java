/*
 * Keeps the registry of installed application packages in a static list, in install order, and a
 * static cache of opened script loaders keyed by package id. loadAllPackages reads the stored path
 * list from the app database, parses each package header and adds each named package to both the
 * grid and the list, so grid positions and list indexes stay aligned, then registers an instance
 * as the URL handler. installFromBytes dispatches by package type: app packages are saved and
 * listed, while language and skin packages are saved and made current through NormalSettings.
 * openCache reads, decodes and loads a package's code into a cached loader; invokeFunction,
 * launchPackage and handle open packages on demand and call functions in them. Removal takes a
 * package out of the store, the list and the grid at the same position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * 应用程序包管理器
 */
public final class PackageRegistry implements UrlHandler, SxlContext {
    /**
     * 对应RMS中记录中的列表索引名称
     */
    public static String LIST_KEY = "list";
    /**
     * 应用数据库
     */
    private static String APP_DB_FILE = "_dbs.app";
    /**
     * 语言包数据库
     */
    public static String LNG_DB_FILE = "_dbs.lng";
    /**
     * 主题数据库
     */
    public static String SKN_DB_FILE = "_dbs.skn";
    /**
     * 已安装的包列表
     */
    private static Vector packages = new Vector();
    /**
     * 已经打开的包列表, 避免反复打开包文件
     */
    private static Hashtable loadedCaches = new Hashtable();

    /**
     * 关闭所有的已经打开的包
     *
     * @param shuttingDown 是否正在关闭
     */
    public static void closeAllCaches(boolean shuttingDown) {
        // Each cached loader is given the shuttingDown flag, and then the whole cache is cleared,
        // so any later call reopens packages.
        SxlLoader loader;

        for (Enumeration etr = loadedCaches.elements(); etr.hasMoreElements();) {
            loader = (SxlLoader) etr.nextElement();

            if (null == loader) {
                continue;
            }

            loader.setShuttingDown(shuttingDown);
        }

        // Cleared after the loop so the enumeration is not disturbed while it runs.
        loadedCaches.clear();
    }

    /**
     * 移除指定包
     *
     * @param pkg 内对应的数据对象
     */
    public final void detachLoader(SxlLoader pkg) {
        if (null == pkg) {
            return;
        }

        // Only the cache entry is dropped; the loader is not told to shut down here.
        loadedCaches.remove(pkg.packageId);

        System.gc();
    }

    /**
     * 打开URL及URI处理
     *
     * @param locationOrUri URL 或 URI
     * @return 如果已经处理完成, 返回true
     */
    public final boolean handle(String locationOrUri) {
        String id, uri;
        String function;
        PackageEntry pkg = null;
        int pos;

        pos = locationOrUri.indexOf(":");

        if (pos <= 0 || pos > 8) {
            return false;
        }

        // 获取ID
        id = locationOrUri.substring(0, pos).trim();
        // The scheme is lowercased before lookup, so handler keys only match in lowercase.
        id = id.toLowerCase();

        // 获取参数
        uri = locationOrUri.substring(pos + 1).trim();

        if (uri.startsWith("//")) {
            uri = uri.substring(2);
        }

        // The built-in "eba" scheme opens the package detail screen and is checked before any
        // installed package.
        if (id.equals("eba")) {// 调出软件详细信息
            new PackageDetailScreen(uri);
            return true;
        }

        function = null;

        // 开始查询
        synchronized (packages) {
            PackageEntry entry;

            // The first package in install order whose schemeHandlers table maps this scheme to a
            // non-empty function wins.
            for (int i = 0, count = packages.size(); i < count; ++i) {
                entry = (PackageEntry) packages.elementAt(i);

                if (null == entry || null == entry.schemeHandlers) {
                    continue;
                }

                // 查询指定的键
                function = (String) entry.schemeHandlers.get(id);

                if (null != function && function.length() > 0) {
                    pkg = entry;
                    break;
                }
            }
        }

        // The matched function receives the remaining uri as a type-32 Variant, and its result is
        // read as a boolean.
        if (null != pkg && null != function && function.length() > 0) {
            // 从指定的位置入口开始执行
            return ScriptUtil.toBoolean(invokeFunction(pkg, function, new Variant((byte) 32, uri), null));
        }

        return false;
    }

    /**
     * 验证当前版本是否支持这个软件包
     *
     * @param pkg      要验证的包数据
     * @param silently 静默检查
     * @return 如果可以执行则返回true, 否则返回false
     */
    private static boolean checkVersion(PackageEntry pkg, boolean silently) {
        // A package without a minimum version is always rejected.
        if (null == pkg || null == pkg.minVersion) {
            return false;
        }

        // Versions are compared as strings, character by character, so "2.10" sorts below "2.9".
        if (ScriptEnvironment.version.compareTo(pkg.minVersion) >= 0) {
            // A minimum of "2.9.99" or lower is also rejected: "2.9.5" fails because '9' sorts
            // above '5', while "3.0" passes once the environment reaches it.
            if ("2.9.99".compareTo(pkg.minVersion) >= 0) {
                return false;
            }

            return true;
        }

        // The notice appears only for an environment that is too old, never for the low-minimum
        // rejection above.
        if (!silently) {
            String noticeText = ConfigReader.getString(MarketScreen.marketPrefix, "lowver");

            noticeText = TextUtil.replaceAll(noticeText, "$app$", pkg.id);
            noticeText = TextUtil.replaceAll(noticeText, "$minv$", pkg.minVersion);

            // Answer 1 to the confirmation opens the store page.
            if (1 == Dialog.showConfirm(noticeText, false)) {
                MainCanvas.getInstance().openLink("http://wap.appstore.example");
            }
        }

        return false;
    }

    /**
     * 查找指定的软件包信息
     *
     * @param id 包ID
     * @return 如果存在则返回对应的包信息对象, 否则返回null
     */
    public static PackageEntry findPackage(String id) {
        // A linear search in install order returns the first entry whose id matches.
        synchronized (packages) {
            for (int i = 0, count = packages.size(); i < count; ++i) {
                PackageEntry entry = (PackageEntry) packages.elementAt(i);

                if (null == entry) {
                    continue;
                }

                // 查询指定的键
                if (entry.id.equals(id)) {
                    return entry;
                }
            }

            return null;
        }
    }

    /**
     * 获取已经安装的包总数
     *
     * @return 返回包个数
     */
    public static int getPackageCount() {
        return packages.size();
    }

    /**
     * 获取指定的应用包信息
     *
     * @param index 位置
     * @return 返回对应的信息
     */
    public static PackageEntry getPackageAt(int index) {
        synchronized (packages) {
            // An out-of-range index gives null; indexes follow grid order.
            if (index < 0 || index >= packages.size()) {
                return null;
            }

            return (PackageEntry) packages.elementAt(index);
        }
    }

    /**
     * 向所有的应用包广播命令
     *
     * @param cmd 命令
     */
    public static void broadcastCommand(String cmd) {
        SxlLoader loader;
        ScriptEnvironment env;

        // Each loaded package's first page gets the command; a failure in one page is swallowed so
        // the rest are still reached.
        for (Enumeration etr = loadedCaches.keys(); etr.hasMoreElements();) {
            loader = (SxlLoader) loadedCaches.get(etr.nextElement());

            // 获取加载器
            if (null == loader) {
                continue;
            }

            // 获取当前页面
            env = loader.getFirstPage();

            if (null == env) {
                continue;
            }

            // 广播通知消息
            try {
                env.invoke(cmd, null);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 安装已经下载完成的应用程序包
     *
     * @param grid 资源管理器
     * @param pkg  调用的包信息
     * @param data 要处理的数据
     */
    private static void installPackage(GridMenu grid, PackageEntry pkg, byte[] data) throws IOException {
        // Checked silently, so a package incompatible at startup is skipped with no dialog.
        if (!checkVersion(pkg, true)) {
            return;
        }

        // The localized descriptor (stem plus locale) is tried first, then the plain entry name.
        byte[] xcl = readEntry(data, pkg, false);

        // 如果没有XCL文件, 则尝试读取安装包入口文件
        if (null == xcl || xcl.length <= 0) {
            xcl = readEntry(data, pkg, true);
        }

        if (null == xcl) {
            return;
        }

        IniReader reader = new IniReader();

        reader.source = new ByteArrayInputStream(xcl);

        // The app name comes from the descriptor's [app] section; a package without one is neither
        // shown nor registered, which keeps the grid and the list aligned.
        pkg.name = reader.get("app", "name", null);

        if (null != pkg.name && pkg.name.length() > 0) {
            // The grid drops an item without a picture, so a missing icon falls back to the file icon.
            Picture icon = Picture.loadBytes(data, pkg.iconPath);

            grid.addItem(pkg.name, null != icon ? icon : Theme.fileImage);

            // 追加软件包到已安装列表
            synchronized (packages) {
                // The list is appended in the same order as the grid items above.
                packages.addElement(pkg);
            }

            // 队列中增加依赖项
            if (null != pkg.dependencies && pkg.dependencies.length > 0) {
                // The queue is built only for its side effects on this package's dependencies.
                new DependencyQueue(pkg);
            }
        }
    }

    /**
     * 载入所有已安装的应用程序包
     */
    public static void loadAllPackages(GridMenu grid) throws RecordStoreException {
        PackageEntry pkg;
        byte[] item;
        String[] items;
        String appPath;
        RmsStore config;

        config = RmsStore.open(APP_DB_FILE);

        try {
            // The list value holds package paths separated by ResourceLoader.NEWLINE.
            item = config.readValue(PackageRegistry.LIST_KEY);

            if (null == item) {
                // Even with no list, the finally block still closes the store and registers the
                // handler.
                return;
            }

            items = TextUtil.splitString(new String(item), ResourceLoader.NEWLINE);

            if (null == items) {
                return;
            }

            for (int i = 0; i < items.length; ++i) {
                if (null == items[i] || items[i].length() <= 0) {
                    continue;
                }

                try {
                    appPath = items[i];

                    // 获取包信息
                    item = ResourceLoader.readBytes(appPath);

                    if (null == item) {
                        continue;
                    }

                    pkg = new PackageEntry(appPath);

                    // The header is decoded with the shared DATA_KEY; an unparsable entry is
                    // skipped.
                    if (!pkg.parseData(ResourceLoader.decodeBytes(item, PackageEntry.DATA_KEY))) {
                        continue;
                    }

                    // 载入程序包
                    installPackage(grid, pkg, item);
                } catch (Throwable ee) {
                    // A failure in one package is logged and loading goes on with the next.
                    Log.log(ee);
                } finally {
                    System.gc();
                }
            }
        } finally {
            config.close();
            System.gc();
            // The URL handler is registered on every path, including an empty or failed load.
            UrlOpener.setHandler(new PackageRegistry());
        }
    }

    /**
     * 打开指定的数据包
     *
     * @param pkg 数据包信息
     * @return 返回包数据对象
     * @throws IOException 读取数据包失败时
     */
    public static SxlLoader openCache(PackageEntry pkg) throws IOException {
        if (null == pkg) {
            return null;
        }

        // A cached loader is returned at once, without a fresh version check.
        SxlLoader cache = (SxlLoader) loadedCaches.get(pkg.id);

        if (null != cache) {
            return cache;
        }

        PopupScreen old = MainCanvas.getInstance().getTopWidget();
        String title = null;

        if (null != old) {
            // The top widget shows a busy state during loading and gets the returned title back in
            // the finally block.
            title = old.beginBusy(0, null);
        }

        try {
            byte[] bytes = ResourceLoader.readBytes(pkg.path);

            // Missing data or a missing key gives null, not an exception.
            if (null == bytes || null == pkg.key) {
                return null;
            }

            // Checked non-silently, so an incompatible package shows the version dialog here.
            if (!checkVersion(pkg, false)) {
                return null;
            }

            // The script body is decoded with the package's own key, while the descriptors are
            // read by entry name.
            byte[] code = ResourceLoader.decodeBytes(bytes, pkg.key);

            if (null == code || code.length <= 0) {
                return null;
            }

            // 加载XCL
            byte[] localizedXcl = readEntry(bytes, pkg, false);
            byte[] defaultXcl = readEntry(bytes, pkg, true);

            cache = new SxlLoader(pkg.id, pkg.name, localizedXcl, defaultXcl);
            // The loader is cached before its page loads; on failure it is shut down and removed,
            // then the error is rethrown, so a failed load never stays cached.
            loadedCaches.put(pkg.id, cache);

            try {
                ScriptContext context = new ScriptContext(new ByteArrayInputStream(bytes));

                cache.entryFunction = pkg.entryFunction;
                // Each loader gets its own registry instance as its root context.
                cache.rootContext = new PackageRegistry();

                // 解析代码, 加载源代码
                cache.loadPage(context, new ByteArrayInputStream(code), null);
            } catch (Throwable ee) {
                cache.setShuttingDown(true);
                loadedCaches.remove(pkg.id);

                throw ee;
            }
        } finally {
            if (null != old) {
                old.endBusy(title);
            }

            System.gc();
        }

        return cache;
    }

    /**
     * 执行程序包中的函数
     *
     * @param pkg      包信息
     * @param function 函数名称
     * @param arg      参数
     * @param env      脚本环境
     * @return 返回执行的结果
     */
    public static Variant invokeFunction(PackageEntry pkg, String function, Variant arg, ScriptEnvironment env) {
        // A package that is not open yet is opened first; any failure there turns into a null
        // result.
        SxlLoader cache = (SxlLoader) loadedCaches.get(pkg.id);

        if (null == cache) {
            try {
                cache = openCache(pkg);
            } catch (Throwable ee) {
                return null;
            }

            if (null == cache) {
                return null;
            }
        }

        Vector arguments = new Vector();

        // Script functions get two arguments: the environment wrapped as a type-1 Variant, then
        // arg, where a null arg becomes a type-1 Variant holding null.
        arguments.addElement(new Variant((byte) 1, env));
        arguments.addElement((null == arg) ? (new Variant((byte) 1, null)) : arg);

        return cache.callFunction(function, arguments);
    }

    /**
     * 安装一个新的应用程序包文件
     *
     * @param grid 资源管理器
     * @param data 要安装的数据内容
     * @param pkg  读取的包信息
     * @return 返回是否已正确安装
     */
    private static boolean installAppPackage(GridMenu grid, byte[] data, PackageEntry pkg) throws IOException, RecordStoreException {
        if (null == grid || null == data || null == pkg) {
            return false;
        }

        // 验证程序版本
        if (!checkVersion(pkg, false)) {
            return false;
        }

        // Installing an id that already exists replaces it; a confirmation is asked only when the
        // new version string sorts lower.
        PackageEntry oldPkg = findPackage(pkg.id);

        if (null != oldPkg) {
            String upgradeText = ConfigReader.getString(MarketScreen.marketPrefix, "upgcfm");

            upgradeText = TextUtil.replaceAll(upgradeText, "$app$", pkg.id);
            upgradeText = TextUtil.replaceAll(upgradeText, "$nowv$", oldPkg.version);
            upgradeText = TextUtil.replaceAll(upgradeText, "$istv$", pkg.version);

            // For example, old "1.2" and new "1.1" prompt, while new "1.3" replaces the old
            // package directly.
            if (pkg.version.compareTo(oldPkg.version) < 0) {
                if (0 == Dialog.showConfirm(upgradeText, false)) {
                    // Answer 0 keeps the old package, and true is still returned, so the caller
                    // reports success.
                    return true;
                }
            }

            // The old package is removed without a prompt; its result is not checked.
            removePackage(grid, oldPkg, true);
        }

        // 保存到RMS
        pkg.path = ResourceLoader.saveResource(APP_DB_FILE, LIST_KEY, pkg.id, data);

        // A null path means saving failed, and nothing is added.
        if (null == pkg.path) {
            return false;
        }

        installPackage(grid, pkg, data);

        return true;
    }

    /**
     * 通过GRID对象, 准备卸载程序包
     *
     * @param grid 资源管理器
     * @return 如果已经删除则返回true, 否则返回false
     */
    public static boolean uninstallPackage(GridMenu grid) throws RecordStoreException {
        // The grid's selected index is used directly as the list index, which relies on the two
        // staying aligned.
        PackageEntry pkg = getPackageAt(grid.selectedIndex);

        if (null == pkg) {
            return false;
        }

        return removePackage(grid, pkg, false);
    }

    /**
     * 删除指定的已经托管的应用ID
     *
     * @param grid     要操作的应用管理器
     * @param pkg      要删除的应用包
     * @param silently 为true时不询问确认
     */
    private static boolean removePackage(GridMenu grid, PackageEntry pkg, boolean silently) throws RecordStoreException {
        // The position is taken before any confirmation and reused for the grid removal.
        int pos = packages.indexOf(pkg);

        if (pos < 0) {
            return false;
        }

        SxlLoader cache = (SxlLoader) loadedCaches.get(pkg.id);

        // The loader is shut down and dropped before the confirmation, so even if the user
        // cancels, the next launch loads the package again.
        if (null != cache) {
            // The loader is shut down and dropped before the confirmation, so even if the user
            // cancels, the next launch loads the package again.
            cache.setShuttingDown(true);
            loadedCaches.remove(pkg.id);
        }

        // Only a non-silent removal asks; cancelling returns false.
        if (!silently && !Screens.confirmDelete()) {
            return false;
        }

        // The stored entry is removed first; the list and the grid change only if that succeeds.
        if (!ResourceLoader.removeEntry(APP_DB_FILE, PackageRegistry.LIST_KEY, pkg.path)) {
            return false;
        }

        synchronized (packages) {
            // Bounds are checked again inside the lock because pos was read outside it.
            if (pos >= 0 && pos < packages.size()) {
                packages.removeElementAt(pos);
            }
        }

        grid.removeItem(pos);
        grid.invalidate();

        // 删除关联的依赖项
        if (null != pkg.dependencies && pkg.dependencies.length > 0) {
            for (int i = 0; i < pkg.dependencies.length; ++i) {
                // Each dependency string is trimmed, parsed as an integer and removed together
                // with the package's group.
                Screens.serviceEndpoint.removeRoute(pkg.group, Integer.parseInt(pkg.dependencies[i].trim()));
            }
        }

        return true;
    }

    /**
     * 执行指定应用包的入口函数
     *
     * @param id       包ID
     * @param autoLoad 包未打开时是否自动打开
     * @param first    第一个参数
     * @param second   第二个参数
     * @return 成功返回0, 否则返回负数错误码
     */
    public static int launchPackage(String id, boolean autoLoad, Object first, Object second) {
        PackageEntry pkg = findPackage(id);

        if (null == pkg) {
            // Error codes: -100 unknown id, -101 not open and autoLoad off, -102 open threw, -103
            // still not cached, -10 no entry function, -13 null result, -12 false result, 0
            // success.
            return -100;
        }

        SxlLoader cache = (SxlLoader) loadedCaches.get(id);

        if (null == cache) {
            if (!autoLoad) {
                return -101;
            }

            try {
                openCache(pkg);
            } catch (Throwable ee) {
                Log.log(ee);

                return -102;
            }

            // The loader is read back from the cache; openCache returns null without caching when
            // the data, key or version check fails, which gives -103.
            cache = (SxlLoader) loadedCaches.get(id);

            if (null == cache) {
                return -103;
            }
        }

        if (null == cache.entryFunction || cache.entryFunction.length() <= 0) {
            return -10;
        }

        Vector arguments = new Vector();

        // Both arguments are passed as given, unlike invokeFunction, which wraps them in Variants.
        arguments.addElement(first);
        arguments.addElement(second);

        Variant result = cache.callFunction(cache.entryFunction, arguments);

        if (null == result) {
            return -13;
        }

        if (!ScriptUtil.toBoolean(result)) {
            return -12;
        }

        return 0;
    }

    /**
     * 安装一个新的语言包文件
     *
     * @param database 目标数据库
     * @param data     要安装的语言包内容
     * @param pkg      读取的语言信息
     * @return 返回是否已正确安装
     */
    private static boolean installLngPackage(String database, byte[] data, PackageEntry pkg) throws RecordStoreException {
        if (null == database || null == data || null == pkg) {
            return false;
        }

        // 验证程序版本
        if (!checkVersion(pkg, false)) {
            return false;
        }

        // 保存到RMS
        pkg.path = ResourceLoader.saveResource(database, LIST_KEY, pkg.id, data);

        if (null == pkg.path) {
            return false;
        }

        // 保存路径
        NormalSettings settings = new NormalSettings();

        // Current settings are loaded first, so only the matching path changes; saveSettings then
        // also applies it, so the new language or skin takes effect at once.
        settings.loadSettings();

        // These are reference comparisons, so only the LNG_DB_FILE and SKN_DB_FILE constants
        // themselves select a path; any other string leaves both paths unchanged.
        if (LNG_DB_FILE == database) {
            settings.setLangPath(pkg.path);
        } else if (SKN_DB_FILE == database) {
            settings.setSkinPath(pkg.path);
        }

        settings.saveSettings();

        return true;
    }

    /**
     * 从指定的数据库中读取语言或皮肤条目
     *
     * @param database  数据库
     * @param section   短名称所在的节
     * @param shortKeys 短名称, 优先查找前面的
     * @return 返回对应的条目, 键为名称, 值为地址
     */
    private static Hashtable loadNameTable(String database, String section, String[] shortKeys) throws IOException, RecordStoreException {
        Hashtable table;
        RmsStore rms = RmsStore.open(database);

        if (null == rms) {
            return null;
        }

        try {
            // 返回所有的包, 过滤语言和皮肤
            String[] list;
            byte[] data = rms.readValue(PackageRegistry.LIST_KEY);
            String name;
            String text = "";

            if (null != data) {
                text = new String(data);
            }

            // A missing list is split as empty text.
            list = TextUtil.splitString(text, ResourceLoader.NEWLINE);

            if (null == list) {
                return null;
            }

            TextUtil.getLocale();
            table = new Hashtable();

            // One reader is reused, and its source is replaced for each package.
            IniReader reader = new IniReader();

            for (int n, i = 0; i < list.length; ++i) {
                // 获取项目
                byte[] item = ResourceLoader.readBytes(list[i]);
                PackageEntry pkg;

                if (null == item) {
                    continue;
                }

                pkg = new PackageEntry(list[i]);

                // The header is decoded with PackageEntry.DATA_KEY, and the body with the package's
                // own key.
                if (!pkg.parseData(ResourceLoader.decodeBytes(item, PackageEntry.DATA_KEY))) {
                    continue;
                }

                // 读取包内的语言包
                item = ResourceLoader.decodeBytes(item, pkg.key);

                if (null == item) {
                    continue;
                }

                reader.source = new ByteArrayInputStream(item);

                // Short keys are tried in order, and the first non-empty name is used, so the
                // localized "name_" key wins over plain "name"; a later package with the same name
                // replaces the earlier path.
                for (n = 0; n < shortKeys.length; ++n) {
                    name = reader.get(section, shortKeys[n], null);

                    if (null != name && name.length() > 0) {
                        table.put(name, list[i]);

                        break;
                    }
                }
            }

            return table;
        } finally {
            rms.close();
        }
    }

    /**
     * 载入本地化的语言包
     *
     * @return 返回已经载入的名称表, 值为地址, 名称为键值
     * @throws IOException 读取语言包失败时
     */
    public static Hashtable loadLocaleNames() throws IOException, RecordStoreException {
        // The locale comes from the current language strings, so the names follow the active
        // language.
        String locale = "name_" + ConfigReader.getString(Screens.languageSection, "locale");

        return loadNameTable(LNG_DB_FILE, Screens.languageSection, new String[]{locale, "name"});
    }

    /**
     * 载入本地化的主题名称
     *
     * @return 返回已经载入的名称表, 值为地址, 名称为键值
     * @throws IOException 读取主题失败时
     */
    public static Hashtable loadSknNames() throws IOException, RecordStoreException {
        String locale = "name_" + ConfigReader.getString(Screens.languageSection, "locale");

        return loadNameTable(SKN_DB_FILE, "Theme", new String[]{locale, "name"});
    }

    /**
     * 安装二进制内容中的包
     *
     * @param grid 资源管理器
     * @param data 要处理的数据
     * @return 返回是否安装成功
     */
    public static boolean installFromBytes(GridMenu grid, byte[] data) {
        try {
            if (null == grid || null == data) {
                return false;
            }

            PackageEntry pkg = new PackageEntry(null);
            boolean succeeded;

            // Any package kind is first parsed with the shared DATA_KEY; its type then picks the
            // installer, ignoring case.
            if (!pkg.parseData(ResourceLoader.decodeBytes(data, PackageEntry.DATA_KEY))) {
                return false;
            }

            if ("app".equalsIgnoreCase(pkg.type)) {
                succeeded = installAppPackage(grid, data, pkg);
            } else if ("lng".equalsIgnoreCase(pkg.type)) {
                succeeded = installLngPackage(LNG_DB_FILE, data, pkg);
            } else if ("skn".equalsIgnoreCase(pkg.type)) {
                succeeded = installLngPackage(SKN_DB_FILE, data, pkg);
            } else {
                // An unknown type is thrown and leaves through the rethrow below.
                throw new Throwable("Unknown eba type: " + pkg.type);
            }

            if (succeeded) {
                // The success alert appears only when an installer reports true.
                Dialog.showAlert(ConfigReader.getString(MarketScreen.marketPrefix, "instok"));
            }

            return succeeded;
        } catch (Throwable ee) {
            // Every failure, checked or not, is rethrown unchanged instead of being turned into
            // false.
            throw rethrow(ee);
        }
    }

    /**
     * 安装指定路径的软件包
     *
     * @param grid 资源管理器
     * @param path 资源路径
     * @return 返回是否已正确安装
     * @throws IOException 读取文件时发生错误
     */
    public static boolean installFromPath(GridMenu grid, String path) throws IOException {
        // The path is resolved under ResourceLoader.FILE_PREFIX before reading.
        return installFromBytes(grid, ResourceLoader.readBytes(ResourceLoader.FILE_PREFIX + path));
    }

    /**
     * 读取包文件中的内容
     *
     * @param blob      数据块内容
     * @param pkg       包对象
     * @param shortName 是否读取短名称文件
     * @return 返回字节
     * @throws IOException 读取失败时
     */
    private static byte[] readEntry(byte[] blob, PackageEntry pkg, boolean shortName) throws IOException {
        String entryName = pkg.entryName;

        if (!shortName) {
            // The localized entry name is entryStem followed directly by the current locale
            // string.
            entryName = pkg.entryStem + ConfigReader.getString(Screens.languageSection, "locale");
        }

        // 读取XCL描述文件
        return ResourceLoader.decodeBytes(blob, entryName);
    }

    /**
     * 不经声明地重新抛出任意异常
     *
     * @param thrown 要抛出的异常
     * @return 不会返回
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked exceptions leave undeclared; the method never
        // returns normally, so callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
