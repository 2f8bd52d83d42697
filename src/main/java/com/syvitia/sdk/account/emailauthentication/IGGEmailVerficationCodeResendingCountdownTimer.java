/*
 * Wraps an Android CountDownTimer that ticks every second toward a fixed duration and reports each
 * tick and the finish to one listener. start works only once per object. A duration under 1000 ms
 * skips the timer and calls onFinish right away. stop cancels and releases the timer, and the
 * finish path calls stop before notifying the listener.
 */
package com.syvitia.sdk.account.emailauthentication;

import android.os.CountDownTimer;
import android.util.Log;

public class IGGEmailVerficationCodeResendingCountdownTimer {
	
	private static final String TAG = "EmailVerficationCode";
	
	/**
	 * Never reset, so a second start call does nothing, even after stop or finish.
	 */
	private boolean started;
	
	private TickerTimer timer;
	
	private long millisInFuture;
	
	IGGEmailVerficationCodeResendingCountdownTimerListener listener;
	
	public IGGEmailVerficationCodeResendingCountdownTimer(long millisInFuture) {
		this.millisInFuture = millisInFuture;
		Log.w(TAG, "millisInFuture:" + millisInFuture);
		started = false;
		timer = new TickerTimer(millisInFuture, 1000);
	}
	
	synchronized public void start(IGGEmailVerficationCodeResendingCountdownTimerListener listener) {
		
		if (!started) {
			started = true;
			this.listener = listener;
			// Example: a countdown of 0 seconds gives 0 ms and finishes synchronously inside
			// start.
			if (millisInFuture < 1000) {
				Log.w(TAG, "millisInFuture < 1000");
				listener.onFinish();
			} else {
				timer.start();
			}
		}
	}
	
	public void stop() {
		synchronized (this) {
			if (timer != null) {
				Log.i(TAG, "timer.cancel()");
				timer.cancel();
				timer = null;
			}
		}
	}
	
	private class TickerTimer extends CountDownTimer {

		public TickerTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.i(TAG, "finish");
			// Releases the timer before the listener runs, so a stop call from the listener finds
			// nothing left to cancel.
			stop();
			listener.onFinish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i(TAG, "timer run......");
			listener.onTick(millisUntilFinished);
		}
		
	}

	public interface IGGEmailVerficationCodeResendingCountdownTimerListener {
		void onTick(long millisUntilFinished);
		void onFinish();
	}
}
