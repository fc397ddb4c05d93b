/*
 * Runs one HTTP request on its own thread and reports the outcome through three abstract
 * callbacks. run() sends a form POST when params is non-null and a GET otherwise. A 200 body is
 * read fully as UTF-8 and passed to OnSuccess, any other status goes to OnFault, and an
 * IOException goes to OnCatchException. All callbacks run on this background thread.
 */
package zy.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 有参数时以POST方式提交，无参数时使用GET
 * 
 */
abstract public class HttpUtils extends Thread {
	
	private String url;
	private Map<String, String> params;

	/**
	 * Starts the thread at once; getParams() runs inside this constructor, so an override cannot
	 * rely on subclass fields, which are not yet assigned.
	 */
	public HttpUtils(String url) {
		this.url = url;
		params = getParams();
		start();
	}
	
	/**
	 * Does not start the thread; the caller must call start().
	 */
	public HttpUtils(String url,Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	protected Map<String, String> getParams() {
		return null;
	}

	public void run() {
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setUseCaches(false);
			
			if (params != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				PrintWriter pw = new PrintWriter(conn.getOutputStream());
				
				boolean isFirst =true;
				
				// Only values are URL-encoded, so {"q":"a b","n":"1"} gives q=a+b&n=1, in the
				// map's iteration order.
				for (Map.Entry<String, String> param : params.entrySet()) {
					if(isFirst)
					{
						isFirst =false;
					}
					else
					{
						pw.print('&');
					}
					
					pw.print(param.getKey());
					pw.print('=');
					pw.print(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
				
				pw.flush();
				pw.close();
				
			} else {
				conn.setRequestMethod("GET");
				conn.connect();
			}
			
			// Only 200 counts as success; other codes, such as 204, go to OnFault with a null
			// first argument.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream ins = conn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();

				byte[] data = new byte[1024];
				int count = -1;

				// The whole body is buffered before decoding, so a multi-byte character split
				// across 1024-byte chunks still decodes correctly.
				while ((count = ins.read(data, 0, 1024)) != -1) {
					outStream.write(data, 0, count);
				}
				ins.close();
				String strData =new String(outStream.toByteArray(),"UTF-8");
				
				OnSuccess(strData);
			} else {
				OnFault(null,conn.getResponseCode());
			}
			conn.disconnect();
			
		} catch (IOException e) {
			OnCatchException(e);
		}
	}

	abstract protected void OnSuccess(String data);
	
	abstract protected void OnFault(String obj,int code);
	
	abstract protected void OnCatchException(Exception e);

	
}
