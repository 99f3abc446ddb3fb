/*
 * A script environment backed by a package archive. The constructor lists the archive stream's
 * entries, and openStream serves a script file from that list, from the server for names starting
 * with "ebs:", or from the parent class when neither applies. Contexts form a chain through
 * parentContext: copy makes a child that shares the same stream, and findHandler and isOpenedFile
 * walk up that chain. callFunction adds package, file-dialog and network functions, passes any
 * other name to the parent class, and its getNetwork sets the handler that findHandler returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 脚本解释器上下文环境.
 */
public final class ScriptContext
    extends ScriptEnvironment {
    /**
     * 父上下文环境引用.
     */
    private ScriptContext parentContext = null;

    /**
     * 命令代理.
     */
    private ClientCommandHandler handler = null;

    /**
     * 程序包的内容清单.
     */
    private Vector appList = null;

    /**
     * CfsArchive类型的数据包读取的解析类.
     */
    private CfsArchive parser = new CfsArchive();

    /**
     * 文件读取的输入数据流.
     */
    private ByteArrayInputStream dataStream = null;

    /**
     * 构造新的上下文环境.
     *
     * @param dataStream ByteArrayInputStream
     */
    public ScriptContext(ByteArrayInputStream dataStream) {
        // A top-level context has no parent, so chain walks stop here.
        this(dataStream, null);
    }

    /**
     * 构造新的上下文环境.
     *
     * @param dataStream ByteArrayInputStream
     * @param previousContext ScriptContext
     */
    private ScriptContext(ByteArrayInputStream dataStream,
                          ScriptContext previousContext) {
        super(previousContext);
        parentContext = previousContext;
        this.dataStream = dataStream;

        // 获取文件列表.
        this.dataStream.reset();
        // The stream is reset first so listing starts at its marked position, which for a new
        // ByteArrayInputStream is the start; a stream shared with a parent has already been read.
        appList = parser.listEntries(this.dataStream);
    }

    /**
     * 获取针对该脚本域的网络消息处理器.
     *
     * @return ClientCommandHandler
     */
    public final ClientCommandHandler findHandler() {
        ScriptContext currentContext = this;
        // Returns the nearest handler up the chain, so a child uses its parent's handler until
        // getNetwork is called in the child; returns null when no context has one.
        while (currentContext.handler == null) {
            // 到达了最顶层的域, 直接退出.
            currentContext = currentContext.parentContext;
            if (currentContext == null) {
                return null;
            }
        }
        return currentContext.handler;
    }

    /**
     * 查看某一文件是否已经被打开过.
     *
     * @param resourceName String 资源名称, 不包含查询字符串.
     * @return boolean true表示找到. false表示未找到.
     */
    public final boolean isOpenedFile(String resourceName) {
        ScriptContext currentContext = this;
        // True when this context or any ancestor has marked the name; marks made in a child are
        // not seen by its parent.
        while (!currentContext.isOpenedHere(resourceName)) {
            currentContext = currentContext.parentContext;
            if (currentContext == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 记录某一文件已经被打开过.
     *
     * @param resourceName String 资源名称, 不包含查询字符串.
     */
    public final void markOpened(String resourceName) {
        // Marks only in this context, though isOpenedFile still finds the mark from any
        // descendant.
        super.markOpened(resourceName);
    }

    /**
     * 去除某一文件已经被打开过的标志.
     *
     * @param resourceName String 资源名称, 不包含查询字符串.
     */
    public final void forgetOpened(String resourceName) {
        // Clears the mark only in this context, so a mark held by an ancestor still makes
        // isOpenedFile true.
        super.forgetOpened(resourceName);
    }

    /**
     * 打开脚本文件.
     *
     * @param resourceName String 打开文件.
     * @param flagInclude boolean 试图include当前文件.
     * @return InputStream
     */
    public final InputStream openStream(String resourceName,
                                        boolean flagInclude) {
        // 是否已经被装载过.
        if (isOpenedFile(resourceName) && flagInclude) {
            // Including an already opened name yields emptyStream, while a plain open with
            // flagInclude false reads the file again.
            return emptyStream;
        }

        // 试图打开动态的EBS文件.
        if (resourceName != null) {
            if (resourceName.length() > 4) {
                // The prefix is matched ignoring case, and only the colon is dropped:
                // "ebs:lib/a.ebs" is requested as "ebslib/a.ebs", and "EBS:x" as "EBSx".
                if (resourceName.substring(0, 4).equalsIgnoreCase("ebs:")) {
                    String remoteName = resourceName.substring(0, 3) +
                        resourceName.substring(4);

                    // 生成响应接收对象.
                    MemoryStream backData = new MemoryStream();
                    // The waiter is given backData, so its notify wakes the wait on backData
                    // below.
                    SyncWaiter waiter = new SyncWaiter(this, backData);

                    // 发送下载文件的请求.
                    FileTransfer pft = Screens.serviceEndpoint.openDownloadDefault(
                        remoteName, backData, false, waiter);
                    if (pft == null) {
                        return super.openStream(resourceName, flagInclude);
                    }

                    // 等待反馈.
                    try {
                        synchronized (backData) {
                            // It waits only while the transfer still runs, so a transfer that
                            // ended before the lock was taken causes no wait; otherwise the wait
                            // ends on notify or at the time limit.
                            if (pft.isRunning()) backData.wait(50 * 1000); // 设置50秒的等待时间.
                        }
                    }
                    catch (Throwable tw) {
                        return super.openStream(resourceName, flagInclude);
                    }
                    // 下载未完成(失败或超时)时, 不返回不完整的数据.
                    if (!pft.isComplete()) {
                        return super.openStream(resourceName, flagInclude);
                    }
                    if (flagInclude) {
                        // Only includes are marked, and only once the data is complete, so a
                        // failed download can be tried again.
                        markOpened(resourceName);
                    }
                    return backData.getInputStream();
                }
            }
        }

        // 查询文件.
        int matchIndex = -1;
        Resource match = null;
        int appCnt = appList.size();
        // A linear search: the name must equal path plus query exactly, and the first match wins.
        for (int i = 0; i < appCnt; i++) {
            Resource entry = (Resource) appList.elementAt(i);
            if (resourceName.equals(entry.path + entry.query)) {
                matchIndex = i;
                match = entry;
                break;
            }
        }
        if (matchIndex < 0) {
            // Names not found in the archive go to the parent class.
            return super.openStream(resourceName, flagInclude);
        }

        // 首先恢复指针, 再进行操作.
        dataStream.reset();
        if (flagInclude) {
            markOpened(resourceName);
        }
        // openEntry locates the entry again by its path plus query in the freshly reset shared
        // stream.
        return parser.openEntry(dataStream, match.path + match.query);
    }

    /**
     * 打开新脚本域.
     *
     * @return ScriptEnvironment
     */
    public final ScriptEnvironment copy() {
        // The child shares this context's archive stream and lists it again in its own
        // constructor.
        return new ScriptContext(dataStream, this);
    }

    /**
     * 函数名称到功能代码的映射表.
     */
    private static Hashtable commandCodes = new Hashtable();

    static {
        // callFunction looks these codes up, and names not listed here reach super.callFunction.
        commandCodes.put("getNetwork", new Integer(129));
        commandCodes.put("hasApp", new Integer(144));
        commandCodes.put("execApp", new Integer(145));
        commandCodes.put("signalApp", new Integer(146));
        commandCodes.put("showOpenDialog",
                         new Integer(160));
        commandCodes.put("showSaveDialog",
                         new Integer(161));
    }

    /**
     * 响应函数调用.
     *
     * @param funcName String
     * @param argList Vector
     * @return Variant
     * @throws IOException
     * @throws AppException
     */
    public final Variant callFunction(String funcName, Vector argList) throws
        IOException, AppException {
        // 获取函数代码.
        int code = ScriptUtil.lookupIndex(commandCodes, funcName);

        switch (code) {
            case 129: { //static network getNetwork(string appId) ;
                ScriptUtil.checkArgs(argList, 32);
                Variant appId = (Variant) argList.elementAt(0);
                // Each call replaces this context's handler. Children created earlier reach it
                // through findHandler unless they have their own.
                handler = new ClientCommandHandler(ScriptUtil.toStr(appId));
                return new Variant((byte) 1, handler);
            }
            case 144: {
                ScriptUtil.checkArgs(argList, 32);
                Variant appId = (Variant) argList.elementAt(0);
                String appName = ScriptUtil.toStr(appId);
                // True when the registry finds a package under that name.
                PackageEntry appCache = PackageRegistry.findPackage(appName);
                return new Variant((byte) 2,
                                   new Boolean(appCache != null));
            }
            case 145: {
                ScriptUtil.checkArgsAtLeast(argList, 32);
                Variant appId = (Variant) argList.elementAt(0);
                Variant function = null;
                Variant argument = null;
                // execApp takes either just the name, or the name, a function and an argument; any
                // other count raises a parameter error.
                switch (argList.size()) {
                    case 1:
                        break;
                    case 3:
                        ScriptUtil.checkArgs(argList, 32, 32, 0);
                        function = (Variant) argList.elementAt(1);
                        argument = (Variant) argList.elementAt(2);
                        break;
                    default:
                        ScriptUtil.throwParamError();
                        break;
                }
                String appName = ScriptUtil.toStr(appId);
                PackageEntry appCache = PackageRegistry.findPackage(appName);
                // An unknown package is ignored and null is returned. An empty or absent function
                // name opens the package; otherwise the named function is called with the argument
                // and this context.
                if (appCache != null) {
                    String apiToCall = (function == null ? null : ScriptUtil.toStr(function));
                    if (apiToCall == null || apiToCall.length() <= 0) {
                        PackageRegistry.openCache(appCache);
                    }
                    else {
                        PackageRegistry.invokeFunction(appCache, apiToCall, argument,
                            this);
                    }
                }
                return null;
            }
            case 160: {
                ScriptUtil.checkArgs(argList, 0, 0);
                Variant dir = (Variant) argList.elementAt(0);
                Variant filter = (Variant) argList.elementAt(1);
                // Returns the path chosen in the open dialog, given a start directory and a
                // filter.
                return new Variant((byte) 32,
                                   FileDialog.selectFile(ScriptUtil.toStr(dir),
                                                         ScriptUtil.toStr(filter)));
            }
            case 146: {
                ScriptUtil.checkArgs(argList, 32, 2, 28, 0);
                Variant appId = (Variant) argList.elementAt(0);
                Variant autoLoad = (Variant) argList.elementAt(1);
                Variant first = (Variant) argList.elementAt(2);
                Variant second = (Variant) argList.elementAt(3);
                // The launcher's integer result is returned to the script unchanged.
                int result = PackageRegistry.launchPackage(ScriptUtil.toStr(appId),
                    ScriptUtil.toBoolean(autoLoad), first, second);
                return new Variant((byte) 4, new Integer(result));
            }
            case 161: {
                ScriptUtil.checkArgsAtLeast(argList, 0, 0);
                Variant dir = (Variant) argList.elementAt(0);
                Variant filter = (Variant) argList.elementAt(1);
                String savePrompt = null;
                boolean selectAutoCheck = true;
                // With more than two arguments, all four are required: prompt text and the
                // auto-check flag. With two, there is no prompt and auto-check stays true.
                if (argList.size() > 2) {
                    ScriptUtil.checkArgs(argList, 0, 0, 0, 2);
                    savePrompt = ScriptUtil.toStr((Variant) argList.elementAt(2));
                    selectAutoCheck = ScriptUtil.toBoolean((Variant) argList.elementAt(3));
                }
                FileResult fileResult = FileDialog.chooseFileDetailed(
                    ScriptUtil.toStr(dir), ScriptUtil.toStr(filter), savePrompt,
                    selectAutoCheck);
                // A null dialog result returns null; otherwise the script gets a table with "path"
                // and "auto_open" entries.
                if (fileResult != null) {
                    SymbolTable selectResult = new SymbolTable();
                    selectResult.store("path",
                                          new Variant((byte) 32,
                        fileResult.fullPath));
                    selectResult.store("auto_open",
                                          new Variant((byte) 2,
                        new Boolean(fileResult.confirmed)));
                    return new Variant((byte) 1, selectResult);
                }
                return null;
            }
        }

        // 其余函数交由父类处理.
        return super.callFunction(funcName, argList);
    }

    /**
     * 只在本域中查看某一文件是否已经被打开过.
     *
     * @param resourceName String
     * @return boolean
     */
    private boolean isOpenedHere(String resourceName) {
        // Checks only this context's own marks, without walking up the chain.
        return super.isOpenedFile(resourceName);
    }
}
