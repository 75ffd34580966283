/*
 * Bridges Unity script calls to an SDKBase implementation chosen at runtime and carries its
 * results back to a Unity GameObject. Static request methods such as login or pay queue a request
 * code on a main-looper Handler. The Handler calls the matching handle method on the shared
 * instance, which forwards the JSON string to sdkInstance. The implementation answers later
 * through the static on* callbacks, whose result codes the same Handler turns into
 * UnitySendMessage calls such as OnLoginResult. getInstance must run before any static call and
 * initialize before any forwarding method, because the Handler and sdkInstance live on the
 * instance.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.elvorix.AppContext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

public class SDKMiddleware {
    /**
     * Request codes, queued by the static entry points and dispatched by uiMsgHandler to the
     * handle methods.
     */
    private final static int MSG_LOGIN = 1;
    private final static int MSG_LOGOUT = 2;
    private final static int MSG_CHANGE_ACCOUNT =3;
    private final static int MSG_PAY = 4;
    private final static int MSG_GAME_EVENT = 5;
    private final static int MSG_DID_EXIT = 6;
	private final static int MSG_EXIT = 7; 
    private final static int MSG_INITSDK = 8;
    private final static int MSG_REALNAME = 9;

    /**
     * Each result code is its request code plus 100.
     */
    private final static int MSG_LOGIN_RESULT = 101;
    private final static int MSG_LOGOUT_RESULT = 102;
    private final static int MSG_CHANGE_ACCOUNT_RESULT =103;
    private final static int MSG_PAY_RESULT = 104;
    private final static int MSG_GAME_EVENT_RESULT = 105;
    private final static int MSG_DID_EXIT_RESULT = 106;
    private final static int MSG_EXIT_RESULT = 107;
    private final static int MSG_INITSDK_RESULT = 108;
    private final static int MSG_REALNAME_RESULT = 109;

    


    /**
     * Values passed through by getSDKLoginType; HMSDKInstance returns the token variant and
     * SDKInstanceDefault the password variant.
     */
    public final static int SDK_LOGIN_BY_PASSWD = 0;
    public final static int SDK_LOGIN_BY_TOKEN = 1;

    /**
     * Pay status values; HMSDKInstance also sends SDK_PAY_SUCCESS, which is 0, as the result field
     * of a successful login.
     */
    public final static int SDK_PAY_SUCCESS = 0;
    public final static int SDK_PAY_FAIL = 1;
    public final static int SDK_PAY_CANCEL = 2;
    public final static int SDK_PAY_LIST_SUCCESS = 3;
    public final static int SDK_PAY_LIST_FAIL= 4;
    

    /**
     * Values of the method field in emitGameEvent JSON; HMSDKInstance acts on the first three and
     * ignores SDK_EVENT_METHOD_LOGOUT_ROLE.
     */
    public final static int SDK_EVENT_METHOD_SUBMIT_ROLE_LOGIN = 0;
    public final static int SDK_EVENT_METHOD_SUBMIT_ROLE_LEVELUP = 1;
    public final static int SDK_EVENT_METHOD_CREATE_ROLE = 2;
    public final static int SDK_EVENT_METHOD_LOGOUT_ROLE = 3;


    /**
     * Set once by getInstance; the static entry points and the Handler reach the SDK only through
     * it.
     */
    private static SDKMiddleware instance = null;
    /**
     * Replaced in initialize by the sdkInstance key of the platform config; the named class needs
     * a public constructor taking an SDKMiddleware.
     */
    public static String instanceName = "com.ralsarel.SDKInstance";//默认实现

    
    /**
     * Set by initialize; sendUnityMessege drops results while it is null, and HMSDKInstance copies
     * it in its constructor.
     */
    private UnityPlayerActivity activity;
    private SDKBase sdkInstance;
    /**
     * Static, so one setUnityCallbackObject call changes the target GameObject for every later
     * result.
     */
    private static String u3dCallbackObject = "PlatformUtils"; //this is the GameObject name in U3D.
    private static String bridgePackage = "com.whalesgame.sdkbridge";


    /**
     * The message is queued to the main looper, so the SDK works on the main thread whichever
     * thread Unity calls from. instance must already exist (getInstance called), or every static
     * entry point throws NullPointerException here.
     */
    private static void sendUIMessage(int msgCode, Object msgContent) {
        Message msg = instance.uiMsgHandler.obtainMessage(msgCode);
        msg.obj = msgContent;
        instance.uiMsgHandler.sendMessage(msg);
    }
    
    /**
     * Bound to the main looper, so requests and results both run on the main thread in the order
     * they were queued.
     */
    private Handler uiMsgHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);				
				// Codes 1 to 9 are requests for the SDK; anything else falls to the inner switch
				// below.
				switch (msg.what) {
				case MSG_LOGIN:// login
					SDKMiddleware.instance.handleLogin((String) msg.obj);
					break;
				case MSG_LOGOUT: // logout
					SDKMiddleware.instance.handleLogout((String) msg.obj);
					break;
                case MSG_CHANGE_ACCOUNT:
                    SDKMiddleware.instance.handleChangeAccount((String) msg.obj);
                    break;
				case MSG_PAY:
					SDKMiddleware.instance.handlePay((String) msg.obj);
					break;
                case MSG_GAME_EVENT:
                    SDKMiddleware.instance.handleEmitGameEvent((String) msg.obj);
                    break;
                case MSG_DID_EXIT:
                    SDKMiddleware.instance.handleDidExit((String) msg.obj);
                    break;
				case MSG_EXIT:
					SDKMiddleware.instance.handleExit((String) msg.obj);
					break;
				case MSG_INITSDK:
					SDKMiddleware.instance.handleInitSDK((String) msg.obj);
					break;
                case MSG_REALNAME:
                    SDKMiddleware.instance.handleRealName((String) msg.obj);
                    break; 
				default:
				//result process					
				switch (msg.what) {
					case MSG_LOGIN_RESULT: // login
					SDKMiddleware.instance.sendUnityMessege("OnLoginResult",
					(String) msg.obj);
					return;
					case MSG_LOGOUT_RESULT: // logout
					SDKMiddleware.instance.sendUnityMessege("OnLogoutResult",
                    (String) msg.obj);
                    return;
                    case MSG_CHANGE_ACCOUNT_RESULT: // change account
                    SDKMiddleware.instance.sendUnityMessege("OnChangeAccountResult",
					(String) msg.obj);
					return;
					case MSG_PAY_RESULT: // pay
					SDKMiddleware.instance.sendUnityMessege("OnPayResult",
					(String) msg.obj);
					return;
					case MSG_GAME_EVENT_RESULT: // game event
					SDKMiddleware.instance.sendUnityMessege("OnEmitGameEventResult",
					(String) msg.obj);
					return;
                    case MSG_DID_EXIT_RESULT: // DidExit
                    SDKMiddleware.instance.sendUnityMessege("OnDidExitSDKResult",
					(String) msg.obj);
                    return;
					case MSG_EXIT_RESULT:
					SDKMiddleware.instance.sendUnityMessege("OnExitSDKResult",
					(String) msg.obj);
					return;
					case MSG_INITSDK_RESULT: // init
					SDKMiddleware.instance.sendUnityMessege("OnInitSDKResult",
					(String) msg.obj);
					return;
					case MSG_REALNAME_RESULT: // Realname
					SDKMiddleware.instance.sendUnityMessege("OnRealNameResult",
					(String) msg.obj);
					return;						
					default:
					break;
					}
					AppUtils.logE("Unknow message code:" + msg.what	+ " for ui message handler");
				break;
				}
			}
		}; //end Handler

	/**----- native interfaces ------*/
	// request interfaces
	public static int getSDKPayType() {
		// Unlike the request methods, these getters call sdkInstance directly on the caller's
		// thread and return its value.
		return SDKMiddleware.instance.sdkInstance.getPayType();
	}

	public static int getSDKLoginType() {
		return SDKMiddleware.instance.sdkInstance.getLoginType();
	}


    public static String getSDKChannelInfo() {
        return SDKMiddleware.instance.sdkInstance.getChannelInfo();
    }

    /**
     * Each request method returns 0 as soon as the message is queued; the outcome arrives later
     * through the matching on* callback, if the implementation sends one.
     */
    public static int initSDK(String extInfo) {
        AppUtils.logD("call init sdk :" + extInfo);
        sendUIMessage(MSG_INITSDK, extInfo);
		return 0;
	}

	public static int login(String extInfo) {
        sendUIMessage(MSG_LOGIN, extInfo);
        return 0;
	}

	public static int logout(String extInfo) {
        sendUIMessage(MSG_LOGOUT, extInfo);
        return 0;
	}

    public static int changeAccount(String extInfo) {
        sendUIMessage(MSG_CHANGE_ACCOUNT, extInfo);
        return 0;
    }

	public static int pay(String extInfo) {
        sendUIMessage(MSG_PAY, extInfo);
        return 0;
	}

    public static int emitGameEvent(String extInfo) {
        sendUIMessage(MSG_GAME_EVENT, extInfo);
        return 0;
    }

	public static int didExitSDK(String extInfo) {
        sendUIMessage(MSG_DID_EXIT, extInfo);
		return 0;
	}

	public static int exit(String extInfo) {
		sendUIMessage(MSG_EXIT, extInfo);
		return 0;
	}
	
	public static int realName(String extInfo){
		sendUIMessage(MSG_REALNAME,extInfo);
		return 0;
	}

	// result callbacks
	public static void onInitSDK(String extInfo) {
		// Called by the implementation from whatever thread its SDK uses; the message moves to the
		// main thread before Unity is told.
		sendUIMessage(MSG_INITSDK_RESULT, extInfo);
	}

	public static void onLogin(String extInfo) {
		sendUIMessage(MSG_LOGIN_RESULT, extInfo);
	}

	public static void onLogout(String extInfo) {
		sendUIMessage(MSG_LOGOUT_RESULT, extInfo);
	}

    public static void onChangeAccount(String extInfo) {
        sendUIMessage(MSG_CHANGE_ACCOUNT_RESULT, extInfo);
    }

	public static void onPay(String extInfo) {
		sendUIMessage(MSG_PAY_RESULT, extInfo);
	}

    public static void onEmitGameEvent(String extInfo) {
        sendUIMessage(MSG_GAME_EVENT_RESULT, extInfo);
    }

	/**
	 * onSDKExit pairs with exit and OnExitSDKResult; onDidSDKExit below pairs with didExitSDK and
	 * OnDidExitSDKResult.
	 */
	public static void onSDKExit(String extInfo) {
		sendUIMessage(MSG_EXIT_RESULT, extInfo);
	}

    public static void onDidSDKExit(String extInfo) {
        sendUIMessage(MSG_DID_EXIT_RESULT, extInfo);
    }
    
    public static void onRealName(String extInfo){
    	sendUIMessage(MSG_REALNAME_RESULT,extInfo);
    }

    public static void setUnityCallbackObject(String objname) {
        u3dCallbackObject = objname;
    }

    /**
     * The Handler field is built with the instance, so this has to run before any static request
     * or result call.
     */
    public static SDKMiddleware getInstance() {
        if (instance == null) {
            instance = new SDKMiddleware();
        }
        return instance;
    }

    public UnityPlayerActivity currentActivity() {
        return this.activity;
    }

    /**
     * Stores activity before loading the class, because a constructor such as HMSDKInstance's
     * reads it back through currentActivity; getConstructor(getClass()) finds the public
     * constructor taking an SDKMiddleware, and this is passed to it.
     */
    public void initialize(UnityPlayerActivity activity) {
        this.activity = activity;
        try {
            // If reading the config or any reflective step fails, the exception is only printed
            // and sdkInstance keeps its earlier value, null on a first call.
            instanceName = AppContext.platformConfig.getString("sdkInstance");
            AppUtils.logD("will initialize SDKMiddleware :" + instanceName);
            Class<?> startClass = Class.forName(instanceName);
            Constructor<?> con = startClass.getConstructor(getClass());
            sdkInstance = (SDKBase) con.newInstance(this);
            AppUtils.logD("initialize SDKMiddleware finished!");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handle methods run on the main thread via uiMsgHandler and pass the JSON string
     * unchanged to sdkInstance.
     */
    private void handleLogin(String loginInfo) {
         sdkInstance.login(loginInfo);
    }

    private void handlePay(String payInfo) {
        sdkInstance.pay(payInfo);
    }

    private void handleLogout(String logoutInfo) {
        sdkInstance.logout(logoutInfo);
    }

    private void handleChangeAccount(String changeaccountInfo) {
        sdkInstance.changeAccount(changeaccountInfo);
    }

    private void handleInitSDK(String sdkInfo) {
         sdkInstance.init(sdkInfo);
    }
    
    private boolean handleRealName(String realnameInfo){
    	return sdkInstance.realName(realnameInfo);
    }

    /**
     * The SDK is told first, then PluginMiddleware receives the same JSON; if the SDK call throws,
     * the plugin call does not happen.
     */
    private void handleEmitGameEvent(String eventInfo) {
        sdkInstance.emitGameEvent(eventInfo);

        PluginMiddleware.getInstance().onPlayerEvent(eventInfo);
    }

    private void handleDidExit(String exitInfo) {
        sdkInstance.didExit(exitInfo);
    }

    private void handleExit(String exitInfo) {
		sdkInstance.exit(exitInfo);
	}

    /**
     * sdkInstance.onCreate runs before the app-pull parameter is handed over, so the
     * implementation is set up first (HMSDKInstance creates gbSdkAPI there).
     */
    public void onCreate() {
        sdkInstance.onCreate();
        String param = AppUtils.getAppPullParamter();
        sdkInstance.processAppPullOnCreate(param);
    }
    
    /**
     * Lifecycle and input events go straight to sdkInstance on the caller's thread, without the
     * Handler.
     */
    public void onStart() {
        sdkInstance.onStart();
    }

    public void onResume() {
        sdkInstance.onResume();
    }

    public void onPause() {
        sdkInstance.onPause();
    }

    public void onRestart() {
        sdkInstance.onRestart();
    }

    public void onStop() {
        sdkInstance.onStop();
    }

    public void onDestroy() {
        sdkInstance.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdkInstance.onActivityResult(requestCode, resultCode, data);

    }

    public void onBackPressed() {
        sdkInstance.onBackPressed();
    }

    /**
     * The implementation's return says whether the key is consumed; HMSDKInstance returns true for
     * a first back press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return sdkInstance.onKeyDown(keyCode, event);
    }

    public void onNewIntent(Intent intent) {
        sdkInstance.onNewIntent(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Configuration config) {
        sdkInstance.onConfigurationChanged(config);
    }

    /**
     * Unity 层回调。
     *
     * @param methodName 方法名称
     * @param result     结果，JSON字符串格式
     */
    private void sendUnityMessege(String methodName, String result) {
        // Results that arrive before initialize has set activity are dropped, not kept for later.
        if (this.activity != null) {
            UnityPlayer.UnitySendMessage(u3dCallbackObject, methodName, result);
        }
    }

}
