/*
 * Restartable one-shot timeout: each trigger cancels the pending countdown and starts another, so
 * onTimeout fires only after a full duration without triggers.
 */
package de.alsavio.awatch;

import android.os.CountDownTimer;

public abstract class Watchdog {
	public abstract void onTimeout();
	public void onTrigger() {}

	private CountDownTimer mWatchdogTimer = null;

	private Long mLastTriggerTime = 0l;

	public void cancel() {
		if (mWatchdogTimer != null) {
			mWatchdogTimer.cancel();
		}
	}

	public void trigger(long duration) {
		cancel();
		mWatchdogTimer = new CountDownTimer(duration, duration) {
			public void onTick(long nextTime) {}
			public void onFinish() {
				mWatchdogTimer = null;
				onTimeout();
			}
		}.start();
		mLastTriggerTime = System.currentTimeMillis();
		onTrigger();
	}

	public Long getTimeSinceLastTrigger() {
		// Before any trigger the base is 0, giving the current epoch milliseconds.
		return System.currentTimeMillis() - mLastTriggerTime;
	}

}
