package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 屏幕的定时器
 */
final class ScreenTimerTask extends TimerTask {

	/** 滴答计数 */
	private int         ticks;
	/** 最近一次更新的状态栏 */
	private StatusBar statusBar;

	/** 所属屏幕对象 */
	private final  MainCanvas owner;

	/**
	 * 初始化控制器
	 * @param ous 所属窗口
	 */
	public ScreenTimerTask(MainCanvas ous) {
		owner = ous;

		//初始化自身成员
		ticks = 0;
		statusBar = null;

		//更新画面 - 1 tick/ 200ms
		Timer timer = new Timer();
		// First run after 200 ms, then every 200 ms on the Timer's own thread.
		timer.schedule(this, 200L, 200L);
	}

	/**
	 * 更新当前的屏幕(时间显示等操作)
	 */
	private synchronized void refreshScreen() {
		// 获取当前的屏幕
		ScreenStack screen = MainCanvas.getCurrent()
				.getCurrentScreen();
		if (null == screen) {
			return;
		}

		// 更新状态栏时间
		screen.busyOverlay.tick();
	}

	/** 更新顶层表单的状态栏 */
	private synchronized void refreshFocused() {
		// 当前的悬浮窗
		PopupScreen w = owner.getTopWidget();
		if (null == w) {
			return;
		}

		// 可以识别的界面类型
		if (w instanceof FormPanel) {
			FormPanel form = (FormPanel) w;
			StatusBar bar = form.menu;
			if (null == bar) {
				return;
			}

			//更新需要变化的对象
			statusBar = bar;

			// 更新状态栏时间
			statusBar.updateTime();
		}
	}

	/** 立即更新 */
	public final void tick() {
		// 更新当前屏幕
		refreshScreen();

		// 更新焦点元素
		refreshFocused();
	}

	/**
	 * 执行定时, 控制屏幕动画
	 */
	public final void run() {
		// Errors are swallowed because an exception escaping a TimerTask ends the Timer thread.
		try {
			// 刷新显示操作
			MainCanvas.flushDirtyRegion(owner);

			// 根据不同的间隔做不同的事情
			ticks++;

			// 每3次刷新前台屏幕
			if (0 == ticks % 3) {
				// 3 ticks is about 600 ms.
				refreshScreen();
			}

			// 每45次(约9秒)更新一次焦点元素
			if (0 == ticks % 45) {
				// 45 is a multiple of 3, so the reset keeps the 3-tick schedule in step.
				ticks = 0;
				// 刷新焦点元素
				refreshFocused();
			}
		} catch (Throwable ex) {
			//忽略错误
		}
	}
}
