/*
 * Sends HTTP requests through Volley and passes each reply or error to a caller's callback.
 * getIntance must run before any task is added, because it stores the activity and builds the
 * request queue that addTask and addPostJsonTask use. addPostTask and addGetTask log their input
 * and hand off to addTask, which puts POST parameters in the form body and appends GET parameters
 * to the query string. addPostJsonTask sends the map as a JSON body instead and receives a JSON
 * object.
 */
package com.nortalio.sdk.http;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nortalio.sdk.callback.IGBNetCallback;
import com.nortalio.sdk.callback.IGBNetJsonCallback;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.util.DevicesInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class GBInternetEngine {

	/**
	 * Single shared instance; the activity and request queue are static, so they belong to the
	 * class rather than to this object.
	 */
	private static GBInternetEngine intance;
	private IGBNetCallback callback;
	private static RequestQueue mRequestQueue;
	private static Activity mActivity;

	private GBInternetEngine() {

	}

	/**
	 * Each call stores the given activity and builds a new request queue from it, replacing the
	 * earlier queue even when the instance already exists.
	 */
	public static synchronized GBInternetEngine getIntance(Activity context) {
		if (intance == null) {
			intance = new GBInternetEngine();
		}
		mActivity = context;
		mRequestQueue = Volley.newRequestQueue(mActivity);
		return intance;
	}

	/**
	 * Builds a string request, sets its timeout and queues it, and the listeners below pass the
	 * result to the callback. If the network is down, the URL is null, or a POST has null params,
	 * it returns without queuing and the callback is never called.
	 */
	private void addTask(int requestType, String url, final Map<String, String> params,
						 final IGBNetCallback callback) {
		Log.d("CH_log", "addTask");
		boolean isNetWorkConnect = DevicesInfo.getInstance(mActivity).isNetworkConnected(mActivity);
		if (!isNetWorkConnect || url == null) {
			return;
		}
		StringRequest stringRequest = null;

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				GBLog.i("response:" + response);
				callback.onResponse(response);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				GBLog.i("返回异常");
				callback.onError(error);
			}
		};

		if (requestType == Request.Method.POST) {
			if (params == null) {
				return;
			}

			// 创建Volley请求对象
			stringRequest = new StringRequest(requestType, url, listener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					if (params != null) {
						return params;
					}
					return map;
				}
			};
		} else {
			if (params != null) {
				// Pairs are appended with URL-encoded values. Example: "a" with {k=v} becomes
				// "a?k=v&", and the trailing "&" is then cut to give "a?k=v".
				StringBuffer sb = new StringBuffer(url);
				if (!url.endsWith("?")) {
					sb.append("?");
				}
				Set<Entry<String, String>> entrys = params.entrySet();
				for (Entry<String, String> entry : entrys) {
					String value = entry.getValue();
					sb.append(entry.getKey() + "=" + Uri.encode(value));
					sb.append("&");
				}
				// The trailing '&' is cut only when at least one pair was appended, so an empty
				// map leaves the URL ending in the added '?'.
				int start = sb.lastIndexOf("&");
				if (!entrys.isEmpty()) {
					sb.replace(start, sb.length(), "");
				}
				stringRequest = new StringRequest(requestType, sb.toString(), listener, errorListener);
			} else {
				stringRequest = new StringRequest(requestType, url, listener, errorListener);
			}
		}

		//设置重连参数
		Log.d("CH_log", "setRetryPolicy");
		// Sets a 10,000 ms timeout with zero retries and a backoff multiplier of 1.0, so one
		// timed-out attempt ends in onErrorResponse.
		RetryPolicy policy = new DefaultRetryPolicy(10000, 0, 1.0f);
		stringRequest.setRetryPolicy(policy);

		//参数放进请求队列
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Static, so it relies on getIntance having built the queue. Unlike addTask, it does no
	 * network or URL check before queuing.
	 */
	public static void addPostJsonTask(String url, Map<String, Object> params, final IGBNetJsonCallback callback) {

		JSONObject jsonParams = new JSONObject(params);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				GBLog.i(response.toString());
				callback.onResponse(response);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				callback.onError(error);
			}
		};
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
				jsonParams, listener, errorListener);

		mRequestQueue.add(jsonObjectRequest);
	}

	public void addPostTask(String url, Map<String, String> params, IGBNetCallback callback) {
		GBLog.i("url:" + url);
		GBLog.i("post:" + params.toString());
		addTask(Request.Method.POST, url, params, callback);
	}

	public void addGetTask(String url, Map<String, String> params, IGBNetCallback callback) {
		if (params != null) {
			GBLog.i("get:" + params.toString());
		}
		GBLog.i("url:" + url);
		addTask(Request.Method.GET, url, params, callback);
	}

}
