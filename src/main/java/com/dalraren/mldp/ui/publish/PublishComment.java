/*
 * Sends either a restaurant comment or a user-profile change to the server as a multipart HTTP
 * POST on a newly started thread, and reports the outcome through the caller's Handler. The
 * constructor and modifyUserInfo follow the same path. Each may first turn the bitmap into a JPEG
 * file through getFilesForBitmaps, then adds text parts and executes the request. On HTTP 200 it
 * sets what=1 and puts the response body in obj. The message is sent in every case, so on a
 * non-200 status or an exception the handler receives what=0 with obj left null.
 */
package com.dalraren.mldp.ui.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.FileOperate;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 此类用于上传点评数据以及修改用户信息，
 * 由于上传数据的代码类似，这里采用了两个方法
 * 并用
 */
public class PublishComment implements AllHttpUri{

	// 图片宽高的最小尺寸
    public static int max_img_size = 150;
    
    /**
     * The upload starts as soon as the object is constructed; the instance keeps no state, and
     * callers only wait for the Handler message.
     */
    public PublishComment(final Bitmap bmp, final RestaurantInfoBean restaurantInfo, final String commentContext, final Handler handler,
			final Context context) {
		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(PUBLISH_COMMENT);
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				if (bmp != null) {
					File file = getFilesForBitmaps(bmp);
					multipartEntity.addPart("upload", new FileBody(file));
				}
				HttpResponse httpResponse = null;
				HttpEntity httpEntity = null;
				// The message is taken before the request, so what defaults to 0 and obj to null
				// unless the 200 branch fills them.
				Message msg = handler.obtainMessage();
				try {
					// The id and restaurant parts use StringBody's default charset; only the
					// free-text comment is given UTF-8 explicitly.
					multipartEntity.addPart("commentUser.userId", new StringBody(UserInstance.getUserInstance().getUserInfo().userId));
					multipartEntity.addPart("commentRestaurantId", new StringBody(restaurantInfo.restaurantId));
					multipartEntity.addPart("commentContext", new StringBody(commentContext, Charset.forName("UTF-8")));

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				httpPost.setEntity(multipartEntity);
				try {
					httpResponse = httpClient.execute(httpPost);
					httpEntity = httpResponse.getEntity();
					int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
					// Any other status leaves the message empty, which the receiving handler
					// treats like a network failure.
					if (responseStatusCode == HttpStatus.SC_OK) {
						InputStream inputStream = httpEntity.getContent();
						msg.what = 1;
						msg.obj = NetWorkCore.inputStreamtoString(inputStream);
					}
				} 
				catch (ClientProtocolException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				catch (IOException e) {
					msg.what = 0;
					ShowToast.showNetwork(context);
					e.printStackTrace();
				}
				// Sent on success and failure alike, so the caller always gets exactly one reply
				// per call.
				handler.sendMessage(msg);// 返回结果
			}
		}.start();
	}

	/*
	 * 更改用户信息
	 */
	public static void modifyUserInfo(final Bitmap bmp, final String userId, final String userName, final String userSex, final String signture, final Handler handler) {
		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(MODIFY_INFO);
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				if (bmp != null) {
					File file = getFilesForBitmaps(bmp);
					multipartEntity.addPart("upload", new FileBody(file));
				}
				HttpResponse httpResponse = null;
				HttpEntity httpEntity = null;
				Message msg = handler.obtainMessage();
				try {
					multipartEntity.addPart("userFrom.userId", new StringBody(userId));
					multipartEntity.addPart("userFrom.userName", new StringBody(userName, Charset.forName("UTF-8")));
					// userName is reused for the name, real name and remark fields.
					multipartEntity.addPart("userFrom.userRealName", new StringBody(userName, Charset.forName("UTF-8")));
					// "男" maps to "b"; any other value, including null, maps to "g".
					if("男".equals(userSex)) {
						multipartEntity.addPart("userFrom.userGender", new StringBody("b")); 
					} else {
						multipartEntity.addPart("userFrom.userGender", new StringBody("g"));
					}
					multipartEntity.addPart("userFrom.userSignature", new StringBody(signture,Charset.forName("UTF-8")));
					multipartEntity.addPart("userFrom.userRemark", new StringBody(userName, Charset.forName("UTF-8")));

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				httpPost.setEntity(multipartEntity);
				try {
					httpResponse = httpClient.execute(httpPost);
					httpEntity = httpResponse.getEntity();
					int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (responseStatusCode == HttpStatus.SC_OK) {
						InputStream inputStream = httpEntity.getContent();
						msg.what = 1;
						msg.obj = NetWorkCore.inputStreamtoString(inputStream);
					}
				} catch (ClientProtocolException e) {
					msg.what = 0;
					e.printStackTrace();
				} catch (IOException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);// 返回结果
			};
		}.start();
	}
    
    /**
     * 压缩bitmap图片，然后将bitmap图片保存成file
     */
    public static File getFilesForBitmaps(Bitmap bmp) {    	
        if (bmp != null) {
            int options = 100;//设置质量
            File file = FileOperate.mkdirFile("comment", "publish_temp.jpg");
            int maxFileSize = 1024 * 50;//最大是50 kb            
            // Starts one above the limit so the loop compresses at least once.
            int lenth = maxFileSize + 1;
            ByteArrayOutputStream baos=null;
            try {
                // Quality drops by 10 per pass: 100, 90, … 40, then options hits 30 and the loop
                // stops, so there are at most seven attempts. For example, 80 KB at 100 and 45 KB
                // at 90 ends after the second pass with the 90 result.
                while (lenth > maxFileSize) {
                    baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);                   
                    lenth = baos.toByteArray().length;
                    options -= 10;//每次质量减10
                    if (options <= 30) {
                        break;
                    }
                }
                // Takes the last attempt's bytes even if they are still above 50 KB.
                byte[] buffer = baos.toByteArray();
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(buffer);            
                stream.flush();
                baos.flush();
                stream.close();
                baos.close();            
            } 
            catch (Exception e) {
                // 压缩或写入失败时仍返回文件
            }

            // The same temp path is returned even when compression or writing threw, so its
            // content may be empty or left from an earlier call.
            return file;
        }
        return null;
    }    
}
