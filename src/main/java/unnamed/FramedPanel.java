/*
 * Paints a FormPanel, then draws a one-pixel gray frame around it and a lighter gray shadow line
 * along its right and bottom edges. The constructors only pass the close-button flag and title up
 * to FormPanel; with no arguments the title is empty and the close button is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 带边框的表单
 */
public class FramedPanel extends FormPanel {

    /** 右侧/底部边线颜色 */
    private static RgbColor shadowColor = new RgbColor(0xB0,
            0xB0, 0xB0);

    /**
     * 构造无标题的控件
     */
    public FramedPanel() {
        this("");
    }

    /**
     * 构造一个带标题的控件
     * @param title 标题文字
     */
    public FramedPanel(String title) {
        this(true, title);
    }

    /**
     * 构造一个带标题的控件
     * @param hasCloseButton 是否带关闭按钮
     * @param title 标题内容
     */
    public FramedPanel(boolean hasCloseButton, String title) {
        super(hasCloseButton, title);
    }

    /**
     * 绘制表单及其边框
     */
    public final void paintForeground(Graphics g) {
        //绘制表单背景信息
        super.paintForeground(g);
        //画一下边框
        RgbColor.applyTo(g, RgbColor.GRAY);
        // drawRect covers width+1 pixels, so with getX()=10 and getWidth2()=50 the frame spans 9
        // to 60.
        g.drawRect(getX() - 1, getY() - 1, getWidth2() + 1, getHeight2() + 1);
        //画２个线段
        RgbColor.applyTo(g, shadowColor);
        // One pixel past the frame's right edge (10+50+1=61), so the shadow lines sit outside the
        // gray frame.
        int x2 = getX() + getWidth2() + 1;
        int y2 = getY() + getHeight2() + 1;
        //右边竖线条
        g.drawLine(x2, getY() + 1, x2, y2);
        //底部横线段
        g.drawLine(getX() + 1, y2, x2, y2);
    }
}
