package unnamed;

import java.util.Vector;

/**
 * 统一的事件派遣器
 */
public final class EventDispatcher implements Runnable {

	/** 用户触发事件都统一按照队列顺序执行 */
	private static Vector queue       = new Vector();

	/** 初始化的使用事件派发器(第一次是单例状态) */
	private static EventDispatcher instance = null;
	/** 当前派遣器 */
	private static EventDispatcher current  = null;

	/** 处于拖拽过程中的元素 */
	private static PopupScreen   dragged   = null;

	/** 本地实例对应的线程对象 */
	private Thread                  thread      = null;
	/** 是否处于运行状态 */
	private boolean                 running     = true;
	/** 是否处于等待唤醒状态 */
	private boolean                 waiting     = false;

	/**
	 * 临时事件处理器, 在派发事件的过程中继续处理队列;
	 * 临时派遣器没有该处理器
	 */
	private TempEventPump tempProcessor  = null;

	/**
	 * 创建一个方法派遣器, 并马上启动处理线程
	 */
	EventDispatcher() {
		this(false);
	}

	/**
	 * 创建一个方法派遣器, 并马上启动处理线程
	 * @param temp 是否是临时任务处理器
	 */
	private EventDispatcher(boolean temp) {
		String impl = "Event Dispatcher";

		//是临时处理器
		if (temp) {
			// A temp dispatcher has no pump of its own.
			impl += (" " + "Temp");
		} else {
			//创建内部临时线程
			tempProcessor = new TempEventPump(this, this);
		}

		//第一次被分配
		if (null == instance) {
			instance = this;
		}

		synchronized (instance) {
			// The newest dispatcher becomes current, so postEvent wakes it.
			current = this;
		}

		//创建并启动线程
		thread = new Thread(this, impl);
		thread.start();
	}

	/**
	 * 提交一个键盘或触摸事件到队列
	 * @param key 事件内容
	 */
	static void postEvent(InputEvent key) {
		synchronized (queue) {
			queue.addElement(key);
		}

		// A dispatcher must exist before the first post, because both instance and current are
		// locked here.
		synchronized (instance) {
			synchronized (current.thread) {
				//立即唤醒线程
				if (current.waiting) {
					current.thread.notify();
				}
			}
		}
	}

	/**
	 * 分发事件
	 */
	static void dispatchNext() {
		// Takes one event from the head of the queue. It is called by the dispatcher thread and by
		// the temp pump, and returns at once when the queue is empty. A drag saves its owner in
		// dragged; later drags and the release go to that owner even if the active popup has
		// changed, and the release clears it.
		InputEvent event = null;

		//锁定队列对象，取出队列中第一个元素
		synchronized (queue) {
			//判断事件队列是否到尾了
			if (queue.size() <= 0) {
				return;
			}

			//获取队列中第一个事件。并把该事件从队列中删除
			event = (InputEvent) queue.elementAt(0);
			//移除该事件
			queue.removeElementAt(0);
		}

		//判断事件时候是非法的
		if (null == event) {
			return;
		}

		//事件类型为键盘事件，进行键盘事件的处理
		if (event.value < 0x10) {
			StatusBar s = null;
			KeyEvent key = (KeyEvent) event;
			//该按键需要交给状态栏处理时
			if (SoftKeys.isSoftKey(key.keyCode))
			{
				// For soft keys, the active FormPanel's menu takes the key instead
				// of the target.
				PopupScreen activeWidget = MainCanvas.getInstance()
						.getActiveWidget();
				if (activeWidget instanceof FormPanel) {

					FormPanel activeForm = (FormPanel) activeWidget;

					s = activeForm.menu;
				}
			}

			//根据键盘事件的类型调用相应的键盘事件处理
			switch (event.value) {
			//键盘点击事件
			case 1:
				//s不为null时由状态栏处理
				if (null != s) {
					s.keyStateChanged(key.keyCode, key.repeated);
				} else {
					//否则由目标对象处理事件
					key.target.keyStateChanged(key.keyCode, key.repeated);
				}
				break;
			//键盘释放事件
			case 2:
				//s不为null时由状态栏处理
				if (null != s) {
					s.keyPressed(key.keyCode);
				} else {
					//否则由目标对象处理事件
					key.target.keyPressed(key.keyCode);
				}
				break;
			//键盘重复事件（一直点着）
			case 3:
				//s不为null时由状态栏处理
				if (null != s) {
					s.keyStateChanged(key.keyCode, key.repeated);
				} else {
					//否则由目标对象处理事件
					key.target.keyStateChanged(key.keyCode, key.repeated);
				}
				break;
			default:
				break;
			}

			return;
		}

		//否则为指针事件，进行指针事件的处理
		PointerEvent pointer = (PointerEvent) event;
		//根据指针操作的类型进行指针事件的处理
		switch (event.value) {
		// 拖动
		case 17:
			//拖拽事件首先判断是否已经开始拖拽
			if (null != dragged) {
				//在已经开始拖拽的对象上继续处理拖拽事件
				dragged.dispatchPointerEvent(pointer.x,
						pointer.y, 1);
			} else {
				//开始拖拽对象
				dragged = pointer.owner;
				//对象调用开始拖拽处理方法
				pointer.owner.dispatchPointerEvent(pointer.x,
						pointer.y, 1);
			}
			break;
		// 按下
		case 18:
			//对目标对象调用指针点击事件处理
			pointer.owner.dispatchPointerEvent(pointer.x,
					pointer.y, 2);
			break;
		// 释放
		case 19:
			//指针释放按首先结束拖拽
			if (null != dragged) {
				//取得拖拽对象
				PopupScreen target = dragged;
				//结束拖拽
				dragged = null;

				//拖拽对象调用指针释放事件处理方法
				target.dispatchPointerEvent(pointer.x,
						pointer.y, 3);
			} else {
				//对目标对象调用指针释放事件处理方法
				pointer.owner.dispatchPointerEvent(pointer.x,
						pointer.y, 3);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 处理事件队列
	 */
	public final void run() {
		//线程启动时记录日志
		Log.log("[" + thread.getName() + "] thread enter.");

		//清除输入等待队列中的内容
		synchronized (queue) {
			// Events posted before this thread starts are dropped.
			queue.removeAllElements();
		}

		do {
			//线程同步进行事件的处理
			synchronized (thread) {
				//事件线程进入可中断状态
				waiting = true;

				try {
					//没有事件时进入等待
					for (;;) {
						synchronized (queue) {
							//有事件，跳出等待
							if (queue.size() > 0) {
								break;
							}
						}

						//没有事件，进入等待
						thread.wait();
						// running is checked only after a wake-up; stop notifies so the thread
						// sees it.
						if (!running) {
							break;
						}
					}
				} catch (InterruptedException ex) {
					// 线程中断
				} finally {
					//事件线程不可中断
					waiting = false;
				}
			}

			//启动临时处理器
			if (null != tempProcessor) {
				// resume() lets the pump run, so it drains the queue while a handler blocks
				// dispatchNext.
				tempProcessor.resume();
			}

			try {
				//分发一下事件
				dispatchNext();
			} catch (Throwable t) {
				Log.log(t);
			} finally {
				//挂起临时事件处理器
				if (null != tempProcessor) {
					// pause() suspends the pump again.
					tempProcessor.pause();
				}
			}
		} while (running);

		//线程退出，记录日志
		Log.log(
				"[" + thread.getName() + "] thread leave.");
	}

	/**
	 * 停止事件处理
	 */
	public final void stop() {
		synchronized (instance) {
			// 最后的更换
			current = instance;
		}

		// 停止运行
		running = false;
		// 唤醒自己
		synchronized (thread) {
			thread.notify();
		}

		// 唤醒临时处理器, 使其检查运行状态
		if (null != tempProcessor) {
			// Wakes the pump so it checks isRunning and leaves its loop.
			tempProcessor.resume();
		}
	}

	/**
	 * 创建临时事件分发器
	 */
	public static EventDispatcher newTempDispatcher() {
		if (null != instance) {
			Thread.currentThread();
		}

		// 创建一个新的临时执行器
		return new EventDispatcher(true);
	}

	/**
	 * 测试线程是否存活
	 */
	static boolean isRunning(EventDispatcher d) {
		return d.running;
	}
}
