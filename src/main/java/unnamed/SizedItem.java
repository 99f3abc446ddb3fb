package unnamed;

/**
 * 能设置固定大小的项目
 */
public final class SizedItem extends Widget {

    /** 宽 */
    private int width2     = 0;
    /** 高 */
    private int height2    = 0;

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

        this.width2 = width;
        this.height2 = height;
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
        return width2;
    }

    /**
     * 获取当前最佳高度
     * @return 最佳高度
     */
    public final int getPreferredHeight() {
        return height2;
    }
}
