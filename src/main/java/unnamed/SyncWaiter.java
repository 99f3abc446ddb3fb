/*
 * Wakes a thread waiting on a given object when a transfer reports back, and offers two helpers
 * that turn MIDP key codes into game actions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 等待脚本文件打开Call返回的辅助类.
 */
public class SyncWaiter implements ActionHandler {
        /**
         * 等待下载完成的数据对象.
         */
        private FileHandle waiter = null;

        /**
         * 构造SyncWaiter类.
         *
         * @param ctx ScriptContext
         * @param waiter FileHandle
         */
        SyncWaiter(ScriptContext ctx, final FileHandle waiter) {
                // The waited-on object is kept only when one is given, and the context argument is
                // not stored.
                if (waiter != null) {
                        this.waiter = waiter;
                }
        }

        /**
         * 反馈函数.
         *
         * @param v Object
         */
        public final void onAction(Object v) {
                try {
                        // 收到回应后唤醒等待的线程.
                        synchronized (waiter) {
                                // notify wakes one thread waiting on the object, such as
                                // openStream waiting on its download buffer. A failure here is
                                // logged rather than thrown.
                                waiter.notify();
                        }
                }
                catch (Throwable tw) {
                        Log.log(tw);
                }
        }

        /**
         * 缺省构造函数.
         */
        public SyncWaiter() {
        }

        /**
         * 测试是否为方向动作.
         *
         * @param key int
         * @return boolean
         */
        public static boolean isActionKey(int key) {
                // Only the four direction actions count; FIRE and every other value give false.
                switch (key) {
                        case Canvas.UP:
                        case Canvas.DOWN:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                                return true;
                        default:
                                return false;
                }
        }

        /**
         * 将一个keyCode转换为GameAction, 这是系统接口.
         *
         * @param keyCode int
         * @return int
         */
        public static int mapKeyToAction(int keyCode) {
                // 回车键作为FIRE处理.
            if (10 == keyCode) {
                return Canvas.FIRE;
            }

            try {
                MainCanvas displayInstance = MainCanvas.getInstance();
                // getGameAction throws for a key code it does not know, and that or any other
                // failure falls through to 0, meaning no game action.
                return displayInstance.getGameAction(keyCode);
            }
            catch (Throwable th) {
            }
            return 0;
        }

}
