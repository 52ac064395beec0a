/*
 * Exposes the sharing framework's static platform lookup, its platform objects, their stored
 * account data, share parameters and the one-key share panel through wrappers. Each wrapper holds
 * the real object as a plain Object and calls its methods by name through ReflectHelper. The outer
 * constructor registers the framework's entry class under the short name that every static call
 * below passes, so it must be constructed first. PlatformWrapper and OnekeyShareWrapper each
 * attach a reflectable action listener whose three callbacks, tagged 1, 2 and 3, repost the
 * message through UIHandler. handleMessage then unpacks the Object[] payload and calls the
 * matching PlatformActionListenerWrapper method. Any failure in a reflective call reaches the
 * caller as a Throwable.
 */
package cn.milalia.uploader.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.Logger;

import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/** Wraps the ShareSDK classes, reaching them only through reflection */
public class ShareSDKWrapper implements PublicMemberKeeper {

	/**
	 * Registers the entry class under the simple name "ShareSDK", which each invokeStaticMethod
	 * call in this class uses; if registration fails, the constructor throws.
	 */
	public ShareSDKWrapper() throws Throwable {
		ReflectHelper.importClass("cn.sharesdk.framework.ShareSDK");
	}

	/**
	 * Yields null when the framework returns no platform for the name; otherwise it wraps the
	 * returned object.
	 */
	public PlatformWrapper getPlatform(String name) throws Throwable {
		Object platform = ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatform", name);
		return platform != null ? new PlatformWrapper(platform) : null;
	}

	/**
	 * Wraps each element of the framework's array in the same order; when the framework returns
	 * null the result is null rather than an empty array, so callers must check.
	 */
	public PlatformWrapper[] getPlatformList() throws Throwable {
		Object data = ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatformList");
		PlatformWrapper[] wrapperList = null;
		if (data != null) {
			Object[] platforms = (Object[]) data;
			wrapperList = new PlatformWrapper[platforms.length];
			for (int i = 0; i < wrapperList.length; i++) {
				wrapperList[i] = new PlatformWrapper(platforms[i]);
			}
		}
		return wrapperList;
	}

	/**
	 * Converts between numeric platform ids and names by calling the framework's static methods of
	 * the same names.
	 */
	public String platformIdToName(int platformId) throws Throwable {
		return (String) ReflectHelper.invokeStaticMethod("ShareSDK", "platformIdToName", platformId);
	}

	public int platformNameToId(String name) throws Throwable {
		// The reflective result is cast to Integer and unboxed to int.
		return (Integer) ReflectHelper.invokeStaticMethod("ShareSDK", "platformNameToId", name);
	}

	/**
	 * Holds one framework platform object and the listener its action callbacks go to; it is its
	 * own Handler.Callback, so messages reposted through UIHandler come back to handleMessage.
	 */
	public static class PlatformWrapper implements Handler.Callback, PublicMemberKeeper {
		public static final int SHARE_VIDEO = 6;

		private Object platform;
		private PlatformActionListenerWrapper listener;

		/**
		 * The constructor is private, so instances come only from getPlatform, getPlatformList and
		 * OnekeyShareWrapper's callback dispatch.
		 */
		private PlatformWrapper(Object platform) {
			this.platform = platform;
		}

		public void SSOSetting(boolean silently) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "SSOSetting", silently);
		}

		public PlatformDbWrapper getDb() throws Throwable {
			// Returns null when the platform yields no db object.
			Object db = ReflectHelper.invokeInstanceMethod(platform, "getDb");
			return db != null ? new PlatformDbWrapper(db) : null;
		}

		public String getName() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(platform, "getName");
		}

		/** Dispatches the forwarded platform callbacks: 1 complete, 2 cancel, 3 error */
		@Override
		public boolean handleMessage(Message msg) {
			// Without a listener, and for any what other than 1, 2 or 3, the message is dropped.
			if (listener != null) {
				switch (msg.what) {
					case 1: {
						// msg.obj is an Object[] whose element 1 is the action as an Integer and
						// element 2 the result map; element 0 is not read because this wrapper
						// already stands for the platform.
						Object[] data = (Object[]) msg.obj;
						int action = ((Integer) data[1]).intValue();
						HashMap<String, Object> res = (HashMap<String, Object>) data[2];
						listener.onComplete(this, action, res);
					} break;
					case 2: {
						Object[] data = (Object[]) msg.obj;
						int action = ((Integer) data[1]).intValue();
						listener.onCancel(this, action);
					} break;
					case 3: {
						Object[] data = (Object[]) msg.obj;
						int action = ((Integer) data[1]).intValue();
						// For errors, element 2 carries the Throwable instead of a result map.
						Throwable t = (Throwable) data[2];
						listener.onError(this, action, t);
					} break;
				}
			}
			return false;
		}

		public boolean isAuthValid() throws Throwable {
			return (Boolean) ReflectHelper.invokeInstanceMethod(platform, "isAuthValid");
		}

		public void removeAccount() throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "removeAccount");
		}

		public void setPlatformActionListener(PlatformActionListenerWrapper listener) throws Throwable {
			// The field is set before the framework listener is attached, so any callback that
			// comes afterwards finds it in handleMessage; each call builds and attaches a fresh
			// reflectable listener.
			this.listener = listener;
			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener");
			Object rpal = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			// forward the callbacks to the UI thread
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// Reposts the framework's message with PlatformWrapper.this as the target, so
					// the outer handleMessage performs the dispatch.
					UIHandler.sendMessage(msg, PlatformWrapper.this);
					return false;
				}
			};
			// The codes 1, 2 and 3 given here are the values handleMessage switches on and must
			// stay in step with it; one callback serves all three events.
			ReflectHelper.invokeInstanceMethod(rpal, "setOnCompleteCallback", 1, callback);
			ReflectHelper.invokeInstanceMethod(rpal, "setOnCancelCallback", 2, callback);
			ReflectHelper.invokeInstanceMethod(rpal, "setOnErrorCallback", 3, callback);
			// The reflectable listener is handed to the platform only after all three callbacks
			// are set on it.
			ReflectHelper.invokeInstanceMethod(platform, "setPlatformActionListener", rpal);
		}

		public void share(ShareParamsWrapper sp) throws Throwable {
			// Passes the raw framework params object held by sp, so sp must not be null.
			ReflectHelper.invokeInstanceMethod(platform, "share", sp.getShareParams());
		}

		public void showUser(String userId)  throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "showUser", userId);
		}

	}

	/**
	 * Read-only view of the account data stored for one platform, with each getter calling the
	 * same-named method on the db object.
	 */
	public static class PlatformDbWrapper implements PublicMemberKeeper {

		private Object db;

		public PlatformDbWrapper(Object db) {
			this.db = db;
		}

		public String getUserId() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(db, "getUserId");
		}

		public String getUserName() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(db, "getUserName");
		}

	}

	/**
	 * Builds one framework ShareParams object; each setter forwards to it by name, and
	 * PlatformWrapper.share hands getShareParams() to the platform.
	 */
	public static class ShareParamsWrapper implements PublicMemberKeeper {

		private Object shareParams;

		public ShareParamsWrapper() throws Throwable {
			// The nested class is registered under its binary name with '$' and the alias
			// "Platform.ShareParams", which newInstance on the next line uses.
			ReflectHelper.importClass("Platform.ShareParams", "cn.sharesdk.framework.Platform$ShareParams");
			shareParams = ReflectHelper.newInstance("Platform.ShareParams");
		}

		public Object getShareParams() {
			return shareParams;
		}

		public void setImagePath(String imgPath) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImagePath", imgPath);
		}

		public void setImageUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImageUrl", url);
		}

		public void setShareType(int type) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setShareType", type);
		}

		public void setSiteUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setSiteUrl", url);
		}

		public void setText(String text) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setText", text);
		}

		public void setTitle(String title) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitle", title);
		}

		public void setTitleUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitleUrl", url);
		}

		public void setUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setUrl", url);
		}

		public String toString() {
			return shareParams == null ? null : shareParams.toString();
		}
	}

	/**
	 * Base listener with no-op completion and cancel handlers; subclasses override what they need,
	 * and the default error handler only logs the Throwable.
	 */
	public static class PlatformActionListenerWrapper implements PublicMemberKeeper {

		public void onCancel(PlatformWrapper platform, int action) {
		}

		public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
		}

		public void onError(PlatformWrapper platform, int action, Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	/**
	 * Drives the framework's one-key share panel; because the panel can act on any platform, each
	 * callback message carries that platform in element 0 of its payload.
	 */
	public static class OnekeyShareWrapper implements Handler.Callback, PublicMemberKeeper {
		private Object shareInstance;
		private PlatformActionListenerWrapper listener;

		public OnekeyShareWrapper() throws Throwable {
			ReflectHelper.importClass("cn.sharesdk.onekeyshare.OnekeyShare");
			shareInstance = ReflectHelper.newInstance("OnekeyShare");
			// Runs on every new panel before any setter or show call.
			ReflectHelper.invokeInstanceMethod(shareInstance, "disableSSOWhenAuthorize");
		}

		/** Dispatches the forwarded platform callbacks: 1 complete, 2 cancel, 3 error */
		@Override
		public boolean handleMessage(Message msg) {
			// As in PlatformWrapper, the message is dropped without a listener or for an unknown
			// what.
			if (listener != null) {
				switch (msg.what) {
					case 1: {
						Object[] data = (Object[]) msg.obj;
						// A new PlatformWrapper is built around data[0] for every callback, so the
						// listener gets a different wrapper per event, one that has no listener of
						// its own.
						PlatformWrapper platform = new PlatformWrapper(data[0]);
						int action = ((Integer) data[1]).intValue();
						HashMap<String, Object> res = (HashMap<String, Object>) data[2];
						listener.onComplete(platform, action, res);
					} break;
					case 2: {
						Object[] data = (Object[]) msg.obj;
						PlatformWrapper platform = new PlatformWrapper(data[0]);
						int action = ((Integer) data[1]).intValue();
						listener.onCancel(platform, action);
					} break;
					case 3: {
						Object[] data = (Object[]) msg.obj;
						PlatformWrapper platform = new PlatformWrapper(data[0]);
						int action = ((Integer) data[1]).intValue();
						Throwable t = (Throwable) data[2];
						listener.onError(platform, action, t);
					} break;
				}
			}
			return false;
		}

		/**
		 * Same wiring as PlatformWrapper.setPlatformActionListener, except the reflectable
		 * listener is attached through the panel's setCallback and messages return to this
		 * wrapper.
		 */
		public void setCallback(PlatformActionListenerWrapper listener) throws Throwable {
			this.listener = listener;
			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener");
			Object rpal = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			// forward the callbacks to the UI thread
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					UIHandler.sendMessage(msg, OnekeyShareWrapper.this);
					return false;
				}
			};
			ReflectHelper.invokeInstanceMethod(rpal, "setOnCompleteCallback", 1, callback);
			ReflectHelper.invokeInstanceMethod(rpal, "setOnCancelCallback", 2, callback);
			ReflectHelper.invokeInstanceMethod(rpal, "setOnErrorCallback", 3, callback);
			ReflectHelper.invokeInstanceMethod(shareInstance, "setCallback", rpal);
		}

		public void setImagePath(String imagePath) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setImagePath", imagePath);
		}

		public void setImageUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setImageUrl", url);
		}

		public void setSiteUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setSiteUrl", url);
		}

		public void setText(String text) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setText", text);
		}

		public void setTitle(String title) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setTitle", title);
		}

		public void setTitleUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setTitleUrl", url);
		}

		public void setUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setUrl", url);
		}

		public void show(Context context) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "show", context);
		}
	}

}
