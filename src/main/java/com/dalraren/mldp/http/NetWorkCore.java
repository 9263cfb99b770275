/*
 * Runs each HTTP request on a new thread and reports back through an Android Handler. The text
 * methods send what 1 with the body in obj, and what 0 on failure or when there is no network.
 * Every public method except doPostNothing first calls isNetworkAvailable on the caller's thread,
 * which may toast. doGet and doPost also open a progress dialog there, so callers need a Looper
 * thread. doPostSimple hands back a raw stream that inputStreamtoString can turn into text, and
 * downLoadSchedule sends percentages as message what values.
 */
package com.dalraren.mldp.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dalraren.mldp.utils.ShowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetWorkCore {
	private static int time = 0;
	/** doGet 连续收到空内容的次数 */
	private static int emptyTimes = 0;
	
	/**  带提示框
	 * 一定要记得加参数.Params  	*/
	  public static void doGet(final String uri,final HashMap<String, String> params,final Handler handler,final Context context){
	        // When offline, only an empty what-0 message is sent, with no dialog and no thread.
	        if (!isNetworkAvailable(context)) {
	            handler.sendEmptyMessage(0);
	        }else{
	        	// Shown on the caller's thread before the thread starts. The user can cancel it,
	        	// but that does not stop the request.
	        	final ProgressDialog pd = ProgressDialog.show(context, null, "加载中...", true, true);
	        	final StringBuilder sb=new StringBuilder(uri);
		        new Thread(){
		            @Override
		            public void run() {
		            	// The query string is built inside the thread. For params {q: "a b"} the
		            	// URL becomes uri?q=a%20b, while an empty map leaves a bare trailing '?'.
		            	if(params!=null){
		            		sb.append('?');
			            	buildEntity(params,sb);
		            	}
		                super.run();
		                // obtainMessage starts with what 0 and obj null, so a non-200 status is
		                // delivered as what 0 with no body.
		                Message message = handler.obtainMessage();
		                HttpClient httpclient = new DefaultHttpClient();
		                HttpGet httpget = new HttpGet(sb.toString());
		                try {
		                    HttpResponse response = httpclient.execute(httpget);
		                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		                        InputStream is = response.getEntity().getContent();
		                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                        int rd = 0;
		                        while ((rd = is.read()) != -1) {
		                            baos.write(rd);
		                        }
		                        message.obj=baos.toString("utf-8");
		                        // emptyTimes is static, so it is shared by every doGet call. The
		                        // post-increment allows three retries: values 0, 1 and 2 pass the
		                        // test. At 3 the test fails, the empty string is delivered as what
		                        // 1, and the counter is reset to 0 below.
		                        if("".equals(message.obj)&&emptyTimes++<3){
		                        	// 空内容：回到主线程重新请求，本次不回传
		                        	handler.post(new Runnable() {
		                        		public void run() {
		                        			// Runs on the handler's thread, where doGet can again
		                        			// show its dialog on a Looper.
		                        			doGet(uri, params, handler, context);
		                        		}
		                        	});
		                        	// The empty attempt sends nothing; only the retried call will
		                        	// answer the handler.
		                        	pd.dismiss();
		                        	return;
						    	}
		                        emptyTimes=0;
		                        message.what=1;
		                    }
		                } catch (IOException e) {
		                    e.printStackTrace();
		                    message.obj="";
		                    // An IOException, including a failed connection, is reported as what 0
		                    // with an empty obj.
		                    ShowToast.showNetwork(context);
		                    message.what=0;
		                }
		                handler.sendMessage(message);
		                if (pd != null && pd.isShowing()) 
		                	pd.dismiss();
		            }
		        }.start();
	        }
	        
	    }
	    
	  /** 带提示框，不带缓存
	 * 一定要记得加参数.Params  	*/
	  public static void doPost(final String uri, final HashMap<String, String> params,final Handler handler,final Context context){
	        final Message message = handler.obtainMessage();
	        time++;
	        if (!isNetworkAvailable(context)) {
	            handler.sendEmptyMessage(0);
	            return;
	        }
	        final ProgressDialog pd = ProgressDialog.show(context, null, "加载中...", true, true);
	        new Thread() {
	            @Override
	            public void run() {
	                try {
	                    HttpClient httpclient = new DefaultHttpClient();//生成HttpClient对象
	                    HttpPost httppost = new HttpPost(uri.trim());//生成HttpPost对象
	                    MultipartEntity reqEntity = new MultipartEntity();//模拟表单，生成Entity对象
	                    if (params != null) {
	                        Set<String> key = params.keySet();
	                        if (params != null && !params.isEmpty()) {
	                            for (String par:key) {
	                                String value = params.get(par);
	                                if(value!=null){
		                            	reqEntity.addPart(par, new StringBody(value,Charset.forName("UTF-8")));
	                                }else{
	                                	// The order of the form parts follows HashMap order. A
	                                	// null value aborts the whole request, which is reported
	                                	// like a network failure, with what 0, an empty obj and a
	                                	// toast.
	                                	throw new IOException(par+" is null");
	                                }
	                            }
	                        }
	                    }
	                    httppost.setEntity(reqEntity);//将Entity对象设置为httppost对象
	                    HttpResponse response = httpclient.execute(httppost);//取得HttpResponse
	                    HttpEntity resEntity = response.getEntity();//取得HttpEntity
	                    if (resEntity != null) {
	                        InputStream is = resEntity.getContent();
	                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                        int rd = 0;
	                        while ((rd = is.read()) != -1) {
	                            baos.write(rd);
	                        }
	                        // Unlike doGet, the HTTP status is not checked, so any response that
	                        // has a body arrives as what 1.
	                        message.what=1;
		                    message.obj=new String(baos.toByteArray(), "utf-8");
	                    } else {
	                    	message.what=0;
	                    }
	                } catch (IOException e) {
	                	message.what=0;
	                	message.obj="";
	                    e.printStackTrace();
	                    ShowToast.showNetwork(context);
	                }
	                handler.sendMessage(message);
	                if (pd != null) 
	                	pd.dismiss();
	            }
	        }.start();
	    }
	    
	  /** 不带提示框，不带缓存
	 * 一定要记得加参数.Params  	*/
	    public static void doPostNotToast(final String uri, final HashMap<String, String> params,final Handler handler,final Context context){
	        if (!isNetworkAvailable(context)) {
	            handler.sendEmptyMessage(0);
	            return;
	        }
	         // Sends the same request as doPost, but without a dialog or failure toast; on failure
	         // obj stays null rather than empty.
	         final Message message = handler.obtainMessage();
	        new Thread() {

	            @Override
	            public void run() {
	                try {
	                    HttpClient httpclient = new DefaultHttpClient();//生成HttpClient对象
	                    HttpPost httppost = new HttpPost(uri.trim());//生成HttpPost对象
	                    MultipartEntity reqEntity = new MultipartEntity();//模拟表单，生成Entity对象
	                    if (params != null) {
	                        Set<String> key = params.keySet();
	                        if (params != null && !params.isEmpty()) {
	                            for (String par:key) {
	                                String value = params.get(par);
	                                if(value==null){
	                                	throw new IOException(par+" is null");
	                                }
	                            	reqEntity.addPart(par, new StringBody(value,Charset.forName("UTF-8")));
	                            }
	                        }
	                    }
	                    httppost.setEntity(reqEntity);//将Entity对象设置为httppost对象
	                    HttpResponse response = httpclient.execute(httppost);//取得HttpResponse
	                    HttpEntity resEntity = response.getEntity();//取得HttpEntity
	                     if (resEntity != null) {
	                        InputStream is = resEntity.getContent();
	                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                        int rd = 0;
	                        while ((rd = is.read()) != -1) {
	                            baos.write(rd);
	                        }
	                        message.what=1;
		        		    message.obj=new String(baos.toByteArray(), "utf-8");
	                    } else {
	                    	 message.what=0;
	                    }
	                } catch (IOException e) {
	                    message.what=0;
	                    e.printStackTrace();
	                }
	                handler.sendMessage(message);
	            }
	        }.start();
	    }
	    
	    /** 只发送post请求，不处理返回结果 */
	    public static void doPostNothing(final String uri,final HashMap<String, String> params){
	    	 // Fire-and-forget: there is no network check and no handler. The response body is
	    	 // read to the end and discarded, and errors are only printed.
	    	 new Thread() {
	    		 @Override
	            public void run() {
	                try {
	                    HttpClient httpclient = new DefaultHttpClient();//生成HttpClient对象
	                    HttpPost httppost = new HttpPost(uri.trim());//生成HttpPost对象
	                    MultipartEntity reqEntity = new MultipartEntity();//模拟表单，生成Entity对象
	                    if (params != null) {
	                        Set<String> key = params.keySet();
	                        if (params != null && !params.isEmpty()) {
	                            for (String par:key) {
	                                String value = params.get(par);
	                            	reqEntity.addPart(par, new StringBody(value,Charset.forName("UTF-8")));
	                            }
	                        }
	                    }
	                    httppost.setEntity(reqEntity);//将Entity对象设置为httppost对象
	                    HttpResponse response = httpclient.execute(httppost);//取得HttpResponse
	                    HttpEntity resEntity = response.getEntity();//取得HttpEntity
	                     if (resEntity != null) {
	                        InputStream is = resEntity.getContent();
	                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                        int rd = 0;
	                        while ((rd = is.read()) != -1) {
	                            baos.write(rd);
	                        }
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }.start();
	    }
	    
	    /** 简单请求，将返回的输入流交给handler
	     */
	  public static void doPostSimple(final String uri,Handler handler,final Context context){
		  if (!isNetworkAvailable(context)) {
	            handler.sendEmptyMessage(0);
	            return;
	        }
		  new Thread(){
			  @Override
			  public void run() {
				  super.run();
				  // The message is obtained inside the thread. Any exception, not only an
				  // IOException, leaves it at what 0 with obj null.
				  final Message message=handler.obtainMessage();
				  try{
					  URL url=new URL(uri);
					  HttpURLConnection conn=(HttpURLConnection) url.openConnection();
					  conn.setDoInput(true);
					  conn.connect();
					  // obj carries the open connection stream, not text. The handler reads it on
					  // its own thread, for example with inputStreamtoString, which also closes
					  // it.
					  message.obj=conn.getInputStream();
					  message.what=1;
				  }catch(Exception e){
					  
				  }
				  handler.sendMessage(message);
			  }
		  }.start();
	  }

	  /**
	   * 下载文件,带进度
	   */
	public static void downLoadSchedule(final String uri,final Handler handler,final Context context,final File file){
	        if (!isNetworkAvailable(context)) {
	            handler.sendEmptyMessage(0);
	            return;
	        }
	        new Thread(){
	        	@Override
	        	public void run() {
	        		super.run();
	        		// temp starts at 0, so a 0% progress is never sent; what 0 then only means
	        		// offline or a failed download.
	        		long temp=0;
	        		try{
	        			URL url=new URL(uri);
	        			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
	        			conn.setDoInput(true);
	        			conn.connect();
	        			InputStream is = conn.getInputStream();
	        			// getContentLength gives -1 when the server sends no length, and the
	        			// progress formula turns that into 0.
	        			long totalSize = conn.getContentLength();//总大小
	        			final int LEN = 1024 * 4;
	        		   	byte[] buff = new byte[LEN];
	        		   	FileOutputStream fos = new FileOutputStream(file);
	        			int len = 0;
	        			while((len = is.read(buff)) != -1){
	        				fos.write(buff, 0, len);
	        				// FileOutputStream writes straight to the file, so its length equals
	        				// the bytes received so far.
	        				long downloadSize = file.length();
	        				// 服务器未给出长度时不算进度，下载完再报完成
	        				long progress = totalSize > 0 ? downloadSize * 100 / totalSize : 0;
	        				if(temp != progress){
	        					int intProgress = (int)progress;
	        					// Only percentages divisible by 10, 4 or 7 are sent, which keeps
	        					// the number of messages down. With totalSize 200000, 50000 bytes
	        					// give 25, which is skipped, while 56000 bytes give 28, which is
	        					// sent. Since 100 passes the filter, a download whose length
	        					// matches the bytes received reports 100 with its last chunk.
	        					if(intProgress%10 == 0 || intProgress%4 == 0 || intProgress%7 == 0){
	        						temp = progress;
	        						handler.sendEmptyMessage(intProgress);
	        					}
	        				}
	        			}
	        			fos.flush();
	        			fos.close();
	        			is.close();
	        			// With an unknown length no progress was sent in the loop, so completion
	        			// is reported here as 100.
	        			if(totalSize <= 0){
	        				handler.sendEmptyMessage(100);
	        			}
	        		}catch(Exception e){
	        			// 下载失败：删掉不完整的文件，和无网络时一样回传0
	        			file.delete();
	        			handler.sendEmptyMessage(0);
	        		}
	        	}
	        }.start();
	    }
	    
	/**
	 * Appends key=value pairs joined by '&'. Values go through Uri.encode but keys are appended as
	 * they are. The final deleteCharAt drops the trailing '&', so {a: "1"} gives a=1.
	 */
	private static void buildEntity(HashMap<String, String> params, StringBuilder sb){
		if(params != null && !params.isEmpty()){
			for(Map.Entry<String,String> entry : params.entrySet()){
				sb.append(entry.getKey()).append('=').append(Uri.encode(entry.getValue())).append('&');
			}
			//去除掉最后的&
			sb.deleteCharAt(sb.length()-1);
		}
	}
	    
	    /** 判断当前网络是否可用  */
	    private static boolean isNetworkAvailable(Context cotext) {
	        // Returns true only when an active network is connected. Every other case shows a
	        // toast, except that with no active network the toast is shown only if the calling
	        // thread has a Looper.
	        boolean status = false;
	        ConnectivityManager cm = (ConnectivityManager) cotext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm == null) {
	            Toast.makeText(cotext, "没有可用的网络,请检查网络连接!", Toast.LENGTH_LONG).show();
	        }else{
	        	NetworkInfo netinfo = cm.getActiveNetworkInfo();
	        	 if(netinfo == null) {
	        		 Looper loop=Looper.myLooper();
	        		 if(loop != null){
	        			 Toast.makeText(cotext, "没有可用的网络,请检查网络连接!", Toast.LENGTH_LONG).show();
	        		 }
	        	 }else if (netinfo.isConnected()) {
	        		 status=true;
	        	}else{
	        		Toast.makeText(cotext, "没有可用的网络,请检查网络连接!", Toast.LENGTH_LONG).show();
	        	}
	        }
	        return status;
	    }
	    
	    
	    
	    /** 网络请求下来inputstream转换成字符*/
		public static String inputStreamtoString(InputStream is) {
			// Reads line by line and joins the lines with no separator, so line breaks in the body
			// are dropped. The reader, and with it the stream, is closed in finally.
			if (is != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String res = "";
				try {
					while ((res = br.readLine()) != null) {
						sb.append(res);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// getBytes uses the platform charset, which is UTF-8 on Android, so this
					// re-decoding normally returns the same text.
					return new String(sb.toString().getBytes(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Returned for a null stream or an unsupported charset, so callers get this marker
			// text instead of null.
			return "httputil-encode-error!";
		}
}
