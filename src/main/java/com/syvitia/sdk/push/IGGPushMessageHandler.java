/*
 * Handles push intents whose extras hold the message fields, an alternative to the GeTui service
 * path. handle always rebroadcasts the extras, plus the app state, inside the app's own package
 * first. Only then does it decide whether to post a notification: CRM messages and intents without
 * "msg" stop there, and so does an app whose message-center config reports custom handling.
 * generateNotification builds the notification the same way as the GeTui service, except that icon
 * and title come from no-argument subclass methods and every step uses the context given to the
 * constructor.
 */
package com.syvitia.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class IGGPushMessageHandler {

	private static final String TAG = "IGGPushMessageHandler";

	/**
	 * This context is used for the broadcast, the config check, the launcher lookup and posting
	 * the notification.
	 */
	private Context context;

	public IGGPushMessageHandler(Context context) {
		this.context = context;
	}

	/**
	 * The broadcast comes before any filtering, so receivers see CRM messages and messages without
	 * text as well.
	 */
	public void handle(Intent intent) {
		Log.e(TAG, "IGGPushMessageHandler:onMessage");

		/*
		 * Send message to message center(onMessage)
		 */
		sendMessageToMessageCenter(intent);

		/*
		 * Handle msg
		 */
		internalHandle(intent);

	}

	/**
	 * 
	 * onMessage
	 * 
	 * @param intent
	 */
	private void sendMessageToMessageCenter(Intent intent) {
		// outgoing message
		Intent message_intent = new Intent();

		message_intent.setAction("action.IGGNotification_message_rceiver");
		message_intent.setPackage(context.getPackageName());

		// "m_state" records the app state when the message was handled and is sent alongside the
		// original extras.
		String m_state = IGGGCMPushNotification.getAPPState(context);

		// getExtras returns a copy, so adding m_state does not change the incoming intent. The
		// intent must carry extras, or the putString below has no bundle to write into.
		Bundle extras = intent.getExtras();

		extras.putString("m_state", m_state);

		message_intent.putExtras(extras);

		context.sendBroadcast(message_intent);

	}

	/**
	 * 
	 * internalHandle
	 * 
	 * @param intent
	 */
	private void internalHandle(Intent intent) {
		Bundle extras = intent.getExtras();

		String message = extras.getString("msg");

		Log.e(TAG, "IGGPushMessageHandler:Message:" + message);
		String crm_message = intent.getExtras().getString("m_crm");

		// A non-null "m_crm" ends handling right after logging, even if "msg" is also present.
		if (crm_message != null) {
			Log.e(TAG, "IGGPushMessageHandler:crm Message:" + crm_message);
			return;
		} else {
			// A non-CRM intent without "msg" is logged and dropped without a notification.
			if (message == null) {

				Log.w(TAG, "IGGPushMessageHandler:onMessage "
						+ "Unable to extract message data.Make sure that msgKey values match data elements of your JSON message");

				return;

			}
		}

		try {

			// A notification is posted only when the config says the app does not handle pushes
			// itself.
			if (!IGGNotificationMessageCenter.sharedInstance().getConfig()
					.isCustomHandle(context)) {
				Log.e(TAG, "Push Message no Custom Handle");

				String messageId = extras.getString("m_qid");

				String m_state = IGGGCMPushNotification.getAPPState(context);

				// getLaunchActivity is evaluated first; its ClassNotFoundException is caught
				// below, so a missing launcher class means no notification.
				generateNotification(this.context, message, messageId, m_state,
						getLaunchActivity(this.context));
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 指定客户的图标
	 * 
	 * @return
	 */
	protected abstract int notificationIcon();

	/**
	 * 指定客户通知的标题
	 * 
	 * @return
	 */
	protected abstract String notificationTitle();

	/**
	 * 生成通知
	 * 
	 */
	@SuppressWarnings("deprecation")
	protected void generateNotification(Context context, String message,
			String messageId, String messageState, Class<?> launchActivity) {
		int icon = notificationIcon();
		String title = notificationTitle();

		// The extras "messageId" and "messageState" are what the launcher activity reads on tap.
		// The flags reuse an existing instance of it through onNewIntent.
		Intent notificationIntent = new Intent(context, launchActivity);

		Bundle extras = new Bundle();

		extras.putString("messageId", messageId);
		extras.putString("messageState", messageState);
		notificationIntent.putExtras(extras);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent across calls, and the
		// latest call's extras replace the earlier ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		IGGGCMPushNotification.onMessage(notificationIntent);

		Notification notification = null;

		// API 26 and later require a notification channel. Channel "1" is created on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			String id = "1";
			String name = "Channel1";

			NotificationChannel channel = new NotificationChannel(id, name,
					NotificationManager.IMPORTANCE_DEFAULT);

			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.setShowBadge(true);

			// Re-creating channel "1" on every call does not reset user changes to an existing
			// channel.
			notificationManager.createNotificationChannel(channel);

			Notification.Builder ntfBuilder = new Notification.Builder(context,
					id);

			ntfBuilder
					.setSmallIcon(notificationIcon())
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(),
									notificationIcon()))
					.setContentIntent(contentIntent)
					.setContentTitle(title).setContentText(message).setNumber(3)
					.setAutoCancel(true);

			notification = ntfBuilder.build();

			// The fixed id 0 makes each notification replace the previous one.
			notificationManager.notify(0, notification);

			// This branch returns early, so DEFAULT_LIGHTS below applies only to the older
			// branches; auto-cancel is set on the builder above.
			return;

		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

			// This branch covers levels above KITKAT and below O: a builder with no channel and a
			// timestamp.
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
					notificationIcon());

			Notification.Builder ntfBuilder = new Notification.Builder(context)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title).setContentText(message)
					.setSmallIcon(notificationIcon()).setLargeIcon(largeIcon)
					.setContentIntent(contentIntent);

			notification = ntfBuilder.build();

		} else {

			// For KITKAT and below, setLatestEventInfo is called by reflection. Any failure is
			// only logged, and the notification is posted without a title or text.
			notification = new Notification();

			notification.icon = icon;

			try {
				Method m = notification.getClass().getMethod(
						"setLatestEventInfo", Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class);

				m.invoke(notification, context, title, message, contentIntent);

			} catch (NoSuchMethodException e) {

				Log.w(TAG, "Method not found", e);

			} catch (IllegalAccessException e) {

				Log.w(TAG, "Method not found", e);

			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Method not found", e);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Method not found", e);
			}

		}

		// 取消通知后自动消失
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Assignment rather than OR leaves default lights as the only default for these older
		// branches.
		notification.defaults = Notification.DEFAULT_LIGHTS;

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(0, notification);

	}

	/**
	 * 通知栏点击时启动的activity
	 * 
	 * @param context
	 * @return
	 * @throws ClassNotFoundException
	 */
	private Class<?> getLaunchActivity(final Context context)
			throws ClassNotFoundException {
		final String pkgName = context.getApplicationContext().getPackageName();
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(pkgName);
		// The package must have a launcher activity; its class is loaded by name and used as the
		// tap target.
		final String clsName = launchIntent.getComponent().getClassName();
		return Class.forName(clsName);
	}

}
