/*
 * Sends HTTP GET and POST requests through one shared instance. Its CookieManager is installed as
 * the JVM-wide default handler, so cookies carry across requests. httpGet appends URL-encoded
 * params to the query string, and the httpPost variants encode the body. Both end in request,
 * which logs any non-2xx status or exception through SGUtil.logEx. queueBgReq accepts work only
 * between startupBgReqQueue and shutdownBgReqQueue. Each queued Runnable makes its request and
 * discards the body. Shutdown posts the STOP marker, which ends the worker's loop.
 */
package com.sg.calnovan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HTTP(S) client on HttpURLConnection. Every request returns the response body, or null on any
 * failure. The background queue sends its requests in order on one worker thread.
 */
public class SGHttp
{
	/**
	 * In milliseconds, applied separately as the connect timeout and as the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * A marker compared by identity in the worker loop. Its run is empty because the loop stops on
	 * it instead of running it.
	 */
	private static final Runnable STOP = new Runnable() {
		
		@Override
		public void run() {
		}
	};
	
	private static SGHttp sInstance;
	/**
	 * Null while no queue is running. The worker holds its own reference, so clearing this field
	 * does not stop the worker; only STOP does.
	 */
	private static BlockingQueue<Runnable> sBgReqQueue;
	
	private CookieManager mCookieManager;
	
	private SGHttp()
	{
		mCookieManager = new CookieManager();
		// Replaces the process-wide default handler, so from the first getInstance on,
		// HttpURLConnection stores and sends cookies for every connection.
		CookieHandler.setDefault(mCookieManager);
	}
	
	public static synchronized SGHttp getInstance()
	{
		if (sInstance == null)
			sInstance = new SGHttp();
		return sInstance;
	}
	
	public void setCookiePolicy(CookiePolicy policy)
	{
		mCookieManager.setCookiePolicy(policy);
	}
	
	/**
	 * Joins the entries as key=value with '&', each UTF-8 form-encoded, in the map's iteration
	 * order. A null value becomes empty: {a="x y", b=null} gives a=x+y&b=. An empty map gives "".
	 */
	private static String encodeParams(Map<String, String> params) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=');
			sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "utf-8"));
		}
		return sb.toString();
	}
	
	/**
	 * A null body makes a GET. The cookie, when not null, is sent as the Cookie header, and each
	 * entry of headers as a header of its own.
	 */
	private String request(String url, String contentType, byte[] body, String cookie, Map<String, String> headers)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet())
					conn.setRequestProperty(e.getKey(), e.getValue());
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			
			// Any status outside 200–299 fails. For example, 204 returns "" and 404 returns null
			// after logging.
			if (conn.getResponseCode() / 100 != 2) {
				SGUtil.getInstance().logEx("SGHttp", url + " answered " + conn.getResponseCode());
				return null;
			}
			
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return bos.toString("utf-8");
		} catch (Exception e) {
			SGUtil.getInstance().logEx("SGHttp", url + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (conn != null)
				conn.disconnect();
		}
	}
	
	public String httpGet(String url, Map<String, String> params, String cookie, Map<String, String> headers)
	{
		try {
			if (params != null && !params.isEmpty())
				url += (url.indexOf('?') < 0 ? "?" : "&") + encodeParams(params);
		} catch (Exception e) {
			return null;
		}
		return request(url, null, null, cookie, headers);
	}
	
	public String httpPost(String url, Map<String, String> params, String cookie, Map<String, String> headers)
	{
		try {
			// Form posts use UTF-8 both for percent-encoding and for the body bytes. A null params
			// map throws in encodeParams and yields null here.
			return httpPost(url, "application/x-www-form-urlencoded", encodeParams(params), "utf-8", cookie, headers);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String httpPost(String url, String contentType, String body, String charset, String cookie, Map<String, String> headers)
	{
		try {
			// An unknown charset or a null body throws here and yields null without reaching
			// request.
			return request(url, contentType + "; charset=" + charset, body.getBytes(charset), cookie, headers);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static synchronized void startupBgReqQueue()
	{
		// Starting again while a queue exists does nothing. After a shutdown, a new queue and
		// worker are made even if the old worker is still draining.
		if (sBgReqQueue != null)
			return;
		
		// The worker captures this local, not the static field, so it keeps draining its own queue
		// after shutdown clears the field.
		final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		sBgReqQueue = queue;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Runnable req;
					// Runs requests one at a time in the order they were queued. An interrupt ends
					// the loop and drops whatever is still queued.
					while ((req = queue.take()) != STOP)
						req.run();
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}
	
	/**
	 * Requests queued before this are still sent; later ones are refused.
	 */
	public static synchronized void shutdownBgReqQueue()
	{
		if (sBgReqQueue != null) {
			// add on an unbounded LinkedBlockingQueue does not fail, so STOP lands behind every
			// request queued earlier.
			sBgReqQueue.add(STOP);
			sBgReqQueue = null;
		}
	}
	
	private static synchronized boolean queueBgReq(Runnable req)
	{
		// Returns false when no queue is running. It locks the same class as startup and shutdown,
		// so no request can be queued behind STOP.
		return sBgReqQueue != null && sBgReqQueue.offer(req);
	}
	
	public static boolean queueBgReq(final String url, final Map<String, String> params, final boolean post)
	{
		// True means only that the request was queued; its response is discarded.
		return queueBgReq(new Runnable() {
			
			@Override
			public void run() {
				if (post)
					getInstance().httpPost(url, params, null, null);
				else
					getInstance().httpGet(url, params, null, null);
			}
		});
	}
	
	public static boolean queueBgReq(final String url, final String contentType, final String body, final String charset)
	{
		return queueBgReq(new Runnable() {
			
			@Override
			public void run() {
				getInstance().httpPost(url, contentType, body, charset, null, null);
			}
		});
	}
}
