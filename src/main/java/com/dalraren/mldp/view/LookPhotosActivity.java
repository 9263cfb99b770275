/*
 * Full-screen viewer that lets the user zoom a single picture. Callers open it with one of two
 * startLookPhoto overloads: one passes a Bitmap as a parcelable, the other passes JPEG bytes plus
 * the full-size URL. In onCreate, setupData wires the zoom buttons, then networkData picks the
 * bitmap to show. In the byte case, networkData also downloads the full image on a background
 * thread, and handlerCompte passes the result back. handler installs mBitmap into the
 * ImageZoomView, and the buttons change the ZoomState that handler creates.
 */
package com.dalraren.mldp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LookPhotosActivity extends Activity {
	private ProgressDialog dialog;
	
	private ImageZoomView mZoomView;
	private SimpleZoomListener mZoomListener;
	private ZoomState mZoomState;
	private Bitmap mBitmap;
	
	public static final String BITMAP_KEY="bitmap_list_key--";
	public static final String BITMAP_URI="bitmap_uri";
	public static final String BITMAP_NATIVE_KEY="bitmap_native_key";
	public static Bitmap commentBitmap=null;
	/**
	 * Each message builds a new ZoomState and touch listener for the current mBitmap. So when the
	 * preview and later the full image arrive, the view resets to centred 1x each time.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			mZoomView.setImage(mBitmap);
			 mZoomState = new ZoomState();
			 mZoomView.setZoomState(mZoomState);
		     mZoomListener = new SimpleZoomListener();
	         mZoomListener.setZoomState(mZoomState);
	         mZoomView.setOnTouchListener(mZoomListener);
             resetZoomState();
		
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_photo);
		setupData();
		networkData();
		ApplicationMLDP.addActivity(this);
	}
	private void setupData() {
		mZoomView = (ImageZoomView)findViewById(R.id.zoomView);
		ZoomControls zoomCtrl = (ZoomControls)findViewById(R.id.zoomCtrl);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			 // The check happens before adding, so the top reachable zoom is 4.25. At 4.0 the test
			 // fails and zoom becomes 4.25; the next press shows the toast.
			 if (mZoomState.getZoom() > 4.0f) {
                 Toast.makeText(LookPhotosActivity.this, "已是最大！", Toast.LENGTH_SHORT).show();
             } else {
                 float zoom = mZoomState.getZoom() + 0.25f;
                 mZoomState.setZoom(zoom);
                 mZoomState.notifyObservers();
             }
			
		}		
	});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			 // From 1.0, three presses give 0.75, 0.5 and 0.25; at 0.25 the next press only shows
			 // the toast.
			 if (mZoomState.getZoom() <= 0.25) {
                 Toast.makeText(LookPhotosActivity.this, "已是最小！", Toast.LENGTH_SHORT).show();
             } else {
                 float zoom = mZoomState.getZoom() - 0.25f;
                 mZoomState.setZoom(zoom);
                 mZoomState.notifyObservers();
             }
			
		}		
	});
	}

	private void networkData(){

		Intent intent=getIntent();
		Bitmap bmp=intent.getParcelableExtra(BITMAP_NATIVE_KEY);
		// A bitmap passed directly is shown as is, with no download.
		if(bmp!=null){
			mBitmap=bmp;
			handler.sendEmptyMessage(0);
			Log.i("img","发表评论");
		}else{
			String uri=intent.getStringExtra(BITMAP_URI);
			byte[] datas=(byte[]) intent.getSerializableExtra(BITMAP_KEY);
			// If the byte extra is missing, the placeholder drawable is shown instead.
			if(datas==null){
				mBitmap= BitmapFactory.decodeResource(getResources(),
						R.drawable.fangzhaopian);
			}else
				mBitmap= BitmapFactory.decodeByteArray(datas, 0, datas.length);

			// The download starts first, then the preview is queued. When the download succeeds,
			// handler runs again with the full image.
			loadRealImg(uri);
			handler.sendEmptyMessage(0);
		}
	}
	
	public static void startLookPhoto(Context context,String uri,Drawable drawable){
		Intent intent=new Intent(context,LookPhotosActivity.class);
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
		Bitmap bitmap = bmpDrawable.getBitmap();
		// The drawable must be a BitmapDrawable. Its pixels travel as JPEG bytes at quality 100
		// inside the Intent.
		bitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
		byte[] data=byteArrayOutputStream.toByteArray();
		
		intent.putExtra(BITMAP_KEY, data);
		intent.putExtra(BITMAP_URI, uri);
		context.startActivity(intent);
	}
	public static void startLookPhoto(Context context,Bitmap bmp){
		Intent intent=new Intent(context,LookPhotosActivity.class);
		Bundle bundle=new Bundle();
		bundle.putParcelable(BITMAP_NATIVE_KEY, bmp);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 加载原图
	 */
	private void loadRealImg(final String realUrl) {
		if(realUrl!=null){
			
			// The dialog is indeterminate and can be cancelled by the user.
			dialog=ProgressDialog.show(this, null, "下载原图中", true,true);
		
			
			final Handler handlerCompte = new Handler() {				
					@Override
					public void handleMessage(Message msg) {
					    // The dialog is dismissed on every message, even one carrying no picture.
					    if(dialog!=null){
					    	dialog.dismiss();
					    }
						// A body that is no picture decodes to null, and the preview stays.
						if (msg.obj != null) {
							mBitmap = (Bitmap) msg.obj;
							handler.sendEmptyMessage(0);
						}
					}
				};				
				new Thread() {
					public void run() {
						try {							
							HttpClient client = new DefaultHttpClient();
							// The picture is fetched with a POST that carries an empty multipart
							// body.
							HttpPost httppost = new HttpPost(realUrl.trim());
							MultipartEntity reqEntity = new MultipartEntity();
							Message msg = handlerCompte.obtainMessage();							
							httppost.setEntity(reqEntity);							
							HttpResponse res = client.execute(httppost);		
							HttpEntity resEntity = res.getEntity();		
							// A message is sent only when the response has an entity. Otherwise
							// the preview stays. The picture is read and decoded here, off the UI thread.
							if (resEntity != null) {
								msg.obj=BitmapFactory.decodeStream(resEntity.getContent());
								handlerCompte.sendMessage(msg);
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							// An empty message carries a null obj, so the dialog closes and the
							// preview stays. MalformedURLException is an IOException caught above
							// and sends nothing, so the dialog then stays until the user cancels
							// it.
							handlerCompte.sendEmptyMessage(0);
						}
					}
				}.start();		
		}
	}

	protected void onResume() {
	    super.onResume();
	}
	protected void onPause() {
		super.onPause();
		// This pairs with the addActivity call in onCreate, but the removal happens on pause.
		ApplicationMLDP.removeActivity(this);
	}
	
	/**
	 * Centres the pan at 0.5/0.5 and sets 1x zoom, then notifies the view.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
   }
}
