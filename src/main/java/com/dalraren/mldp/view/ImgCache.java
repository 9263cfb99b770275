/*
 * Shows remote pictures in ImageViews through the shared cache WellComeActivity.IMG_CACE. Each
 * loader stores an ImgTag on the view, holding the target size, a placeholder drawable and flags,
 * then calls the cache's get with a URL. All loaders except getPicture first rewrite ":8080/base"
 * to "/frame" in the URL. isEquesImgUrl stands alone and compares two URLs by their endings.
 */
package com.dalraren.mldp.view;

import android.widget.ImageView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.utils.ImgTag;

public class ImgCache {
	
	/**
	 * Nothing happens only when both URLs are null. With one of them null, the other is still
	 * rewritten, and the cache lookup always uses the zoom URL.
	 */
	public static void getCommentPic(String imgRealUrl,String imgZoomUrl ,ImageView iv,int width,int higth){
		if(imgRealUrl!=null||imgZoomUrl!=null){
			String oldstr=":8080/base";
			String newstr="/frame";
			if(imgRealUrl!=null&&imgRealUrl.indexOf(oldstr)!=-1){
				imgRealUrl=imgRealUrl.replaceAll(oldstr,newstr);
			}
			if(imgZoomUrl!=null&&imgZoomUrl.indexOf(oldstr)!=-1){
				imgZoomUrl=imgZoomUrl.replaceAll(oldstr,newstr);
			}

			ImgTag imgTag=new ImgTag(imgRealUrl,imgZoomUrl,width,higth,R.drawable.fangzhaopian,false,"1",false);
			iv.setTag(imgTag);
			WellComeActivity.IMG_CACE.get(imgZoomUrl, iv);


		}
	}
	public static void getHeadPic(String headUrl,ImageView iv,String user_id){
		String oldstr=":8080/base";
		String newstr="/frame";
		// headUrl must be non-null, because indexOf is called on it directly.
		if(headUrl.indexOf(oldstr)!=-1){
			headUrl=headUrl.replaceAll(oldstr,newstr);
		}
		ImgTag imgTag=new ImgTag(headUrl,headUrl,100,100,R.drawable.default_head,true,user_id,false);
		iv.setTag(imgTag);
		WellComeActivity.IMG_CACE.get(headUrl, iv);
		
		
	}
	public static void getCircleHeadPic(String headUrl,ImageView iv,String user_id){

		String oldstr=":8080/base";
		String newstr="/frame";
		if(headUrl.indexOf(oldstr)!=-1){
			headUrl=headUrl.replaceAll(oldstr,newstr);
		}
		// Same as getHeadPic except that the last ImgTag flag is true.
		ImgTag imgTag=new ImgTag(headUrl,headUrl,100,100,R.drawable.default_head,true,user_id,true);
		iv.setTag(imgTag);
		WellComeActivity.IMG_CACE.get(headUrl, iv);
		
		
	}
	public static void getPicture(String imgUrl,ImageView iv){
		ImgTag imgTag=new ImgTag(imgUrl,null,140,120,R.drawable.fangzhaopian,false,null,false);
		iv.setTag(imgTag);
		WellComeActivity.IMG_CACE.get(imgUrl, iv);
	}

	/**
	 * 根据url判断判读是否同一张图片
	 */
	public static boolean isEquesImgUrl(String imgRealUrl,String imgZoomUrl){
		// Only the last 10 characters are compared. For example, ".../a/photo_12.jpg" and
		// ".../b/photo_12.jpg" both end in "oto_12.jpg" and count as equal. A null URL or one
		// shorter than 10 characters gives false.
		boolean isEques=false;
		if(imgRealUrl!=null&&imgZoomUrl!=null){
			if(imgRealUrl.length()>=10&&imgZoomUrl.length()>=10){
				String realUrlEnd = imgRealUrl.substring(imgRealUrl.length()-10);
				String zoomUrlEnd=imgZoomUrl.substring(imgZoomUrl.length()-10);
				if(realUrlEnd.equals(zoomUrlEnd)){
					isEques=true;
				}
			}
		}
		return isEques;
	}
}
