/*
 * Bridges script calls to the network service. invoke turns a script function name into a code
 * through commandIds and runs the matching request, query, listener or transfer step on
 * Screens.serviceEndpoint. A reply from command, or a packet delivered to handleRecord, becomes
 * currentRecord, which the data-reading functions then parse and read. Transfers store script
 * callback names in pendingTags and packet listeners store them in listenerFuncs. onAction and
 * accept look those names up later and call back into the script through the interpreter that the
 * latest invoke saved, so at least one invoke must come before any callback.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 脚本调用后台网络服务的接口类.
 */
public final class ClientCommandHandler
    implements Filter, ActionHandler, CallHandler {
    /**
     * 使用客户端的授权信息的应用名称.
     */
    private String appName = null;

    /**
     * 最近一次请求的结果代码.
     */
    private int lastResultCode = 0;

    /**
     * 当前正在处理的网络事件结构.
     */
    private EbusMessage currentRecord = null;

    /**
     * 传输完成后的回调函数表, 以传输的文件名称为键.
     */
    private Hashtable pendingTags = new Hashtable();

    /**
     * 脚本函数名称到功能代码的映射表.
     */
    private static Hashtable commandIds = new Hashtable();

    static {
        // Each script function name maps to a fixed code that selects one case in invoke, so
        // adding a function needs both an entry here and a case with the same code there.
        commandIds.put("qProperty", new Integer(1));
        commandIds.put("addPacketListener", new Integer(2));
        commandIds.put("delPacketListener", new Integer(3));
        commandIds.put("getUser", new Integer(4));
        commandIds.put("getErrStr", new Integer(5));
        commandIds.put("fileUpload", new Integer(6));
        commandIds.put("fileDownload", new Integer(7));
        commandIds.put("command", new Integer(8));
        commandIds.put("parseData", new Integer(9));
        commandIds.put("cleanData", new Integer(10));
        commandIds.put("getRespCode", new Integer(11));
        commandIds.put("getDataElement", new Integer(12));
        commandIds.put("getDataElementAsLong", new Integer(13));
        commandIds.put("getDataElementAsBool", new Integer(14));
        commandIds.put("getDataElementLength", new Integer(15));
        commandIds.put("getAttachDataAsString", new Integer(16));
        commandIds.put("showTransferManager", new Integer(17));
    }

    /**
     * 包侦听函数名称表, 以消息ID为键. 这个名称由脚本层在添加包侦听器时指定.
     */
    private Hashtable listenerFuncs = new Hashtable();

    /**
     * 构造脚本网络接口.
     *
     * @param appId String
     */
    ClientCommandHandler(String appId) {
        // appName is passed as the application name to addRoute, removeRoute and sendRequest, so
        // every listener and request of this handler is made under that name.
        appName = appId;
    }

    /**
     * 文件上传机制.
     *
     * @param fi FileHandle 本地文件标识.
     * @param offset long 文件偏移.
     * @param fileTag String 服务器端文件逻辑标识.
     * @param compressFile boolean 传输标志.
     * @param callbackFunc String 完成传输后的回调函数. 回调函数有两个参数.
     * 第一个是文件句柄, 第二个是传输状态.
     * @return FileTransfer
     */
    private FileTransfer uploadHandle(FileHandle fi, long offset, String fileTag,
                                    boolean compressFile, String callbackFunc) {
        // Holds the endpoint's lock so that the lastErrorCode read below still belongs to this
        // openUpload call and not to a request made in between by another caller that also locks
        // the endpoint.
        synchronized (Screens.serviceEndpoint) {
            FileTransfer pft =
                Screens.serviceEndpoint.openUpload(
                    fi, offset, fileTag,
                    compressFile, this);
            // The code is copied on success and on failure alike, so getRespCode reports this
            // transfer's outcome.
            lastResultCode = Screens.serviceEndpoint.lastErrorCode;
            // A null transfer means the upload could not be opened: the script receives null and
            // no callback is stored.
            if (pft == null) {
                return null;
            }
            else if (callbackFunc != null && callbackFunc.length() > 0) {
                synchronized (pendingTags) {
                    // Callbacks are keyed by the transfer's file name. A second transfer with the
                    // same name replaces the earlier callback, and whichever of the two finishes
                    // first takes it. A null or empty callback name registers nothing.
                    pendingTags.put(pft.getFileName(), callbackFunc);
                }
            }
            return pft;
        }
    }

    /**
     * 按文件名称上传文件.
     *
     * @param fileName String 本地文件名称.
     * @param offset long 文件偏移.
     * @param fileTag String 服务器端文件逻辑标识.
     * @param compressFile boolean 传输标志.
     * @param callbackFunc String 完成传输后的回调函数. 回调函数有两个参数.
     * 第一个是文件句柄, 第二个是传输状态.
     * @return FileTransfer
     */
    private FileTransfer uploadFile(String fileName, long offset,
                                          String fileTag,
                                          boolean compressFile,
                                          String callbackFunc) {
        synchronized (Screens.serviceEndpoint) {
            FileTransfer pft = null;
            FileHandle fi = new FileHandle(fileName);
            // Only an existing local file is uploaded. A missing one leaves pft null, and the
            // method returns null with lastResultCode set to whatever the endpoint last reported.
            if (fi.exists()) {
                pft =
                    Screens.serviceEndpoint.openUpload(
                        fi, offset, fileTag, compressFile,
                        this);
            }
            lastResultCode = Screens.serviceEndpoint.lastErrorCode;
            if (pft == null) {
                return null;
            }
            else if (callbackFunc != null && callbackFunc.length() > 0) {
                synchronized (pendingTags) {
                    pendingTags.put(pft.getFileName(), callbackFunc);
                }
            }
            return pft;
        }
    }

    /**
     * 打开一个下载数据源.
     *
     * @param dataSource String 服务器端资源路径.
     * @param fileTag String 本地文件名称, 为空时下载到内存.
     * @param callbackFunc String 下载完毕后的回调函数.
     * @return FileTransfer
     */
    private FileTransfer download(String dataSource, String fileTag,
                                    String callbackFunc) {
        synchronized (Screens.serviceEndpoint) {
            FileTransfer pft = null;

            // 指定了本地文件时下载到文件, 否则下载到内存.
            if (fileTag != null && fileTag.length() > 0) {
                // The local name serves both as the target file and as the name argument of
                // openDownload.
                pft =
                    Screens.serviceEndpoint.openDownload(
                        dataSource,
                        new FileHandle(fileTag),
                        true, fileTag, this);
            }
            else {
                // Without a local name the data goes into a fresh MemoryStream, which onAction
                // later hands to the script's callback wrapped in a FileCallHandler.
                pft =
                    Screens.serviceEndpoint.
                    openDownloadDefault(
                        dataSource, new MemoryStream(), false,
                        this);
            }

            // 检查是否得到了文件的打开句柄.
            lastResultCode = Screens.serviceEndpoint.lastErrorCode;
            if (pft == null) {
                return null;
            }
            else if (callbackFunc != null && callbackFunc.length() > 0) {
                synchronized (pendingTags) {
                    // Downloads use the same keying as uploads, so both kinds share one name space
                    // in pendingTags.
                    pendingTags.put(pft.getFileName(), callbackFunc);
                }
            }
            return pft;
        }
    }

    /**
     * 测试数据报.
     *
     * @param pdu EbusMessage
     * @return boolean
     */
    public final boolean accept(EbusMessage pdu) {
        // 空数据报直接返回.
        if (pdu == null) {
            return false;
        }

        // 检索对于这个包类型的包处理函数名称.
        String funcName = null;
        synchronized (listenerFuncs) {
            // A packet whose requestNumber has no registered function gets a null name, which
            // handleRecord rejects with false.
            funcName = (String) listenerFuncs.get(new Integer(pdu.requestNumber));
        }

        // 将数据报转发到特定的网络数据包处理函数.
        return handleRecord(funcName, pdu);
    }

    /**
     * 接收网络数据单元.
     *
     * @param callbackFunc String 处理函数名称.
     * @param pdu EbusMessage 接收到的消息单元.
     * @return boolean
     */
    public final boolean handleRecord(String callbackFunc, EbusMessage pdu) {
        // Needs a non-empty function name and a packet; otherwise it returns false without
        // touching currentRecord.
        if (callbackFunc == null || callbackFunc.length() <= 0 || pdu == null) {
            return false;
        }

        // Under the script's lock, which its own requests hold when they set the record too.
        synchronized (interpreter) {
        // 记录当前的消息体.
        currentRecord = pdu;

        // 转发到脚本处理函数.
        Vector argList = new Vector();
        // The script function gets one argument, the packet's requestNumber, and reads the packet
        // itself through the data functions that work on currentRecord.
        argList.addElement(new Variant((byte) 4,
                                       new Integer(pdu.requestNumber)));
        try {
            // The script's return value, converted to a boolean, becomes the result; any throwable
            // from the script is logged and counts as false.
            boolean result = ScriptUtil.toBoolean(interpreter.invoke(callbackFunc,
                argList));
            return result;
        }
        catch (Throwable t) {
            Log.log(t);
            return false;
        }
        }
    }

    /**
     * 文件传输完成后的回调函数.
     *
     * @param value Object
     */
    public final void onAction(Object value) {
        // Only FileTransfer values are handled; anything else is ignored.
        if (value == null || !(value instanceof FileTransfer)) {
            return;
        }
        FileTransfer pft = (FileTransfer) value;
        // Acts once the transfer is complete, stopped or cancelled; a call while it is still
        // running and incomplete does nothing. Because the entry is removed here, each stored
        // callback fires at most once.
        if (pft.isComplete() || !pft.isRunning() || pft.isCancelled()) {
            // 获取对此包处理的函数名称.
            String funcName = null;
            synchronized (pendingTags) {
                funcName = (String) pendingTags.remove(pft.getFileName());
            }
            // A transfer started without a callback has no entry and ends here.
            if (funcName == null) {
                return;
            }

            // 调用脚本处理函数.
            Vector argList = new Vector();
            // A download passes its data sink, wrapped in a FileCallHandler, as the first
            // argument; an upload passes the local file path instead.
            if (!pft.isUpload()) {
                argList.addElement(new Variant((byte) 1,
                                               new FileCallHandler(
                                                   pft.getSink())));
            }
            else {
                argList.addElement(new Variant((byte) 32,
                                               pft.getFilePath()));
            }
            int errorCode = 0;
            // Status argument: complete gives 0, cancelled gives 2, and a transfer that stopped
            // without completing or being cancelled gives 1. Completion is tested first, so a
            // completed transfer reports 0 even if it is also marked cancelled.
            if (pft.isComplete()) {
                errorCode = 0;
            }
            else if (pft.isCancelled()) {
                errorCode = 2;
            }
            else {
                errorCode = 1;
            }
            argList.addElement(new Variant((byte) 4,
                                           new Integer(errorCode)));
            try {
                // The script's return value is ignored, and an error from it is logged instead of
                // reaching the caller of onAction.
                interpreter.invoke(funcName, argList);
            }
            catch (Throwable t) {
                Log.log(t);
            }
        }
    }

    /**
     * 保存脚本接口信息.
     */
    private Interpreter interpreter = null;

    /**
     * 网络命令处理函数.
     *
     * @param context Interpreter
     * @param name String
     * @param args Vector
     * @return Variant
     */
    public final Variant invoke(Interpreter context, String name, Vector args) {
        // 记录当前的脚本引用环境.
        interpreter = context;

        // 函数代码.
        int code = ScriptUtil.lookupIndex(commandIds, name);
        // Each case checks its arguments with ScriptUtil.checkArgs or checkArgsAtLeast before
        // reading them, and the elementAt calls rely on those checks for the argument count.
        switch (code) {
            case 1: { // 查询属性.
                //static string qProperty(string name) ;
                ScriptUtil.checkArgs(args, 32);
                Variant v1 = (Variant) args.elementAt(0);
                String pn = ScriptUtil.toStr(v1);

                // 调用系统接口.
                String propVal =
                    Screens.serviceEndpoint.queryValue(pn);
                // The endpoint's answer for the property name is returned as is, null included.
                return new Variant((byte) 32, propVal);
            }
            case 2: { //static bool addPacketListener(int pktType, string callbackFunc) ;
                ScriptUtil.checkArgs(args, 28, 0);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                int requestId = ScriptUtil.toInt(v1);
                String funcName = ScriptUtil.toStr(v2);
                // An empty callback name or a negative request id is refused with false before
                // anything is registered.
                if (funcName == null || funcName.length() <= 0 || requestId < 0) {
                    return new Variant((byte) 2, new Boolean(false));
                }

                // 注册为包侦听器接口类.
                boolean success =
                    Screens.serviceEndpoint.addRoute(
                        appName, requestId, this);

                // 记入侦听函数的列表.
                if (success) {
                    // The name is stored only after addRoute succeeds, so accept never finds a
                    // name for a route that failed. Calling again with the same id overwrites the
                    // stored name.
                    synchronized (listenerFuncs) {
                        listenerFuncs.put(new Integer(requestId), funcName);
                    }
                }
                return new Variant((byte) 2, new Boolean(success));
            }
            case 3: { // 注销包处理器.
                //static bool delPacketListener(int pktType) ;
                ScriptUtil.checkArgs(args, 28);
                Variant v1 = (Variant) args.elementAt(0);
                int requestId = ScriptUtil.toInt(v1);

                // 取消网络连接接口.
                boolean success =
                    Screens.serviceEndpoint.removeRoute(
                        appName, requestId);

                // 删除记录.
                if (success) {
                    synchronized (listenerFuncs) {
                        // The local name is dropped only when removeRoute succeeds; after a failed
                        // removal, accept can still call the old function.
                        listenerFuncs.remove(new Integer(requestId));
                    }
                }
                return new Variant((byte) 2, new Boolean(success));
            }
            case 4: { // 获取当前网络用户.
                //static String getUser() ;
                String userId = Screens.serviceEndpoint.userId;
                return new Variant((byte) 32, userId);
            }
            case 5: { // 获取错误号描述字符串.
                //static String getErrStr() ;
                String errMessage = Screens.errorMessage(Screens.serviceEndpoint.
                    lastErrorCode);
                // Reads the endpoint's own lastErrorCode rather than this handler's
                // lastResultCode.
                return new Variant((byte) 32, errMessage);
            }
            case 6: {
                // fileUpload takes a file handle or name, an offset, a server tag and a compress
                // flag, plus an optional fifth argument that names the completion callback.
                ScriptUtil.checkArgsAtLeast(args, 0, 28, 32, 2);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                Variant v3 = (Variant) args.elementAt(2);
                Variant v4 = (Variant) args.elementAt(3);

                // 如果传入值不是文件句柄, 尝试按照文件名称打开文件.
                String ob = null;
                if (args.size() > 4) {
                    Variant v5 = (Variant) args.elementAt(4);
                    ob = ScriptUtil.toStr(v5);
                }
                // A FileHandle value is uploaded directly; any other value is cast to a String and
                // treated as a local file name.
                if (v1.value instanceof FileHandle) {
                    FileHandle fi = (FileHandle) v1.value;
                    return new Variant((byte) 1,
                                       uploadHandle(fi, ScriptUtil.toLong(v2),
                                                  (String) v3.value,
                                                  ((Boolean) v4.value).
                                                  booleanValue(),
                                                  ob));
                }
                else {
                    return new Variant((byte) 1,
                                       uploadFile( (String) v1.value,
                        ScriptUtil.toLong(v2), (String) v3.value,
                        ((Boolean) v4.value).booleanValue(), ob));
                }
            }
            case 7: {
                // fileDownload takes the server path and a local name, plus an optional third
                // argument naming the callback. An empty local name downloads into memory.
                ScriptUtil.checkArgsAtLeast(args, 32, 0);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                String ob = null;
                if (args.size() > 2) {
                    Variant v3 = (Variant) args.elementAt(2);
                    ob = ScriptUtil.toStr(v3);
                }
                // The script gets back the transfer object, or null when the transfer could not be
                // opened.
                return new Variant((byte) 1,
                                   download(ScriptUtil.toStr(v1),
                                              ScriptUtil.toStr(v2), ob));
            }
            case 8: { //static handle command(int cmdId, string data) ;
                ScriptUtil.checkArgs(args, 28, 0);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                int requestId = ScriptUtil.toInt(v1);
                String str = ScriptUtil.toStr(v2);

                // 发送网络请求.
                if (!Screens.serviceEndpoint.isOnline()) {
                    currentRecord = null;
                }
                else {
                    // The reply replaces currentRecord, so later data reads come from this reply
                    // until another command or a listener packet replaces it.
                    currentRecord =
                        Screens.serviceEndpoint.sendRequest(requestId,
                        appName, str);

                    // 检查网络错误.
                    if (currentRecord == null) {
                        currentRecord = null;
                    }
                    else {
                        // A non-zero return code is kept for getRespCode, but the reply is
                        // discarded, so the script gets null and the data functions see no record.
                        lastResultCode = currentRecord.returnCode;
                        if (lastResultCode != 0) {
                            currentRecord = null;
                        }
                    }
                }
                return new Variant((byte) 1, currentRecord);
            }
            case 9: {
                ScriptUtil.checkArgs(args, 2);
                Variant v1 = (Variant) args.elementAt(0);
                boolean wholeBody = ScriptUtil.toBoolean(v1);
                boolean succ = false;
                // Without a current record, parseData returns false; the flag is passed to
                // parseProperties unchanged.
                if (currentRecord != null) {
                    succ = currentRecord.parseProperties(wholeBody);
                }
                return new Variant((byte) 2, new Boolean(succ));
            }
            case 10: {
                // 清除当前消息体.
                if (currentRecord != null) {
                    // Only the parsed properties are cleared and currentRecord itself stays, so
                    // getDataElementLength then gives 0 rather than -1.
                    currentRecord.properties.clear();
                }
                return null;
            }
            case 11: { // 获取服务器返回码.
                // Holds the code from the last upload, download or command reply; a packet
                // delivered to a listener does not change it.
                return new Variant((byte) 4,
                                   new Integer(lastResultCode));
            }
            case 12: { // 读取字符型数据段.
                ScriptUtil.checkArgs(args, 32);
                Variant v1 = (Variant) args.elementAt(0);
                String elemName = (String) v1.value;
                // With no current record the element value is null.
                String elemValue =
                    (currentRecord == null ? null :
                     currentRecord.getProperty(elemName));
                return new Variant((byte) 32, elemValue);
            }
            case 13: { // 读取长整型数据段.
                ScriptUtil.checkArgs(args, 32, 12);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                String elemName = (String) v1.value;
                long l = ScriptUtil.toLong(v2);
                // The second argument is the fallback: with no record it is returned as is, and
                // otherwise getLong receives it as the default.
                long elemValue =
                    (currentRecord == null ? l :
                     currentRecord.getLong(elemName, l));
                return new Variant((byte) 8, new Long(elemValue));
            }
            case 14: { // 读取布尔型数据段.
                ScriptUtil.checkArgs(args, 32, 2);
                Variant v1 = (Variant) args.elementAt(0);
                Variant v2 = (Variant) args.elementAt(1);
                String elemName = (String) v1.value;
                boolean z = ScriptUtil.toBoolean(v2);
                // Same fallback rule as the long case: the given boolean is returned when there is
                // no record and passed as the default otherwise.
                boolean elemValue =
                    (currentRecord == null ? z :
                     currentRecord.getBoolean(elemName, z));
                return new Variant((byte) 2, new Boolean(elemValue));
            }
            case 15: { // 获取数据段个数.
                // -1 means there is no current record, as distinct from 0 for a record with no
                // parsed properties.
                int elemLen =
                    (currentRecord == null ? -1 : currentRecord.properties.size());
                return new Variant((byte) 4, new Integer(elemLen));
            }
            case 16: { // 获取附加数据.
                // UTF-8 is used when no encoding argument is given.
                String encoding = "utf-8";
                if (args.size() > 0) {
                    ScriptUtil.checkArgs(args, 0);
                    Variant v1 = (Variant) args.elementAt(0);
                    encoding = ScriptUtil.toStr(v1);
                }
                String dataStr = "";
                if (currentRecord != null) {
                    byte[] dataBytes = currentRecord.content;
                    if (dataBytes != null) {
                        try {
                            // An unsupported encoding name makes the String constructor throw, and
                            // the bytes are then decoded with the platform default charset
                            // instead. A record without content, or no record at all, gives an
                            // empty string.
                            dataStr = new String(dataBytes, 0, dataBytes.length,
                                                 encoding);
                        }
                        catch (Throwable ex) {
                            dataStr = new String(dataBytes, 0, dataBytes.length);
                        }
                    }
                }
                return new Variant((byte) 32, dataStr);
            }
            case 17: {
                // Opens the transfer manager window and returns null to the script.
                TransferManagerWindow.show();
                return null;
            }
        }
        // Any code with no case of its own ends here, and ScriptUtil.unknownFunction's result is
        // returned.
        return ScriptUtil.unknownFunction(name);
    }
}
