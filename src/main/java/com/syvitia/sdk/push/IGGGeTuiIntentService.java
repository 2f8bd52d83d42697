/*
 * Receives callbacks from the GeTui push SDK for the app: it registers the device with the backend
 * and turns pushed payloads into in-app broadcasts and system notifications. When GeTui hands over
 * a client id, onReceiveClientId saves it and registers the device through IGGMobileDeviceService,
 * using the game id and IGG id already in IGGGeTuiPushStorageService. When a payload arrives,
 * onReceiveMessageData parses it as JSON and rebroadcasts its fields inside the app's own package.
 * Unless the message carries "m_crm" or the message-center config reports custom handling, it then
 * calls generateNotification. That method builds the notification from the subclass's icon and
 * title and from the app's launcher activity. The other callbacks only log.
 */
package com.syvitia.sdk.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.IGGMobileDeviceService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply notificationIcon and notificationTitle; generateNotification calls both
 * for every notification it posts.
 */
public abstract class IGGGeTuiIntentService extends GTIntentService {

	private static final String TAG = "IGGGeTuiIntentService";

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d(TAG, "onReceiveServicePid -> " + pid);
	}

	// 返回CID到您的服务器
	@Override
	public void onReceiveClientId(Context context, final String registrationId) {
		Log.e(TAG, "onReceiveClientId -> " + "clientid = " + registrationId);
		Log.d(TAG, "registrationId:" + registrationId);
		// The store holds the registration id, the IGG id and the game id, so this callback can
		// register the device without any caller passing them in.
		IGGGeTuiPushStorageService storageService = new IGGGeTuiPushStorageService(
				context);

		// The old id is read before setRegId overwrites it, so the two log lines below can show
		// the stored value next to the new one.
		String storedRegId = storageService.currentRegId();
		// registerDevice takes the game id first and the IGG id fifth.
		String iggId = storageService.currentIGGId();
		String gameId = storageService.currentGameId();

		// The new id is saved before the backend answers, so it stays stored even if the
		// registration below fails.
		storageService.setRegId(registrationId);

		Log.d(TAG, "storaged registrationId: " + storedRegId);
		Log.d(TAG, "current registrationId: " + registrationId);

		IGGMobileDeviceService service = new IGGMobileDeviceService();

		// The registration result is only logged; nothing here retries or rolls back the stored
		// id.
		service.registerDevice(context, gameId,
				IGGPushType.GETUI.toString(), registrationId, iggId, "",
				new IGGMobileDeviceService.DeviceRegistrationListener() {
					@Override
					public void onDeviceRegistrationFinished(
							IGGException exception) {

						// isOccurred() true means the backend registration failed.
						if (exception.isOccurred()) {

							Log.d(TAG, "registrationId:" + registrationId
									+ " Registered Device  failure");

						} else {

							Log.d(TAG, "registrationId:" + registrationId
									+ " Registered Device  successfully");

						}

					}
				});
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

	}

	@Override
	public void onNotificationMessageArrived(Context context,
                                             GTNotificationMessage msg) {
		Log.d(TAG,
				"onNotificationMessageArrived -> " + "appid = " + msg.getAppid()
						+ "\ntaskid = " + msg.getTaskId() + "\nmessageid = "
						+ msg.getMessageId() + "\npkg = " + msg.getPkgName()
						+ "\ncid = " + msg.getClientId() + "\ntitle = "
						+ msg.getTitle() + "\ncontent = " + msg.getContent());
	}

	@Override
	public void onNotificationMessageClicked(Context context,
                                             GTNotificationMessage msg) {
		Log.d(TAG,
				"onNotificationMessageClicked -> " + "appid = "
						+ msg.getAppid() + "\ntaskid = " + msg.getTaskId()
						+ "\nmessageid = " + msg.getMessageId() + "\npkg = "
						+ msg.getPkgName() + "\ncid = " + msg.getClientId()
						+ "\ntitle = " + msg.getTitle() + "\ncontent = "
						+ msg.getContent());
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		byte[] payload = msg.getPayload();
		// A transmit message without a payload is ignored: nothing is broadcast and no
		// notification is shown.
		if (payload != null) {
			// The bytes are decoded with the platform default charset.
			String data = new String(payload);

			Log.d(TAG, "Get payload data:" + data);

			try {

				// Parsing and the reads of "msg" and "m_qid" below can throw JSONException, which
				// the outer catch handles. So malformed JSON, or a payload missing either field,
				// ends processing before anything is broadcast.
				JSONObject json = new JSONObject(data);

				// outgoing message
				Intent message_intent = new Intent();

				if (message_intent != null) {
					Bundle extras = new Bundle();
					String message = json.getString("msg");
					String messageId = json.getString("m_qid");

					// Optional keys are copied only when present and not JSON null, so receivers
					// find them absent rather than holding the string "null".
					if (!json.isNull("id")) {
						extras.putString("id", json.getString("id"));
					}

					if (!json.isNull("m_crm")) {
						extras.putString("m_crm",
								json.getString("m_crm"));
					}

					extras.putString("msg", message);
					extras.putString("m_qid", messageId);
					message_intent
							.setAction("action.IGGNotification_message_rceiver");
					// Setting the package limits delivery of the broadcast to receivers inside
					// this app.
					message_intent.setPackage(context.getPackageName());

					String m_state = IGGGCMPushNotification
							.getAPPState(context);

					// "m_state" carries the app state string from
					// IGGGCMPushNotification.getAPPState, so receivers can tell what state the app
					// was in when the push arrived.
					extras.putString("m_state", m_state);

					message_intent.putExtras(extras);

					context.sendBroadcast(message_intent);
				}

				try {

					String message = json.getString("msg");

					// CRM pushes are only logged here; they still reached receivers through the
					// broadcast above but never produce a notification.
					if (!json.isNull("m_crm")) {

						Log.e(TAG,
								"IGGGeTuiIntentService:crm Message:"
										+ json.getString("m_crm"));

					} else {

						// A notification is posted only when the config says the app does not
						// handle pushes itself.
						if (!IGGNotificationMessageCenter.sharedInstance()
								.getConfig().isCustomHandle(context)) {

							Log.e(TAG,
									"Push Message no Custom Handle");

							String messageId = json.getString("m_qid");

							Log.e(TAG, "messageId:" + messageId);
							String m_state = IGGGCMPushNotification
									.getAPPState(context);

							// An empty "msg" is broadcast but yields no notification.
							if (message != null && !message.equals("")) {

								// getLaunchActivity runs before generateNotification, and its
								// ClassNotFoundException is caught just below, so a missing
								// launcher class means no notification.
								generateNotification(context,
										message, messageId, m_state,
										getLaunchActivity(context));
							}

						}

					}

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

			} catch (JSONException ex) {
				// Only JSON errors are caught here; a broadcast is sent only when both required
				// fields were read.
				Log.w(TAG, "Data format error:" + data);
				Log.w(TAG, "Data format error:" + ex.getMessage());
			}
		}
	}

	/**
	 * 指定客户的图标
	 * 
	 * @param context
	 * @return
	 */
	protected abstract int notificationIcon(Context context);

	/**
	 * 指定客户通知的标题
	 * 
	 * @param context
	 * @return
	 */
	protected abstract String notificationTitle(Context context);

	/**
	 * 生成通知
	 * 
	 */
	@SuppressWarnings("deprecation")
	protected void generateNotification(Context context, String message,
			String messageId, String messageState, Class<?> launchActivity) {
		// Icon and title come from the subclass on every call; the icon method is called again for
		// the small and large icons below.
		int icon = notificationIcon(context);
		String title = notificationTitle(context);

		Intent notificationIntent = new Intent(context, launchActivity);

		Bundle extras = new Bundle();

		// These two extras are what the launcher activity receives when the user taps the
		// notification.
		extras.putString("messageId", messageId);
		extras.putString("messageState", messageState);
		notificationIntent.putExtras(extras);

		// With CLEAR_TOP and SINGLE_TOP, an instance of the launch activity already in the task is
		// brought forward and gets the intent through onNewIntent instead of a new instance being
		// created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, whose
		// extras are replaced by those of the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		IGGGCMPushNotification.onMessage(notificationIntent);

		Notification notification = null;

		// API 26 and later require a notification channel. Channel "1" is created on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// A channel that already exists is not reset by createNotificationChannel, so
			// repeating this on every call leaves user changes to the channel in place.
			String id = "1";
			String name = "Channel1";

			NotificationChannel channel = new NotificationChannel(id, name,
					NotificationManager.IMPORTANCE_DEFAULT);

			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.setShowBadge(true);

			notificationManager.createNotificationChannel(channel);

			Notification.Builder ntfBuilder = new Notification.Builder(context,
					id);

			ntfBuilder
					.setSmallIcon(notificationIcon(context))
					.setLargeIcon(
							BitmapFactory.decodeResource(getResources(),
									notificationIcon(context)))
					.setContentIntent(contentIntent)
					.setContentTitle(title).setContentText(message).setNumber(3)
					.setAutoCancel(true);

			notification = ntfBuilder.build();

			// The fixed id 0 means each new notification replaces the previous one instead of
			// stacking.
			notificationManager.notify(0, notification);

			// This branch returns early, so DEFAULT_LIGHTS below applies only to the older
			// branches; auto-cancel is set on the builder above.
			return;

		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

			// This branch covers levels above KITKAT and below O: a plain builder with no channel,
			// and with a timestamp set explicitly.
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
					notificationIcon(context));

			Notification.Builder ntfBuilder = new Notification.Builder(context)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title).setContentText(message)
					.setSmallIcon(notificationIcon(context)).setLargeIcon(largeIcon)
					.setContentIntent(contentIntent);

			notification = ntfBuilder.build();

		} else {

			// For KITKAT and below, setLatestEventInfo is looked up by reflection, so this
			// compiles against SDKs that no longer include it. If the lookup or call fails, the
			// error is only logged and the notification is posted without a title or text.
			notification = new Notification();

			notification.icon = icon;

			try {
				Method m = notification.getClass().getMethod(
						"setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class,
						PendingIntent.class);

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

		// Plain assignment replaces any defaults the builder set, leaving only the default lights.
		notification.defaults = Notification.DEFAULT_LIGHTS;

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// As in the newer branch, id 0 replaces any earlier notification from this code.
		nm.notify(0, notification);

	}

	/**
	 * Returns true when the package of the top activity in the most recent running task matches
	 * this app. It uses the SDK's Application when one is set and the passed context otherwise.
	 */
	public boolean isAppInForeground(Context context) {

		if (IGGSDK.sharedInstance().getApplication() != null) {

			// Application 方式

			ActivityManager am = (ActivityManager) IGGSDK.sharedInstance()
					.getApplication().getSystemService(ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = am
					.getRunningTasks(1);

			// An empty task list falls through to false.
			if (!taskList.isEmpty()) {
				ComponentName topActivity = taskList.get(0).topActivity;

				if (topActivity
						.getPackageName()
						.equals(IGGSDK.sharedInstance().getApplication()
								.getPackageName()))
					return true;
			}

		} else {
			// Activity 方式
			ActivityManager am = (ActivityManager) context
					.getSystemService(ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = am
					.getRunningTasks(1);

			if (!taskList.isEmpty()) {
				ComponentName topActivity = taskList.get(0).topActivity;

				if (topActivity.getPackageName().equals(context.getPackageName()))
					return true;
			}
		}
		return false;
	}

	/**
	 * 通知栏点击时启动的activity
	 * 
	 * @param context
	 * @return
	 * @throws ClassNotFoundException
	 */
	protected Class<?> getLaunchActivity(final Context context)
			throws ClassNotFoundException {
		// The package must declare a launcher activity; its component's class name is loaded by
		// name and used as the tap target.
		final String pkgName = context.getApplicationContext().getPackageName();
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(pkgName);
		final String clsName = launchIntent.getComponent().getClassName();
		return Class.forName(clsName);
	}

}
