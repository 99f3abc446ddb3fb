package unnamed;

/**
 * 网络设置
 */
public final class NetworkSettings extends ConfigBase {
    /**
     * 网络类型
     */
    public int netType = 0;
    /**
     * 是否启用GZIP压缩
     */
    public boolean useZip = false;
    /**
     * 是否启用数据加密
     */
    public boolean useEnc = false;

    /**
     * 设置网络类型
     *
     * @param type 输入的类型
     */
    public final void setNetType(int type) {
        // Type 6 survives only when UiUtils.isRimDevice(3) is true; otherwise it becomes 0 before
        // the range check.
        if (6 == type) {
            if (!UiUtils.isRimDevice(3)) {
                type = 0;
            }
        }

        // Only 0 to 6 are stored. Anything else, including a negative byte read back from storage,
        // becomes 0.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.netType = type;
                break;
            default:
                this.netType = 0;
        }
    }

    /**
     * 载入已经保存的应用程序设置
     *
     * @return 读取成功返回true, 否则返回false
     */
    public final boolean loadSettings() {
        byte[] data;

        //----- 网络类型配置项 -----
        data = readSetting("netw.nettype");

        if (null != data && data.length > 0) {
            // The byte is sign-extended, so a stored value above 127 arrives negative and
            // setNetType turns it into 0.
            setNetType(data[0]);
        } else {
            setNetType(0);
        }

        //----- 是否使用GZIP压缩 -----
        data = readSetting("netw.usezip");

        // A missing, empty or unreadable entry means false; any nonzero first byte means true.
        this.useZip = null != data && data.length > 0 && 0 != data[0];

        //----- 是否启用数据加密 -----
        data = readSetting("netw.useenc");

        this.useEnc = null != data && data.length > 0 && 0 != data[0];

        return true;
    }

    /**
     * 保存应用程序设置
     *
     * @return 如果保存成功返回true, 否则返回false
     */
    public final boolean saveSettings() {
        try {
            RmsStore config = RmsStore.open(CONFIG_FILE);

            if (null == config) {
                return false;
            }

            try {
                byte[] data = new byte[1];

                //----- 保存网络类型配置项 -----
                data[0] = (byte) this.netType;

                config.writeValue("netw.nettype", data);

                //----- 是否启用GZIP压缩 -----
                data[0] = this.useZip ? (byte) 1 : (byte) 0;

                config.writeValue("netw.usezip", data);

                //----- 是否启用数据加密 -----
                data[0] = this.useEnc ? (byte) 1 : (byte) 0;

                config.writeValue("netw.useenc", data);
            } finally {
                config.close();
            }

            // The settings are applied only after the store is closed. A failed write skips this
            // step and returns false.
            return applyToConnection();
        } catch (Throwable ee) {
            Log.log(ee);

            return false;
        }
    }

    /**
     * 应用到网络配置中
     *
     * @return 返回是否已正确应用
     */
    public final boolean applyToConnection() {
        NetworkSession conn = Screens.serviceEndpoint;

        // While the session is connected or logged in, the connection is left as it is and the
        // call still reports success.
        if (conn.session.transport.isConnected() || conn.session.isRunning()) {
            return true;
        }

        conn.netType = this.netType;

        conn.gatewayHost = "10.0.0.172";
        conn.gatewayPort = 80;

        conn.cachedToken = null;
        conn.deviceId = null;

        // Types 5 and 3 use the second gateway address; every other type keeps the default set
        // above.
        if (5 == conn.netType || 3 == conn.netType) {
            conn.gatewayHost = "10.0.0.200";
        }

        // The setting "ebus.gateway" (host:port) points both gateways elsewhere; the addresses
        // above are its default.
        String gateway = System.getProperty("ebus.gateway");
        if (null != gateway) {
            conn.gatewayHost = gateway.substring(0, gateway.indexOf(':'));
            conn.gatewayPort = Integer.parseInt(gateway.substring(gateway.indexOf(':') + 1));
        }

        conn.setNetworkMode(conn.netType, conn.gatewayHost, conn.gatewayPort, null, null);

        conn.compress = this.useZip;
        conn.encrypt = this.useEnc;

        return true;
    }
}
