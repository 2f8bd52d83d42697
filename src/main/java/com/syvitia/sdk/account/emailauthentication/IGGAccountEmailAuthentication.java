/*
 * Runs the email account flows against CGI endpoints: sending a verification code, checking
 * whether an email can be used, logging in with a password, and creating an account from a code.
 * Each public call builds a form map from the cached access key and game id plus its own fields,
 * posts it through a new retry service, and answers its listener asynchronously. Transport
 * failures go through a per-flow mapper that rewraps the code, while server errCode values become
 * exceptions through a shared helper. The key fields are copied from a compat proxy and are
 * refreshed only by the constructor, init and setCompatProxy. A successful send records the email
 * and scene, so the next identical send is flagged as a resend.
 */
package com.syvitia.sdk.account.emailauthentication;

import android.content.Context;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountLogin;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.emailauthentication.compat.IGGEmailVerficationCodeSenderCompatDefaultProxy;
import com.syvitia.sdk.account.emailauthentication.compat.IGGEmailVerficationCodeSenderCompatProxy;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.error.utils.IGGExceptionUtils;
import com.syvitia.sdk.service.IGGCGIRequestRetryService;
import com.syvitia.util.LocalStorage;
import com.syvitia.util.MD5;

import java.util.HashMap;

import org.json.JSONObject;

public class IGGAccountEmailAuthentication {

	private static final String EMAIL = "email";
	private static final String HISTORY_STORAGE_NAME = "igg_email_verficationcode_history";
	
	private static final String TAG = "VerficationCodeSender";
	
	/**
	 * These three values are copies taken from the compat proxy, and every request reads these
	 * copies. Later changes inside the proxy are not seen until init or setCompatProxy runs again.
	 */
	private String secretKey;
	private String accessKey;
	private String gameId;
	/**
	 * Set after the first successful send and never cleared. Together with resendTarget it decides
	 * the resend field.
	 */
	private boolean resendRequested = false;
	private String resendTarget;
	
	private IGGEmailVerficationCodeSenderCompatProxy compatProxy;
	
	/**
	 * Backs getHistoryEmail and setHistoryEmail under the single key email.
	 */
	private LocalStorage historyStorage;
	
	public IGGAccountEmailAuthentication(Context context) {
		compatProxy = new IGGEmailVerficationCodeSenderCompatDefaultProxy();
		secretKey = compatProxy.getSecretKey();
		accessKey = compatProxy.getAccesskey();
		gameId = compatProxy.getGameId();
		
		historyStorage = new LocalStorage(context, HISTORY_STORAGE_NAME);
	}
	
	/**
	 * Re-reads the three key values from the current proxy. Call it after the proxy's values
	 * change, because requests use only the cached copies.
	 */
	public void init() {
		secretKey = compatProxy.getSecretKey();
		accessKey = compatProxy.getAccesskey();
		gameId = compatProxy.getGameId();
	}
	
	/**
	 * Passes a null scene, so the request carries no scenario field and the digest leaves the
	 * scene out.
	 */
	public void sendVerificationCodeForBinding(String email, final IGGEmailVerficationCodeSenderListener listener) {
		sendVerificationCode(email, null, listener);
	}
	
	/**
	 * Uses the switch scene, which adds a scenario field and puts the scene into the digest.
	 */
	public void sendVerificationCodeForCreating(String email, final IGGEmailVerficationCodeSenderListener listener) {
		sendVerificationCode(email, IGGEmailVerficationCodeSceneType.SWITCH.getTypeName(), listener);
	}
	
	/**
	 * Signs the request with an MD5 of the fields joined in a fixed order, with the secret key
	 * placed just before the timestamp key. Any change to the order or to the members changes
	 * m_data.
	 */
	private void sendVerificationCode(String email, String scene, final IGGEmailVerficationCodeSenderListener listener) {
		// Millisecond timestamp text. It is sent as m_key and also mixed into the digest, so calls
		// made at different milliseconds get different m_data values.
		String key = System.currentTimeMillis() + "";
		String mData;
		
		HashMap<String, String> sendparams = new HashMap<String, String>();
		sendparams.put("signed_key",accessKey );
		sendparams.put(EMAIL,email);
		sendparams.put("m_game_id", gameId);
		sendparams.put("resend", resendRequested && (email + scene).equals(resendTarget) ? "1" : "0");
		sendparams.put("m_key", key);

		if (scene == null) {
			Log.i("IGGService", "MD5 RawStr:" + email  + "***" + gameId + "***" +key);
			mData = new MD5().getMD5ofStr(email + accessKey + gameId + secretKey + key );
			sendparams.put("m_data", mData);
			Log.i("IGGService", "md5:" + new MD5().getMD5ofStr(email + accessKey + gameId + secretKey + key));
		} else {
			sendparams.put("scenario", scene);
			Log.i("IGGService", "MD5 RawStr:" + email + "***" + gameId + scene + "***" + key);
			mData = new MD5().getMD5ofStr(email + accessKey + gameId + scene +  secretKey +  key );
			sendparams.put("m_data", mData);
			Log.i("IGGService", "md5:" + new MD5().getMD5ofStr(email + accessKey + gameId + scene + secretKey + key));
		}
		
		IGGCGIRequestRetryService requestService = new IGGCGIRequestRetryService();
		requestService.setUseRetry(IGGSDK.sharedInstance().isUMSTransportSecurityEnabled());
		requestService.postCGIGeneralRequest (IGGURLHelper.getCGIURL("/public/sendVerificationCodeEmail"), sendparams, new IGGCGIRequestRetryService.IGGRequestListener() {
				
			@Override
			public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON,String response) {	
				// On transport failure the code is remapped and the result passed to the listener
				// is null.
				if(exception.isOccurred()){
					listener.onSend(toSendError(exception), null);
					return;
				}
				
				Log.i(TAG, "requestVerficationCode: " + response);
				try {

					int errCode = responseJSON.getInt("errCode");

					// Both errCode 0 and 100021 count as success and produce a result.
					if (errCode == 0 || errCode == 100021) {	
						IGGEmailVerficationCodeSenderResult data = new IGGEmailVerficationCodeSenderResult();
						// If the result object is missing, this line throws and the catch below
						// reports the 301 parse error. A result without countdown yields 0, which
						// later makes the timer finish at once.
						if (responseJSON.getJSONObject("result").has("countdown")) {
							int countdown = responseJSON.getJSONObject("result").getInt("countdown");
							data.setCountdown(countdown);
						} else {
							data.setCountdown(0);
						}
						// The resend state is updated before the listener runs, so a send started
						// from inside onSend already sees it.
						resendRequested = true;
						resendTarget = email + scene;
						listener.onSend(IGGException.noneException(), data);
					} else {
						// Any other errCode becomes an exception that the helper builds from the
						// fixed pair plus the server code.
						IGGException error = IGGExceptionUtils.instanceIGGException("111615", "20", errCode);
						listener.onSend(error, null);
					}
				} catch (Exception e) {

					e.printStackTrace();

					//marshalling error
					IGGException error = IGGExceptionUtils.instanceIGGException("111614", "20", 301);
					listener.onSend(error, null);
				}
			}
		});
	}
	
	public void setCompatProxy(IGGEmailVerficationCodeSenderCompatProxy compatProxy) {
		this.compatProxy = compatProxy;
		secretKey = this.compatProxy.getSecretKey();
		accessKey = this.compatProxy.getAccesskey();
		gameId = this.compatProxy.getGameId();
	}
	
	/**
	 * 错误信息转化
	 */
	private IGGException toSendError(IGGException error) {
		
		IGGException exception = null;
		
		// Keeps the original code as the underlying exception while the outer exception gets a
		// pair chosen per case. The code must be numeric text because it goes through
		// Integer.parseInt. Example: 5001 maps exactly like 5000, and an unlisted code such as
		// 4040 falls to default.
		IGGException underlying = IGGException.exception(error.getCode());
		switch (Integer.parseInt(error.getCode())) {
		case 4000:
			
			exception = IGGException.exception(
					"111613",
					"32"
					).underlyingException(
							underlying
						);
			
			break;
		case 5000:
			
			exception = IGGException.exception(
					"111614",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
		case 5001:
			
			exception = IGGException.exception(
					"111614",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
			
		default:
			
			exception = IGGException.exception(
					"111615",
					"10"
					).underlyingException(
							underlying
						);
			
			break;
		}
		
		
		
		return exception;
	}	

	/**
	 * Asks the checkEmail endpoint about an email and reports a state plus an id string. The id is
	 * empty unless the server's result supplies one.
	 */
	public void checkCandidate(String email, final IGGCheckEmailAvailableListener listener) {
		HashMap<String, String> sendparams = new HashMap<String, String>();
		sendparams.put("signed_key", accessKey);
		sendparams.put(EMAIL, email);
		sendparams.put("m_game_id", gameId);

		IGGCGIRequestRetryService requestService = new IGGCGIRequestRetryService();
		requestService.setUseRetry(IGGSDK.sharedInstance().isUMSTransportSecurityEnabled());
		requestService.postCGIGeneralRequest (IGGURLHelper.getCGIURL("/public/checkEmail"), sendparams, new IGGCGIRequestRetryService.IGGRequestListener() {
			@Override
			public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response) {
				if(exception.isOccurred()){
					Log.i(TAG, "ErrorCode: " + exception.getCode());
					listener.onChecked(toCheckError(exception), IGGCandidateState.UNAVAIABLE, "");
					return;
				}

				Log.i(TAG, "requestVerficationCode: " + response);
				try {

					// Parses the raw response text rather than the supplied JSON object.
					// Unparseable text or a non-numeric errCode goes to the catch as the 301
					// error.
					JSONObject jsonObject = new JSONObject(response);

					String errCodeStr = jsonObject.getString("errCode");
					
					Log.i(TAG, "errCode:" + errCodeStr);
					int errCode = Integer.parseInt(errCodeStr);

					if (errCode == 0) {
						listener.onChecked(IGGException.noneException(), IGGCandidateState.AVALIABLE,  "");

					} else if (errCode == 100020) {
						// errCode 100020 still reports no error, with the id read from
						// result.boundIggId.
						listener.onChecked(IGGException.noneException(), IGGCandidateState.AVALIABLE_BOUND_IN_OTHER_GAME, jsonObject.getJSONObject("result").getString("boundIggId"));
					} else if (errCode == 100021) {
						// errCode 100021 reports no error but the UNAVAIABLE state, with the id
						// read from result.iggIdInGame.
						listener.onChecked(IGGException.noneException(), IGGCandidateState.UNAVAIABLE, jsonObject.getJSONObject("result").getString("iggIdInGame"));
					} else {
						IGGException error = IGGExceptionUtils.instanceIGGException(
								"111620",
								"20",
								errCode);
						listener.onChecked(error, IGGCandidateState.UNAVAIABLE, "");
					}
				} catch (Exception e) {

					e.printStackTrace();

					//marshalling error
					IGGException error = IGGExceptionUtils.instanceIGGException("111619","20",301);
					listener.onChecked(error, IGGCandidateState.UNAVAIABLE, "");

				}

			}});
	}	
	
	/**
     * 错误信息转化
     */
    private IGGException toCheckError(IGGException error) {

        IGGException exception = null;

        // Follows the same mapping shape as toSendError, but uses the check pairs.
        IGGException underlying = IGGException.exception(error.getCode());
        switch (Integer.parseInt(error.getCode())) {
            case 4000:

                exception = IGGException.exception(
                        "111618",
                        "32"
                ).underlyingException(
                        underlying
                );

                break;
            case 5000:

                exception = IGGException.exception(
                        "111619",
                        "20"
                ).underlyingException(
                        underlying
                );

                break;
            case 5001:

                exception = IGGException.exception(
                        "111619",
                        "20"
                ).underlyingException(
                        underlying
                );

                break;

            default:

                exception = IGGException.exception(
                        "111617",
                        "10"
                ).underlyingException(
                        underlying
                );

                break;
        }

        return exception;
    }

	/**
	 * Posts the email and password. On success it replaces the shared current session before
	 * anyone is notified.
	 */
	public void loginWithEmail(String email, String password, final IGGLoginEmailAccountListener listener) {
		HashMap<String, String> sendparams = new HashMap<String, String>();
		sendparams.put("signed_key", accessKey);
		sendparams.put(EMAIL, email);
		sendparams.put("m_game_id", gameId);
		sendparams.put("password", password);

		IGGCGIRequestRetryService requestService = new IGGCGIRequestRetryService();
		requestService.setUseRetry(IGGSDK.sharedInstance().isUMSTransportSecurityEnabled());
		requestService.postCGIGeneralRequest (IGGURLHelper.getCGIURL("/public/switchEmailAccount"), sendparams, new IGGCGIRequestRetryService.IGGRequestListener() {
			@Override
			public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response) {
				
				if(exception.isOccurred()){
					Log.i(TAG, "ErrorCode: " + exception.getCode());
					listener.onLogin(toLoginError(exception), null);		
					return;
				}
				
				Log.i(TAG, "loginEmailAccountWithPassword: response received");
				try {
					
					JSONObject jsonObject = new JSONObject(response);

					String errCodeStr = jsonObject.getString("errCode");
					
					Log.i(TAG, "errCode:" + errCodeStr);
					int errCode = Integer.parseInt(errCodeStr);

					if (errCode == 0) {
						JSONObject resultJSON = jsonObject.getJSONObject("result");
						// The static session is set first, then the SDK is notified, then the
						// listener receives the same object. Both the notification and the
						// callback therefore happen with the new session already in place.
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(
								IGGSDKConstant.IGGLoginType.IGG,
								resultJSON.getString("iggid"),
								resultJSON.getString("signed_key"),
								true,
								IGGAccountLogin.getExpireTime(),
								null,
								resultJSON.getString("platformUid"));
						IGGSDK.sharedInstance().notifySessionLoggedIn();
						listener.onLogin(IGGException.noneException(), IGGAccountSession.currentSession);
						
					}  else {
						IGGException error = IGGExceptionUtils.instanceIGGException(
								"111624",
								"20",
								errCode);
						listener.onLogin(error,  null);
					}
				} catch (Exception e) {

					e.printStackTrace();

					//marshalling error
					IGGException error = IGGExceptionUtils.instanceIGGException("111623", "20", 301);
					listener.onLogin(error,  null);
				}
			}
		});
	}	
	
	private IGGException toLoginError(IGGException error) {
		
		IGGException exception = null;
		
		// Follows the same mapping shape as the other mappers, but uses the login pairs.
		IGGException underlying = IGGException.exception(error.getCode());
		switch (Integer.parseInt(error.getCode())) {
		case 4000:
			
			exception = IGGException.exception(
					"111622",
					"32"
					).underlyingException(
							underlying
						);
			
			break;
		case 5000:
			
			exception = IGGException.exception(
					"111623",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
		case 5001:
			
			exception = IGGException.exception(
					"111623",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
			
		default:
			
			exception = IGGException.exception(
					"111621",
					"10"
					).underlyingException(
							underlying
						);
			
			break;
		}
		
		return exception;
	}

	/**
	 * Works like loginWithEmail, but also sends the verification code and posts to switchByEmail.
	 * Success installs the session in the same order.
	 */
	public void createAccountAndLoginWithEmail(String email, String password, String code, final IGGLoginEmailAccountListener listener) {
		HashMap<String, String> sendparams = new HashMap<String, String>();
		sendparams.put("signed_key", accessKey);
		sendparams.put(EMAIL, email);
		sendparams.put("m_game_id", gameId);
		sendparams.put("password", password);
		sendparams.put("code", code);

		IGGCGIRequestRetryService requestService = new IGGCGIRequestRetryService();
		requestService.setUseRetry(IGGSDK.sharedInstance().isUMSTransportSecurityEnabled());
		requestService.postCGIGeneralRequest (IGGURLHelper.getCGIURL("/public/switchByEmail"), sendparams, new IGGCGIRequestRetryService.IGGRequestListener() {
			@Override
			public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response) {

				if(exception.isOccurred()){
					Log.i(TAG, "ErrorCode: " + exception.getCode());
					listener.onLogin(toCreateError(exception), null);		
					return;
				}
				
				Log.i(TAG, "createEmailAccountWithVerificationCode: response received");
				try {
					
					JSONObject jsonObject = new JSONObject(response);

					String errCodeStr = jsonObject.getString("errCode");
					
					Log.i(TAG, "errCode:" + errCodeStr);
					int errCode = Integer.parseInt(errCodeStr);

					if (errCode == 0) {
						JSONObject resultJSON = jsonObject.getJSONObject("result");
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(
								IGGSDKConstant.IGGLoginType.IGG,
								resultJSON.getString("iggid"),
								resultJSON.getString("signed_key"),
								true,
								IGGAccountLogin.getExpireTime(),
								null,
								resultJSON.getString("platformUid"));
						IGGSDK.sharedInstance().notifySessionLoggedIn();
						listener.onLogin(IGGException.noneException(), IGGAccountSession.currentSession);
						
					}  else {
						IGGException error = IGGExceptionUtils.instanceIGGException(
								"111628",
		        				"20",
								errCode);
						listener.onLogin(error,  null);
					}
				} catch (Exception e) {

					e.printStackTrace();

					//marshalling error
					IGGException error = IGGExceptionUtils.instanceIGGException("111627","20",301);
					listener.onLogin(error,  null);
				}
			}
		});
	}
	
	private IGGException toCreateError(IGGException error) {
		
		IGGException exception = null;
		
		// Follows the same mapping shape as the other mappers, but uses the create pairs.
		IGGException underlying = IGGException.exception(error.getCode());
		switch (Integer.parseInt(error.getCode())) {
		case 4000:
			
			exception = IGGException.exception(
					"111626",
					"32"
					).underlyingException(
							underlying
						);
			
			break;
		case 5000:
			
			exception = IGGException.exception(
					"111627",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
		case 5001:
			
			exception = IGGException.exception(
					"111627",
					"20"
					).underlyingException(
							underlying
						);
			
			break;
			
		default:
			
			exception = IGGException.exception(
					"111625",
					"10"
					).underlyingException(
							underlying
						);
			
			break;
		}
		
		return exception;
	}
	
	/**
	 * Scene names that are sent as the scenario field. Only SWITCH is used by the calls in this
	 * file.
	 */
	public enum IGGEmailVerficationCodeSceneType {
		
		BIND("bind"),
		SWITCH("switch");
		
		private String typeName;
		
		IGGEmailVerficationCodeSceneType(String typeName) {
			this.typeName = typeName;
		}
		
		public String getTypeName() {
			return typeName;
		}
		
	}
	
	public interface IGGLoginEmailAccountListener {
		void onLogin(IGGException error, IGGAccountSession account);
	}
	
	public interface IGGCheckEmailAvailableListener {
		/**
		 * boundIggId is empty on errors and in the plain AVALIABLE case.
		 */
		void onChecked(IGGException error, IGGCandidateState state, String boundIggId);
	}
	
	public enum IGGCandidateState {
		AVALIABLE,
		AVALIABLE_BOUND_IN_OTHER_GAME,
		UNAVAIABLE
	}
	
	/**
	 * Returns whatever setHistoryEmail last stored in the local storage.
	 */
	public String getHistoryEmail() {
		return historyStorage.readString(EMAIL);
	}

	public void setHistoryEmail(String email) {
		historyStorage.writeString(EMAIL, email);
	}
}
