package unnamed;

/**
 * 能设置固定大小的项目
 */
public final class SizedItem extends Widget {

    /** 宽 */
    private int fixedWidth  = 0;
    /** 高 */
    private int fixedHeight = 0;

    /** 大小为默认值 */
    public SizedItem() {
        // Always created hidden; the item only reports its fixed size.
        this.setVisible(false);
    }

    /**
     * 构造带大小对象
     * @param width 宽
     * @param height 高
     */
    public SizedItem(int width, int height) {
        this();

        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    /**
     * 不会真实布局
     */
    public final void layout() {
        //Do nothing
    }

    /**
     * 获得当前的最佳宽度
     * @return 最佳宽度
     */
    public final int getPreferredWidth() {
        // 0 when the default constructor is used.
        return fixedWidth;
    }

    /**
     * 获取当前最佳高度
     * @return 最佳高度
     */
    public final int getPreferredHeight() {
        return fixedHeight;
    }
}
