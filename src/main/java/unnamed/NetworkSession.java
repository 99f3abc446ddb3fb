/*
 * Keeps one client connection through a Session whose transport is a socket or HTTP. authenticate
 * connects with tryConnect, which can probe network types, then sends a login packet. On success
 * it starts run as a worker thread that handles queued work, replies and keep-alives until
 * stopped, and then logs in again. Blocking requests go through dispatch, which waits on the
 * shared waiting table until the reply replaces the placeholder, the timeout runs out or
 * cancelPending clears the table. openUpload and openDownload build FileTransfer objects and, over
 * HTTP, open an extra session kept in sessions. accept passes message types 4 to 9 on to
 * FileTransfer.handleMessage.
 */
package unnamed;

public final class NetworkSession
  extends Dispatcher
  implements Filter, LinkOpener, Runnable
{
  /**
   * 0 means no type is saved yet. tryConnect then probes for a type and stores the one that works,
   * or 1 when the configured session connected without probing.
   */
  public int netType = 0;
  /**
   * Target of HTTP connects. While probing, it is also passed to setNetworkMode as the proxy host
   * and port.
   */
  public String gatewayHost = null;
  public int gatewayPort = 0;
  public String cachedToken = null;
  public String deviceId = null;

  private int defaultPort = 0;
  private String host = null;
  /**
   * Passed with every request sent through sendRequestWith and with the login request.
   */
  public boolean compress = true;
  public boolean encrypt = true;

  public String userId = null;
  private String password = null;
  /**
   * The login arguments are kept so that run can log in again with the same values after the
   * worker loop ends.
   */
  private int loginFlags = 0;
  private String packageIds = null;
  private String packageTags = null;

  /**
   * Overwritten at the start of each run according to the transport kind.
   */
  private int pollIntervalMs = 90000;
  /**
   * True while authenticate is running, so cancelPending can cancel a login even when no reply is
   * awaited.
   */
  private boolean requestPending = false;
  /**
   * Set by cancelPending. After a failed connect or a failed login it turns the result into error
   * code 1 instead of 65535.
   */
  public boolean cancelled = false;
  public int lastErrorCode = 0;

  /**
   * Fixed when the object is built, so X-SID keeps the same time part across reconnects of this
   * object.
   */
  private long startTimeMillis = System.currentTimeMillis();
  private String statusText = null;
  // Marks a request that is still waiting for its reply
  private EbusMessage placeholderResponse = new EbusMessage();

  /**
   * Told through execute when the worker ends without a successful re-login. Reads and writes hold
   * this object's monitor.
   */
  private Callback listener = null;

  public NetworkSession(String strHost, int iPort)
  {
    this.host = strHost;
    this.defaultPort = 1184;

    // Routes message types 4 to 9 to this object; accept then hands them on to FileTransfer.
    addRoute(null, 4, this);
    addRoute(null, 5, this);
    addRoute(null, 6, this);
    addRoute(null, 7, this);
    addRoute(null, 8, this);
    addRoute(null, 9, this);
  }

  public final void setListener(Callback ass)
  {
    synchronized (this)
    {
      this.listener = ass;
    }
  }

  /**
   * Worker loop started by a successful authenticate. It ends when kickedOut is set, when the
   * transport goes offline, or when disconnect sets stopRequested.
   */
  public final void run()
  {
    PageView.setListener(this);

    // Keep-alive interval is 30 s on a socket through a proxy, 60 s on a direct socket, and 90 s
    // otherwise.
    if (this.session.transport.isSocket())
    {
      this.pollIntervalMs = (this.session.transport.usesProxy() ? 30000 : 60000);
    }
    else
    {
      this.pollIntervalMs = 90000;
    }

    // Reset on each start, so the loop only ends for a kick that arrives during this run.
    this.kickedOut = false;
    do
    {
      if (isOnline())
      {
        try
        {
          // Each step has its own catch, so a failure in one step skips neither the later steps
          // nor the loop check.
          processNext();
        }
        catch (Throwable e) {
        }
        try {
          // Replies are drained one after another, with a 50 ms pause after each call that returns
          // true.
          while (processReply())
          {
            Thread.sleep(50L);
          }
        }
        catch (Throwable e) {
        }
        try { long lNow = 0L;
          // Example: with a 60000 ms interval and lastActivity at 10000, the first check at or
          // after 70000 sends a type 3 request without waiting and moves lastActivity forward.
          if (((lNow = System.currentTimeMillis()) - this.lastActivity) >= this.pollIntervalMs)
          {
            this.lastActivity = lNow;
            sendRequestBytes(3, null, null, true);
          }
        } catch (Throwable e) {
        }
      }
      if ((this.kickedOut) || (!isOnline()))
        break;
      try
      {
        synchronized (this.pending)
        {
          // Waits at most 500 ms, so the stopRequested and online checks run at least twice a second.
          this.pending.wait(500L);
        }
      }
      catch (Throwable e) {
      }
    } while (!this.stopRequested);

    // Teardown runs for every exit from the loop. It stops the transport, then wakes all blocked
    // callers.
    this.session.stop();

    synchronized (this.waiting)
    {
      // With the table empty, each waiter in dispatch reads null for its id, leaves its loop at
      // once and returns null.
      this.waiting.clear();
      this.waiting.notifyAll();
    }

    FileTransfer.clearAll();

    synchronized (this.sessions)
    {
      // Extra transfer sessions added by openUpload and openDownload are dropped here.
      this.sessions.removeAllElements();
    }

    // Reconnect; a successful login starts a new worker thread
    if ((!this.kickedOut) && (!this.stopRequested) && (0 == authenticate(this.userId, this.password, this.loginFlags, this.packageIds, this.packageTags)))
    {
      // The worker thread that the new login started now runs the session, so the listener is not
      // told.
      return;
    }

    // Reached when the session was kicked out, was stopped on request, or failed to log in again.
    synchronized (this)
    {
      if (this.listener != null)
      {
        this.listener.execute();
      }
    }
  }

  /**
   * Modes 4 and 5 build an HTTP session with X-SID and X-Online-Host headers. Every other mode
   * builds a socket session with a proxy setting, and mode 6 also sets useWifi.
   */
  public final void setNetworkMode(int iNetworkMode, String strProxyHost, int iProxyPort, String strProxyUser, String strProxyPass)
  {
    // The old session is stopped before it is replaced, so its transport is not left running.
    this.session.stop();

    if ((4 == iNetworkMode) || (5 == iNetworkMode))
    {
      this.session = new Session(this, false);

      HttpStream http = (HttpStream)this.session.transport;

      // X-SID is "userId@startTimeMillis", e.g. "u1@1000". A null userId appends as "null".
      http.setHeader("X-SID", new StringBuffer().append(this.userId).append("@").append(this.startTimeMillis).toString());

      // The port in this header is fixed: for host "h" the value is "h:1185".
      http.setHeader("X-Online-Host", new StringBuffer().append(this.host).append(":1185").toString());
    }
    else
    {
      this.session = new Session(this, true);

      ((SocketStream)this.session.transport).useWifi = false;

      ProxyStream proxy = (ProxyStream)this.session.transport;
      // Modes 2 and 3 use proxy kind 2. Every other socket mode, 0 and 6 included, uses kind 0.
      switch (iNetworkMode)
      {
      default:
        proxy.setProxy(0, strProxyHost, iProxyPort, strProxyUser, strProxyPass);
        break;
      case 2:
      case 3:
        proxy.setProxy(2, strProxyHost, iProxyPort, strProxyUser, strProxyPass);
      }

      if (6 == iNetworkMode)
      {
        ((SocketStream)this.session.transport).useWifi = true;
      }
    }
  }

  /**
   * Connects the current session. Sockets connect to host:defaultPort. Other transports are
   * treated as HTTP and connect to gatewayHost:gatewayPort with a fresh X-SID. Returns false
   * and sets lastErrorCode and statusText when no network type works.
   */
  private boolean tryConnect()
  {
    // Gathers one line of transport error text for each failed attempt. It becomes statusText when
    // nothing connects.
    StringBuffer errors = new StringBuffer();
    boolean bConnected = false;

    if (this.session.transport.isSocket())
    {
      bConnected = this.session.transport.connect(this.host, this.defaultPort);
    }
    else
    {
      HttpStream http = (HttpStream)this.session.transport;
      http.setHeader("X-SID", new StringBuffer().append(this.userId).append("@").append(this.startTimeMillis).toString());

      bConnected = this.session.transport.connect(this.gatewayHost, this.gatewayPort);
    }

    if (!bConnected)
    {
      this.session.stop();
      errors.append(this.session.transport.getError()).append("\n");
    }

    int iNetworkType = this.netType;
    // Probing happens only while netType is 0. Types 2 to 6 are tried, or 2 to 5 when
    // isRimDevice(3) is false. setNetworkMode replaces the session each time, so the one left is the
    // one that connected.
    if ((!bConnected) && (0 == iNetworkType))
    {
      // No network type configured yet: try each one in turn
      int iLastNetworkType = 6;

      // The upper bound drops to 5 when isRimDevice(3) is false, so mode 6 is not tried.
      if (!UiUtils.isRimDevice(3))
      {
        iLastNetworkType--;
      }

      int iTriedTypes = 0;

      for (iTriedTypes = 2; iTriedTypes <= iLastNetworkType; iTriedTypes++)
      {
        // The gateway host and port go in as the proxy settings for each probed mode.
        setNetworkMode(iTriedTypes, this.gatewayHost, this.gatewayPort, null, null);
        if (this.session.transport.isSocket())
        {
          bConnected = this.session.transport.connect(this.host, this.defaultPort);
        }
        else
        {
          // HTTP connects without I/O: a keep-alive that gets any reply proves the path
          bConnected = this.session.transport.connect(this.gatewayHost, this.gatewayPort) && (null != requestRaw(this.session, false, false, 3, null, null, 30000));
          // The transport is reset after each HTTP probe, whether or not the probe succeeded.
          this.session.transport.reset();
        }

        if (bConnected)
        {
          iNetworkType = iTriedTypes;
          break;
        }

        this.session.stop();
        errors.append(this.session.transport.getError()).append("\n");
      }

      // None works: the direct socket comes first again next time
      if (!bConnected)
      {
        setNetworkMode(0, this.gatewayHost, this.gatewayPort, null, null);
      }
    }

    if (!bConnected)
    {
      this.requestPending = false;
      this.session.stop();

      // A cancel reports code 1 with empty text. Any other failure reports 65535 with the
      // collected error lines.
      if (this.cancelled)
      {
        this.lastErrorCode = 1;
        this.statusText = "";
      }
      else
      {
        this.lastErrorCode = 65535;
        this.statusText = errors.toString();
      }

      return false;
    }

    // On first success the network type is saved. If the configured session connected without
    // probing, iNetworkType is still 0, and both it and netType become 1. A probed type
    // becomes netType too, so that a later connect does not save 1 over it.
    if (0 == this.netType)
    {
      if (this.netType == iNetworkType)
      {
        iNetworkType = this.netType = 1;
      }

      // Loading first and then changing only the network type keeps the other saved settings when
      // the file is written back.
      NetworkSettings settings = new NetworkSettings();
      settings.loadSettings();
      settings.setNetType(iNetworkType);
      settings.saveSettings();
      this.netType = iNetworkType;
    }

    return true;
  }

  /**
   * Returns -1 when no connection is made, -2 when cancelled before the login is sent, -3 when no
   * reply comes and -4 when offline after the reply. Otherwise it returns the server's code, where
   * 0 means logged in and the worker started.
   */
  public final int authenticate(String strUserID, String strPass, int iMode, String strPackageIds, String strPackageTags)
  {
    this.requestPending = true;
    this.cancelled = false;
    // Sets stopRequested, which ends any earlier worker loop.
    disconnect(true);
    this.session.transport.clearError();

    this.userId = strUserID;
    this.password = strPass;
    this.loginFlags = iMode;
    this.packageIds = strPackageIds;
    this.packageTags = strPackageTags;

    if (!tryConnect())
    {
      return -1;
    }

    this.statusText = null;

    if ((this.session.transport instanceof ProxyStream))
    {
      ((ProxyStream)this.session.transport).setKeepAlive(true);
      ((ProxyStream)this.session.transport).setNoDelay(true);
    }

    this.session.transport.clearError();

    // The login body is a run of "key:value" fields, each ended by a zero byte, such as u:, p:,
    // s:, then m:1.
    TextBuffer packet = new TextBuffer();

    packet.writeString("u:");
    packet.writeEncodedString(strUserID, "utf-8");
    packet.write(0);

    String strHash = null;
    try
    {
      // Only the hex hash of the password is sent. Its bytes are UTF-8, falling back to the
      // default encoding.
      strHash = TextUtil.hashToHex(strPass.getBytes("utf-8"));
    }
    catch (Throwable e)
    {
      strHash = TextUtil.hashToHex(strPass.getBytes());
    }
    packet.writeString("p:");
    packet.writeString(strHash);
    packet.write(0);

    // For iMode 3 this field is "s:3".
    packet.writeString(new StringBuffer().append("s:").append(iMode).toString());
    packet.write(0);

    packet.writeString("m:1");
    packet.write(0);

    String strEncoding = TextUtil.getEncoding();
    if (strEncoding != null)
    {
      packet.writeString("e:");
      packet.writeString(strEncoding);
      packet.write(0);
    }

    strEncoding = new StringBuffer().append("J2ME@").append(TextUtil.getPlatform()).toString();
    if (strEncoding != null)
    {
      packet.writeString("t:");
      packet.writeString(strEncoding);
      packet.write(0);
    }

    strEncoding = TextUtil.getLocale();
    if (strEncoding != null)
    {
      packet.writeString("l:");
      packet.writeString(strEncoding);
      packet.write(0);
    }

    packet.writeString("v:");
    packet.writeString(ScriptEnvironment.version);
    packet.write(0);

    if ((null != strPackageIds) && (0 < strPackageIds.length()))
    {
      packet.writeString("ap:");
      packet.writeString(strPackageIds);
      packet.write(0);
    }

    if ((null != strPackageTags) && (0 < strPackageTags.length()))
    {
      packet.writeString("sv:");
      packet.writeString(strPackageTags);
      packet.write(0);
    }

    // A cancel that comes while the packet is being built stops the session before anything is
    // sent.
    if (this.cancelled)
    {
      disconnect(true);
      this.lastErrorCode = 1;

      return -2;
    }

    EbusMessage msg = null;
    try
    {
      // The login is request type 1 with a 60 s timeout, sent through requestRaw rather than the
      // queued dispatch path.
      msg = requestRaw(this.session, this.compress, this.encrypt, 1, null, packet.toByteArray(), 60000);

      if ((null != msg) && (0 == msg.returnCode))
      {
        // Clearing stopRequested before starting the thread keeps the new loop from exiting at once.
        this.stopRequested = false;
        this.session.start();
        Thread thread = new Thread(this, "ProtoEBUS");
        thread.start();
        PackageRegistry.broadcastCommand("onnetready");
      }
      else
      {
        // A failed login ends the connection. Its code is 1 if cancelled, 65535 if no reply came,
        // and otherwise the server's code.
        disconnect(true);
        int iResult = 0;
        if (this.cancelled)
        {
          iResult = 1;
        }
        else if (null == msg)
        {
          iResult = 65535;
        }
        else
        {
          iResult = msg.returnCode;
        }

        this.lastErrorCode = iResult;
      }

      if (null == msg)
      {
        return -3;
      }

      if (!isOnline())
      {
        return -4;
      }

      return msg.returnCode;
    } finally { packet.reset();

      // Also runs on the -3 and -4 returns, so the packet is reset and the pending flag cleared
      // after each login reply or timeout.
      this.requestPending = false;
    }
  }

  /**
   * Setting stopRequested makes the worker loop exit on its next check.
   */
  public final void disconnect(boolean bFlag)
  {
    this.stopRequested = true;

    this.session.stop();
  }

  /**
   * requestRaw with a text body sent as UTF-8. The reply's code, or 65535 when none comes, is kept
   * in lastErrorCode for Screens.showError.
   */
  private EbusMessage requestText(Session s, boolean bCompress, boolean bEncrypt, int iRequest, String strContext, String strBody, int iTimeout)
  {
    byte[] body;
    try
    {
      body = strBody.getBytes("utf-8");
    }
    catch (Throwable e)
    {
      body = strBody.getBytes();
    }
    EbusMessage reply = requestRaw(s, bCompress, bEncrypt, iRequest, strContext, body, iTimeout);
    this.lastErrorCode = (null == reply) ? 65535 : reply.returnCode;
    return reply;
  }

  /**
   * One-shot request that reuses a connected transport or connects. It always stops the session
   * afterwards, even on success. Returns -1 without a connection, -2 with no reply, and otherwise
   * the response code.
   */
  public final int submitRecord(String strUser, String strPass, String strFirst, String strLast, int iGender, String strBirthday, String strEmail)
  {
    if ((this.session.transport.isConnected()) || (tryConnect()))
    {
      // Only the email defaults to empty. StringBuffer turns any other null field into the text
      // "null".
      if (null == strEmail)
      {
        strEmail = "";
      }
      try
      {
        StringBuffer request = new StringBuffer();

        request.append("i:1").append('\000');
        request.append("u:").append(strUser).append('\000');
        request.append("p:").append(strPass).append('\000');
        request.append("f:").append(strFirst).append('\000');
        request.append("l:").append(strLast).append('\000');
        request.append("x:").append(iGender).append('\000');
        request.append("b:").append(strBirthday).append('\000');
        request.append("e:").append(strEmail).append('\000');

        // Request type 0 with a 90 s timeout. The finally below stops the session even after
        // success.
        EbusMessage reply = requestText(this.session, this.compress, this.encrypt, 0, null, request.toString(), 90000);

        if (reply == null)
        {
          return -2;
        }

        return reply.returnCode;
      }
      finally
      {
        this.session.stop();
      }
    }

    return -1;
  }

  public final String[] fetchNames(String strFilter, String strEmail)
  {
    if ((this.session.transport.isConnected()) || (tryConnect()))
    {
      try
      {
        StringBuffer request = new StringBuffer();

        request.append("i:3").append('\000');
        request.append("t:0").append('\000');
        request.append("a:").append(strFilter).append('\000');
        request.append("e:").append(strEmail).append('\000');

        EbusMessage reply = requestText(this.session, this.compress, this.encrypt, 0, null, request.toString(), 90000);

        if (reply == null)
        {
          return null;
        }

        if (0 != reply.returnCode)
        {
          return null;
        }

        if (!reply.parseProperties(true))
        {
          return null;
        }

        // With a non-empty filter, two strings come back: the ew and eh values.
        if ((null != strFilter) && (0 < strFilter.length()))
        {
          return new String[] { reply.getString("ew", null), reply.getString("eh", null) };
        }

        // A negative count gives null and 0 gives an empty array. With an=2, a1 and a2 fill slots
        // 0 and 1.
        int iCount = reply.getInt("an", 0);
        if (iCount < 0)
        {
          return null;
        }

        String[] astr = new String[iCount];
        for (int i = 1; i <= iCount; i++)
        {
          astr[(i - 1)] = reply.getString(new StringBuffer().append("a").append(i).toString(), null);
        }

        return astr;
      }
      finally
      {
        this.session.stop();
      }
    }

    return null;
  }

  public final boolean validateAccount(String strUser, String strEmail)
  {
    if ((this.session.transport.isConnected()) || (tryConnect()))
    {
      try
      {
        StringBuffer request = new StringBuffer();

        request.append("i:3").append('\000');
        request.append("t:1").append('\000');
        request.append("a:").append(strUser).append('\000');
        request.append("e:").append(strEmail).append('\000');
        // The locale is read from the Language section of the config.
        request.append("l:").append(ConfigReader.getString("Language", "locale")).append('\000');

        EbusMessage reply = requestText(this.session, this.compress, this.encrypt, 0, null, request.toString(), 90000);

        if (reply == null)
        {
          return false;
        }

        if (0 != reply.returnCode)
        {
          return false;
        }
      }
      finally
      {
        this.session.stop();
      }

      // True only when a reply came with code 0.
      return true;
    }

    return false;
  }

  /**
   * A transport that is not a socket is treated as HTTP and always counts as online. A socket
   * counts only once connected.
   */
  public final boolean isOnline()
  {
    if (this.session.transport.isConnected())
    {
      return true;
    }

    return !this.session.transport.isSocket();
  }

  public final String getStatusText()
  {
    // Text set by a failed tryConnect takes priority. authenticate clears it once a connect
    // succeeds.
    if (null != this.statusText)
    {
      return this.statusText;
    }

    return this.session.transport.getError();
  }

  public final EbusMessage sendRequest(int iType, String strContext, String strBody)
  {
    return sendRequestText(this.session, iType, strContext, strBody);
  }

  /**
   * With bNoWait true this returns the placeholder at once, not a reply.
   */
  public final EbusMessage sendRequestBytes(int iType, String strContext, byte[] _payload, boolean bNoWait)
  {
    return sendRequestWith(this.session, iType, null, _payload, bNoWait);
  }

  /**
   * A null body sends none. The body is encoded as UTF-8, falling back to the default encoding.
   */
  private EbusMessage sendRequestText(Session s, int iType, String strContext, String strBody)
  {
    byte[] bData = null;
    try
    {
      bData = strBody == null ? null : strBody.getBytes("utf-8");
    }
    catch (Throwable e)
    {
      bData = strBody.getBytes();
    }

    return sendRequestWith(s, iType, strContext, bData, false);
  }

  public final EbusMessage sendRequestWith(Session s, int iReqType, String strContext, byte[] _payload, boolean bNoWait)
  {
    return dispatch(s, this.compress, this.encrypt, iReqType, strContext, _payload, 60000, bNoWait);
  }

  /**
   * Returns null when offline, when no sequence id can be got, or when the timeout runs out.
   */
  private EbusMessage dispatch(Session s, boolean bCompress, boolean bEncrypt, int iReqType, String strContext, byte[] _payload, int iTimeout, boolean bNoWait)
  {
    if (!isOnline())
    {
      return null;
    }

    Request r = new Request(this);
    r.session = s;
    r.sequence = nextId();
    r.compress = bCompress;
    r.encrypt = bEncrypt;
    r.requestNumber = iReqType;
    r.context = strContext;
    r.body = _payload;

    // A negative id is checked only after the Request is built, and nothing is queued.
    if (r.sequence < 0) {
      return null;
    }

    // The placeholder returned here is not a reply, so callers must not read codes or content from
    // it.
    if (bNoWait)
    {
      enqueue(r);
      return this.placeholderResponse;
    }

    EbusMessage msg = null;

    long lStart = System.currentTimeMillis();
    String strID = Integer.toString(r.sequence);

    synchronized (this.waiting)
    {
      // The placeholder is stored before the request is queued, so its id is already in waiting by
      // the time the request can go out.
      this.waiting.put(strID, this.placeholderResponse);
      enqueue(r);
      try
      {
        for (;;) { try
          {
            this.waiting.wait(iTimeout);
          }
          catch (Throwable e) {
          }
          msg = (EbusMessage)this.waiting.get(strID);
          if (msg != this.placeholderResponse)
            break;
          // Only the time since the last wake is taken off, as each wake starts the next wait.
          long lNow = System.currentTimeMillis();
          // Example: with 60000 ms and a wake after 20000 ms, 40000 ms is left. A wake 15000 ms
          // later leaves 25000 ms.
          iTimeout = (int)(iTimeout - (lNow - lStart));
          lStart = lNow;
          if (iTimeout <= 0)
          {
            return null;
          }
        }

        // The reply's code is the one Screens.showError explains when the caller fails.
        if (msg != null) this.lastErrorCode = msg.returnCode;
        return msg;
      }
      finally {
        // The entry is removed on every exit: reply, timeout or cancel.
        this.waiting.remove(strID);
      }
    }
  }

  /**
   * If requests are waiting, wakes them all and sets lastErrorCode to 1. Otherwise cancels an offline
   * or in-progress login by setting cancelled and stopping the session. Returns false only when
   * nothing was cancelled.
   */
  public final boolean cancelPending()
  {
    synchronized (this.waiting)
    {
      if (this.waiting.size() <= 0)
      {
        if ((!isOnline()) || (this.requestPending))
        {
          this.cancelled = true;

          this.session.stop();
          return true;
        }
        return false;
      }

      // Cleared entries read as null in dispatch, so every waiter returns null. Code 1 marks the
      // failure as cancelled.
      this.lastErrorCode = 1;
      this.waiting.clear();
      this.waiting.notifyAll();
      return true;
    }
  }

  public final String queryValue(String strName)
  {
    if ((null != strName) && (0 < strName.length()))
    {
      // Request type 36 with body "q:name", which waits up to 60 s for its reply.
      EbusMessage reply = sendRequest(36, null, new StringBuffer().append("q:").append(strName).toString());
      if ((null != reply) && (0 == reply.returnCode))
      {
        if (!reply.parseProperties(true))
        {
          return "";
        }
        try
        {
          String strReturn = reply.getProperty("r");
          return null == strReturn ? "" : strReturn;
        }
        finally
        {
          // The parsed properties are dropped after reading, even when the r value is missing.
          reply.properties.clear();
        }
      }

      return "";
    }

    return "";
  }

  public final boolean accept(EbusMessage m)
  {
    boolean bAccepted = false;

    switch (m.requestNumber)
    {
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
      bAccepted = FileTransfer.handleMessage(m);

      break;
    default:
      break;
    }
    return bAccepted;
  }

  /**
   * Requires online, a source, and 0 <= lOffset < size. Skips the source to that offset
   * and requests the rest; e.g. size 1000 with 400 done sends "l:600". 65532 in lastErrorCode
   * means no reply.
   */
  public final FileTransfer openUpload(FileHandle fSource, long lOffset, String strID, boolean bCompress, ActionHandler atcListener)
  {
    // Every early failure returns null. Only the skip failure and a failed or missing reply close
    // the source streams.
    if ((!isOnline()) || (fSource == null))
    {
      return null;
    }

    if (lOffset < 0L)
    {
      return null;
    }

    long lTotal = fSource.getSize();

    if (lOffset >= lTotal)
    {
      return null;
    }

    if (!fSource.skip(lOffset))
    {
      fSource.closeStreams();
      return null;
    }

    // Example: size 1000 and offset 400 skip 400 bytes and ask for 600.
    long lRemaining = lTotal - lOffset;

    StringBuffer request = new StringBuffer();

    request.append("p:");
    request.append(strID);
    request.append('\000');
    request.append("l:");
    request.append(lRemaining);
    request.append('\000');
    // The field "a:1" is added only when compression is requested.
    if (bCompress)
    {
      request.append("a:");
      request.append("1");
      request.append('\000');
    }
    String strOut = request.toString();
    byte[] arrOut;
    try
    {
      arrOut = strOut.getBytes("utf-8");
    }
    catch (Throwable e)
    {
      arrOut = strOut.getBytes();
    }

    EbusMessage reply = sendRequestWith(this.session, 4, null, arrOut, false);

    if ((reply == null) || (0 != reply.returnCode))
    {
      fSource.closeStreams();
      this.lastErrorCode = (reply == null ? 65532 : reply.returnCode);
      return null;
    }

    // A socket upload reuses the main session. HTTP gets a new session with the main headers,
    // chunked sending and an X-TID header from the reply's i property.
    Session sess = this.session;

    if (!this.session.transport.isSocket()) {
      reply.parseProperties(true);
      sess = new Session(this, false);
      HttpStream http = (HttpStream)sess.transport;

      ((HttpStream)this.session.transport).copyHeadersTo(http);
      http.useChunked = true;

      if (!sess.transport.connect(this.session.transport.getHost(), this.session.transport.getPort()))
      {
        // When the extra connection fails, a type 6 request carrying the transfer id goes out on
        // the main session before null is returned.
        strOut = new StringBuffer().append("i:").append(reply.getProperty("i")).append('\000').toString();
        sendRequestWith(this.session, 6, null, strOut.getBytes(), false);
        return null;
      }

      synchronized (this.sessions)
      {
        // Kept in sessions so the worker's teardown drops it.
        this.sessions.addElement(sess);
      }

      http.setHeader("X-TID", reply.getProperty("i"));
    }

    FileTransfer transfer = new FileTransfer(this, sess, true, fSource, true, reply, strID, atcListener);

    return transfer;
  }

  public final boolean openUrl(String strUrl, StreamListener downloadCallback, Object objParam)
  {
    PopupScreen rootScreen = MainCanvas.getInstance().getTopWidget();
    // The first busy label stays up only while the download is being opened. The finally ends it.
    String strOldTitle = rootScreen.beginBusy(0, null);
    try
    {
      ResultCallback cb = new ResultCallback(this, strUrl, downloadCallback, objParam);

      // The body downloads into memory under the meta "Memory/body", and cb hands it on when the
      // transfer ends.
      FileTransfer handle = openDownloadDefault(strUrl, new MemoryStream(), false, cb);

      if (handle == null)
      {
        return false;
      }

      // This second label follows the transfer. cb stores it so it can end it when the download
      // finishes.
      String strTransferTitle = rootScreen.beginBusy(0, handle);
      cb.screen = rootScreen;
      cb.busyLabel = strTransferTitle;
    }
    finally
    {
      rootScreen.endBusy(strOldTitle);
    }

    return true;
  }

  public final FileTransfer openDownload(String strID, FileHandle fSource, boolean bSilent, String strMeta, ActionHandler atcListener)
  {
    if ((!isOnline()) || (null == strID) || (null == strMeta))
    {
      return null;
    }

    if (null == fSource)
    {
      return null;
    }

    // The body holds the id and the configured locale, for example "p:id", then "l:locale", each
    // ended by a zero byte.
    String strOut = new StringBuffer().append("p:").append(strID).append('\000').toString();

    strOut = new StringBuffer().append(strOut).append("l:").append(ConfigReader.getString(Screens.languageSection, "locale")).append('\000').toString();
    byte[] arrOut;
    try
    {
      arrOut = strOut.getBytes("utf-8");
    }
    catch (Throwable e)
    {
      arrOut = strOut.getBytes();
    }

    // Request type 7 waits up to 60 s. A missing reply leaves 65532 in lastErrorCode.
    EbusMessage reply = sendRequestWith(this.session, 7, null, arrOut, false);

    if ((reply == null) || (0 != reply.returnCode))
    {
      fSource.closeStreams();
      this.lastErrorCode = (reply == null ? 65532 : reply.returnCode);
      return null;
    }

    Session sess = this.session;

    if (!this.session.transport.isSocket()) {
      sess = new Session(this, false);
      HttpStream http = (HttpStream)sess.transport;

      ((HttpStream)this.session.transport).copyHeadersTo(http);

      // Parsing the parameters consumes the payload, so it is restored afterwards
      byte[] bakBody = reply.content;
      try
      {
        reply.parseProperties(true);
        http.setHeader("X-DID", reply.getProperty("i"));
      }
      finally
      {
        reply.content = bakBody;
      }

      if (!sess.transport.connect(this.session.transport.getHost(), this.session.transport.getPort()))
      {
        fSource.closeStreams();
        return null;
      }

      // A single ">" byte is written on the new HTTP session right after connecting.
      byte[] b = ">".getBytes();
      // writeAll must report at least one byte, or the download is abandoned.
      int n = sess.transport.writeAll(b, 0);
      if (n <= 0)
      {
        fSource.closeStreams();
        return null;
      }
    }

    FileTransfer transfer = new FileTransfer(this, sess, false, fSource, bSilent, reply, strMeta, atcListener);

    // With a total of 0 or less, the extra session is stopped. A size of exactly 0 returns a
    // transfer that DelayedRequest completes with an empty chunk after 300 ms. A negative size
    // returns null.
    if (transfer.getTotalSize() <= 0L)
    {
      if (sess != this.session)
      {
        sess.stop();
      }

      if (0L == transfer.getTotalSize())
      {
        new DelayedRequest(this, transfer).start();
        return transfer;
      }

      return null;
    }

    // Only a download with a positive size registers and starts its extra session.
    if (sess != this.session)
    {
      synchronized (this.sessions)
      {
        this.sessions.addElement(sess);
      }

      sess.start();
    }

    return transfer;
  }

  public final FileTransfer openDownloadDefault(String strID, FileHandle fSource, boolean bSilent, ActionHandler atcListener)
  {
    return openDownload(strID, fSource, false, "Memory/body", atcListener);
  }
}
