package unnamed;

/**
 * 内部临时事件处理器
 */
final class TempEventPump implements Runnable {

	/** 是否处于挂起状态 */
	private boolean paused = true;
	/** 派遣器对象(关联对象) */
	private EventDispatcher dispatcher = null;

	/**
	 * 初始化临时事件处理器
	 * @param parent 父派遣器(未使用)
	 * @param ed 事件分发器对象
	 */
	TempEventPump(EventDispatcher parent, EventDispatcher ed) {
		dispatcher = ed;

		//创建并启动线程
		Thread thread = new Thread(this, "TempEventProcessor");
		thread.start();
	}

	/**
	 * 挂起处理
	 */
	public final void pause() {
		// This sets paused, so the pump stops; resume clears it, so the pump runs.
		paused = true;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * 开始处理队列中的事件
	 */
	public final void resume() {
		paused = false;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * 处理循环
	 */
	public final void run() {
		do {
			//线程挂起
			if (paused) {
				synchronized (this) {
					try {
						// paused is read again under the lock, so a resume() that came after the
						// check above is not missed; after any wake-up the loop checks paused and
						// running again.
						if (paused) this.wait();
					} catch (Throwable t) {
						//忽略错误
					}
				}
			} else {
				try {
					EventDispatcher.dispatchNext();
				} catch (Throwable t) {
					Log.log(t);
				}

				//延时250 ms
				try {
					// While active, one event is handled at most every 250 ms.
					Thread.sleep(250L);
				} catch (Throwable t) {
					//忽略错误
				}
			}
			//如果关联对象不再运行,则自个也停止
		} while (EventDispatcher.isRunning(dispatcher));
	}
}
