/*
 * Teaches the app which key codes act as the left and right soft keys. The first qualifying press
 * is taken as left, the next press with a different code as right. Both codes are then saved to
 * the "WndSoftKey" store, applied through SoftKeys.setKeys, and the window closes. loadSoftKeys
 * reads them back, and the notice button stores the fixed codes -10000 and -10001 instead.
 */
package unnamed;

public class SoftKeyWindow
	extends PopupScreen
	implements ActionHandler {
	private int leftKey, rightKey;
	private boolean capturingLeft;
	private TextLabel keyIcon;
	private TextLabel hintLabel;
	private Button noSoftKeyNotice;

	/**
	 * Returns false, leaving the keys unchanged, when the store cannot open or a value is missing
	 * or not a number; a missing value becomes "", which parseInt rejects.
	 */
	public static boolean loadSoftKeys() {
		RmsStore rs;
		if (null == (rs = RmsStore.open("WndSoftKey"))) {
			return false;
		}
		try {
			byte[] tmp;
			String sleft;

			if (null == (tmp = rs.readValue("sk_l"))) {
				sleft = "";
			} else {
				sleft = new String(tmp);
			}

			String sright;
			if (null == (tmp = rs.readValue("sk_r"))) {
				sright = "";
			} else {
				sright = new String(tmp);
			}
			SoftKeys.setKeys(Integer.parseInt(sleft), Integer.parseInt(sright));
		} catch (Throwable ex) {
			return false;
		} finally {
			rs.close();
		}

		return true;
	}

	public SoftKeyWindow() {
		this.leftKey = 0;
		this.rightKey = 0;
		this.capturingLeft = true;

		keyIcon = new TextLabel();
		hintLabel = new TextLabel(ConfigReader.getString("WndSoftKey", "hint"));
		noSoftKeyNotice = new Button(ConfigReader.getString("WndSoftKey", "nosk"));

		fillScreen();

		keyIcon.setAlignment(3);
		keyIcon.setIcon(Picture.loadFile("/res/sk_l.png"));

		hintLabel.setVisible(true);
		hintLabel.setTruncate(false);
		hintLabel.setWordWrap(true);

		addChild(hintLabel, 3);
		addChild(keyIcon, 5);
		addChild(noSoftKeyNotice, 4);

		noSoftKeyNotice.listener = this;
		// The notice button can only be used on devices with pointer events.
		noSoftKeyNotice.setEnabled(MainCanvas.getInstance().hasPointerEvents());
	}

	private void saveSoftKeys() {
		RmsStore rs;
		if (null != (rs = RmsStore.open("WndSoftKey"))) {
			try {
				rs.writeValue("sk_l", Integer.toString(leftKey).getBytes());
				rs.writeValue("sk_r", Integer.toString(rightKey).getBytes());
			} catch (Throwable ex) {
			} finally {
				rs.close();
			}
		}
		SoftKeys.setKeys(leftKey, rightKey);
		MainCanvas.getInstance().removeWidget(this);
	}

	public final void keyPressed(int keyCode) {
		// Keys that map to a game action are ignored.
		if (0 != SyncWaiter.mapKeyToAction(keyCode)) {
			return;
		}

		if (capturingLeft) {
			leftKey = keyCode;
			capturingLeft = false;
			keyIcon.setIcon(Picture.loadFile("/res/sk_r.png"));
		} else {
			// Pressing the left key again is ignored, so the two soft keys always differ.
			if (keyCode != leftKey) {
				rightKey = keyCode;
				saveSoftKeys();
			}
		}
	}

	public final void onAction(Object cmd) {
		leftKey = -10000;
		rightKey = -10001;
		saveSoftKeys();
	}
}
