/*
 * Plays a decoded GIF as an animation. create reads the stream through GifDecoder and keeps frame
 * 0 as the shown image. start spawns a background thread only when there are at least two frames.
 * run then waits each frame's delay, swaps the shared image field to the next frame and asks
 * MainCanvas to repaint. Setting stopped ends playback after one more frame swap, and a positive
 * loop count ends it after that many passes.
 */
package unnamed;

import java.io.InputStream;

public final class AnimatedGif extends Picture implements Runnable
{
	/**
	 * Checked by the animation thread after each wait and after each frame swap; setting it true
	 * ends run once the current frame is swapped.
	 */
	public boolean stopped = false;

	private int frameIndex = 0;
   	private int loopsDone = 0;

	private GifDecoder decoder = null;

	//------------------------------------------------------------------
	private AnimatedGif(GifDecoder dec)
	{
		decoder = dec;
		image = dec.getImage();
	}

	//------------------------------------------------------------------
	public final void run()
	{
		try {
			int n = decoder.getLoopCount();
			int maxNofFrames = decoder.getFrameCount();
			// A loop count of 0 repeats forever. For example, n = 2 with 3 frames shows frames
			// 0,1,2,0,1,2 and stops with frame 2 left in image.
			while (true) {
				// show each frame
				int delay = decoder.getDelay(frameIndex);
				long time = System.currentTimeMillis();
				while (! stopped) {
					// wait delay first, then increment frame
					try {
						Thread.sleep(delay);
					}
					catch (Throwable ignored) {
					}
					// Elapsed time since the frame began is subtracted, so the wait ends once the
					// delay is spent. Exceptions from sleep, including interrupts, are swallowed,
					// and this check decides whether to wait again.
					delay -= (int) (System.currentTimeMillis() - time);
					if (delay <= 0) {
						break;
                    }
				}
				frameIndex++;
				if (frameIndex >= maxNofFrames) {
					// stop background thread by itself when needed
					if (n > 0) {
						loopsDone++;
						if (loopsDone >= n) {
							break;
                        }
					}
					frameIndex = 0; // start the next loop
				}
				image = decoder.getFrame(frameIndex);
				MainCanvas.getInstance().repaint();
				if (stopped) {
					break;
				}
			}
		}
		catch (Throwable t) {
			Log.log(t);
		}
	}

	//------------------------------------------------------------------
	public final void start()
	{
		// The thread is created only here, so a single-frame GIF never gets one. Each call starts
		// another thread, and all of them share frameIndex.
		if ((decoder != null) && (decoder.getFrameCount() > 1)) {
			// build actual working thread on demand, when image is really played
			Thread thread = new Thread(this, "XGifImage");
			thread.start();
		}
	}

	//-----------------------------------------------------------------------------
	public static AnimatedGif create(InputStream is)
	{
		if (is == null) {
			return null;
		}

		GifDecoder dec = new GifDecoder();
		// A non-OK status or zero frames returns null, which makes Picture fall back to plain
		// image loading.
		boolean failed = (GifDecoder.STATUS_OK != dec.read(is));
		if (failed) {
			return null;
		}

		if (0 >= dec.getFrameCount()) {
			return null;
		}

		return new AnimatedGif(dec);
	}
}
