/*
 * Holds the general preferences (font size, window-switch animation, skin path, language path and
 * hint mode) and moves them between memory, the shared config store and the running UI.
 * loadSettings fills the fields from stored keys, falling back per key when a value is missing.
 * saveSettings writes each field back, then calls applySettings, so a successful save also takes
 * effect at once. applySettings loads the skin, sets the font size, installs the language strings
 * and sets the animation, sound and vibration switches. The stored font-size byte is a code, not
 * the size itself, and the two switch statements in loadSettings and saveSettings must stay in
 * step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 常规设置
 */
public final class NormalSettings extends ConfigBase {
    /**
     * 默认的英文语言包
     */
    public static String LANG_EN_US_PATH = "/res/lng/language.en-US";
    /**
     * 默认的中文语言包
     */
    public static String LANG_ZH_CN_PATH = "/res/lng/language.zh-CN";
    /**
     * 字体大小配置项
     */
    private static String FONT_SIZE_KEY = "norm.fntsize";
    /**
     * 切换窗口配置项
     */
    private static String SWITCH_WINDOW_KEY = "norm.wndswch";
    /**
     * 皮肤路径
     */
    private static String SKIN_PATH_KEY = "norm.sknpath";
    /**
     * 当前语言包路径
     */
    private static String LANG_PATH_KEY = "norm.lngpath";
    /**
     * 提示模式
     */
    private static String HINT_MODE_KEY = "norm.hintmod";
    /**
     * 字体大小
     */
    private int fontSize = 0;
    /**
     * 是否启用切换窗口动画
     */
    private boolean switchWindow = false;
    /**
     * 当前皮肤路径
     */
    private String skinPath = null;
    /**
     * 当前语言包路径
     */
    private String langPath = null;
    /**
     * 提示模式: 0=静音且不振动, 1=只有声音, 2=只有振动, 3=声音和振动
     */
    private int hintMode = 0xFF;

    /**
     * 获取字体大小
     *
     * @return 返回字体大小
     */
    public final int getFontSize() {
        return fontSize;
    }

    /**
     * 设置字体大小
     *
     * @param fontSize 字体大小, 0: 默认, 8: 小字体, 16: 大字体
     */
    public final void setFontSize(int fontSize) {
        // Only 0, 8 and 16 are kept; any other size, for example 12, is stored as 0.
        switch (fontSize) {
            case 0:
            case 8:
            case 16:
                this.fontSize = fontSize;
                break;
            default:
                this.fontSize = 0;
                break;
        }
    }

    /**
     * 获取窗口切换动画状态
     *
     * @return 如果启用了窗口切换动画则返回true, 否则返回false
     */
    public final boolean isSwitchWindow() {
        return switchWindow;
    }

    /**
     * 设置窗口切换动画效果
     *
     * @param switchWindow 如果需要设置窗口切换动画则为true
     */
    public final void setSwitchWindow(boolean switchWindow) {
        this.switchWindow = switchWindow;
    }

    /**
     * 获取当前皮肤路径
     *
     * @return 返回皮肤文件所在路径
     */
    public final String getSkinPath() {
        return skinPath;
    }

    /**
     * 设置当前皮肤路径
     *
     * @param skinPath 输入的皮肤主题路径
     */
    public final void setSkinPath(String skinPath) {
        this.skinPath = skinPath;
    }

    /**
     * 语言设置
     *
     * @return 返回当前语言配置路径
     */
    public final String getLangPath() {
        return langPath;
    }

    /**
     * 设置语言
     *
     * @param langPath 输入的语言配置路径
     */
    public final void setLangPath(String langPath) {
        this.langPath = langPath;
    }

    /**
     * 获取当前提示模式
     *
     * @return 返回提示方式
     */
    public final int getHintMode() {
        return hintMode;
    }

    /**
     * 设置提示模式
     *
     * @param hintMode 要设置的提示方式
     */
    public final void setHintMode(int hintMode) {
        this.hintMode = hintMode;
    }

    /**
     * 载入已经保存的应用程序设置
     *
     * @return 读取成功返回true, 否则返回false
     */
    public final boolean loadSettings() {
        byte[] data;

        //----- 字体大小配置项 -----
        data = readSetting(FONT_SIZE_KEY);

        if (null != data && data.length > 0) {
            // The stored byte is a code: 0 gives size 8, 2 gives size 16, and any other value,
            // including the 1 that saveSettings writes for the default, gives 0.
            switch (data[0]) {
                case 0:
                    setFontSize(8);
                    break;
                case 2:
                    setFontSize(16);
                    break;
                default:
                    setFontSize(0);
                    break;
            }
        } else {
            // A missing or empty value selects the default size 0.
            setFontSize(0);
        }

        //----- 切换窗口动画配置项 -----
        data = readSetting(SWITCH_WINDOW_KEY);

        // A missing key, an empty value or a zero byte all mean the animation is off.
        this.switchWindow = null != data && data.length > 0 && 0 != data[0];

        //----- 加载皮肤路径配置项 -----
        data = readSetting(SKIN_PATH_KEY);

        if (null != data && data.length > 0) {
            // The bytes are turned back into text with the platform default charset, the same one
            // getBytes uses in saveSettings.
            this.skinPath = new String(data);
        } else {
            this.skinPath = null;
        }

        //----- 加载语言配置项 -----
        data = readSetting(LANG_PATH_KEY);

        // A stored path wins; without one, the locale "zh-CN" selects the bundled Chinese pack and
        // every other locale selects the English one.
        if (null != data && data.length > 0) {
            this.langPath = new String(data);
        } else if ("zh-CN".equals(TextUtil.getLocale())) {
            this.langPath = LANG_ZH_CN_PATH;
        } else {
            this.langPath = LANG_EN_US_PATH;
        }

        //----- 加载提示方式 -----
        data = readSetting(HINT_MODE_KEY);

        // With no stored value, hintMode keeps its current value, initially 0xFF, where both the
        // sound and vibration bits are set.
        if (null != data && data.length > 0) {
            // The byte is signed, so a stored 0xFF reads back as -1, which still has bits 1 and 2
            // set.
            this.hintMode = data[0];
        }

        // Always true; a key that can't be read just leaves its fallback value.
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
                // A single one-byte buffer is refilled for each flag-sized value before its write.
                byte[] data = new byte[1];

                //----- 保存字体大小配置项 -----
                switch (this.fontSize) {
                    // Inverse of the mapping in loadSettings: 8 is written as 0, 16 as 2, and the
                    // default 0 as 1.
                    case 8:
                        data[0] = 0;
                        break;
                    case 16:
                        data[0] = 2;
                        break;
                    default:
                        data[0] = 1;
                        break;
                }

                config.writeValue(FONT_SIZE_KEY, data);

                //----- 保存窗口切换动画配置项 -----
                data[0] = this.switchWindow ? (byte) 1 : (byte) 0;

                config.writeValue(NormalSettings.SWITCH_WINDOW_KEY, data);

                //----- 保存皮肤路径配置项 -----
                String skinPath = this.skinPath;

                // A null or empty path removes the key instead, so the next load falls back to no
                // skin; a failed delete is ignored.
                if (null != skinPath && skinPath.length() > 0) {
                    config.writeValue(SKIN_PATH_KEY, skinPath.getBytes());
                } else {
                    try {
                        config.deleteValue(SKIN_PATH_KEY);
                    } catch (Throwable ignore) {
                    }
                }

                //----- 保存语言包配置项 -----
                String langPath = this.langPath;

                // Removing the key makes the next load choose a language from the locale.
                if (null != langPath && langPath.length() > 0) {
                    config.writeValue(LANG_PATH_KEY, langPath.getBytes());
                } else {
                    try {
                        config.deleteValue(LANG_PATH_KEY);
                    } catch (Throwable ignore) {
                    }
                }

                //----- 保存提示方式 -----
                data[0] = (byte) this.hintMode;

                // hintMode is cut to its low byte; values 0 to 3 and 0xFF survive the round trip
                // as bits.
                config.writeValue(HINT_MODE_KEY, data);
            } finally {
                // The store is closed before applySettings runs, whether or not a write threw.
                config.close();
            }

            // The save reports the result of applySettings, which is always true.
            return applySettings();
        } catch (Throwable ee) {
            // Any failure is logged and reported as false; the fields keep their new values in
            // memory.
            Log.log(ee);

            return false;
        }
    }

    /**
     * 打开当前语言包
     *
     * @return 返回读取数据流
     */
    private InputStream openLanguageStream() {
        InputStream input = null;

        // No language path means no stream; the null is handed on to ConfigReader.setSource.
        if (null == this.langPath || this.langPath.length() <= 0) {
            return null;
        }

        try {
            // A path starting with "/" is a bundled resource; other paths name installed packages.
            if (this.langPath.startsWith("/")) {
                input = ResourceLoader.open(this.langPath);

                if (null == input) {
                    return null;
                }

                // The whole resource is read into memory and served from a byte array.
                return new ByteArrayInputStream(TextUtil.readAll(input, true).toByteArray());
            } else {
                byte[] data = ResourceLoader.readBytes(this.langPath);
                PackageEntry pkg = new PackageEntry(null);

                // The package header is decoded with the shared DATA_KEY to learn the package's
                // own key, which then filters the body.
                if (!pkg.parseData(ResourceLoader.decodeBytes(data, PackageEntry.DATA_KEY))) {
                    return null;
                }

                return ResourceLoader.openFiltered(data, pkg.key);
            }
        } catch (Throwable ee) {
            // Any error while opening yields null rather than an exception.
            return null;
        }
    }

    /**
     * 应用到当前系统
     *
     * @return 返回是否已正确应用
     */
    public final boolean applySettings() {
        // 加载皮肤文件
        try {
            // skinPath may be null; every failure in this block ends in the catch below.
            byte[] data = ResourceLoader.readBytes(this.skinPath);
            PackageEntry pkg;

            if (null == data) {
                // Thrown only to reach the fallback in the catch.
                throw new Error();
            }

            pkg = new PackageEntry(null);

            if (!pkg.parseData(ResourceLoader.decodeBytes(data, PackageEntry.DATA_KEY))) {
                throw new Error();
            }

            Theme.load(data, ResourceLoader.openFiltered(data, pkg.key));
        } catch (Throwable ee) {
            // Any failure loads the default theme, so a theme is loaded on every path.
            Theme.load(null, null);
        }

        // The font size is set after the theme loads.
        Theme.setFontSize(this.fontSize);
        // The language source is set before putStrings reads strings onto the canvas.
        ConfigReader.setSource(openLanguageStream());
        AppStarter.putStrings(MainCanvas.getInstance());
        MainCanvas.setTransitionsEnabled(this.switchWindow);
        // Bit 1 of hintMode controls sound and bit 2 vibration; for example 3 enables both, 2 only
        // vibration, 0 neither.
        TextUtil.setAudioEnabled(0 != (this.hintMode & 1));
        MainCanvas.setVibrateEnabled(0 != (this.hintMode & 2));

        return true;
    }
}
