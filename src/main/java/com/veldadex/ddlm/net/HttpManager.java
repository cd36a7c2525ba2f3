/*
 * Runs one HTTP GET or POST on its own thread per instance and reports the outcome on the main
 * thread. Each constructor turns its parameters into a byte body, builds a NetThread and starts it
 * at once, so the request begins during construction. The worker writes the body, reads the whole
 * response into memory and posts one message to mHandler: complete, error or cancel. mHandler
 * passes the text to the Callback. cancelNet only raises a flag that the read loop checks between
 * chunks.
 */
package com.veldadex.ddlm.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpManager {
    private static final int TAG_COMPLETE = 1;
    private static final int TAG_ERROR = 2;
    private static final int TAG_CANCEL = 3;
    /**
     * Bound to the main looper, so every Callback method runs on the UI thread. String.valueOf
     * turns a null obj, such as an exception without a message, into the text "null". Field
     * initialisers run before the constructor body, so this handler exists before thread.start().
     */
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg!=null){
                switch (msg.what){
                    case TAG_COMPLETE:
                        if(callback!=null){
                            callback.onSuccess(String.valueOf(msg.obj));
                        }
                        break;
                    case TAG_ERROR:
                        if(callback!=null){
                            callback.onError(String.valueOf(msg.obj));
                        }
                        break;
                    case TAG_CANCEL:
                        if(callback!=null){
                            callback.onCancel(String.valueOf(msg.obj));
                        }
                        break;
                }
            }
        }
    };
    private NetThread thread;
    /**
     * Assigned before thread.start(), so the worker's later messages find it set; with a null
     * callback every result is dropped.
     */
    private Callback callback;
    public HttpManager(Method method, HashMap<String,Object> params, String path, Callback callback){
        this.callback=callback;
        thread =new NetThread(method,initParams(params),path);
        thread.start();
    }
    public HttpManager(Method method,String params,String path,Callback callback){
        this.callback=callback;
        // An empty or null string becomes a null body, so nothing is written; otherwise getBytes()
        // encodes with the platform default charset.
        thread =new NetThread(method,TextUtils.isEmpty(params)?null:params.getBytes(),path);
        thread.start();
    }
    public HttpManager(Method method,byte[] params,String path,Callback callback){
        this.callback=callback;
        thread =new NetThread(method,params,path);
        thread.start();
    }
    /**
     * Joins entries as key=value pairs, values URL-encoded, separated by "&", in HashMap iteration
     * order, so {a=1, b=2} may give "a=1&b=2". A null or empty map gives null, so no body is written.
     */
    private byte[] initParams(HashMap<String,Object> paramsMap){
        byte[]param=null;
        if(paramsMap!=null && paramsMap.size()>0){
            StringBuilder sb=new StringBuilder();
            Set<Map.Entry<String, Object>> entries = paramsMap.entrySet();
            for(Map.Entry<String,Object> entry:entries){
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(Uri.encode(String.valueOf(entry.getValue())));
                sb.append("&");
            }
            if(sb.length()>0){
                int len=sb.length();
                // Drops the trailing "&" left by the loop, so "a=1&b=2&" becomes "a=1&b=2".
                sb.replace(len-1,len,"");
            }
            param=sb.toString().getBytes();
        }
        return param;
    }
    public void cancelNet(){
        this.thread.cancel();
    }
    public enum Method{POST,GET}
    public interface Callback{
        void onCancel(String result);
        void onError(String message);
        void onSuccess(String result);
    }
    public class NetThread extends Thread{
        private Method method;
        private byte[] params;
        private String path;
        /**
         * Volatile because cancel() runs on the caller's thread while run() reads it on the
         * worker.
         */
        private volatile boolean isCancel;
        public NetThread(Method method, byte[] params, String path){
            this.method=method;
            this.params=params;
            this.path=path;
        }

        @Override
        public void run() {
            super.run();
            HttpURLConnection conn = null;
            InputStream inputStream=null;
            try {
                // An empty path ends the thread without posting any message, so the callback is
                // never called.
                if(TextUtils.isEmpty(this.path)){
                    return;
                }
                Https.setHttpsBeforeRequest(this.path);
                URL url = new URL(this.path);
                conn = (HttpURLConnection) url.openConnection();
                // 可设置请求方式、请求超时信息
                conn.setRequestMethod("GET");
                // 允许输入
                conn.setDoInput(true);
                // GET is set first and replaced only for POST, and only POST enables output.
                if(method== Method.POST){
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                }
                conn.setRequestProperty("Charset", "UTF-8");
                // 设置超时为5秒
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                // 建立连接
                conn.connect();
                if(this.params!=null && this.params.length>0) {
                    conn.getOutputStream().write(this.params);
                }
                inputStream= conn.getInputStream();
                ByteArrayOutputStream body=new ByteArrayOutputStream();
                byte[]buffer=new byte[4096];
                int len=0;
                // The flag is tested before each read, so cancelling stops at the next 4096-byte
                // chunk boundary; a read already blocked waits for data or the five-second read
                // timeout.
                while(!isCancel && (len=inputStream.read(buffer))!=-1){
                    body.write(buffer,0,len);
                }
                if(isCancel){
                    // A cancelled request still delivers the bytes read so far through onCancel,
                    // decoded with the platform default charset.
                    mHandler.obtainMessage(TAG_CANCEL,body.toString()).sendToTarget();
                }else{
                    mHandler.obtainMessage(TAG_COMPLETE,body.toString()).sendToTarget();
                }
            } catch (Exception e) {
                // 发送消息
                mHandler.obtainMessage(TAG_ERROR,e.getMessage()).sendToTarget();
                e.printStackTrace();
            }finally {
                // Cleanup runs on every path, including the early return for an empty path, where
                // both are still null.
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
        /**
         * 取消请求
         */
        public void cancel(){
            this.isCancel=true;
        }
    }
}
