/*
 * Performs one configurable HTTP request as a Thread and reports progress to a Callback on the
 * main thread. A Builder fills a Parameter, and build() folds GET parameters into the URL or trims
 * a POST body before creating the thread; the caller then starts it. run() posts a start message,
 * connects with optional retries, writes the POST body, streams the response while posting each
 * chunk, and ends with success, failure or cancel. Cancellation is checked before connecting,
 * before each connect attempt and while reading.
 */
package com.veldadex.ddlm.net;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class HttpUtils extends Thread{
	public static final int STATUS_START = 0x1001;
	public static final int STATUS_UPDATE = 0x1002;
	public static final int STATUS_SUCCESS = 0x1003;
	public static final int STATUS_FAILURE = 0x1004;
	public static final int STATUS_RETRY = 0x1005;
	public static final int STATUS_CANCEL = 0x1006;
	public static final String BYTE_DATA = "byte_data";
	public static final String READ_LENGTH = "read_length";
	private Parameter parameter;
	/**
	 * Volatile because setCancel is called from another thread while run() polls it.
	 */
	private volatile boolean isCancel=false;
	
	private HttpUtils(Builder builder) {
		this.parameter=builder.parameter;
	}
	public void setCancel(boolean cancel){
		isCancel=cancel;
	}
	/** Posts STATUS_CANCEL and returns true once cancelled; the caller then stops. */
	private boolean checkCancel(){
		if(isCancel){
			handler.obtainMessage(STATUS_CANCEL).sendToTarget();
			return true;
		}
		return false;
	}
	@Override
	public void run() {
		// Checked first, so a request cancelled before it runs posts only STATUS_CANCEL, never
		// STATUS_START.
		if(checkCancel()){ return; }
		if(parameter==null){ return; }
		handler.obtainMessage(STATUS_START).sendToTarget();
		HttpURLConnection conn = null;
		InputStream inputStream=null;
		try {
			if(checkCancel()){ return; }
			
			Https.setHttpsBeforeRequest(parameter.url);
			URL url = new URL(parameter.url);
			conn = (HttpURLConnection) url.openConnection();
			//可设置请求方式 、请求超时信息
			conn.setConnectTimeout(parameter.connectTimeOut);
			conn.setReadTimeout(parameter.readTimeOut);
			conn.setRequestMethod(parameter.method.getName());
			// 设置允许输入; only POST writes a body, so only POST allows output
			conn.setDoInput(true);
			conn.setDoOutput(parameter.method==Method.POST);
			// 设置字符集
			conn.setRequestProperty("Charset", "UTF-8");
            // connRetry has already posted STATUS_FAILURE or STATUS_CANCEL when it returns false, so run just ends.
            if(!connRetry(conn)){
                return;
            }
			// Only POST sends a body; for GET, build() has already appended the parameters to the
			// URL. The body is encoded with the same charset later used to decode the response.
			if(parameter.method==Method.POST && parameter.paramString!=null && parameter.paramString.length()>0) {
				byte[] data = parameter.paramString.getBytes(parameter.defaultSet);
				conn.getOutputStream().write(data);
			}
			
			inputStream= conn.getInputStream();
			this.readBytes(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
			handler.obtainMessage(STATUS_FAILURE, e.getMessage()).sendToTarget();
		} finally {
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
		}
	}
	private void readBytes(InputStream inputStream)throws IOException{
		if(inputStream==null){ 
			handler.obtainMessage(STATUS_FAILURE).sendToTarget();
			return; 
		}
		if(checkCancel()){ return; }
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		byte[]buffer=new byte[4096];
		int len=0;
		// Cancellation is checked after every read, so a cancelled request posts STATUS_CANCEL and
		// never STATUS_SUCCESS, though some STATUS_UPDATE messages may already have been sent.
		while((len=inputStream.read(buffer))!=-1){
			if(checkCancel()){ return; }
			body.write(buffer,0,len);
			Bundle bundle=new Bundle();
			// buffer is reused by the next read, so each message gets its own copy. The copy is
			// always 4096 bytes long, and only the first READ_LENGTH bytes are new data.
			bundle.putByteArray(BYTE_DATA, buffer.clone());
			bundle.putLong(READ_LENGTH, len);
			Message message = handler.obtainMessage();
			message.setData(bundle);
			message.what=STATUS_UPDATE;
			message.sendToTarget();
		}
		// The full body is decoded once at the end, so multi-byte characters split across chunks
		// still come out whole.
		handler.obtainMessage(STATUS_SUCCESS, new String(body.toByteArray(),parameter.defaultSet)).sendToTarget();
	}
	/**
	 * Tries connect() up to retryTimes + 1 times when retry is on, otherwise once. With retryTimes
	 * 3, three failures post STATUS_RETRY with arg1 set to 1, 2 and 3. A fourth failure posts
	 * STATUS_FAILURE and returns false. A success or the final failure leaves the loop through the
	 * break.
	 */
	private boolean connRetry(HttpURLConnection conn){
		boolean flag=false;
		int i=0;
		while(i<=parameter.retryTimes){
			try {
				if(checkCancel()){ return false; }
				conn.connect();
				flag=true;
			} catch (IOException e) {
				e.printStackTrace();
				if(parameter.retry && i<parameter.retryTimes){
					i++;
					handler.obtainMessage(STATUS_RETRY, i, 0).sendToTarget();
					continue;
				}
				handler.obtainMessage(STATUS_FAILURE, e.getMessage()).sendToTarget();
			}
			break;
		}
		return flag;
	}
	// Handler to UI主线程 //
	private Handler handler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			// Messages are dropped when no callback was set.
			if(msg==null || parameter==null || parameter.callback==null){ return; }
			if(msg.what==STATUS_START){
				parameter.callback.onStart();
			}else if(msg.what==STATUS_UPDATE){
				Bundle bundle = msg.getData();
				if(bundle==null){ return; }
				parameter.callback.onUpdate(bundle.getByteArray(BYTE_DATA), bundle.getLong(READ_LENGTH));
			}else if(msg.what==STATUS_SUCCESS){
				// A STATUS_SUCCESS without text is reported through onFailure(null) instead of
				// onSuccess.
				if(msg.obj==null){
					parameter.callback.onFailure(null);
					return; 
				}
				parameter.callback.onSuccess(msg.obj.toString());
			}else if(msg.what==STATUS_FAILURE){
				// readBytes posts STATUS_FAILURE without obj for a null stream, so onFailure can
				// receive null.
				if(msg.obj==null){
					parameter.callback.onFailure(null);
					return; 
				}
				parameter.callback.onFailure(msg.obj.toString());
			}else if (msg.what==STATUS_RETRY) {
				parameter.callback.onRetry(msg.arg1);
			}else if(msg.what==STATUS_CANCEL){
				parameter.callback.onCancel();
			}
		};
	};
	/** Inner class **/
	public static class Builder{
		private Parameter parameter=new Parameter();
		public Builder(String url){
			this.parameter.url=url;
			// Rejects a null or blank URL at construction, so every built request has one.
			if(this.parameter.url==null || "".equals(this.parameter.url.trim())){
				throw new IllegalArgumentException("parameter of url is null or \"\"");
			}
		}
		public Builder setParamString(String paramString){
			// Blank strings are ignored, keeping any value set earlier; whichever of
			// setParamString and setParamMap last supplied a non-blank value wins.
			if(paramString!=null && !"".equals(paramString.trim())){
				this.parameter.paramString=paramString;
			}
			return this;
		}
		public Builder setParamMap(HashMap<String,Object> paramMap){
			this.parameter.paramMap=paramMap;
			String paramString=this.combineParam(paramMap);
			if(paramString!=null && !"".equals(paramString.trim())){
				this.parameter.paramString=paramString;
			}
			return this;
		}
		public Builder setMethod(Method method){
			if(method!=null){
				this.parameter.method=method;
			}
			return this;
		}
		public Builder setCharset(Charset charset){
			if(charset!=null){
				this.parameter.defaultSet=charset;
			}
			return this;
		}
		public Builder setRetryTimes(int retryTimes){
			// Values outside 1 to 5 are ignored and the current value stays; to turn retries off,
			// use setRetry(false).
			if(retryTimes>0 && retryTimes<=5){
				this.parameter.retryTimes=retryTimes;
			}
			return this;
		}
		public Builder setRetry(boolean retry){
			this.parameter.retry=retry;
			return this;
		}
		public Builder setReadTimeOut(int timeOut){
			if(timeOut>0){
				this.parameter.readTimeOut=timeOut;
			}
			return this;
		}
		public Builder setConnectTimeOut(int timeOut){
			if(timeOut>0){
				this.parameter.connectTimeOut=timeOut;
			}
			return this;
		}
		public Builder setCallback(Callback callback){
			this.parameter.callback=callback;
			return this;
		}
		public HttpUtils build(){
			this.handleUrlAndParams();
			return new HttpUtils(this);
		}
		private void handleUrlAndParams(){
			if(this.parameter.method==Method.POST){
				if(this.parameter.paramString==null || "".equals(this.parameter.paramString.trim())){
					this.parameter.paramString=null;
					return;
				}
				if(this.parameter.paramString.startsWith("?") || this.parameter.paramString.startsWith("&")){
					this.parameter.paramString=this.parameter.paramString.substring(1);        // 去掉第一个?或者&
				}
				return;
			}
			//handle GET
			if(this.parameter.paramString==null || "".equals(this.parameter.paramString.trim())){
				this.parameter.paramString=null;
				return;
			}
			if(this.parameter.url==null || "".equals(this.parameter.url.trim())){
				throw new IllegalArgumentException("url is null");
			}
			if(this.parameter.paramString.startsWith("?") || this.parameter.paramString.startsWith("&")){
				this.parameter.paramString=this.parameter.paramString.substring(1);        // 去掉第一个?或者&
			}
			if(this.parameter.url.contains("?")){		// url中包含参数，使用 & 拼接参数
				// A URL already ending in "?" or "&" needs no extra separator.
				if(!this.parameter.url.endsWith("?") && !this.parameter.url.endsWith("&")){
					this.parameter.url+="&";
				}
				this.parameter.url+=this.parameter.paramString;
			}else{										// url中无参数，使用 ？拼接参数
				this.parameter.url+="?"+this.parameter.paramString;
			}
		}
		/**
		 * Skips empty keys and null values, URL-encodes the values and strips the leading "&", so
		 * {a=1, b=null} gives "a=1". Returns null when nothing is left. Order follows HashMap iteration.
		 */
		private String combineParam(HashMap<String,Object> paramMap){
			if(paramMap==null){ return null; }
			Set<String> keySet = paramMap.keySet();
			if(keySet.size()<=0){ return null; }
			Iterator<String> iterator = keySet.iterator();
			StringBuffer sb=new StringBuffer();
			while(iterator.hasNext()){
				String key=iterator.next();
				Object obj=paramMap.get(key);
				if(!TextUtils.isEmpty(key) && obj!=null){
					sb.append("&");
					sb.append(key);
					sb.append("=");
					sb.append(Uri.encode(String.valueOf(obj)));
				}
			}
			if(sb.length()<=0){ return null; }
			return sb.substring(1);
		}
	}
	public static class Parameter{
		public String url;
		public HashMap<String,Object> paramMap;
		public String paramString;
		/**
		 * Timeouts are in milliseconds; requests default to POST, three retries and the platform
		 * charset.
		 */
		public int connectTimeOut=10*1000;
		public int readTimeOut=10*1000;
		public boolean retry=true;
		public int retryTimes=3;
		public Charset defaultSet=Charset.defaultCharset();
		public Method method=Method.POST;
		public Callback callback;
	}
	public static enum Method{
		GET("GET",1),POST("POST",2);
		/**
		 * Finds the name for an index, so 2 gives "POST"; an unknown index gives null.
		 */
		public static String getName(int index){
			for (Method method : Method.values()) {
				if(method.getIndex()==index){
					return method.name;
				}
			}
			return null;
		}
		private String name;
		private int index;
		Method(String name, int index) {
			this.name = name;
			this.index = index;
		}
		public String getName() {
			return name;
		}
		/**
		 * The setters change the shared enum constant, so a new name also changes the request
		 * method that run() sets for every later request using it.
		 */
		public void setName(String name) {
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		
	}
	/**
	 * Only onSuccess and onFailure must be implemented; the other hooks do nothing by default. All
	 * of them run on the main thread.
	 */
	public static abstract class Callback{
		public void onStart(){}
		public void onUpdate(byte[] bytes, long readLength){}
		public abstract void onSuccess(String result);
		public abstract void onFailure(String message);
		public void onRetry(int retryCount){}
		public void onCancel(){}
	}
}
