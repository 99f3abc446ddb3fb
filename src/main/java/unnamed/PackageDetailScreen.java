/*
 * Shows one package's details and runs its downloads through a small state machine: the state
 * field chooses what run does on a fresh worker thread. Each download writes into its own
 * MemoryStream, and onAction tells finished transfers apart by comparing the transfer's sink with
 * iconBuffer, snapBuffer and bodyBuffer. The flow is details (only when built from an id), then
 * icon, then screenshot when paid is set. The install button starts the body download, and a
 * complete body is installed, after which the screen closes. lockToken keeps the token held while
 * a transfer is outstanding.
 */
package unnamed;

/**
 * 显示应用介绍的子窗口.
 */
public class PackageDetailScreen
    extends FormPanel implements ActionHandler, Runnable {
    /**
     * 当前状态:
     * -1 等待
     * 0 加载图标文件.
     * 1 加载屏幕快照文件.
     * 2 下载文件主体.
     * 9 按应用标识加载详细信息.
     */
    private int state = -1;

    /**
     * 父菜单面板.
     */
    private MenuPanel parentScreen = null;

    /**
     * 下载的应用对象.
     */
    private PackageInfo item = null;

    /**
     * 接收应用的图标文件.
     */
    private MemoryStream iconBuffer = new MemoryStream();

    /**
     * 接收应用的快照在线文件.
     */
    private MemoryStream snapBuffer = new MemoryStream();

    /**
     * 接收应用的主体文件.
     */
    private MemoryStream bodyBuffer = new MemoryStream();

    /**
     * 应用的图标显示标签.
     */
    private TextLabel iconLabel = new TextLabel();

    /**
     * 应用的标题.
     */
    private TextLabel titleLabel = new TextLabel();

    /**
     * 应用的开发者.
     */
    private TextLabel authorLabel = new TextLabel();

    /**
     * 显示描述和进度.
     */
    private PageView infoView = new PageView();

    /**
     * 安装按钮.
     */
    private ListItem2 installButton =
        new ListItem2(ConfigReader.getString(Screens.buttonSection, "inst"));

    /**
     * 返回按钮.
     */
    private ListItem2 backButton =
        new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));


    /**
     * 当前网络段文件锁.
     */
    private String lockToken = null;

    /**
     * 构造对话.
     */
    public PackageDetailScreen() {
        super();
        setTitle2(ConfigReader.getString("WndEbaDetail", "name"));

        // 前面显示应用图标, 后面是应用的名称.
        Container topBar = new Container();
        {
            topBar.setFillColor(RgbColor.GRAY);
            topBar.addChild(iconLabel, 2);

            // 显示标题.
            Container titleBar = new Container();
            {
                titleBar.addChild(this.titleLabel, 3);
                titleBar.addChild(this.authorLabel, 4);
            }
            // The title and author labels are filled in startDownload, but the bar holding them is
            // created hidden.
            titleBar.setVisible(false);
            topBar.addChild(titleBar, 5);
        }
        layout2.addChild(topBar, 3);

        // 正文区域用于显示启动标签.
        layout2.addChild(infoView, 5);

        // 命令按钮.
        StatusBar sb = new StatusBar();
        {
            sb.setLeftItem(this.installButton);
            sb.setRightItem(this.backButton);
            // Both menu buttons report to onAction, which compares the value it receives with
            // installButton and backButton.
            sb.setCallback(this);
        }
        setMenu(sb);
    }

    private long packageId = 0L;

    /**
     * 构造对话框.
     *
     * @param appId String
     */
    public PackageDetailScreen(String appId) {
        // The default constructor runs first, so the layout exists before loading starts.
        this();

        // 解析应用标识.
        try {
            // A non-numeric id, or one of zero or below, leaves the screen neither shown nor
            // loading: "abc" becomes 0 in the catch, and "0" or "-5" both end at the return below.
            packageId = Long.parseLong(appId);
        }
        catch (Exception ex) {
            packageId = 0L;
        }
        if (packageId <= 0L) {
            return;
        }

        // 设置当前进度, 并启动子线程.
        UiUtils.showDialog(this);
        // state is set before the thread starts because run reads it once, at its start, to choose
        // its branch.
        state = 9;
        Thread thr = new Thread(this);
        thr.start();
    }

    /**
     * 开始下载.
     *
     * @param info PackageInfo
     * @param ps MenuPanel
     */
    public final void startDownload(PackageInfo info, MenuPanel ps) {
        // 关联属于当前对话的事件对象.
        String token = beginBusy(0, null);
        // loadDetails calls this with parentScreen null, and in that case run skips the
        // status-text update for the body download.
        try {
            // 保存应用的详细信息.
            item = info;
            parentScreen = ps;

            // 显示标题和应用的描述信息.
            titleLabel.setText(new StringBuffer().append(item.name).append("(").
                               append(item.version).append(")").toString());
            this.authorLabel.setText(item.author);
            infoView.appendTextWithColor(new StringBuffer().append(ConfigReader.
                getString("WndEbaDetail", "down")).append(item.downloadCount).
                toString(), RgbColor.BLUE, 0);
            infoView.appendLine(1.0, null, 0);
            infoView.appendText(item.size);
            infoView.appendBreak();

            // 添加分隔线.
            infoView.appendLine(1.0, null, 0);
            infoView.appendBreak();

            // 从网络上加载图标文件.
            state = 0;
            // The icon download starts on its own thread. The token taken above is released in
            // finally as soon as that thread is started, not when the icon arrives.
            Thread thr = new Thread(this);
            thr.start();
        }
        finally {
            // 释放通讯句柄.
            endBusy(token);
        }
    }

    /**
     * 加载应用程序的详细信息.
     *
     * @return boolean
     */
    private boolean loadDetails() {
        // 关联属于本对话的事件对象.
        String token = beginBusy(0, null);
        try {
            // 向服务器请求应用的详细信息.
            EbusMessage record =
                Screens.serviceEndpoint.sendRequest(50, null, "i:" + packageId);
            // The request argument is "i:" followed by the id, e.g. "i:42". A missing reply or a
            // non-zero return code shows the failure notice; a reply that fails to parse returns
            // false without any notice.
            if (record == null || 0 != record.returnCode) {
                Screens.showGetFailed();
                return false;
            }
            if (!record.parseProperties(true)) {
                return false;
            }

            // 将数据读成应用信息的格式.
            PackageInfo pi = new PackageInfo();
            // The id comes from the parsed argument, not from the reply; the other fields default
            // to empty strings or false when absent.
            pi.packageId = packageId;
            pi.name = record.getString("n", "");
            pi.paid = record.getBoolean("p", false);
            pi.size = record.getString("s", "");
            pi.version = record.getString("v", "");
            record.getString("m", "");
            pi.author = record.getString("a", "");
            pi.downloadCount = record.getString("d", "");
            pi.ebanCode = record.getString("eban", "");

            // 开始加载并显示这个信息.
            startDownload(pi, null);
            return true;
        }
        finally {
            // 释放通讯句柄.
            endBusy(token);
        }
    }

    /**
     * 安装下载的应用主体.
     *
     * @return boolean
     */
    private boolean installBody() {
        // 只使用这个token.
        endBusy(lockToken);
        // Any token still held from the body download is released before a new one is taken, and
        // finally releases the new one, so no token outlives the install.
        lockToken = beginBusy(0, null);

        try {
            // An empty body buffer passes null to installFromBytes.
            byte[] eban = bodyBuffer.buffer == null ? null :
                bodyBuffer.buffer.toByteArray();
            // Only a true result lets onAction close the screen; a false result, or a thrown error
            // (which is logged), keeps it open.
            if (PackageRegistry.installFromBytes(MainWindow.selection, eban)) {
                return true;
            }
        }
        catch (Throwable tw) {
            Log.log(tw);
        }
        finally {
            // 释放资源.
            endBusy(lockToken);
        }

        return false;
    }

    public void run() {
        // 程序启动. 调用服务器发送下载请求.
        try {
            // state is read once into st, so a later change, such as the icon callback setting 1
            // for the next thread, does not alter this run.
            int st = state;
            switch (st) {
                case 0:
                case 1: {
                    // 获取下载数据的标识.
                    String fileName = null;

                    // 设置需要反馈的目标.
                    MemoryStream fileBuffer = null;
                    if (st == 0) {
                        // Server paths are built from the package id: id 42 gives "eba/42.png" for
                        // the icon and "eba/42-snap.gif" for the screenshot.
                        fileName = new StringBuffer().append(item.packageId).
                            append(".png").toString();
                        fileBuffer = iconBuffer;
                    }
                    else {
                        fileName = new StringBuffer().append(item.packageId).
                            append(
                                "-snap.gif").toString();
                        fileBuffer = snapBuffer;
                    }

                    // 关联属于本对话的事件对象.
                    String token = beginBusy(0, null);
                    try {
                        // 发送下载请求.
                        FileTransfer pft =
                            Screens.serviceEndpoint.
                            openDownloadDefault(
                            "eba/" + fileName, fileBuffer, false, this);
                        // If the download cannot be opened, the run ends without setting
                        // lockToken, and finally still releases the short-lived token.
                        if (pft == null) {
                            return;
                        }

                        // 等待60秒钟.
                        lockToken = beginBusy(60, pft);
                    }
                    finally {
                        // 释放通讯句柄.
                        endBusy(token);
                    }

                    break;
                }
                case 2: {
                    // 获取下载数据的标识.
                    String fileName = new StringBuffer().append(item.packageId).
                        append(".eba").toString();

                    // 关联属于本对话的事件对象.
                    String token = beginBusy(0, null);
                    try {
                        // 发送下载请求.
                        FileTransfer pft =
                            Screens.serviceEndpoint.
                            openDownloadDefault(
                            "eba/" + fileName, bodyBuffer, false, this);
                        if (pft == null) {
                            return;
                        }

                        // 刷新状态文本.
                        if (parentScreen != null) {
                            // The parent list's selected row gets its status text changed as soon
                            // as the body download has been opened, before the download has
                            // finished.
                            int viewItemIndex = parentScreen.view.selectedRow;
                            if (viewItemIndex >= 0) {
                                parentScreen.setItemText(
                                    viewItemIndex, 1,
                                    ConfigReader.getString(MarketScreen.marketPrefix,
                                                "inst_alr"));
                            }
                        }

                        // 等待120秒钟.
                        lockToken = beginBusy(120, pft);
                    }
                    finally {
                        // 释放通讯句柄.
                        endBusy(token);
                    }
                    break;
                }
                case 9: {
                    // loadDetails runs on this thread and itself starts the icon thread through
                    // startDownload.
                    loadDetails();
                    break;
                }
            }
        }
        catch (Throwable tw) {
            // An error from any branch is logged and the thread ends.
            Log.log(tw);
        }
    }

    /**
     * 异步文件下载完成后的回调函数.
     *
     * @param value Object
     */
    public final void onAction(Object value) {
        // 反馈的是关闭按钮, 关闭对话框.
        if (value == this.backButton) {
            MainCanvas.getInstance().removeWidget(this);
            return;
        }
        else if (value == this.installButton) {
            // 安装包体.
            if (item != null) {
                // Install does nothing until startDownload has set item. Each press starts another
                // body-download thread.
                state = 2;
                Thread thr = new Thread(this);
                thr.start();
                return;
            }
        }
        else if (value instanceof FileTransfer) {
            // 执行了下载操作, 需要根据文件类型决定要显示方式.
            FileTransfer pft = (FileTransfer) value;
            // The cast holds because every download this screen opens writes into one of its three
            // buffers.
            MemoryStream memStream = (MemoryStream) pft.getSink();
            boolean closeWnd = false;
            if (memStream == iconBuffer) {
                // 图标已经下载完毕, 需要更新Form面板.
                endBusy(lockToken);
                lockToken = null;

                // 显示图标.
                Picture pic = Picture.
                    loadStream(memStream.getInputStream(), pft.getFilePath());
                iconLabel.setIcon(pic);

                // 设置了该标志时继续加载屏幕快照.
                if (item.paid) {
                    state = 1;
                    Thread thr = new Thread(this);
                    thr.start();
                }
            }
            else if (memStream == snapBuffer) {
                // 快照已经下载完毕, 需要更新Form面板.
                Picture pic = Picture.
                    loadStream(memStream.getInputStream(), pft.getFilePath());
                // The screenshot is appended below the description, and then its token is
                // released.
                infoView.appendImageDefault(pic, 0);
                endBusy(lockToken);
                lockToken = null;
            }
            else {
                // An incomplete body is not installed, so the screen stays open.
                if (memStream == bodyBuffer) {
                    // 检查下载文件是否完整.
                    if (pft.isComplete()) {
                        // 安装下载的主体.
                        closeWnd = installBody();
                    }
                }
            }

            // 关闭文件流.
            memStream.closeStreams();

            // 关闭窗口.
            if (closeWnd) {
                // After a successful install the screen is removed, without a relayout.
                MainCanvas.getInstance().removeWidget(this);
                return;
            }

            // 重新布局.
            this.layout2.relayout();
        }
    }
}
