/*
 * Connects a channel SDK (U8) and a pluggable game server to a host Activity. It runs three state
 * machines and reports every transition to an SGClient: user (init, channel login, auth,
 * game-server login, logout), job (single game-server requests) and pay (get order, pay, poll the
 * order state, deliver). Public request methods only check the current state and post a message to
 * MainHandler. The handler's methods then advance a state machine and either start a
 * GameServerTask, whose blocking server call runs off the main thread and posts an "END" message
 * with its result, or call the SDK, whose callbacks in U8SDKListenerImpl post END messages the
 * same way. Job messages run only while the user is in game and pay is idle, pay messages only
 * while the user is in game and job is idle, and user messages only when both are idle; a separate
 * worker thread drains a queue of log jobs. onCreate must run before any other call because it
 * creates the handler, the order map and the client link.
 */
package com.sg.calnovan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.u8.sdk.IExt;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.impl.SimpleDefaultUser;
import com.u8.sdk.plugin.U8Ext;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.utils.U8HttpUtils;
import com.u8.sdk.verify.UToken;

import java.lang.reflect.Field;
import java.net.CookiePolicy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State fields are plain ints with no locking; they are changed by MainHandler and the listener's
 * runnables on the main/UI thread, and are read directly by the public request methods to decide
 * whether a request may be posted.
 */
public class SGAgent
{
	
	/**
	 * Operation codes reported as opCode in SGClient.onStateChange; each value is also the index
	 * of its text in OP_NAMES, so a new code needs a name inserted at the same position.
	 */
	public static final int OP_NONE = 0;
	public static final int OP_INIT = 1;
	public static final int OP_LOGIN = 2;
	public static final int OP_AUTH = 3;
	public static final int OP_LOGINGAME = 4;
	public static final int OP_LOGOUTGAME = 5;
	public static final int OP_LOGOUT = 6;
	public static final int OP_STARTGAME = 7;
	public static final int OP_STOPGAME = 8;
	public static final int OP_GETPRODUCTS = 9;
	public static final int OP_GETORDERINFOLIST = 10;
	public static final int OP_GETTREASURELIST = 11;
	public static final int OP_INCTREASURE = 12;
	public static final int OP_GETLOGVALUE = 13;
	public static final int OP_GETORDER = 14;
	public static final int OP_PAY = 15;	
	public static final int OP_GETORDERSTATE = 16;
	public static final int OP_DLVORDER = 17;
	public static final int OP_GETPLAYERDETAILS = 18;
	
	
	/**
	 * Indexed by OP_* value in getOpName; the trailing empty entry makes the array one longer than
	 * the last code, so getOpName(19) returns an empty string instead of "unknown".
	 */
	private static final String[] OP_NAMES = {
		"none",
		"init",
		"channel login",
		"auth",
		"game server login",
		"game server logout",
		"channel logout",
		"start game",
		"stop game",
		"get products",
		"get order info list",
		"get treasure list",
		"inc treasure",
		"get log value",
		"get order",
		"pay",
		"get order state",
		"deliver order",
		"get player details",
		"",
	};
	
	/**
	 * Identifies which of the three machines a state-change notification is about, and selects the
	 * name table used by getStateName.
	 */
	public static final int STATE_TYPE_USR = 0;
	public static final int STATE_TYPE_JOB = 1;
	public static final int STATE_TYPE_PAY = 2;

	/**
	 * Reason passed with each state change: OP when a request starts, then SUCCESS, FAILURE or
	 * CANCELED when its END message is handled.
	 */
	public static final int STATE_CHANGE_REASON_NONE = 0;
	public static final int STATE_CHANGE_REASON_OP = 1;
	public static final int STATE_CHANGE_REASON_OP_SUCCESS = 2;
	public static final int STATE_CHANGE_REASON_OP_FAILURE = 3;
	public static final int STATE_CHANGE_REASON_OP_CANCELED = 4;
	
	/**
	 * Indexed by reason code in getStateChangeReasonName; index 5 hits the trailing empty entry.
	 */
	private static final String[] STATE_CHANGE_REASON_NAMES = {
		"none",
		"op",
		"op success",
		"op failure",
		"op canceled",
		"",
	};
	
	/**
	 * User states follow login order from INITIALIZED to LOGINEDGAME and back through the logout
	 * states; handlers check the exact current value, so an END message that arrives in any other
	 * state is ignored.
	 */
	public static final int USRSTATE_IDLE = 0;			/* 闲置 */
	public static final int USRSTATE_INITIALIZING = 1;	/* 正在初始化 */
	public static final int USRSTATE_INITIALIZED = 2;	/* 初始化完成 */
	public static final int USRSTATE_LOGINING = 3;		/* 正在渠道登录 */
	public static final int USRSTATE_LOGINED = 4;		/* 渠道登录完成 */
	public static final int USRSTATE_AUTHING = 5;		/* 正在渠道认证 */
	public static final int USRSTATE_AUTHED = 6;		/* 渠道认证完成 */
	public static final int USRSTATE_LOGININGGAME = 7;	/* 正在游戏服务器登录 */
	public static final int USRSTATE_LOGINEDGAME = 8;	/* 游戏服务器登录完成 */
	public static final int USRSTATE_LOGOUTINGGAME = 9;	/* 正在游戏服务器登出 */
	public static final int USRSTATE_LOGOUTEDGAME = 10;	/* 游戏服务器登出完成 */
	public static final int USRSTATE_LOGOUTING = 11;	/* 正在渠道登出 */
	public static final int USRSTATE_LOGOUTED = 12;		/* 渠道登出完成 */
	
	/**
	 * Negative, so getStateName maps it to "error" rather than to an array entry; exit treats this
	 * state as one where the activity may simply be finished.
	 */
	public static final int USRSTATE_ERROR = -1;		/* 各种操作出错的情况 */
	
	/**
	 * Indexed by USRSTATE_* value; must stay in the same order as the constants above.
	 */
	private static final String[] USR_STATE_NAMES = {
		"idle",
		"initializing",
		"initialized",
		"logining",
		"logined",
		"authenticating",
		"authenticated",
		"logining game",
		"logined game",
		"logouting game",
		"logouted game",
		"logouting",
		"logouted",
		"",
	};
	
	/**
	 * A job request moves the job machine from JOBSTATE_IDLE to its in-progress value, and the
	 * matching END message puts it back to JOBSTATE_IDLE whether the call succeeded or failed.
	 */
	public static final int JOBSTATE_IDLE = 0;				/* 闲置 */
	public static final int JOBSTATE_REQUESTINGSTARTGAME = 1;/* 发送开始游戏通知中 */
	public static final int JOBSTATE_REQUESTEDSTARTGAME = 2;/* 发送开始游戏通知完成 */
	public static final int JOBSTATE_REQUESTINGSTOPGAME = 3;/* 发送停止游戏通知中 */
	public static final int JOBSTATE_REQUESTEDSTOPGAME = 4;/* 发送停止游戏通知完成 */
	public static final int JOBSTATE_GETTINGPRODUCTS = 5;	/* 获取商品信息中 */
	public static final int JOBSTATE_GOTPRODUCTS = 6;		/* 获取商品信息完成 */
	public static final int JOBSTATE_GETTINGORDERINFOLIST = 7;/* 获取订单列表信息中 */
	public static final int JOBSTATE_GOTORDERINFOLIST = 8;/* 获取订单列表信息完成 */
	public static final int JOBSTATE_GETTINGTREASURELIST = 9;	/* 获取游戏币列表中 */
	public static final int JOBSTATE_GOTTREASURELIST = 10;	/* 获取游戏币列表完成 */
	public static final int JOBSTATE_INCINGTREASURE = 11;	/* 增加游戏币中 */
	public static final int JOBSTATE_INCEDTREASURE = 12;	/* 增加游戏币完成 */
	public static final int JOBSTATE_GETTINGLOGVALUE = 13;	/* 获取日志值中 */
	public static final int JOBSTATE_GOTLOGVALUE = 14;		/* 获取日志值完成 */
	public static final int JOBSTATE_GETTINGPLAYERDETAILS = 15;	/* 获取用户详情中 */
	public static final int JOBSTATE_GOTPLAYERDETAILS = 16;		/* 获取用户详情完成 */
	
	/**
	 * Negative, so getStateName reports it as "error".
	 */
	public static final int JOBSTATE_ERROR = -1;			/* 各种操作出错的情况 */
	
	private static final String[] JOB_STATE_NAMES = {
		"idle",
		"starting game",
		"started game",
		"stopping game",
		"stopped game",
		"getting products",
		"got products",
		"getting order list",
		"got order list",
		"getting treasure list",
		"got treasure list",
		"increasing treasure count",
		"increased treasure count",
		"getting log value",
		"got log value",
		"getting player details",
		"got player details",
		"",
	};
	
	/**
	 * Normal flow is IDLE, GETTINGORDER, GOTORDER, PAYING, PAID, GETTINGORDERSTATE, then either
	 * PAID again for another poll round or ORDERSUCCEEDED, DLVINGORDER and back to IDLE; failures
	 * and cancellations return straight to IDLE.
	 */
	public static final int PAYSTATE_IDLE = 0;
	public static final int PAYSTATE_GETTINGORDER = 1;
	public static final int PAYSTATE_GOTORDER = 2;
	public static final int PAYSTATE_PAYING = 3;
	public static final int PAYSTATE_PAID = 4;
	public static final int PAYSTATE_GETTINGORDERSTATE = 5;
	public static final int PAYSTATE_ORDERSUCCEEDED = 6;
	public static final int PAYSTATE_DLVINGORDER = 7;
	
	public static final int PAYSTATE_ERROR = -1;
	
	private static final String[] PAY_STATE_NAMES = {
		"idle",
		"getting order",
		"got order",
		"paying",
		"paid",
		"getting order state",
		"order succeeded",
		"delivering order",
		"",
	};

	
	/**
	 * runExtMethod returns every result starting with one of these two-character tags: '*' for a
	 * call made without a cookie, '@' for a cookie-carrying async call, '!' for a call refused
	 * before reaching the SDK; after a 's' tag comes the method's string output.
	 */
	public static final String EXTMETHOD_RET_PREFIX_STRING = "*s";
	public static final String EXTMETHOD_RET_PREFIX_VOID = "*v";
	public static final String EXTMETHOD_RET_PREFIX_NULL = "*n";
	public static final String EXTMETHOD_RET_PREFIX_STRING_ASYNC = "@s";
	public static final String EXTMETHOD_RET_PREFIX_VOID_ASYNC = "@v";
	public static final String EXTMETHOD_RET_PREFIX_NULL_ASYNC = "@n";
	public static final String EXTMETHOD_RET_PREFIX_BAD_CMD = "!b";	/* 命令行错误 */
	public static final String EXTMETHOD_RET_PREFIX_LOGIN = "!i";		/* 渠道未登录 */
	public static final String EXTMETHOD_RET_PREFIX_NONLOGIN = "!o";	/* 渠道已登录 */
	public static final String EXTMETHOD_RET_PREFIX_NO_COOKIE = "!c";	/* 丢失cookie */
	public static final String EXTMETHOD_RET_PREFIX_EMPTY_CMDLINE = "!e";/* 空命令行 */
	
	/**
	 * Property bits reported by U8Ext.getMethodProps: VOID discards the return value, ASYNC
	 * requires a cookie, ARGS only affects the printed signature, NONLOGIN needs
	 * USRSTATE_INITIALIZED and LOGIN needs USRSTATE_LOGINEDGAME; a negative value means the method
	 * is unknown.
	 */
	public static final int EXT_PROP_VOID = 1;
	public static final int EXT_PROP_ASYNC = 2;
	public static final int EXT_PROP_ARGS = 4;
	public static final int EXT_PROP_NONLOGIN = 8;
	public static final int EXT_PROP_LOGIN = 0x10;
	
	/* 方法回调返回值 */
	public static final int EXT_RET_OK = 0;
	public static final int EXT_RET_ERROR = 1;
	public static final int EXT_RET_CANCELLED = 2;
	
	/* 后台线程任务类型 */
	private static final int BGOP_EXIT = 0;
	/**
	 * BGOP_LOG jobs carry five string arguments for the game server's log call; BGOP_EXIT empties
	 * the queue and ends the worker thread.
	 */
	private static final int BGOP_LOG = 76;
	
	/* UTracker 操作类型 */
	private static final int TRACK_OP_TYPE_ENTER = 2;
	/**
	 * Values passed unchanged to UTracker.submitOpType on game entry, exit and each purchase
	 * outcome.
	 */
	private static final int TRACK_OP_TYPE_EXIT = 4;
	private static final int TRACK_OP_TYPE_BUY = 4097;
	private static final int TRACK_OP_TYPE_BUY_SUCC = 4098;
	private static final int TRACK_OP_TYPE_BUY_FAIL = 4099;
	private static final int TRACK_OP_TYPE_BUY_CANCEL = 4100;

	/**
	 * Callback surface of the host; every state change, log line, product, order and server reply
	 * reaches the host through these methods.
	 */
	public interface SGClient {
		/**
		 * 处理扩展方法回调通知
		 * 回调通常在异步执行的扩展方法中，首先通过runExtMethod调起需要异步执行的扩展方法。
		 * 在调用回调时，code参数代表回调结果（错误码/取消）。msg，则是代表了结果的文字描述。
		 */
		public void onExtMethodNotification(String name, int code, String msg);
		
		/**
		 * Reached through logMessage and logVisual only while g is true; in the two-argument form
		 * the second string is detail text and may be null.
		 */
		public void onLog(String s);
		
		public void onLog(String s, String ps);
		
		/**
		 * 处理状态变化通知
		 * stateType为STATE_TYPE_*，reason为STATE_CHANGE_REASON_*，opCode为OP_*
		 */
		public void onStateChange(int stateType, int oldState, int newState, int reason, int opCode);
		
		/**
		 * 列出产品信息列表。onProductBegin返回true时，一次列出所有产品信息。
		 */
		public boolean onProductBegin(int count);
		/**
		 * Products arrive either all at once inside MSG_GETPRODUCTEND when onProductBegin returned
		 * true, or one per wantProduct call otherwise; onProductFound(null) means wantProduct was
		 * called with no product left.
		 */
		public void onProductEnd();
		public void onProductFound(UProduct product);
		
		/**
		 * 列出用户订单列表。onOrderInfoBegin返回true时，一次列出所有订单。列表当中的UOrder对象，主要数据成员为
		 * （1）product：订单对应的商品信息
		 * （2）payParams（订单支付参数）
		 * （3）treasure：订单对应的游戏币
		 * （4）orderTicket（订单认证）
		 * （5）getResult（订单状态拉取结果）
		 * （6）dlvResult（订单发货返回结果）
		 */
		public boolean onOrderInfoBegin(int count);
		/**
		 * After onOrderInfoEnd the order list is cleared and dropped, so a later wantOrderInfo
		 * call receives onOrderInfoFound(null).
		 */
		public void onOrderInfoEnd();
		public void onOrderInfoFound(UOrder info);
		
		/**
		 * orderId is null while no order ticket exists yet; dlvState carries the delivery reply
		 * only when payState is "delivered", otherwise null.
		 */
		public void onOrderStateChange(String productId, int purchaseNum, String orderId, String payState, String dlvState);
		
		public void onTreasureListFound(String[] treasures);
		public void onTreasureChange(String treasure, int count);
		/**
		 * value and msg come from the server reply split at its first comma in runTask.
		 */
		public void onLogValue(String key, int value, String msg);
		public void onPlayerDetails(String details);
	}

	/**
	 * Handed from buyProduct to MSG_P_GETORDER as msg.obj, with the quantity in msg.arg1.
	 */
	private class UPurchase {
		UProduct product;
		String treasure;
	}
	
	/**
	 * Delay in seconds before each order-state poll, indexed by mOrderStateCheckRound; the default
	 * gives ten polls after a payment with delays totalling 1+1+2+2+6*4 = 30 seconds.
	 */
	private int[] orderStateIntervals = {
		1, 
		1,
		2,
		2,
		4,
		4,
		4,
		4,
		4,
		4,
	};
	
	/**
	 * One entry of mBgJobQueue, consumed in FIFO order by the worker thread.
	 */
	private class BgJob {
		int opCode;
		String args[];
	}
		
	/**
	 * Given to SGUtil in onCreate; posts text as MSG_LOGMESSAGE so it reaches the client from the
	 * handler's thread, treating a null detail as empty.
	 */
	private SGUtil.IVisualLogger visualLogger = new SGUtil.IVisualLogger() {
		
		@Override
		public void appendVisualLog(String s) {
			sendMessageWithObj(MainHandler.MSG_LOGMESSAGE, new String(s));
		}

		@Override
		public void appendVisualLog(String s, String msg) {
			sendMessageWithObj(MainHandler.MSG_LOGMESSAGE, new String(s + (msg == null ? "" : msg)));
		}
	};
	
	/**
	 * These helpers all post to mHandler, so they need onCreate to have run; messages are handled
	 * in posting order on the handler's looper.
	 */
	private void sendMessage(int what)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		mHandler.sendMessage(msg);
	}
	
	private void sendMessageWithArg(int what, int arg1)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * delay is in milliseconds; used only to schedule the next order-state poll.
	 */
	private void sendMessageDelayed(int what, int arg1, int delay)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		mHandler.sendMessageDelayed(msg, delay);
	}
	
	private void sendMessageWithObj(int what, Object obj)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}
	
	private void sendMessageWithObjArg(int what, Object obj, int arg1)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Copies the SDK token fields into a USession; the login extension and recover token are added
	 * by the caller.
	 */
	private USession toSession(UToken token)
	{
		USession session = new USession();
		session.setSuc(token.isSuc());
		session.setUserID(token.getUserID());
		session.setSdkUserID(token.getSdkUserID());
		session.setUsername(token.getUsername());
		session.setSdkUsername(token.getSdkUsername());
		session.setToken(token.getToken());
		session.setExtension(token.getExtension());
		return session;
	}
	
	/**
	 * Removes every double quote and keeps the character after each backslash, writing back into
	 * the same array since the write index never passes the read index; e.g. "a\"b" with its outer
	 * quotes becomes a"b, and a trailing lone backslash is dropped.
	 */
	private String unescapeArg(String s)
	{
		char[] ss = s.toCharArray();
		
		int w = 0;
		int l = ss.length;
		for (int i = 0; i < l; i++) {
			if (ss[i] == '\\') {
				if (i < l - 1) {
					ss[w++] = ss[(++i)];
				}
			} else if (ss[i] != '"') {
				ss[w++] = ss[i];
			}
		}

		return String.valueOf(ss, 0, w);
	}
	
	/**
	 * Reads the private userPlugin field of the U8User singleton by reflection and reports true
	 * when that plugin is not a SimpleDefaultUser.
	 */
	private boolean checkRepackaged()
	{
		boolean flag = false;
		Field userPlugin;
		try {
			U8User inst = U8User.getInstance();
			
			userPlugin = inst.getClass().getDeclaredField("userPlugin");
			userPlugin.setAccessible(true);
			Object o = userPlugin.get(inst);
			if (!(o instanceof SimpleDefaultUser))
				flag = true;
		}
		catch (Exception e) {
			// Any reflection failure counts as repackaged, and the early return skips resetting
			// the access flag.
			flag = true;
			e.printStackTrace();
			return flag;
		}
		
		try {
			// Restores the field's accessibility once the plugin object has been read.
			userPlugin.setAccessible(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * With props < 0, s is a "name=props" entry from getAllMethods and the number after the first
	 * '=' is parsed; e.g. "pay=7" (VOID|ASYNC|ARGS) yields "void pay(String cookie, String ...
	 * args)=7".
	 */
	private String buildMethodSignature(String s, int props)
	{
		String key;
		
		if (props < 0) {
			int l = s.indexOf('=');
			props = Integer.parseInt(s.substring(l + 1));
			key = s.substring(0, l);
		} else {
			key = s;
		}
		
		StringBuilder sb = new StringBuilder();
		if ((props & EXT_PROP_VOID) != 0) {
			sb.append("void");
		} else {
			sb.append("String");
		}
		sb.append(' ');
		sb.append(key);
		sb.append('(');
		boolean needSep = false;
		if ((props & EXT_PROP_ASYNC) != 0) {
			sb.append("String cookie");
			needSep = true;
		}
		if ((props & EXT_PROP_ARGS) != 0) {
			if (needSep)
				sb.append(", ");
			sb.append("String ... args");
		}
		sb.append(')');
		sb.append('=');
		sb.append(props);
		
		return sb.toString();
	}
	
	/**
	 * A null object reaches the MSG_LOGMESSAGE branch, which forwards it to onLog when logging is
	 * enabled.
	 */
	private void clearVisualLog() {
		sendMessageWithObj(MainHandler.MSG_LOGMESSAGE, null);
	}
	
	/**
	 * Logging is gated on g, which onCreate sets.
	 */
	private void logMessage(String msg) {
		if (g)
			mClient.onLog(msg);
	}
	
	/**
	 * Pops the queue head, or waits when the queue is empty and then returns null so the worker
	 * loops and checks again; wakeups by notify, interrupt or spuriously all take that path.
	 */
	private BgJob getBgJob()
	{
		BgJob job = null;
		
		synchronized (mBgJobQueue) {
			if (mBgJobQueue.size() > 0) {
				job = mBgJobQueue.get(0);
				mBgJobQueue.remove(0);
			} else {
				try {
					mBgJobQueue.wait();
				} catch (InterruptedException e) {
				}
			}
		}
			
		
		return job;
	}
	
	/**
	 * At most 0x1000 (4096) jobs may be pending; returns false when the queue is full. An EXIT job
	 * first drops all pending jobs so the worker stops right after its current job.
	 */
	private boolean enqueueBgJob(int opCode, String args[])
	{
		BgJob job = new BgJob();
		job.opCode = opCode;
		job.args = args;
		
		boolean ret = false;
		synchronized (mBgJobQueue) {
			if (opCode == BGOP_EXIT)
				mBgJobQueue.clear();
			
			if (mBgJobQueue.size() < 0x1000) {
				ret = mBgJobQueue.add(job);
				// Notifying only on the empty-to-one change is enough because the worker waits
				// only after seeing an empty queue while holding this same lock.
				if (ret && mBgJobQueue.size() == 1) {
					mBgJobQueue.notify();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates the queue and a worker thread that runs until it takes a BGOP_EXIT job.
	 */
	private void startBgThread() {
		mBgJobQueue = new LinkedList<BgJob>();
		Thread bgThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					BgJob job = getBgJob();
					
					if (job != null) {
						switch (job.opCode) {
						case BGOP_EXIT:
							return;
							
						case BGOP_LOG:
							// Arguments as built by log(): severity as a one-character string,
							// tag, decimal code, message and "true"/"false".
							mGameServer.log(job.args[0].charAt(0), job.args[1], Integer.parseInt(job.args[2]), job.args[3], job.args[4].equals("true"));
							break;
						}
					}
				}
			}
		});
		
		bgThread.start();
	}

	
	/**
	 * Thirty-six characters that createRandomString draws from.
	 */
	private final static String charTable = "0123456789abcdefghijklmnopqrstuvwxyz";
	private final static SecureRandom random = new SecureRandom();
	
	/**
	 * A non-negative idx restarts polling at that round; -1 continues from the current round.
	 * Returns true after scheduling a MSG_P_GETORDERST, false once every interval is used; e.g.
	 * with ten intervals the eleventh call returns false.
	 */
	private boolean checkOrderState(int idx)
	{
		boolean ret = false;
		
		if (idx >= 0) {
			mOrderStateCheckRound = idx;
		}
		
		if (mOrderStateCheckRound < orderStateIntervals.length) {
			int interval = orderStateIntervals[mOrderStateCheckRound++];
			// The counter is already incremented, so the first round is logged as round 1.
			logVisual("Order state checking round " + mOrderStateCheckRound + "\n", "Will start in " + interval + "second(s)\n");
			sendMessageDelayed(MainHandler.MSG_P_GETORDERST, 0, interval * 1000);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Linear search of the loaded product list by product ID; null when the list is not loaded or
	 * nothing matches.
	 */
	private UProduct findProduct(String product)
	{
		UProduct ret = null;
		
		if (mProducts != null) {
			int l = mProducts.size();
			for (int i = 0; i < l; i++) {
				UProduct item = mProducts.get(i);
				if (item.getProductID().equals(product)) {
					ret = item;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Carries a task's inputs to the background call and its outputs back; each field is
	 * meaningful only for the opTypes that use it.
	 */
	private class GameServerTaskData {
		int opType;
		String filter;
		List<UProduct> products;
		List<UOrder> orderInfoList;		
		UOrder order;
		public String[] treasureList;
		public String treasureName;
		public int treasureCount;
		public String key;
		public int value;
		public String msg;
		public String result;
		public UAccount account;
		public String logoutResult;
		public String playerDetails;

		public GameServerTaskData(int opType)
		{
			this.opType = opType;
		}
		
		public GameServerTaskData(int opType, UOrder order) {
			this.opType = opType;
			this.order = order;
		}
	}
	
	/**
	 * Select the server call in runTask; these are separate from the public OP_* codes.
	 */
	private final static int GST_OP_LOGIN = 1;
	private final static int GST_OP_GETPRODUCTS = 2;
	private final static int GST_OP_GETORDER = 3;
	private final static int GST_OP_GETORDERSTATE = 4;
	private final static int GST_OP_DLVORDER = 5;
	private final static int GST_OP_GETORDERINFOLIST = 6;
	private final static int GST_OP_GETTREASURELIST = 7;
	private final static int GST_OP_INCTREASURE = 8;
	private final static int GST_OP_GETLOGVALUE = 9;
	private static final int GST_OP_LOGOUTGAME = 10;
	private static final int GST_OP_STARTGAME = 11;
	private static final int GST_OP_STOPGAME = 12;
	private static final int GST_OP_GETPLAYERDETAILS = 13;
	
	/**
	 * onPreExecute logs and, for login, initializes the game server on the main thread;
	 * doInBackground runs runTask off it; onPostExecute maps the Integer result (1 success, 0
	 * failure) to an END message's arg1.
	 */
	private class GameServerTask extends AsyncTask<Void, Integer, Integer> {
		GameServerTaskData data;
		
		public GameServerTask(GameServerTaskData data)
		{
			super();
			
			this.data = data;
		}
		
		/**
		 * Success is a non-null reply, except incTreasure (count >= 0) and start/stop game (the
		 * boolean result); logout reads mAccount set by the earlier login.
		 */
		protected Integer runTask(Void... params)
		{
			Integer ret;
			
			switch (data.opType) {
			case GST_OP_LOGIN:
				data.account = mGameServer.login();
				ret = (data.account != null) ? 1 : 0;
				break;
				
			case GST_OP_GETPRODUCTS:
				data.products = mGameServer.getProductList(data.filter);
				ret = (data.products != null) ? 1 : 0;
				break;
				
			case GST_OP_GETORDER:
				// The ticket is stored on the order itself so later steps read the order ID from
				// it.
				data.order.setOrderTicket(mGameServer.getOrder(data.order.getProduct(), data.order.getPayParams()));
				ret = (data.order.getOrderTicket()  != null) ? 1 : 0;
				break;
			
			case GST_OP_GETORDERSTATE:
				// Needs the ticket, product and pay parameters already set on the order, which
				// holds for mCurrentOrder after a successful getOrder.
				data.order.setGetResult(mGameServer.getOrderState(data.order.getOrderTicket().getOrderID(), data.order.getProduct().getProductID(), data.order.getPayParams().getBuyNum()));
				ret = (data.order.getGetResult() != null) ? 1: 0;
				break;
			
			case GST_OP_DLVORDER:
				data.order.setDlvResult(mGameServer.deliverOrder(data.order.getOrderTicket().getOrderID(), data.order.getProduct().getProductID(), data.order.getPayParams().getBuyNum()));
				ret = (data.order.getDlvResult() != null) ? 1 : 0;
				break;
			
			case GST_OP_GETORDERINFOLIST:
				data.orderInfoList = mGameServer.getOrderInfoList(data.filter);
				ret = (data.orderInfoList != null) ? 1 : 0;
				break;
				
			case GST_OP_GETTREASURELIST:
				data.treasureList = mGameServer.getTreasureList();
				ret = (data.treasureList != null) ? 1 : 0;
				break;
				
			case GST_OP_INCTREASURE:
				data.treasureCount = mGameServer.incTreasure(data.treasureName, data.treasureCount);
				ret = (data.treasureCount >= 0) ? 1 : 0;
				break;
				
			// Always reports success. A reply such as "42,done" becomes value 42 and msg "done";
			// without a comma after the first character the whole reply stays in msg and value
			// keeps the requested number.
			case GST_OP_GETLOGVALUE:
				data.msg = mGameServer.getLogValue(data.key, data.value);
				if (data.msg != null) {
					int i = data.msg.indexOf(',');
					if (i > 0) {
						data.value = Integer.parseInt(data.msg.substring(0, i));
						data.msg = data.msg.substring(i + 1);
					}
				}
				ret = 1;
				break;
				
			case GST_OP_LOGOUTGAME:
				data.logoutResult = mGameServer.logout(mAccount);
				ret = (data.logoutResult != null) ? 1 : 0;
				break; 
				
			case GST_OP_STARTGAME:
				ret = mGameServer.startGame() ? 1 : 0;
				break;
				
			case GST_OP_STOPGAME:
				ret =mGameServer.stopGame() ? 1 : 0;
				break;
				
			case GST_OP_GETPLAYERDETAILS:
				data.playerDetails = mGameServer.getPlayerDetails();
				ret = (data.playerDetails != null) ? 1 : 0;
				break;
				
			default:
				ret = 0;
				break;
			}
			
			return ret;
		}
		
		/**
		 * Runs on the main thread; copies results into agent fields first, then posts the END
		 * message whose handler reads those fields.
		 */
		protected void onTaskResult(Integer ret)
		{
			String status = (ret != 0 ? "succeeded" : "failed") + "\n";
			
			switch (data.opType)
			{
			case GST_OP_LOGIN:
				logMessage("Game server login: " + status);
				mAccount = data.account;
				sendMessageWithArg(MainHandler.MSG_LOGINGAMEEND, ret);
				break;
				
			case GST_OP_GETPRODUCTS:
				logMessage("Retrieve product list: " + status);
				
				mProducts = data.products;
				
				sendMessageWithArg(MainHandler.MSG_GETPRODUCTEND, ret);
				break;
				
			case GST_OP_GETORDER:
				logMessage("Obtain order ID: " + status);
				// The order travels in msg.obj because it becomes mCurrentOrder only once the END
				// handler accepts it.
				sendMessageWithObjArg(MainHandler.MSG_P_GETORDEREND, data.order, ret);
				break;
			
			case GST_OP_GETORDERSTATE:
				logMessage("Retrieve order state: " + status);
				sendMessageWithArg(MainHandler.MSG_P_GETORDERSTATEEND, ret);
				break;
			
			case GST_OP_DLVORDER:
				logMessage("Deliver product: " + status);
				sendMessageWithArg(MainHandler.MSG_P_DLVORDEREND, ret);
				break;
			
			case GST_OP_GETORDERINFOLIST:
				logMessage("Retrieve order info list: " + status);
				
				mOrderInfoList = data.orderInfoList;
				sendMessageWithArg(MainHandler.MSG_GETORDERINFOLISTEND, ret);

				break;
				
			case GST_OP_GETTREASURELIST:
				logMessage("Retrieve treasure list: " + status);
				mTreasureList = data.treasureList;
				sendMessageWithArg(MainHandler.MSG_GETTREASURELISTEND, ret);
				break;
				
			case GST_OP_INCTREASURE:
				logMessage("Increase treasure count: " + status);
				mTreasureName = data.treasureName;
				mTreasureCount = data.treasureCount;
				sendMessageWithArg(MainHandler.MSG_INCTREASUREEND, ret);
				break;
				
			case GST_OP_GETLOGVALUE:
				logMessage("Get log result: " + status);
				mLogKey = data.key;
				mLogValue = data.value;
				mLogResult = data.msg;
				sendMessageWithArg(MainHandler.MSG_GETLOGVALUEEND, ret);
				break;
				
			case GST_OP_LOGOUTGAME:
				logMessage("Logout game: " + status);
				mLogoutResult = data.logoutResult;
				sendMessageWithArg(MainHandler.MSG_LOGOUTGAMEEND, ret);
				break;
				
			case GST_OP_STARTGAME:
				logMessage("Start game: " + status);
				sendMessageWithArg(MainHandler.MSG_STARTGAMEEND, ret);
				break;
				
			case GST_OP_STOPGAME:
				logMessage("Stop game: " + status);
				sendMessageWithArg(MainHandler.MSG_STOPGAMEEND, ret);
				break;
				
			case GST_OP_GETPLAYERDETAILS:
				logMessage("Get player details: " + status);
				mPlayerDetails = data.playerDetails;
				sendMessageWithArg(MainHandler.MSG_GETPLAYERDETAILSEND, ret);
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return runTask(params);
		}
		
		@Override
		protected void onPreExecute() {
			switch (data.opType) {
			case GST_OP_LOGIN:
				{
					logMessage("Initializing game server ...\n");
					
					String cookie = null;
					// Only a synchronous string result ("*s") supplies a cookie; any other result
					// leaves it null for the server init.
					String rs = runExtMethod(null, "getHttpCookie");
					if (rs != null && rs.startsWith(EXTMETHOD_RET_PREFIX_STRING)) {
						cookie = rs.substring(EXTMETHOD_RET_PREFIX_STRING.length());
					}
					mGameServer.init(SGAgent.this, mGameServerParams, cookie);
					logMessage("Logining to game server ...\n");
				}
				break;
			
			case GST_OP_GETPRODUCTS:
				logMessage("Retrieving product list ...\n");
				break;
				
			case GST_OP_GETORDER:
				logMessage("Obtaining order ID ...\n");
				break;
			
			case GST_OP_GETORDERSTATE:
				logMessage("Retrieving order state ...\n");
				break;
			
			case GST_OP_DLVORDER:
				logMessage("Delivering ordered product ...\n");
				break;
			
			case GST_OP_GETORDERINFOLIST:
				logMessage("Retrieving order list ...\n");
				break;
				
			case GST_OP_GETTREASURELIST:
				logMessage("Retrieving treasure list ...\n");
				break;
				
			case GST_OP_INCTREASURE:
				logMessage("Increasing treasure count ...\n");
				break;
				
			case GST_OP_GETLOGVALUE:
				logMessage("Retrieving log value ...\n");
				break;
				
			case GST_OP_LOGOUTGAME:
				logMessage("Logouting from game server ...\n");
				break;
				
			case GST_OP_STARTGAME:
				logMessage("Starting game ...\n");
				break;
				
			case GST_OP_STOPGAME:
				logMessage("Stopping game ...\n");
				break;
				
			case GST_OP_GETPLAYERDETAILS:
				logMessage("Getting player details ...\n");
				break;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			onTaskResult(result);
		}
		
	}
	
	/**
	 * Receives SDK callbacks and re-posts each onto the main/UI thread, turning outcomes into END
	 * messages for MainHandler.
	 */
	private class U8SDKListenerImpl implements IU8SDKListener
	{
		
		@Override
		public void onInitResult(InitResult result) {
			return;
		}
		
		/**
		 * Codes used here: 1/2 init success/failure, 4-7 and 36 channel login, 8/9 logout,
		 * 10/11/33/35 pay; login end uses arg1 1 success, 0 failure, -1 cancelled, and pay end
		 * adds -2.
		 */
		@Override
		public void onResult(final int code, final String msg) {
			SGUtil.getInstance().runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					String s = null;
					if (msg != null) {
						if (!msg.endsWith("\n"))
							s = msg + "\n";
						else
							s = msg;
					}
					
					int oldState = mUsrState;
					int reason = STATE_CHANGE_REASON_NONE;
					int opCode = OP_NONE;
					
					switch (code) {
					// Init results change the user state directly here instead of through a
					// message.
					case 1:
						logVisual("U8 Initialization succeeded.\n", s);		
						logMessage("Please login.\n");
						
						reason = STATE_CHANGE_REASON_OP_SUCCESS;
						opCode = OP_INIT;
						
						mUsrState = USRSTATE_INITIALIZED;
						
						break;
					
					case 2:
						logVisual("U8 Initialization failed.\n", s);
						
						reason = STATE_CHANGE_REASON_OP_FAILURE;
						opCode = OP_INIT;
						
						mUsrState = USRSTATE_IDLE;
						break;

					// Only logged; channel login success is posted from onLoginResult.
					case 4:
						logVisual("Channel login succeeded.\n", s);
						break;
					
					case 36:
						logVisual("Channel login cancelled.\n", s);
						sendMessageWithArg(MainHandler.MSG_LOGINEND, -1);
						break;
						
					case 5:
					case 7:
						logVisual("Channel login failed.\n", s);
						sendMessageWithArg(MainHandler.MSG_LOGINEND, 0);
						break;
						
					case 6:
						logVisual("Channel login timeout.\n", s);
						sendMessageWithArg(MainHandler.MSG_LOGINEND, 0);
						break;
						
					case 8:
						logVisual("Channel logout succeeded.\n", s);
						
						// Both this code and onLogout post a successful MSG_LOGOUTEND, so any
						// pending one is removed first to keep the two from being queued together.
						mHandler.removeMessages(MainHandler.MSG_LOGOUTEND);
						sendMessageWithArg(MainHandler.MSG_LOGOUTEND, 1);
						break;
						
					case 9:
						logVisual("Channel logout failed.\n", s);
						
						sendMessageWithArg(MainHandler.MSG_LOGOUTEND, 0);
						break;
					
					case 10:
						logVisual("Pay succeeded.\n", s);
						sendMessageWithArg(MainHandler.MSG_P_PAYEND, 1);
						break;
						
					case 11:
						logVisual("Pay failed.\n", s);
						sendMessageWithArg(MainHandler.MSG_P_PAYEND, 0);
						break;
						
					case 33:
						logVisual("Pay cancelled.\n", s);
						sendMessageWithArg(MainHandler.MSG_P_PAYEND, -1);
						break;
						
					// The "paying" callback is posted as -2, which the pay handler treats as a
					// failure.
					case 35:
						logMessage("Paying.\n");
						sendMessageWithArg(MainHandler.MSG_P_PAYEND, -2);
						break;
						
					case 30:
						logVisual("Push enabled.\n", s);
						break;
					
					case 23:
						logVisual("Share succeeded.\n", s);
						break;
					
					case 24:
						logVisual("Share failed.\n", s);
						break;
					}
					
					if (mUsrState != oldState) {
						mClient.onStateChange(STATE_TYPE_USR, oldState, mUsrState, reason, opCode);
					}
				}
			});
		}

		/**
		 * Keeps the login extension and recover token so the auth step can put them on the
		 * session.
		 */
		@Override
		public void onLoginResult(final String result, final String recoverToken) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLoginExtension = result;
					mRecoverToken = recoverToken;
					logMessage("Logined channel: " + result + "\n");
					
					sendMessageWithArg(MainHandler.MSG_LOGINEND, 1);
				}
			});
		}

		/**
		 * Posts the same success value as result code 10.
		 */
		@Override
		public void onPayResult(final PayResult result) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logMessage("Paid. " + result.getProductID() + "\n");
					
					sendMessageWithArg(MainHandler.MSG_P_PAYEND, 1);
				}
			});
		}

		/**
		 * Builds mSession from the token on success and attaches the stored login extension and
		 * recover token.
		 */
		@Override
		public void onAuthResult(final UToken ut) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (ut.isSuc()) {
						mSession = toSession(ut);
						mSession.setLoginExtension(mLoginExtension);
						mSession.setRecoverToken(mRecoverToken);
						logMessage("Channel auth succeeded.\n");
						sendMessageWithArg(MainHandler.MSG_U_AUTHEND, 1);
					} else {
						logMessage("Channel auth failed.\n");
						sendMessageWithArg(MainHandler.MSG_U_AUTHEND, 0);
					}
				}
			});
		}

		/**
		 * Posts the same success value as result code 8, removing any pending copy first.
		 */
		@Override
		public void onLogout() {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logMessage("Logouted channel.\n");
					
					mHandler.removeMessages(MainHandler.MSG_LOGOUTEND);
					sendMessageWithArg(MainHandler.MSG_LOGOUTEND, 1);
					
				}
			});
		}

		@Override
		public void onSwitchAccount() {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logMessage("Channel account switching succeeded.\n");
				}
			});
			
		}
		
		@Override
		public void onSwitchAccount(String accountName) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logMessage("Channel account switching succeeded and logined.\n");
				}
			});
			
		}
	}
	
	/**
	 * Message codes are grouped by thousands: below 1000 plain client notifications, 1000s user
	 * state, 2000s jobs, 3000s payment; handleMessage routes on that grouping.
	 */
	private class MainHandler extends Handler
	{
		static final int MSG_LOGMESSAGE = 0;
		static final int MSG_ONPRODUCTFOUND = 1;
		static final int MSG_ENDPRODUCTS = 2;
		static final int MSG_ONORDERINFOFOUND = 3;
		static final int MSG_ENDGETORDERINFOLIST = 4;
		static final int MSG_NOTIFYORDERSTATE = 5;
		
		static final int MSG_LOGIN = 1000;
		static final int MSG_LOGINEND = 1001;
		static final int MSG_U_AUTHEND = 1003;
		static final int MSG_LOGINGAME = 1004;
		static final int MSG_LOGINGAMEEND = 1005;
		static final int MSG_LOGOUTGAME = 1006;
		static final int MSG_LOGOUTGAMEEND = 1007;
		static final int MSG_LOGOUT = 1008;
		static final int MSG_LOGOUTEND = 1009;
		
		static final int MSG_GETPRODUCTS = 2000;
		static final int MSG_GETPRODUCTEND = 2001;		
		static final int MSG_GETORDERINFOLIST = 2002;
		static final int MSG_GETORDERINFOLISTEND = 2003;
		static final int MSG_GETTREASURELIST = 2004;
		static final int MSG_GETTREASURELISTEND = 2005;
		static final int MSG_INCTREASURE = 2006;
		static final int MSG_INCTREASUREEND = 2007;
		static final int MSG_STARTGAME = 2008;
		static final int MSG_STARTGAMEEND = 2009;
		static final int MSG_STOPGAME = 2010;
		static final int MSG_STOPGAMEEND = 2011;
		static final int MSG_GETLOGVALUE = 2012;
		static final int MSG_GETLOGVALUEEND = 2013;
		static final int MSG_GETPLAYERDETAILS = 2014;
		static final int MSG_GETPLAYERDETAILSEND = 2015;
	
		static final int MSG_P_GETORDER = 3000;
		static final int MSG_P_GETORDEREND = 3001;
		static final int MSG_P_PAY = 3002;
		static final int MSG_P_PAYEND = 3003;
		static final int MSG_P_GETORDERST = 3004;
		static final int MSG_P_GETORDERSTATEEND = 3005;
		static final int MSG_P_DLVORDER = 3006;
		static final int MSG_P_DLVORDEREND = 3007;
		
		MainHandler()
		{
			super();
		}
		
		private void handleOpMessage(Message msg)
		{
			switch (msg.what) {
			case MainHandler.MSG_ONPRODUCTFOUND:
				// Delivers one product per wantProduct call and posts MSG_ENDPRODUCTS after the
				// last one.
				if (mProducts != null && mProductIndex >= 0 && mProductIndex < mProducts.size()) {
					UProduct product = mProducts.get(mProductIndex++);
					mClient.onProductFound(product);
					if (mProductIndex == mProducts.size()) {
						SGAgent.this.sendMessage(MainHandler.MSG_ENDPRODUCTS);
					}
				} else {
					mClient.onProductFound(null);
				}
				break;
				
			case MainHandler.MSG_ENDPRODUCTS:
				mClient.onProductEnd();
				break;
				
			case MainHandler.MSG_ENDGETORDERINFOLIST:
				mClient.onOrderInfoEnd();
				
				// The list is released after the end callback, so later pulls get null.
				mOrderInfoList.clear();
				mOrderInfoList = null;
				
				break;
				
			case MainHandler.MSG_ONORDERINFOFOUND:
				if (mOrderInfoList != null && mOrderInfoIndex >= 0 && mOrderInfoIndex < mOrderInfoList.size()) {
					UOrder info = mOrderInfoList.get(mOrderInfoIndex++);
					mClient.onOrderInfoFound(info);
					if (mOrderInfoIndex == mOrderInfoList.size()) {
						SGAgent.this.sendMessage(MainHandler.MSG_ENDGETORDERINFOLIST);
					}
				} else {					
					mClient.onOrderInfoFound(null);
				}
				break;
				
			case MainHandler.MSG_NOTIFYORDERSTATE:
				{
					UOrder order = (UOrder)msg.obj;
					notifyOrderState(order);
				}
				break;
				
			case MainHandler.MSG_LOGMESSAGE:
				{
					String m = (String)msg.obj;
					if (mClient != null) {
						logMessage(m);
					}
				}
				break;
			}
		}

		
/**
 * Drops, without retrying, any user message that arrives while a job or payment is active; each
 * case acts only in its expected state, and one notification at the end reports oldState to the
 * new state when they differ.
 */
private void handleUsrStateMessage(Message msg)
{
	if (mJobState != JOBSTATE_IDLE || mPayState != PAYSTATE_IDLE)
		return;
	
	int oldState = mUsrState;
	int reason = STATE_CHANGE_REASON_NONE;
	int opCode = OP_NONE;
	
	switch (msg.what) {
		case MSG_LOGIN:
		{
			if (mUsrState == USRSTATE_INITIALIZED) {
				reason = STATE_CHANGE_REASON_OP;
				opCode = OP_LOGIN;
			
				mUsrState = USRSTATE_LOGINING;
				// Login needs a game server set through setGameServer or setServerSuite; without
				// one the attempt fails at once with a failure end message.
				if (mGameServer != null) {
					// A null msg.obj is a normal login; a string is a recover token, used only
					// when the plugin supports "recover".
					if (msg.obj == null) {
						U8User.getInstance().login();
					} else {
						if (U8User.getInstance().isSupport("recover")) {
							U8User.getInstance().recover((String)msg.obj);
						} else {
							logMessage("recover not supported!");
							sendMessageWithArg(MainHandler.MSG_LOGINEND, 0);
						}
					
					}
				} else {
					logMessage("Game server not set!");
					sendMessageWithArg(MainHandler.MSG_LOGINEND, 0);
				}
			}
		}
		break;

	// arg1 0 is failure and -1 cancellation, both back to INITIALIZED; any other value is success.
	case MSG_LOGINEND:
		if (mUsrState == USRSTATE_LOGINING) {
			reason = STATE_CHANGE_REASON_OP_FAILURE;
			opCode = OP_LOGIN;
			
			if (msg.arg1 == 0) {	
				mUsrState = USRSTATE_INITIALIZED;
			} else if (msg.arg1 == -1) {
				mUsrState = USRSTATE_INITIALIZED;
				
				opCode = OP_LOGIN;
				reason = STATE_CHANGE_REASON_OP_CANCELED;
			} else {
				// With SDK auth, LOGINED is reported here and oldState is moved to LOGINED so the
				// final notification reports LOGINED to AUTHING while waiting for onAuthResult.
				if (SGUtil.getInstance().isAuth()) {
					mClient.onStateChange(STATE_TYPE_USR, mUsrState, USRSTATE_LOGINED, STATE_CHANGE_REASON_OP_SUCCESS, opCode);
					mUsrState = USRSTATE_AUTHING;
					
					reason = STATE_CHANGE_REASON_OP;
					opCode = OP_AUTH;
					
					oldState = USRSTATE_LOGINED;
				} else {					
					mClient.onStateChange(STATE_TYPE_USR, mUsrState, USRSTATE_LOGINED, STATE_CHANGE_REASON_OP_SUCCESS, opCode);
					mClient.onStateChange(STATE_TYPE_USR, USRSTATE_LOGINED, USRSTATE_AUTHING, STATE_CHANGE_REASON_OP, OP_AUTH);
					
					oldState = USRSTATE_AUTHING;
					
					mSession = new USession();
					// Without SDK auth a local session is built and the final notification reports
					// AUTHING to AUTHED; the extension is the channel's own only when repackaged,
					// else the literal "sg_demo".
					if (mRepackaged)
						mSession.setLoginExtension(mLoginExtension);
					else
						mSession.setLoginExtension("sg_demo");
					mUsrState = USRSTATE_AUTHED;
					SGAgent.this.sendMessage(MainHandler.MSG_LOGINGAME);
					
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					opCode = OP_AUTH;
				}	
			}
		}
		break;
		
	// Auth failure goes back to INITIALIZED; success chains to game-server login.
	case MSG_U_AUTHEND:
		if (mUsrState == USRSTATE_AUTHING)
		{
			reason = STATE_CHANGE_REASON_OP_FAILURE;
			opCode = OP_AUTH;
			
			if (msg.arg1 == 0) {
				mUsrState = USRSTATE_INITIALIZED;
			} else {
				mUsrState = USRSTATE_AUTHED;
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				
				SGAgent.this.sendMessage(MSG_LOGINGAME);
			}
		}
		break;
	
	case MSG_LOGINGAME:
		if (mUsrState == USRSTATE_AUTHED) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_LOGINGAME;
			
			mUsrState = USRSTATE_LOGININGGAME;
			GameServerTaskData data = new GameServerTaskData(GST_OP_LOGIN);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
	
	// A failed game login drops to INITIALIZED, not AUTHED, so the channel login must be repeated.
	case MSG_LOGINGAMEEND:
		if (mUsrState == USRSTATE_LOGININGGAME) {
			reason = STATE_CHANGE_REASON_OP_FAILURE;
			opCode = OP_LOGINGAME;
			
			if (msg.arg1 == 0)
			{
				mUsrState = USRSTATE_INITIALIZED;
			} else {
				mUsrState = USRSTATE_LOGINEDGAME;
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				// Entry is tracked with a money amount of zero.
				mTracker.setMoneyNum(0);
				mTracker.submitOpType(TRACK_OP_TYPE_ENTER);
			}
		}
		break;
		
		
	case MSG_LOGOUTGAME:
		if (mUsrState == USRSTATE_LOGINEDGAME) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_LOGOUTGAME;
			
			mUsrState = USRSTATE_LOGOUTINGGAME;
			GameServerTaskData data = new GameServerTaskData(GST_OP_LOGOUTGAME);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	// A failed game logout leaves the user in game; success chains straight to channel logout.
	case MSG_LOGOUTGAMEEND:
		if (mUsrState == USRSTATE_LOGOUTINGGAME) {
			reason = STATE_CHANGE_REASON_OP_FAILURE;
			opCode = OP_LOGOUTGAME;
			
			if (msg.arg1 == 0)
			{
				mUsrState = USRSTATE_LOGINEDGAME;
			} else {
				mUsrState = USRSTATE_LOGOUTEDGAME;
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				
				SGAgent.this.sendMessage(MSG_LOGOUT);
			}
		}
		break;
		
	case MSG_LOGOUT:
		if (mUsrState == USRSTATE_LOGOUTEDGAME) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_LOGOUT;
			
			mUsrState = USRSTATE_LOGOUTING;
			U8User.getInstance().logout();
		}
		break;
		
	// Exit is tracked before the result is checked, and both outcomes end in INITIALIZED; only the
	// reported reason differs.
	case MSG_LOGOUTEND:
		if (mUsrState == USRSTATE_LOGOUTING)
		{
			mTracker.setMoneyNum(0);
			mTracker.submitOpType(TRACK_OP_TYPE_EXIT);
			
			reason = STATE_CHANGE_REASON_OP_FAILURE;
			opCode = OP_LOGOUT;
					
			if (msg.arg1 == 0) {
				mUsrState = USRSTATE_INITIALIZED;
			} else {
				mUsrState = USRSTATE_INITIALIZED;
				
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
			}
		}
	}
	
	if (mUsrState != oldState)
		mClient.onStateChange(STATE_TYPE_USR, oldState, mUsrState, reason, opCode);
}

/**
 * Runs only while the user is in game and no payment is active; otherwise the message is dropped.
 */
private void handleJobMessage(Message msg)
{
	if (mUsrState != USRSTATE_LOGINEDGAME || mPayState != PAYSTATE_IDLE)
		return;
	
	int oldState = mJobState;
	int reason = STATE_CHANGE_REASON_NONE;
	int opCode = OP_NONE;
	
	switch (msg.what) {
	case MSG_STARTGAME:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_STARTGAME;
			
			mJobState = JOBSTATE_REQUESTINGSTARTGAME;
			
			// mGameStarted makes a repeated start (or a stop while not started) succeed without a
			// server call.
			if (!mGameStarted) {
				GameServerTaskData data = new GameServerTaskData(GST_OP_STARTGAME);
				GameServerTask task = new GameServerTask(data);
				task.execute();
			} else {
				sendMessageWithArg(MainHandler.MSG_STARTGAMEEND, 1);		
			}
		}
		break;
		
	case MSG_STARTGAMEEND:
		if (mJobState == JOBSTATE_REQUESTINGSTARTGAME) {
			mJobState = JOBSTATE_IDLE;
			
			opCode  = OP_STARTGAME;
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
			} else {
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				mGameStarted = true;
			}
		}
		break;
	
	case MSG_STOPGAME:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_STOPGAME;
			
			mJobState = JOBSTATE_REQUESTINGSTOPGAME;
			
			if (mGameStarted) {
				GameServerTaskData data = new GameServerTaskData(GST_OP_STOPGAME);
				GameServerTask task = new GameServerTask(data);
				task.execute();
			} else {
				sendMessageWithArg(MainHandler.MSG_STOPGAMEEND, 1);
			}
		}
		break;
	
	case MSG_STOPGAMEEND:
		if (mJobState == JOBSTATE_REQUESTINGSTOPGAME) {
			mJobState = JOBSTATE_IDLE;
			
			opCode =OP_STOPGAME;
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
			} else {
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				mGameStarted = false;
			}
		}
		break;
		
	case MSG_GETPRODUCTS:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETPRODUCTS;
			
			mJobState = JOBSTATE_GETTINGPRODUCTS;
			// Reuses the loaded list when it is non-empty and the new filter equals the previous
			// non-null one; on reuse the earlier sort setting stays in force.
			if (mProducts != null && mProducts.size() > 0 && mProductFilter != null && msg.obj != null && mProductFilter.equals(msg.obj)) {
				sendMessageWithArg(MainHandler.MSG_GETPRODUCTEND, 1);
			} else {
				GameServerTaskData data = new GameServerTaskData(GST_OP_GETPRODUCTS);
				data.filter = (String)msg.obj;
				mProductFilter = data.filter;
				mSortProducts = msg.arg1 != 0;
				GameServerTask task = new GameServerTask(data);
				task.execute();
			}
		}
		break;
		
	case MSG_GETPRODUCTEND:
		if (mJobState == JOBSTATE_GETTINGPRODUCTS) {
			mJobState = JOBSTATE_IDLE;
			opCode = OP_GETPRODUCTS;
			
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				break;
			}
			
			reason  = STATE_CHANGE_REASON_OP_SUCCESS;
			
			mProductIndex = 0;
			// onProductBegin's return decides between pushing everything now and leaving it to
			// wantProduct pulls.
			boolean cont = mClient.onProductBegin(mProducts.size());
			if (mProducts != null && mProducts.size() > 0) {
				if (mSortProducts) {
					// Sorts by price ascending, then coins; e.g. (6, 60) before (6, 120) before
					// (30, 300).
					Collections.sort(mProducts, new Comparator<UProduct>() {

						@Override
						public int compare(UProduct lhs, UProduct rhs) {
							int c = lhs.getPrice() - rhs.getPrice(); 
							return (c == 0) ? lhs.getCoins() - rhs.getCoins() : c;
						}
					});
				}
				
				// When cont is false mProductIndex stays 0, so the first wantProduct call returns
				// the first product.
				if (cont) {
					for (int i = 0; i < mProducts.size(); i++) {
						UProduct product = mProducts.get(i);
						mClient.onProductFound(product);
					}
					mProductIndex = mProducts.size();
					mClient.onProductEnd();
				}
			} else {
				logMessage("No products available for this game.\n");
				
				mClient.onProductEnd();
			}					
		}
		break;
		
	case MSG_GETORDERINFOLIST:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETORDERINFOLIST;
			
			mJobState = JOBSTATE_GETTINGORDERINFOLIST;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETORDERINFOLIST);
			data.filter = (String)msg.obj;
			mOrderInfoFilter = data.filter;
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	case MSG_GETORDERINFOLISTEND:
		if (mJobState == JOBSTATE_GETTINGORDERINFOLIST) {
			mJobState = JOBSTATE_IDLE;
			
			opCode = OP_GETORDERINFOLIST;
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				break;
			}
			
			reason = STATE_CHANGE_REASON_OP_SUCCESS;
			
			mOrderInfoIndex = 0;
			boolean cont = mClient.onOrderInfoBegin(mOrderInfoList.size());
			if (mOrderInfoList != null && mOrderInfoList.size() > 0) {
				for (int i = 0; i < mOrderInfoList.size(); i++) {
					UOrder order = mOrderInfoList.get(i);					
					// Attaches the known product when the list is loaded; otherwise, if the order
					// has none, a placeholder carries the product ID as its name with zero price
					// and coins.
					UProduct product = findProduct(order.getPayParams().getProductID()); 
					if (product != null) {
						order.setProduct(product);
					} else {
						if (order.getProduct() == null) {
							product = new UProduct();
							product.setAppID(SGUtil.getInstance().getAppID());
							product.setAppName("");
							product.setProductID(order.getPayParams().getProductID());
							product.setProductName(product.getProductID());
							product.setProductDesc("");
							product.setRoleID("");
							product.setRoleName("");
							product.setRoleLevel(0);
							product.setServerID("");
							product.setServerName("");
							product.setCoins(0);
							product.setPrice(0);
							order.setProduct(product);
						}
					}
					// Each listed order is stored by order ID, replacing any earlier entry with
					// the same ID, so getOrderState can resume it later.
					mOrders.put(order.getOrderTicket().getOrderID(), order);
				}
				
				// When cont is false the list is kept for wantOrderInfo pulls and released after
				// the last one.
				if (cont) {
					for (int i = 0; i < mOrderInfoList.size(); i++) {
						UOrder order = mOrderInfoList.get(i);
						mClient.onOrderInfoFound(order);
					}
					mOrderInfoIndex = mOrderInfoList.size();
					mClient.onOrderInfoEnd();
					
					mOrderInfoList.clear();
					mOrderInfoList = null;
				}
			} else {
				logMessage("No order info available for this user.\n");
				mClient.onOrderInfoEnd();
						
				mOrderInfoList.clear();
				mOrderInfoList = null;
			}
		}
		break;

	case MSG_GETTREASURELIST:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETTREASURELIST;
			
			mJobState = JOBSTATE_GETTINGTREASURELIST;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETTREASURELIST);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	case MSG_GETTREASURELISTEND:
		if (mJobState == JOBSTATE_GETTINGTREASURELIST) {
			mJobState = JOBSTATE_IDLE;
			
			opCode = OP_GETTREASURELIST;
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				break;
			}
			
			reason = STATE_CHANGE_REASON_OP_SUCCESS;
			
			mClient.onTreasureListFound(mTreasureList);
		}
		break;
		
	case MSG_INCTREASURE:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_INCTREASURE;
			
			mJobState = JOBSTATE_INCINGTREASURE;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_INCTREASURE);
			data.treasureName = (String)msg.obj;
			data.treasureCount = msg.arg1;
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	case MSG_INCTREASUREEND:
		if (mJobState == JOBSTATE_INCINGTREASURE) {
			mJobState = JOBSTATE_IDLE;
			
			opCode = OP_INCTREASURE;
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				break;
			}
			
			reason = STATE_CHANGE_REASON_OP_SUCCESS;
			mClient.onTreasureChange(mTreasureName, mTreasureCount);
		}
		break;
		
	case MSG_GETLOGVALUE:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETLOGVALUE;
			
			mJobState = JOBSTATE_GETTINGLOGVALUE;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETLOGVALUE);
			data.key = (String)msg.obj;
			data.value = msg.arg1;
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
			
	// Reports success regardless of arg1, since runTask returns 1 for this request.
	case MSG_GETLOGVALUEEND:
		if (mJobState == JOBSTATE_GETTINGLOGVALUE) {
			mJobState = JOBSTATE_IDLE;
			opCode = OP_GETLOGVALUE;
			
			reason = STATE_CHANGE_REASON_OP_SUCCESS;
			mClient.onLogValue(mLogKey, mLogValue, mLogResult);
		}
		break;
		
	case MSG_GETPLAYERDETAILS:
		if (mJobState == JOBSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETPLAYERDETAILS;
			
			mJobState = JOBSTATE_GETTINGPLAYERDETAILS;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETPLAYERDETAILS);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	case MSG_GETPLAYERDETAILSEND:
		if (mJobState == JOBSTATE_GETTINGPLAYERDETAILS) {	
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				mJobState = JOBSTATE_IDLE;
			} else {
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				mJobState = JOBSTATE_IDLE;
				mClient.onPlayerDetails(mPlayerDetails);
			}
			opCode = OP_GETPLAYERDETAILS;					
		}
		break;
	}
	
	if (mJobState != oldState)
		mClient.onStateChange(STATE_TYPE_JOB, oldState, mJobState, reason, opCode);
}

/**
 * Totals are per purchase: price 6 with buyNum 3 gives price 18, and 60 coins per unit gives 180
 * coins.
 */
private PayParams toPayParams(UOrder order) {
	String ext = order.getOrderTicket().getExtension();
	PayParams params = new PayParams();
	UProduct product = order.getProduct();
	UPayParams payParams = order.getPayParams();
	UOrderTicket orderTicket = order.getOrderTicket();
	params.setProductId(product.getProductID());
	params.setProductName(product.getProductName());
	params.setProductDesc(product.getProductDesc());
	params.setPrice(product.getPrice() * payParams.getBuyNum());
	params.setRatio(payParams.getRatio());
	params.setBuyNum(payParams.getBuyNum());
	params.setCoinNum(product.getCoins() * payParams.getBuyNum());
	params.setServerId(product.getServerID());
	params.setServerName(product.getServerName());
	params.setRoleId(product.getRoleID());
	params.setRoleName(product.getRoleName());
	params.setRoleLevel(product.getRoleLevel());
	// An extension that matches an http(s) URL pattern becomes the pay notify URL; any other text
	// goes into the extension field.
	if (ext != null) {
		if (SGRegUtil.regMatch("^\\s*https?://", ext, true) != null)
			params.setPayNotifyUrl(ext);
		else
			params.setExtension(ext);
	}
	params.setVip(payParams.getVip());
	params.setOrderID(orderTicket.getOrderID());
	params.setChannelProductID(product.getChannelProductID());
	params.setChannelProductName(product.getChannelProductName());
	
	return params;
}

/**
 * Ratio is integer coins per price unit, e.g. 100 coins at price 6 gives 16 with the remainder
 * dropped; a price of zero or less gives -1.
 */
private UPayParams buildPayParams(UProduct product, int buyNum)
{
	UPayParams payParams = new UPayParams();
	payParams.setProductID(product.getProductID());
	payParams.setBuyNum(buyNum);
	int coins = product.getCoins();
	int price = product.getPrice();
	if (price > 0) {
		payParams.setRatio(coins / price);
	} else {
		payParams.setRatio(-1);
	}
	payParams.setVip("");
	
	return payParams;
}

/**
 * The delivery reply is passed only for "delivered" orders; the order ID is null before a ticket
 * exists.
 */
private void notifyOrderState(UOrder order)
{
	String payResult = null;
	if ("delivered".equals(order.getState()))
		payResult = order.getDlvResult();
	mClient.onOrderStateChange(order.getProduct().getProductID(), order.getPayParams().getBuyNum(), order.getOrderTicket() != null ? order.getOrderTicket().getOrderID() : null, order.getState(), payResult);
}

/**
 * Runs the server notification on a new thread per call, ignores its result and leaves the pay
 * state unchanged.
 */
private void notifyOrderAccepted(final UOrder order)
{
	new Thread(new Runnable() {
		
		@Override
		public void run() {
			mGameServer.notifyOrderAccepted(order.getOrderTicket().getOrderID(), order.getProduct().getProductID(), order.getPayParams().getBuyNum());
		}
	}).start();
	
}

/**
 * Runs only while the user is in game and no job is active; otherwise the message is dropped.
 */
private void handlePayMessage(Message msg)
{
	if (mUsrState != USRSTATE_LOGINEDGAME || mJobState != JOBSTATE_IDLE)
		return;
	
	int oldState = mPayState;
	int reason = STATE_CHANGE_REASON_NONE;
	int opCode = OP_NONE;

	
	switch (msg.what) {
	case MSG_P_GETORDER:
		if (mPayState == PAYSTATE_IDLE) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETORDER;
			
			UPurchase purchase = (UPurchase)msg.obj;
			UOrder order = new UOrder();
			order.setProduct(purchase.product);
			order.setTreasure(purchase.treasure);
			order.setPayParams(buildPayParams(purchase.product, msg.arg1));
			order.setState("ordering");
			notifyOrderState(order);
			
			mPayState = PAYSTATE_GETTINGORDER;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETORDER, order);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	case MSG_P_GETORDEREND:
		if (mPayState == PAYSTATE_GETTINGORDER) {
			opCode = OP_GETORDER;
			
			UOrder order = (UOrder)msg.obj;
			
			// A ticket ID already present in mOrders is also treated as failure, so an order ID is
			// never stored twice by this path.
			if (msg.arg1 == 0 || (mOrders.get(order.getOrderTicket().getOrderID()) != null)) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				order.setState("failed");
				mPayState = PAYSTATE_IDLE;
			} else {				
				order.setState("ordered");
				mPayState = PAYSTATE_GOTORDER;
						
				mOrders.put(order.getOrderTicket().getOrderID(), order);
				mCurrentOrder = order;
				
				// A successful order chains straight into payment.
				SGAgent.this.sendMessage(MSG_P_PAY);
				
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
			}
			
			notifyOrderState(order);
		}
		break;
		
	case MSG_P_PAY:
		if (mPayState == PAYSTATE_GOTORDER) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_PAY;
			
			mCurrentOrder.setState("paying");
			notifyOrderState(mCurrentOrder);
			
			mPayState = PAYSTATE_PAYING;
			// The SDK pay call reports back through the listener with MSG_P_PAYEND.
			U8Pay.getInstance().pay(toPayParams(mCurrentOrder));
		
			
			// The tracked amount is unit price times quantity.
			mTracker.setMoneyNum(mCurrentOrder.getProduct().getPrice() * mCurrentOrder.getPayParams().getBuyNum());
			mTracker.submitOpType(TRACK_OP_TYPE_BUY);
			
		}
		break;
		
	// arg1 0 and -2 are failures and -1 a cancellation, all back to IDLE; any other value leaves
	// PAYING and starts polling.
	case MSG_P_PAYEND:
		if (mPayState == PAYSTATE_PAYING) {
			opCode = OP_PAY;
			
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				mCurrentOrder.setState("failed");
				mPayState = PAYSTATE_IDLE;
				mTracker.submitOpType(TRACK_OP_TYPE_BUY_FAIL);
			} else if (msg.arg1 == -1) {
				reason = STATE_CHANGE_REASON_OP_CANCELED;
				mCurrentOrder.setState("cancelled");
				mPayState = PAYSTATE_IDLE;
				mTracker.submitOpType(TRACK_OP_TYPE_BUY_CANCEL);
			} else if (msg.arg1 == -2) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				mCurrentOrder.setState("failed");
				mPayState = PAYSTATE_IDLE;
				mTracker.submitOpType(TRACK_OP_TYPE_BUY_FAIL);
			}
			
			// Polling restarts at round 0; with an empty interval list the order is marked
			// accepted, pay returns to IDLE and success is tracked at once.
			if (mPayState == PAYSTATE_PAYING) {
				boolean cont = checkOrderState(0);
				if (cont) {
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					mCurrentOrder.setState("accepted");
					mPayState = PAYSTATE_PAID;
					notifyOrderAccepted(mCurrentOrder);
				} else {
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					mCurrentOrder.setState("accepted");
					mPayState = PAYSTATE_IDLE;
					mTracker.submitOpType(TRACK_OP_TYPE_BUY_SUCC);
					notifyOrderAccepted(mCurrentOrder);
				}
			}			
			notifyOrderState(mCurrentOrder);
		}		
		break;
		
	// Each poll marks the order "confirming" and asks the server for its state.
	case MSG_P_GETORDERST:
		if (mPayState == PAYSTATE_PAID) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_GETORDERSTATE;
			
			mCurrentOrder.setState("confirming");
			notifyOrderState(mCurrentOrder);
			
			mPayState = PAYSTATE_GETTINGORDERSTATE;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_GETORDERSTATE, mCurrentOrder);
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;

	// "succeeded" chains to delivery, "failed" and "cheated" end the payment, "delivered" ends it
	// as success; any other reply, or a failed request, goes on to the next poll round.
	case MSG_P_GETORDERSTATEEND:
		{
			if (mPayState == PAYSTATE_GETTINGORDERSTATE) {
				opCode = OP_GETORDERSTATE;
				
				String getResult = mCurrentOrder.getGetResult();					
				if (msg.arg1 != 0 && getResult.equals("succeeded")) {
					logMessage("Order succeeded\n");
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					mCurrentOrder.setState("succeeded");
					mPayState = PAYSTATE_ORDERSUCCEEDED;
					SGAgent.this.sendMessage(MSG_P_DLVORDER);
				} else if (msg.arg1 != 0 && getResult.equals("failed")) {
					logMessage("Order failed\n");
					reason = STATE_CHANGE_REASON_OP_FAILURE;
					mCurrentOrder.setState("failed");
					mPayState = PAYSTATE_IDLE;
				} else if (msg.arg1 != 0 && getResult.equals("cheated")) {
					logMessage("Order was cheated (payment not enough)\n");
					reason = STATE_CHANGE_REASON_OP_FAILURE;
					mCurrentOrder.setState("cheated");
					mPayState = PAYSTATE_IDLE;
				} else if (msg.arg1 != 0 && getResult.equals("delivered")) {
					logMessage("Order was already delivered\n");
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					mCurrentOrder.setState("delivered");
					mPayState = PAYSTATE_IDLE;
				} else {
					logMessage("Order state is: " + getResult + "\n");
					reason = STATE_CHANGE_REASON_OP_SUCCESS;
					
					// When the rounds run out the order stays "accepted", which lets getOrderState
					// resume polling later.
					boolean cont = checkOrderState(-1);
					if (cont) {
						mCurrentOrder.setState("accepted");
						mPayState = PAYSTATE_PAID;
					} else {
						mCurrentOrder.setState("accepted");
						mPayState = PAYSTATE_IDLE;
					}
				}
				
				notifyOrderState(mCurrentOrder);
			}
		}
		break;
		
	case MSG_P_DLVORDER:
		if (mPayState == PAYSTATE_ORDERSUCCEEDED) {
			reason = STATE_CHANGE_REASON_OP;
			opCode = OP_DLVORDER;

			mCurrentOrder.setState("delivering");
			notifyOrderState(mCurrentOrder);
			
			mPayState = PAYSTATE_DLVINGORDER;
			
			GameServerTaskData data = new GameServerTaskData(GST_OP_DLVORDER, mCurrentOrder);
			data.treasureName = mCurrentOrder.getTreasure();
			GameServerTask task = new GameServerTask(data);
			task.execute();
		}
		break;
		
	// A failed delivery puts the order back to "succeeded", so getOrderState can retry delivery;
	// pay returns to IDLE either way.
	case MSG_P_DLVORDEREND:
		if (mPayState == PAYSTATE_DLVINGORDER) {
			opCode = OP_DLVORDER;
			
			if (msg.arg1 == 0) {
				reason = STATE_CHANGE_REASON_OP_FAILURE;
				mCurrentOrder.setState("succeeded");
			} else {
				reason = STATE_CHANGE_REASON_OP_SUCCESS;
				mCurrentOrder.setState("delivered");
			}
			
			mPayState = PAYSTATE_IDLE;
			
			notifyOrderState(mCurrentOrder);
		}
		break;	
	}
	
	if (mPayState != oldState)
		mClient.onStateChange(STATE_TYPE_PAY, oldState, mPayState, reason, opCode);
}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Integer division drops the last three digits; e.g. 3005 / 1000 * 1000 is 3000 and
			// goes to handlePayMessage, while codes 0 to 5 give 0.
			switch (msg.what / 1000 * 1000) {
			case MSG_LOGMESSAGE:
				handleOpMessage(msg);
				break;
				
			case MSG_GETPRODUCTS:
				handleJobMessage(msg);
				break;
				
			case MSG_P_GETORDER:
				handlePayMessage(msg);
				break;
				
			case MSG_LOGIN:
				handleUsrStateMessage(msg);
				break;
			}
		}
	}
	

	/**
	 * Enables client logging; onCreate sets it by looking up a declared field named g on this
	 * class by reflection.
	 */
	private boolean g;
	private Activity mActivity;
	private SGClient mClient;
	private IU8SDKListener mSDKListener;
	/**
	 * Created in onCreate with the no-argument Handler constructor, so it runs on the looper of
	 * the thread that called onCreate.
	 */
	private MainHandler mHandler;
	private boolean mRepackaged;
	/**
	 * Guarded by its own monitor; shared by enqueueBgJob and the worker thread.
	 */
	private List<BgJob> mBgJobQueue;
	
	/**
	 * The three machines; each handler only acts when the other two are in the states it requires.
	 */
	private int mUsrState;
	private int mJobState;	
	private int mPayState;

	private UTracker mTracker;
		
	private IExt.MethodCallback mMethodCallback;
	private Map<String, String> mChannelConfigs;
	
	private String mAuthServerHost;
	private String mChannelServerHost;
	private String mGameServerClassName;
	private String mStartupParams;
	private SGGameServerInterface mGameServer;
	private Map<String, String> mGameServerParams;
	
	/**
	 * Index of the next entry in orderStateIntervals to use.
	 */
	private int mOrderStateCheckRound;
	private boolean mGameStarted;
	private String mLoginExtension;
	private String mRecoverToken;
	private USession mSession;
	private UAccount mAccount;
	private String mPlayerDetails;
	
	/**
	 * Filter of the last product fetch; matched by the product cache check.
	 */
	private String mProductFilter;
	private boolean mSortProducts;
	private List<UProduct> mProducts;
	/**
	 * Next product for wantProduct; set to the list size when all products were pushed.
	 */
	private int mProductIndex;
	
	/**
	 * Orders by order ID, filled by successful getOrder and by order-list retrieval; read by
	 * getOrderState and getProductByOrderID.
	 */
	private HashMap<String, UOrder> mOrders;
	/**
	 * The order being paid, polled or delivered; set when getOrder succeeds or when getOrderState
	 * resumes an order.
	 */
	private UOrder mCurrentOrder;
	private String mOrderInfoFilter;
	private List<UOrder> mOrderInfoList;
	private int mOrderInfoIndex;
	
	/**
	 * Results copied from GameServerTaskData in onTaskResult for the END handlers to pass on.
	 */
	private String[] mTreasureList;
	private String mTreasureName;
	private int mTreasureCount;
	private String mLogKey;
	private int mLogValue;
	private String mLogResult;
	private String mLogoutResult;
	
	private void logVisual(String s, String ps)
	{
		if (g) {
			mClient.onLog(s, ps);
		}
	}
	
	/**
	 * Four call forms chosen by runExtMethod by whether a cookie and arguments are present; the
	 * cookie forms pass mMethodCallback so async results reach onExtMethodNotification.
	 */
	private String callExtMethodSimple(String name)
	{
		return U8Ext.getInstance().callMethod(name);
	}
	
	private String callExtMethod(String name, String cookie)
	{
		return U8Ext.getInstance().callMethod(name, mMethodCallback, cookie);
	}
	
	private String callExtMethodWithArgs(String name, String cookie, String... args)
	{
		return U8Ext.getInstance().callMethod(name, mMethodCallback, cookie, args);
	}
	
	private String callExtMethodVarArgs(String name, String... args)
	{
		return U8Ext.getInstance().callMethod(name, args);
	}
	
	private int getExtMethodProps(String name)
	{
		return U8Ext.getInstance().getMethodProps(name);
	}
	
	private String[] getSortedExtMethods()
	{
		String[] methods = U8Ext.getInstance().getAllMethods();
		
		for (int i = 0; i < methods.length; i++)
		{
			// Entries are "name=props"; '!' sorts below digits and letters while '=' sorts above
			// digits, so after swapping "get!1" sorts before "get2!1" and shorter names come
			// first.
			methods[i] = methods[i].replace('=', '!');
		}
		
		Arrays.sort(methods, 0, methods.length);
		
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = methods[i].replace('!', '=');
		}
		
		return methods;
	}
	
	/*---------------------------------
  -		 公开函数
 ---------------------------------*/
	
	public void wantProduct()
	{
		// Pulls the next product when onProductBegin returned false; the answer comes later
		// through onProductFound.
		sendMessage(MainHandler.MSG_ONPRODUCTFOUND);
	}
	
	/**
	 * Pulls the next order when onOrderInfoBegin returned false; the answer comes later through
	 * onOrderInfoFound.
	 */
	public void wantOrderInfo()
	{
		sendMessage(MainHandler.MSG_ONORDERINFOFOUND);
	}
	
	public void restoreServerSuite()
	{
		// Reapplies the stored hosts, class and params; hosts and class are stored only when they
		// were non-empty, so an empty one was never overwritten.
		setServerSuite(mAuthServerHost, mChannelServerHost, mGameServerClassName, mStartupParams);
	}
	
	public int getJobState()
	{
		return mJobState;
	}
	
	public UAccount getAccount() 
	{
		return mAccount;
	}
	
	public UProduct getProductByOrderID(String orderID)
	{
		UProduct ret = null;
		
		// Orders are looked up only while the user is in game; otherwise null.
		if (mUsrState == USRSTATE_LOGINEDGAME) {
			UOrder order = mOrders.get(orderID);
			if (order != null) {
				ret = order.getProduct();
			}
		}
		
		return ret;
	}
	
	public Map<String, String> getChannelConfigs() 
	{
		return mChannelConfigs;
	}
	
	public SGGameServerInterface getGameServer() 
	{
		return mGameServer;
	}

	public int getPayState() {
		return mPayState;
	}

	/* 设置游戏服务器接口 */
	public void setGameServer(SGGameServerInterface gameServer, Map<String, String>params) {
		// Login refuses to start until a game server is set; the params map is handed to the
		// server's init at game login.
		mGameServer = gameServer;
		mGameServerParams = params;
	}

	/**
	 * 根据状态，返回状态名字，例如，STATE_TYPE_USR、USRSTATE_IDLE 等
	 */
	public String getStateName(int type, int state) {
		// An unknown type or a state outside its table, including the -1 error states, gives
		// "error".
		String s[] = null;
		
		switch (type) {
			case STATE_TYPE_USR:
				s = USR_STATE_NAMES;
				break;
				
			case STATE_TYPE_JOB:
				s = JOB_STATE_NAMES;
				break;
				
			case STATE_TYPE_PAY:
				s = PAY_STATE_NAMES;
				break;
		}
		
		if (s == null || state < 0 || state >= s.length)
			return "error";
		else 
			return s[state];
	}
	
	public String getStateTypeName(int type)
	{
		// Short tag for a state type; other values give "unknown".
		String name = "unknown";
		switch (type) {
		case STATE_TYPE_USR:
			name = "usr";
			break;
		case STATE_TYPE_JOB:
			name = "job";
			break;
		case STATE_TYPE_PAY:
			name = "pay";
			break;
		}
		
		return name;
	}
	
	public String getStateChangeReasonName(int reason)
	{
		// Indexed by reason code; out-of-range values give "unknown".
		return (reason < 0 || reason >= STATE_CHANGE_REASON_NAMES.length) ? "unknown" : STATE_CHANGE_REASON_NAMES[reason];
	}
	
	/**
	 * 根据操作码，返回操作名字，例如，OP_INIT、OP_LOGIN等。
	 */
	public String getOpName(int opCode)
	{
		return (opCode < 0 || opCode >= OP_NAMES.length) ? "unknown" : OP_NAMES[opCode];
	}
	
	/**
	 * 创建随机字符串
	 */
	public String createRandomString(int num)
	{
		// Each character is drawn uniformly by SecureRandom from the 36-character table; zero or
		// negative num gives an empty string.
		int l = charTable.length();
		StringBuilder sb = new StringBuilder(Math.max(num, 0));
		
		while (num-- > 0) {
			sb.append(charTable.charAt(random.nextInt(l)));
		}
		
		return sb.toString();
	}
	
	public String getDeviceID()
	{
		return SGUtil.getInstance().getDeviceID();
	}
	
	public String getApkVersionName()
	{
		return SGUtil.getInstance().getApkVersionName();
	}
	
	public int getApkVersionCode()
	{
		return SGUtil.getInstance().getApkVersionCode();
	}
	
	public int getAppID() {
		return SGUtil.getInstance().getAppID();
	}
	
	public String getAppKey() {
		return SGUtil.getInstance().getAppKey();
	}
	
	public Map<String, String> getLoginExtensionMap() {
		String extension;
		
		// Empty map when there is no session or it has no login extension.
		if (mSession != null) {
			extension = mSession.getLoginExtension();
			if (extension != null)
				return U8User.getInstance().loginResultToMap(extension);
		}
		
		return new HashMap<String, String>();
	}
	
	public int getChannelID() {
		return SGUtil.getInstance().getCurrChannel();
	}
	
	public String getChannelName() {
		// The cookie is dropped by runExtMethod if the method is not async; a result without the
		// "*s" tag gives "?".
		String r = runExtMethod("getChannelName", "getChannelName");
		return (r.startsWith(EXTMETHOD_RET_PREFIX_STRING)) ? r.substring(EXTMETHOD_RET_PREFIX_STRING.length()) : "?";
	}
	
	public String getUserPluginClassName() {
		// Reads the same private plugin field as checkRepackaged and returns its class name, or
		// "uknown" when reflection fails.
		String cls = "uknown";
		try {
			U8User inst = U8User.getInstance();
			
			Field userPlugin = inst.getClass().getDeclaredField("userPlugin");
			userPlugin.setAccessible(true);
			Object o = userPlugin.get(inst);
			
			cls = o.getClass().getName();
			
			userPlugin.setAccessible(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return cls;
	}
	
	public boolean isRepackaged() {
		return mRepackaged;
	}
	
	public USession getSession() {
		return mSession;
	}
	
/*--------------------------------------
  下列函数，用于通知SGAgent执行对应的操作。调用这些函数，只会发出一个中间消息。
  操作的实际完成，需要等到后台任务完成，并且消息处理方法处理完时。
  返回值只表示当前状态可以接受该操作。
--------------------------------------*/
	
	public String runExtMethod(String cookie, String cmdline)
	{
		// Three forms: "?" lists every method signature, "?name" gives one signature, anything
		// else calls a method; e.g. pay 3 "big gem" calls pay with args "3" and "big gem".
		String result;
		
		// Only a leading '?' with an optional word selects the listing branch.
		final Matcher m = SGRegUtil.regMatch("^\\s*\\?(\\w*)", cmdline);
		if (m == null) {
			List<String> args = new ArrayList<String>();
			String rest = cmdline;
			// Group 1 is one token made of adjacent bare runs and double-quoted runs with
			// backslash escapes; group 4 is the text left after it.
			final Pattern p = Pattern.compile("^\\s*((\\\"(\\\\.|[^\\\"])*\\\"|[^\\s\\\"]+)+)(.*)");
			while (rest.length() > 0) {
				Matcher out = p.matcher(rest);
				if (out.find()) {
					args.add(unescapeArg(out.group(1)));
					rest = out.group(4);
				} else {
					// Stops at trailing whitespace or at text that cannot start a token, such as
					// an unterminated quote.
					break;
				}
			}
			
			int argc = args.size();
			if (argc <= 0)
			{
				return EXTMETHOD_RET_PREFIX_EMPTY_CMDLINE;
			}

			String key = args.get(0);
			// The first token is the method name; a negative props value means the SDK does not
			// know it.
			int props = getExtMethodProps(key);
			if (props < 0)
			{
				return EXTMETHOD_RET_PREFIX_BAD_CMD;
			}
			
			// Login-only methods need the game login, and non-login methods need the user sitting
			// at INITIALIZED.
			if ((props & EXT_PROP_LOGIN) != 0 && mUsrState != USRSTATE_LOGINEDGAME)
			{
				return EXTMETHOD_RET_PREFIX_LOGIN;
			}
			
			if ((props & EXT_PROP_NONLOGIN) != 0 && mUsrState != USRSTATE_INITIALIZED)
			{
				return EXTMETHOD_RET_PREFIX_NONLOGIN;
			}
			
			// Async methods need a cookie; for other methods any cookie is dropped so the result
			// gets a '*' tag.
			if ((props & EXT_PROP_ASYNC) != 0 && cookie == null)
			{
				return EXTMETHOD_RET_PREFIX_NO_COOKIE;
			}
			else if ((props & EXT_PROP_ASYNC) == 0)
			{
				cookie = null;
			}
			
			String methodArgs[] = null;
			// argc now counts only the arguments after the method name.
			if (--argc > 0)
			{
				methodArgs = new String[argc];
				for (int i = 0; i < argc; i++)
				{
					methodArgs[i] = args.get(i + 1);
				}
			}
			
			if (cookie == null)
			{
				if (methodArgs == null)
				{
					result = callExtMethodSimple(key);
				}
				else
				{
					result = callExtMethodVarArgs(key, methodArgs);
				}
			}
			else
			{
				if (methodArgs == null)
				{
					result = callExtMethod(key, cookie);
				}
				else
				{
					result = callExtMethodWithArgs(key, cookie, methodArgs);
				}
			}
			
			// VOID methods report only the tag; a null result gets the null tag; anything else is
			// prefixed with the string tag.
			if ((props & EXT_PROP_VOID) != 0)
			{
				result = cookie == null ? EXTMETHOD_RET_PREFIX_VOID : EXTMETHOD_RET_PREFIX_VOID_ASYNC;
			}
			else if (result == null)
			{
				result = cookie == null ? EXTMETHOD_RET_PREFIX_NULL : EXTMETHOD_RET_PREFIX_NULL_ASYNC;
			}
			else
			{
				if (cookie == null)
				{
					result = EXTMETHOD_RET_PREFIX_STRING + result;
				}
				else
				{
					result = EXTMETHOD_RET_PREFIX_STRING_ASYNC + result;
				}
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(EXTMETHOD_RET_PREFIX_STRING);
			// An empty name after '?' lists every method, one signature per line.
			if (m.group(1).equals("")) {
				String methods[] = getSortedExtMethods();
				for (int i = 0; i < methods.length; i++) {
					sb.append(buildMethodSignature(methods[i], -1));
					sb.append('\n');
				}
			} else {
				String key = m.group(1);
				int props = getExtMethodProps(m.group(1));
				// An unknown name yields just the "*s" tag.
				if (props >= 0) {
					sb.append(buildMethodSignature(key, props));
				}
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	/**
	 * 初始化
	 */
	public void onCreate(Activity act, SGClient client) 
	{
		// g becomes true whenever this class declares a field named g; otherwise logging stays
		// off.
		try {
			g = false;
			Field f = SGAgent.class.getDeclaredField("g");
			if (f != null)
				g = true;
		} catch (NoSuchFieldException e) {
		}
		
		mActivity = act;
		mClient = client;
		
		mTracker = new UTracker();
		
		mHandler = new MainHandler();
		mOrders = new HashMap<String, UOrder>();
		mUsrState = USRSTATE_INITIALIZING;
		mJobState = JOBSTATE_IDLE;
		mPayState = PAYSTATE_IDLE;
		mGameStarted = false;
		
		// Reports IDLE to INITIALIZING now; INITIALIZED arrives later through the SDK's init
		// result code 1.
		mClient.onStateChange(STATE_TYPE_USR, USRSTATE_IDLE, mUsrState, STATE_CHANGE_REASON_OP, OP_INIT);
		
		mOrderStateCheckRound = 0;
				
		mSDKListener = new U8SDKListenerImpl();
		
		mMethodCallback = new IExt.MethodCallback() {
			
			@Override
			public void callback(final String name, final int code, final String msg) {
				if (mClient != null)
					mClient.onExtMethodNotification(name, code, msg);
			}
		};
		
		// The listener is set before init so the init result can reach it.
		SGUtil.getInstance().setSDKListener(mSDKListener);
		SGUtil.getInstance().init(mActivity);
		
		// Checked after SDK init, when the user plugin has been set up.
		mRepackaged = checkRepackaged();
		
		mGameServer = null;
		mGameServerParams = null;
	
		mChannelConfigs = SGUtil.getInstance().getSDKParams().getChannelConfigs();
			
		SGUtil.getInstance().onCreate();
		
		// SDK HTTP goes through SGHttp with all cookies accepted; its background request queue is
		// shut down in onDestroy.
		U8HttpUtils.setHttpClient(SGHttp.getInstance());
		SGHttp.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		SGHttp.startupBgReqQueue();		
		
		SGUtil.getInstance().setVisualLogger(visualLogger);
		
		// Starts the log worker; onDestroy stops it with an exit job.
		startBgThread();
	}
	
	public boolean login() {
		boolean ret = false;
		
		// Only accepted at INITIALIZED; the return value means the request was posted, not that
		// login succeeded.
		if (mUsrState == USRSTATE_INITIALIZED) {
			sendMessageWithObj(MainHandler.MSG_LOGIN, null);
			ret = true;
		}
		return ret;
	}
	
	public boolean recover(String recoverToken) {
		boolean ret = false;
		
		// Same as login but needs a non-blank recover token.
		if (mUsrState == USRSTATE_INITIALIZED && recoverToken != null && !recoverToken.trim().isEmpty()) {
			sendMessageWithObj(MainHandler.MSG_LOGIN, recoverToken);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean setServerSuite(String authHost, String channelHost, String gameServerClass, String startupParams)
	{
		boolean ret = false;
		
		// Only before channel login (IDLE, INITIALIZING or INITIALIZED); returns false otherwise.
		if (mUsrState != USRSTATE_INITIALIZED && mUsrState != USRSTATE_INITIALIZING && mUsrState != USRSTATE_IDLE)
			return ret;
		
		// The startup params form an "&"-separated query; "location" is read from it here.
		Map<String, String> params = SGMiscUtil.convertQueryToMap(startupParams,  "&");
		try {
			String location = params.get("location");
			Field f = U8SDK.class.getDeclaredField("developInfo");
			f.setAccessible(true);
			SDKParams sdkParams = (SDKParams)f.get(SGUtil.getInstance());
			if (authHost != null && !authHost.trim().isEmpty()) {
				String url = sdkParams.getString("U8_AUTH_URL");
				if (url != null)
					sdkParams.put("U8_AUTH_URL", url.replaceFirst("://[^:/]+", "://" + authHost));
				url = sdkParams.getString("U8_ANALYTICS_URL");
				if (url != null)
					sdkParams.put("U8_ANALYTICS_URL", url.replaceFirst("://[^:/]+", "://" + authHost));
				mAuthServerHost = authHost;
			}
			
			if (channelHost != null && !channelHost.trim().isEmpty()) {
				sdkParams.put("U8_CHANNEL_SERVER_HOST", channelHost);
				mChannelServerHost = channelHost;
			}
			
			if (location != null && !location.trim().isEmpty()) {
				sdkParams.put("U8_LOCATION", location);
			}
			
			U8User.getInstance().updateParams();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// The class must have a no-argument constructor; success empties the product list,
		// installs the server with the params, and is the only path that returns true.
		if (gameServerClass != null && !gameServerClass.trim().isEmpty()) {
			try {
				Class<?> cls = Class.forName(gameServerClass);
				SGGameServerInterface gs = (SGGameServerInterface)cls.getDeclaredConstructor().newInstance();
				clearProducts();
				setGameServer(gs, params);
			
				mGameServerClassName = gameServerClass;
				
				ret = true;	
			}
			catch (Exception e) {
				ret = false;
				e.printStackTrace();
			}
		}
		
		// Stored even when the server class failed, so restoreServerSuite reuses these params.
		mStartupParams = startupParams;
		
		return ret;
	}
	
	public boolean setStartupParams(String params)
	{
		// The server class comes from the "gameServerClass" entry; hosts stay unchanged.
		Map<String, String> p = SGMiscUtil.convertQueryToMap(params, "&");
		String gameServerClass = p.get("gameServerClass");
		
		return setServerSuite(null, null, gameServerClass, params);
	}
	
	public String getServerHost()
	{
		String host = null;
		
		// Host part of the SDK auth URL, or null when there is no URL or no host.
		String configURL = SGUtil.getInstance().getAuthURL();
		if (configURL != null) {
			Matcher m = SGRegUtil.regMatch("://([^:/]+)", configURL);
			if (m != null) {
				host = m.group(1);
			}
		}
		
		return host;
	}
	
	public boolean startGame()
	{
		boolean ret = false;
		
		// Like the other job requests, accepted only when in game with no job running; true means
		// only that the request was posted.
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessage(MainHandler.MSG_STARTGAME);				
			ret = true;	
		}
		
		return ret;
	}
	
	public boolean stopGame()
	{
		boolean ret = false;
		
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessage(MainHandler.MSG_STOPGAME);				
			ret = true;				
		}
		
		return ret;
	}
	
	public void clearProducts()
	{
		// Also tells the client the list is empty through an empty begin/end pair.
		mProducts = null;
		mProductIndex = 0;
		mClient.onProductBegin(0);
		mClient.onProductEnd();
	}
	
	public boolean getProducts(String filter, boolean sort)
	{
		boolean ret = false;
		
		// The sort flag travels in arg1 and is used only when the list is fetched from the server.
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessageWithObjArg(MainHandler.MSG_GETPRODUCTS, filter, sort ? 1 : 0);
			ret = true;
		}
		
		return ret;
	}
	
	public int getUsrState() 		
	{
		return mUsrState;
	}
	
	public boolean getOrderInfoList(String filter)
	{
		boolean ret = false;
		
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessageWithObj(MainHandler.MSG_GETORDERINFOLIST, filter);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean getOrderState(String orderId)
	{
		boolean ret = false;
		
		// Resumes a stored order from its last local state; other states, unknown IDs or an active
		// payment return false.
		if (mPayState == PAYSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			UOrder order = mOrders.get(orderId);
			if (order != null) {
				String state = order.getState();
				if (state != null) {
					// The pay state is set here directly because the poll handler acts only from
					// PAID; the poll starts at once and continues from the current round.
					if (state.equals("accepted")) {
						mCurrentOrder = order;
						mPayState = PAYSTATE_PAID;
						mClient.onStateChange(STATE_TYPE_PAY, PAYSTATE_IDLE, PAYSTATE_PAID, STATE_CHANGE_REASON_OP, OP_GETORDERSTATE);
						sendMessage(MainHandler.MSG_P_GETORDERST);
						ret = true;
					} else if (state.equals("succeeded")) {
						mCurrentOrder = order;
						mPayState = PAYSTATE_ORDERSUCCEEDED;
						mClient.onStateChange(STATE_TYPE_PAY, PAYSTATE_IDLE, PAYSTATE_ORDERSUCCEEDED, STATE_CHANGE_REASON_OP, OP_DLVORDER);
						sendMessage(MainHandler.MSG_P_DLVORDER);
						ret = true;
					} else if (state.equals("failed") || state.equals("cheated") || state.equals("delivered")) { 
						sendMessageWithObj(MainHandler.MSG_NOTIFYORDERSTATE, order);
						ret = true;
					}
				}
			}
		}
		
		return ret;
	}
	
	public boolean getTreasureList()
	{
		boolean ret = false;
		
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessage(MainHandler.MSG_GETTREASURELIST);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean incTreasure(String treasure, int num)
	{
		boolean ret = false;
		
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessageWithObjArg(MainHandler.MSG_INCTREASURE, treasure, num);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean getLogValue(String key, int num)
	{
		boolean ret = false;
	
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessageWithObjArg(MainHandler.MSG_GETLOGVALUE, key, num);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean getPlayerDetails()
	{
		boolean ret = false;
	
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessageWithObj(MainHandler.MSG_GETPLAYERDETAILS, null);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean log(char severity, String tag, int code, String message)
	{
		boolean ret = false;
		
		// Log lines are accepted only in game with no job running.
		if (mJobState == JOBSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME) {
			String args[] = {String.valueOf(severity), tag, "" + code, message, "false"};
			// Returns false when the worker queue already holds 4096 jobs.
			ret = enqueueBgJob(BGOP_LOG, args);
		}
		
		return ret;
	}
	
	public boolean isLogoutSupported()
	{
		// Asks the SDK user plugin whether it supports "logout".
		return U8User.getInstance().isSupport("logout");
	}
	
	public boolean logout()
	{
		boolean ret = false;
		
		// Starts game-server logout; success there chains into channel logout.
		if (mUsrState == USRSTATE_LOGINEDGAME) {
			sendMessage(MainHandler.MSG_LOGOUTGAME);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean buyProduct(String productID, int buyNum, String treasure) {
		boolean ret = false;
		
		// The product must be in the currently loaded list.
		if (mPayState == PAYSTATE_IDLE && mUsrState == USRSTATE_LOGINEDGAME && mProducts != null) {
			for (int i = 0; i < mProducts.size(); i++) {
				UProduct item = mProducts.get(i);
				if (item.getProductID().equals(productID)) {
					UPurchase purchase = new UPurchase();
					purchase.product = item;
					purchase.treasure = treasure;
					// A purchase request still waiting in the queue is replaced by this one.
					mHandler.removeMessages(MainHandler.MSG_P_GETORDER);
					sendMessageWithObjArg(MainHandler.MSG_P_GETORDER, purchase, buyNum);
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	public void onBackPressed() {
		SGUtil.getInstance().onBackPressed();
	}
	
	public void exit() {
		// Only in a settled user state with no job or payment active; otherwise the call does
		// nothing.
		if ((mUsrState == USRSTATE_IDLE || mUsrState == USRSTATE_INITIALIZED || mUsrState == USRSTATE_LOGINEDGAME || mUsrState == USRSTATE_ERROR) && mJobState == JOBSTATE_IDLE && mPayState == PAYSTATE_IDLE) {
			if (mUsrState == USRSTATE_ERROR) {
				mActivity.finish();
			} else {
				// The SDK exit is used only for a repackaged build whose plugin supports "exit".
				if (mRepackaged && U8User.getInstance().isSupport("exit")) {
					U8User.getInstance().exit();
				} else {
					mActivity.finish();
				}
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SGUtil.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, leaving key handling to the caller.
		return false;
	}
	
	public void onNewIntent(Intent intent) {
		SGUtil.getInstance().onNewIntent(intent);
	}
	
	public void setOrderStateCheckingIntervals(int[] intervals)
	{
		// The array is copied; null gives no poll rounds, so a successful payment goes straight to
		// "accepted" and IDLE.
		if (intervals == null)
			orderStateIntervals = new int[0];
		else {
			orderStateIntervals = new int[intervals.length];
			for (int i = 0; i < intervals.length; i++) {
				orderStateIntervals[i] = intervals[i];
			}
		}
	}
	
	
	public void onPause() {
		SGUtil.getInstance().onPause();
	}
	
	public void onRestart() {
		SGUtil.getInstance().onRestart();
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SGUtil.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
	}
	
	public void onResume() {
		SGUtil.getInstance().onResume();
	}
	
	public void onStart() {
		SGUtil.getInstance().onStart();
	}
	
	public void onStop() {
		SGUtil.getInstance().onStop();
	}
	
	public void onDestroy() {
		
		// Posts a null log message before the visual logger is removed.
		clearVisualLog();
		
		SGHttp.shutdownBgReqQueue();
		// Pending log jobs are dropped and the worker stops after its current job.
		enqueueBgJob(BGOP_EXIT, null);
		
		// Exit is tracked only when the user was still in game.
		if (mUsrState == USRSTATE_LOGINEDGAME) {
			mTracker.setMoneyNum(0);
			mTracker.submitOpType(TRACK_OP_TYPE_EXIT);
		}
		
		SGUtil.getInstance().setVisualLogger(null);
		SGUtil.getInstance().onDestroy();
	}
}
