/*
 * Base for the settings classes: readSetting opens the shared store named by CONFIG_FILE, reads
 * one key's bytes, always closes the store, and turns any failure into null.
 */
package unnamed;

/**
 * 配置读取基类
 */
public abstract class ConfigBase {
    /**
     * 配置文件名称
     */
    public static String CONFIG_FILE = "_cfg.sys";

    /**
     * 读取指定的配置项
     *
     * @param key     要读取的配置项
     * @return 返回读取出来的二进制数据
     */
    static byte[] readSetting(String key) {
        try {
            RmsStore config = RmsStore.open(CONFIG_FILE);
            try {
                return config.readValue(key);
            } finally {
                config.close();
            }
        } catch (Throwable ee) {
            return null;
        }
    }
}
