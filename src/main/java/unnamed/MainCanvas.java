package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 应用程序的主画布
 */
public final class MainCanvas extends Canvas implements CommandListener {

	/** 单例对象 */
	private static MainCanvas        instance          = null;

	/** 是否启用转场效果 */
	private static boolean           transitionsEnabled = true;
	/** 是否启用震动效果 */
	private static boolean           vibrateEnabled     = true;

	/** 当前应用程序区域的定时器 */
	private ScreenTimerTask ticker          = null;
	/** 根屏幕 */
	private ScreenStack              rootScreen        = null;
	/** 主应用窗体 */
	private AppMidlet                midlet            = null;

	/** 文本输入对应 */
	private TextInput                inputListener     = null;
	/** 当前屏幕索引 */
	private int                      screenIndex       = 0;
	/** 当前的悬浮窗体 */
	private PopupScreen              overlay           = null;

	/** 所有屏幕的堆栈 */
	private Vector                   screens           = new Vector();
	/** 存储各类字符串(包括本地化字符串)的表 */
	private Hashtable                strings           = new Hashtable();

	/** 事件处理器 */
	private EventDispatcher          eventDispatcher    = new EventDispatcher();
	/** 文本输入 */
	private TextBox                  inputBox          = new TextBox(" ",
			"", 10, 0);
	/** 确认命令 */
	private Command                  okCommand         = null;
	/** 取消命令 */
	private Command                  cancelCommand     = null;
	/** 文本内容 */
	private String                   pendingText       = null;

	/** 重绘请求数量 */
	private int                      pendingRepaints   = 0;
	/** 该区域会在调用repaint时被绘制 */
	private HitRect                  dirtyRect         = new HitRect();

	/** 获取唯一实例对象 */
	public static MainCanvas getInstance() {
		return instance;
	}

	/** 启用转场效果 */
	public static void setTransitionsEnabled(boolean b) {
		transitionsEnabled = b;
	}

	/** 启用震动效果 */
	public static void setVibrateEnabled(boolean b) {
		vibrateEnabled = b;
	}

	/**
	 * 创建一个主窗体
	 * @param m 关联的主应用程序
	 */
	public MainCanvas(AppMidlet m) {
		// Only the first construction registers the singleton, starts the timer and takes the
		// display; any later instance returns here with no ticker or midlet.
		if (instance != null) {
			return;
		}

		// The task schedules itself at once on a 200 ms period and reads the canvas through
		// getCurrent(), so instance is set right after it.
		ticker = new ScreenTimerTask(this);
		midlet = m;
		instance = this;
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** 显示悬浮窗口 */
	public final void showOverlay() {
		// 同时只能显示一个悬浮窗体
		if (null != overlay) {
			return;
		}

		if (transitionsEnabled) {
			overlay = new ImageCarousel(screens, screenIndex);
		} else {
			overlay = new ItemPickerForm(screens, screenIndex);
		}

		this.repaint();
	}

	/** 隐藏悬浮窗口 */
	public final void hideOverlay() {
		if (null == overlay) {
			return;
		}

		overlay = null;
		this.repaint();
	}

	/**
	 * 主要语言转换支持方法
	 * @param key 需要查找的key
	 * @return 关联的value, 没有找到返回null
	 */
	public final String getString(String key) {
		return (String) strings.get(key);
	}

	/**
	 * 语言转换支持: 换掉现有的字符串
	 * @param key 需要更换的键
	 * @param value 新的值
	 */
	public final void putString(String key, String value) {
		if (null == key || null == value) {
			return;
		}

		strings.put(key, value);
	}

	/**
	 * 设置根屏幕
	 * @param screen 根屏幕
	 */
	public final void setRootScreen(ScreenStack screen) {
		rootScreen = screen;
	}

	/**
	 * 获取根屏幕
	 * @return 根屏幕
	 */
	public final ScreenStack getRootScreen() {
		return rootScreen;
	}

	/**
	 * 按指定时长震动(震动被禁用时不做任何事)
	 */
	public final void vibrate(final int timeout) {
		if (!vibrateEnabled) {
			return;
		}

		Display.getDisplay(midlet).vibrate(timeout);
	}

	/**
	 * 打开指定的url
	 * @param url 需要打开的url
	 */
	public final void openLink(String url) {
		// 参数无效
		if (null == url || url.length() <= 0) {
			return;
		}

		new UrlOpener(midlet, url);
	}

	/**
	 * 是否存在有效的文本内容
	 */
	public final boolean hasText() {
		if (null == pendingText || pendingText.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * 获取文本内容
	 */
	public final String getText() {
		return pendingText;
	}

	/**
	 * 设置文本内容
	 * @param text 文本内容
	 */
	public final void setText(String text) {
		pendingText = text;
	}

	/**
	 * 响应键盘事件
	 * @param keyCode 按键值
	 */
	protected final void keyPressed(int keyCode) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		// Keys go to the focused child, or to the popup itself when nothing has focus.
		Widget w = activeWidget.focused;
		if (null == w) {
			w = activeWidget;
		}

		// 1: 按下
		KeyEvent key = new KeyEvent();
		// Codes below 0x10 make dispatchNext treat the event as a key event; code 1 reaches
		// keyStateChanged with repeated false.
		key.value = 1;
		key.keyCode = keyCode;
		key.repeated = false;
		key.target = w;
		EventDispatcher.postEvent(key);
	}

	/**
	 * 键盘释放响应
	 * @param keyCode
	 *            按下的键值
	 */
	protected final void keyReleased(int keyCode) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		Widget w = activeWidget.focused;
		if (null == w) {
			w = activeWidget;
		}

		// 2: 释放
		KeyEvent key = new KeyEvent();
		// Code 2 makes dispatchNext call keyPressed on the target, not keyStateChanged.
		key.value = 2;
		key.keyCode = keyCode;
		key.repeated = false;
		key.target = w;
		EventDispatcher.postEvent(key);
	}

	/**
	 * 按键重复响应
	 * @param keyCode
	 *            按下的键值
	 */
	protected final void keyRepeated(int keyCode) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		Widget w = activeWidget.focused;
		if (null == w) {
			w = activeWidget;
		}

		// 3: 重复
		KeyEvent key = new KeyEvent();
		key.value = 3;
		key.keyCode = keyCode;
		// Repeat reaches keyStateChanged like a press, told apart only by repeated being true.
		key.repeated = true;
		key.target = w;
		EventDispatcher.postEvent(key);
	}

	/**
	 * 指针拖动响应
	 */
	protected final void pointerDragged(int x, int y) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		// 17: 拖动
		PointerEvent event = new PointerEvent();
		// Codes 17 to 19 are at least 0x10, so dispatchNext casts the event to PointerEvent.
		event.value = 17;
		event.x = x;
		event.y = y;
		event.owner = activeWidget;
		EventDispatcher.postEvent(event);
	}

	/**
	 * 指针点击响应
	 */
	protected final void pointerPressed(int x, int y) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		// 18: 按下
		PointerEvent event = new PointerEvent();
		event.value = 18;
		event.x = x;
		event.y = y;
		event.owner = activeWidget;
		EventDispatcher.postEvent(event);
	}

	/**
	 * 指针释放响应
	 */
	protected final void pointerReleased(int x, int y) {
		PopupScreen activeWidget = getActiveWidget();
		if (null == activeWidget) {
			return;
		}

		// 19: 释放
		PointerEvent event = new PointerEvent();
		event.value = 19;
		event.x = x;
		event.y = y;
		event.owner = activeWidget;
		EventDispatcher.postEvent(event);
	}

	/**
	 * 请求刷新界面
	 * @param x 刷新的开始坐标
	 * @param y 刷新的开始坐标
	 * @param width 刷新宽度
	 * @param height 刷新高度
	 */
	public final void markDirty(int x, int y, int width, int height) {
		// Shares its lock with flushDirtyRegion on the timer thread. Only the last rectangle is
		// kept, so two calls before a flush give a count of 2 and a full repaint.
		synchronized (dirtyRect) {
			pendingRepaints++;

			dirtyRect.x = x;
			dirtyRect.y = y;
			dirtyRect.width = width;
			dirtyRect.height = height;
		}
	}

	/**
	 * 窗体大小变换时的响应方法
	 * @param w 变换后的宽度
	 * @param h 变换后的高度
	 */
	public final void sizeChanged(int w, int h) {
		// 顶层的模态悬浮窗直接移除
		PopupScreen checked = this.getTopWidget();
		// A modal popup on top is removed before relayout, not laid out again.
		if (null != checked && checked.modal) {
			instance.removeWidget(checked);
		}

		int count;

		//修正每一个屏幕的布局
		synchronized (screens) {
			// The size is read under the lock, but items are fetched one by one; if the list
			// shrinks meanwhile, getScreen returns rootScreen for the missing index.
			count = screens.size();
		}
		for (int i = 0; i < count; i++) {
			// 重新布局
			ScreenStack item = getScreen(i);
			if (null != item) {
				item.relayout();
			}
		}
	}

	/**
	 * 绘制界面
	 * @param g 图形对象
	 */
	protected final void paint(Graphics g) {
		// The overlay takes the whole canvas, and screens are not painted under it.
		if (null != overlay) {
			// 绘制背景
			paintBackground(g);
			// 绘制悬浮窗体
			overlay.paint(g);

			return;
		}

		int w;
		int h;

		// 屏幕的实际大小
		w = this.getWidth();
		h = this.getHeight();

		// 暂存指定索引上的屏幕实例
		ScreenStack screen = getScreen(screenIndex);
		if (null == screen) {
			return;
		}

		// 当前屏幕没有铺满整个画布
		if (w != screen.getMaxItemWidth()
				|| h != screen.getMaxItemHeight()) {
			//是否擦除背景
			boolean erase = true;

			//查找后面第一个能铺满画布的屏幕
			for (int i = screenIndex - 1; i >= 0; i--) {
				// Walks down from the screen just below the current one to the nearest screen that
				// covers the canvas. It paints that screen and every screen above it, bottom
				// first. If none covers the canvas, the background is erased.
				ScreenStack item = getScreen(i);
				if (null == item) {
					break;
				}

				//该屏幕不能铺满画布
				if (w > item.getMaxItemWidth() || h > item.getMaxItemHeight()) {
					// 需要擦除背景
					erase = true;
					continue;
				}

				//绘制该屏幕
				erase = false;
				item.paint(g, w, h);
				//再依次绘制其上方的屏幕
				for (int j = i + 1; j <= screenIndex - 1; j++) {
					item = getScreen(j);
					if (null == item) {
						break;
					}

					//继续绘制
					item.paint(g, w, h);
				}

				//绘制完毕退出
				break;
			}

			// 擦除背景
			if (erase) {
				paintBackground(g);
			}
		}

		// 绘制当前屏幕
		screen.paint(g, w, h);
	}

	/**
	 * 绘制背景
	 * @param g 图形对象
	 */
	private void paintBackground(Graphics g) {
		//擦除背景
		RgbColor.applyTo(g, Theme.desktopBackground);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * 退出应用程序
	 * @param confirm 是否提示
	 */
	public final void requestExit(boolean confirm) {
		// 请求退出
		if (confirm) {
			//询问退出
			int sel = Dialog.showConfirm(
					this.getString("str.exit"), false);

			// A nonzero answer means the exit was confirmed; the call repeats without asking.
			if (0 != sel) {
				// 确认后退出
				requestExit(false);
				return;
			}
		} else {
			// 停止事件处理器
			eventDispatcher.stop();

			//退出当前程序
			midlet.terminate(true);
		}
	}

	/**
	 * 标记所有的项目都需要更新
	 */
	public final void updateAll() {
		// Reads the list without its lock; any error, including a list changed meanwhile, is
		// swallowed and the canvas still repaints.
		try {
			int count;
			count = screens.size();

			ScreenStack screen = null;

			//通知每一个屏幕
			for (int i = 0; i < count; i++) {
				screen = (ScreenStack) screens.elementAt(i);
				if (null == screen) {
					continue;
				}

				// Each screen gets a show and then a hide notice, so it ends up hidden.
				screen.notifyShow();
				screen.notifyHide();
			}
		} catch (Throwable t) {
			//忽略一切错误
		}

		//彻底重绘
		repaint();
	}

	/**
	 * 添加一个屏幕对象到后面
	 * @param content 被添加的屏幕对象
	 */
	public final void addScreen(ScreenStack content, PopupScreen widget) {
		// Index -1 is never valid, so the screen goes after the current one, or at the end.
		insertScreen(content, widget, -1);
	}

	/**
	 * 在指定的位置添加一个屏幕对象
	 * @param content 被添加的屏幕
	 * @param widget 悬浮窗
	 * @param index 索引(无效时放到当前屏幕的后面)
	 */
	public final void insertScreen(ScreenStack content, PopupScreen widget,
			int index) {
		// 无效参数
		if (null == content) {
			return;
		}

		// 顶层的模态悬浮窗直接移除
		PopupScreen checked = this.getTopWidget();
		// A modal popup on top of the current screen is dropped before the new one is pushed.
		if (null != checked && checked.modal) {
			instance.removeWidget(checked);
		}

		// 无法成功操作
		if (null != widget && !content.push(widget))
		{
			// A failed push returns before the list or the current index changes.
			return;
		}

		//同步
		synchronized (screens) {
			// 屏幕已存在
			if (screens.contains(content)) {
				// A screen already in the list is not added twice; it just becomes current.
				index = screens.indexOf(content);
			}
			// 插入到指定位置
			else if (index >= 0 && index < screens.size()) {
				// 添加屏幕
				screens.insertElementAt(content, index);
			}
			//需要添加到末端了
			else if (screenIndex >= screens.size()) {
				// 添加屏幕
				screens.addElement(content);
				index = screens.size() - 1;
			}
			//否则放到后面
			else {
				// 插入到屏幕的后面
				screens.insertElementAt(content, screenIndex + 1);
				index = screenIndex + 1;
			}

			//修正索引
			if (index < 0) {
				index = screens.size() - 1;
			}

			//更换当前屏幕
			screenIndex = index;
		}

		// 立即刷新计时器
		ticker.tick();
		// 恢复有效范围显示
		this.setFullScreenMode(true);

		//是否存在浮空窗口
		if (null == overlay) {
			//需要刷新属性
			if (null != widget) {
				// Without an overlay only the widget is invalidated; with one, hideOverlay
				// repaints everything.
				widget.invalidate();
			}
		} else {
			// 需要隐藏托盘
			hideOverlay();
		}
	}

	/**
	 * 通过屏幕堆栈索引获取屏幕对象
	 * @param index 屏幕所对应的堆栈索引
	 * @return 屏幕对象
	 */
	public final ScreenStack getScreen(int index) {
		// 同步范围内
		synchronized (screens) {
			// 索引越界
			if (index < 0 || index >= screens.size()) {
				// Out of range returns rootScreen, not null, so a caller's null check only catches
				// a null root.
				return rootScreen;
			}

			//返回该索引的屏幕
			return (ScreenStack) screens.elementAt(index);
		}
	}

	/**
	 * 移除指定的悬浮窗
	 * @param w 需要移除的悬浮窗
	 */
	public final void removeWidget(PopupScreen w) {
		if (null == w || null == w.host) {
			return;
		}

		// 释放/移除指定的悬浮窗
		if (!w.host.removeScreen(w, false)) {
			// 删除失败
			return;
		}

		//没有更多的悬浮窗口了
		if (w.host.getScreenCount() <= 0) {
			//同步
			synchronized (screens) {
				// 查找需要的索引
				int index = screens.indexOf(w.host);

				// 找到
				if (index >= 0) {
					// 修正索引值
					if (screenIndex >= index) {
						// Example: with screens A, B, C and C current at index 2, removing B's
						// stack moves the index to 1, still C. The value is clamped at 0.
						screenIndex--;
						if (screenIndex < 0) {
							screenIndex = 0;
						}
					}

					// 移除指定索引的屏幕堆栈
					screens.removeElementAt(index);
				}
			}
		}

		//刷新计时器
		ticker.tick();

		//恢复有效范围显示
		this.setFullScreenMode(true);

		//是否存在浮空窗口
		if (null == overlay) {
			//重绘自身
			this.repaint();
		} else {
			// 需要隐藏托盘
			hideOverlay();
		}

		// A hint only; the VM may ignore it.
		System.gc();
	}

	/**
	 * 清空所有已安装的屏幕
	 */
	public final void clearScreens() {
		//清空所有屏幕
		while (screens.size() > 0) {
			//获取第一个
			ScreenStack screen = getScreen(0);
			// A null entry stops the loop and leaves the rest of the list in place.
			if (null == screen) {
				break;
			}

			//移除所有自己的悬浮窗
			screen.popAll(true);

			//同步移除屏幕
			synchronized (screens) {
				screens.removeElement(screen);
			}
		}

		//同步
		synchronized (screens) {
			//一个都没有了
			screenIndex = 0;
		}
	}

	/**
	 * 获取处于顶层的悬浮窗口(屏幕中最上方)
	 * @return 找到的悬浮窗口, 找不到返回null
	 */
	public final PopupScreen getTopWidget() {
		// 获取当前屏幕
		ScreenStack screen = getCurrentScreen();
		// 不存在当前屏幕
		if (null == screen) {
			// Because getScreen falls back to rootScreen, the root's active popup is returned when
			// the index is out of range.
			return null;
		}

		//返回顶层的悬浮窗口
		return screen.getActiveScreen();
	}

	/**
	 * 获取当前处于屏幕最前端的一个应用屏幕
	 * @return 应用屏幕对象
	 */
	public final ScreenStack getCurrentScreen() {
		return getScreen(screenIndex);
	}

	/**
	 * 显示一个悬浮窗口
	 * @param w 悬浮窗口
	 */
	public final void showWidget(PopupScreen w) {
		// 无效参数
		if (null == w || null == w.host) {
			return;
		}

		//设置当前屏幕
		setCurrentScreen(w.host);

		//显示在最前端
		w.host.bringToFront(w);

		//刷新该区域
		this.repaint();
	}

	/**
	 * 设置当前显示的屏幕
	 * @param ss 屏幕容器
	 */
	public final void setCurrentScreen(ScreenStack ss) {
		//查找需要的索引
		int index;

		//搜索
		if (null == ss) {
			return;
		}

		//同步范围内
		synchronized (screens) {
			// 查找需要的索引
			index = screens.indexOf(ss);

			//可以直接显示
			if (index >= 0) {
				//更换显示界面
				screenIndex = index;
			} else {
				// A stack not in the list is ignored, with no repaint.
				return;
			}
		}

		//刷新该区域
		this.repaint();
	}

	/**
	 * 获取当前能接受用户操作的有效悬浮窗口
	 * @return 有效可交互的悬浮窗口
	 */
	public final PopupScreen getActiveWidget() {
		// 特殊浮动窗口过滤
		if (null != overlay) {
			// While the overlay is shown, it receives all input.
			return overlay;
		}

		//获取顶端悬浮窗口
		return getTopWidget();
	}

	/**
	 * 处理文本输入框的确定/取消命令
	 */
	public final void commandAction(Command c, Displayable d) {
		// 无效数据
		if (d != inputBox) {
			return;
		}

		// 确定
		if (okCommand == c || cancelCommand == c) {
			// ok
			if (okCommand == c) {
				// inputListener is set whenever inputBox is shown, since showTextInput sets it in
				// its finally block.
				inputListener.setText(inputBox.getString());
			}

			// 清掉
			inputListener = null;
			// 恢复有效范围显示
			this.setFullScreenMode(true);
			//重新显示主画布
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	/**
	 * 显示文本框
	 * @param inputListener 文本输入对应
	 * @param title 输入框标题
	 * @param constraints 输入框约束
	 * @param text 默认的文字
	 * @param maxLength 最长字数
	 */
	public final void showTextInput(TextInput inputListener, String title,
			int constraints, String text, int maxLength) {
		// 无效参数
		if (null == inputListener) {
			return;
		}
		//具有效内容
		if (title == null || title.length() <= 0) {
			title = "Input:";
		}

		//安装确定/取消事件
		if (null == okCommand) {
			//创建
			okCommand = new Command(this.getString("btn.ok"),
					Command.OK, 1);
			// Both commands are created once. Their labels come from the string table at the first
			// call, so later changes to btn.ok or btn.cancel do not show.
			cancelCommand = new Command(this.getString("btn.cancel"),
					Command.CANCEL, 1);

			inputBox.addCommand(okCommand);
			inputBox.addCommand(cancelCommand);
			// 安装监听器
			inputBox.setCommandListener(this);
		}

		// TextBox setters throw IllegalArgumentException for a text too long or not allowed by the
		// constraints. The error is logged and the box is still shown.
		try {
			inputBox.setTitle(title);
			// 样式
			if (maxLength > 0) {
				inputBox.setMaxSize(maxLength);
			} else {
				// A maxLength of zero or less allows 0x1000 = 4096 characters.
				inputBox.setMaxSize(0x1000);
			}
			inputBox.setConstraints(constraints);

			//实际内容
			if (null == text) {
				inputBox.setString("");
			} else {
				inputBox.setString(text);
			}
		} catch (Throwable ex) {
			Log.log(ex);
		} finally {
			this.inputListener = inputListener;
			Display.getDisplay(midlet).setCurrent(inputBox);
		}
	}

	/**
	 * 获取当前的对象
	 */
	static MainCanvas getCurrent() {
		return instance;
	}

	/**
	 * 刷新显示区域
	 */
	static void flushDirtyRegion(MainCanvas canvas) {
		// Same lock as markDirty, so a request cannot slip in between the check and the reset.
		synchronized (canvas.dirtyRect) {
			//没有刷新请求
			if (canvas.pendingRepaints <= 0) {
				return;
			}

			// The count is reset even if repaint throws, so a failing request is not retried.
			try {
				if (canvas.pendingRepaints > 1) {
					// 多个区域
					canvas.repaint();
				} else {
					// 单一区域
					canvas.repaint(canvas.dirtyRect.x,
							canvas.dirtyRect.y, canvas.dirtyRect.width,
							canvas.dirtyRect.height);
				}
			} finally {
				//清除所有的刷新请求
				canvas.pendingRepaints = 0;
			}
		}
	}
}
