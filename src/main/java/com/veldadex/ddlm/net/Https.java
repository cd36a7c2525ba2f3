package com.veldadex.ddlm.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class Https {
	/** 设置https请求的证书及主机名校验 **/
	public static void setHttpsBeforeRequest(String url){
		if(url.startsWith("https://")){
		   	// 创建HostnameVerifier    
			// Creating the verifier first loads MyHostnameVerifier, so DEFAULT_VERIFIER captures
			// the system verifier before setDefaultHostnameVerifier below replaces it. In the
			// reverse order it would capture itself.
			MyHostnameVerifier hnv = new MyHostnameVerifier();   
		  	  
		   	SSLContext sslContext = null;  
			try {
				// 使用系统默认的证书管理器
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted
				// certificates.
				tmf.init((KeyStore) null);
				sslContext = SSLContext.getInstance("TLS");
			  	sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());  
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}   
		   	// If building the context failed, the existing default socket factory stays, while the
		   	// verifier is still replaced.
		   	if (sslContext != null) {    
		       HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());   
		  	}    
		   	HttpsURLConnection.setDefaultHostnameVerifier(hnv);   
		}  
	}
	private static class MyHostnameVerifier implements HostnameVerifier{
		// 系统原有的主机名校验器，在替换默认值之前获取
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Each check gives exactly the result of the captured system verifier.
			return DEFAULT_VERIFIER.verify(hostname, session);
		}
		
	}
}
