/*
 * Holds the countdown, in seconds, from a send response and turns it into a resend timer.
 */
package com.syvitia.sdk.account.emailauthentication;

public class IGGEmailVerficationCodeSenderResult {
	
	private int countdown;
	
	public int getCountdown() {
		return countdown;
	}
	
	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}
	
	public IGGEmailVerficationCodeResendingCountdownTimer getCountdownTimer() {
		// Each call builds a new timer. Seconds become milliseconds by int multiplication before
		// the value widens to long, so 60 gives 60000 ms.
		return new IGGEmailVerficationCodeResendingCountdownTimer(countdown * 1000);
	}
}
