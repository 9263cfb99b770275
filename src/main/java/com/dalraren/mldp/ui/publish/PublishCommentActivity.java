/*
 * Screen where the user writes a comment on one restaurant and can attach one photo from the
 * gallery or the camera. The restaurant arrives as a Serializable extra placed by
 * startPublishCommentActivity. The photo path runs from the add-photo dialog through
 * onActivityResult into getPhote. getPhote decodes a downsampled bitmap into bitmapSend and shows
 * a cropped preview, and the delete listener clears it again. Publishing passes bitmapSend and the
 * text to PublishComment. completeHandler then parses the JSON reply and, on success, opens
 * CommentGenerateActivity and closes this screen.
 */
package com.dalraren.mldp.ui.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.VOContext;
import com.dalraren.mldp.ui.generate.CommentGenerateActivity;
import com.dalraren.mldp.ui.generate.GenerateBean;
import com.dalraren.mldp.utils.FileOperate;
import com.dalraren.mldp.utils.ImgOperate;
import com.dalraren.mldp.utils.ShowToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 此类表单：
 * 上传照片注意事项：
 * 1，某些手机摄像机得到的照片不是其路径存放的方向，需要旋转一定角度
 * 2，赋值图片到imageview时要注意bitmap过大经会报错
 * 3，要同时支持相机和系统图库，分别设置一个imageview,可以使它们公用一个点击事件
 * 有一个imageveiw里面是个小+，另一个不显示，点击后，一个弹出两个选项操作
 * 同时，把imageveiw的背景再去除掉，因为如果用户取消，我们要让他回到原来的界面，使变成空
 */


public class PublishCommentActivity extends Activity {
	
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvNumber;
	private EditText etContext;
	
	private ImageView ivAddPhoto;
	private ImageView ivDeletePhoto;
	
	private TextView tvContextCount;
	private ProgressDialog progress;
	
	/**
	 * The same key is written by startPublishCommentActivity and read in setupData.
	 */
	private static final String RESTANURANT_INFO_KEY = "restaurant_info_key";
	private RestaurantInfoBean restaurantInfo;
	
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final byte PHOTO_FLAG = 1;
	private static final byte CAMERA_FLAG = 2;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Holds the maximum comment length parsed from the string resource; it is both the input
	 * filter limit and the base of the remaining-character counter.
	 */
	private int remainCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pbulish);
		setupView();
		setupData();
		ApplicationMLDP.addActivity(this);		// 添加Activity方便整体控制
	}

	private void setupView() {
		tvName = (TextView) findViewById(R.id.publish_name_tv);
		tvPhone = (TextView) findViewById(R.id.publish_phone_tv);
		tvAddress = (TextView) findViewById(R.id.publish_address_tv);
		tvNumber = (TextView) findViewById(R.id.publish_number_tv);
		
		ivAddPhoto = (ImageView) findViewById(R.id.publish_add_photo_iv);
		ivDeletePhoto = (ImageView) findViewById(R.id.publish_delete_photo_iv);
		
		tvContextCount = (TextView)findViewById(R.id.publish_text_count_tv);
		etContext = (EditText)findViewById(R.id.publish_context_et);
		
		setCount(getString(R.string.publish_max_count));
		
        ivAddPhoto.setOnClickListener(onclickAddPhoto());	
	}
	
	private void setupData() {
		Intent intent = getIntent();
		restaurantInfo = (RestaurantInfoBean) intent.getSerializableExtra(RESTANURANT_INFO_KEY);
		if (restaurantInfo == null) {
			ShowToast.showException(this);
			return;
		}
		tvName.setText(restaurantInfo.restaurantName);
		tvAddress.setText(restaurantInfo.restaurantAddress);
		// An empty phone number is shown as "--".
		if ("".equals(restaurantInfo.restaurantPhone)) {
			tvPhone.setText("--");
		} else {
			tvPhone.setText(restaurantInfo.restaurantPhone);
		}
		tvNumber.setText("" + restaurantInfo.restaurantCommentCount);
		
	}
	
    /**
     * Handles the back image and the confirm button; other view ids fall through with no action.
     */
    public void onclickPublish(View v) {
		switch (v.getId()) {
		// 底部返回
		case R.id.iwantosar_back_iv:
			ApplicationMLDP.removeActivity(this);
			break;		
		// 确定发表
		case R.id.publish_comfirm_btn:
			// Only a completely empty text is rejected; whitespace-only input is still sent.
			if("".equals(etContext.getText().toString())) {
				ShowToast.showLong(this, "请输入内容...");
				break;
			}
			// The dialog is cancelable and is dismissed by completeHandler when the upload thread
			// replies.
			progress = ProgressDialog.show(this, null, "发表评论中...", true, true);
			// A null bitmapSend means no image part is added to the request.
			new PublishComment(bitmapSend, restaurantInfo, etContext.getText().toString(), completeHandler, this);
			break;
		}
	}

	public static void startPublishCommentActivity(Context context, RestaurantInfoBean restaurant) {
		Intent intent = new Intent(context, PublishCommentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(RESTANURANT_INFO_KEY, restaurant);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}    
	
	private void setCount(String count) {
		// parseInt throws if the resource is not a plain integer.
		remainCount = Integer.parseInt(count);
		etContext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(remainCount)});
		tvContextCount.setText(count);
		etContext.addTextChangedListener(teWatcher);
	}
	
	TextWatcher teWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}	
		@Override
		public void afterTextChanged(Editable s) {
		    // With a limit of 140 and 25 characters typed, this shows 115; the length filter keeps
		    // it from going below zero.
		    tvContextCount.setText(remainCount - s.length() + "");
		}
	    };
    
	    private File fileCamera = null; //系统相机拍摄后得到的图片
	    private Bitmap bitmapSend = null;//编辑后的图片
	    
	private View.OnClickListener onclickAddPhoto() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PublishCommentActivity.this)
						.setTitle("选择图片来源!").setNegativeButton("取消", null)
						.setItems(new String[] { "系统相册", "相机拍摄" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Item 0 opens the gallery; item 1, and any other index,
										// opens the camera.
										switch (which) {
										case 0:
											openSystemPhoto();
											break;
										case 1:
										default:
											openSystemCamera();
											break;
										}
									}
								}).create().show();
			}
		};
	}
	    
    /**
	 * 打开系统的系统相册<br>
	 */
	private void openSystemPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTO_FLAG);
	}
	
	/**
	 * 打开系统的系统像机<br>
	 */
	private void openSystemCamera() {
		// The camera writes the full-size photo to this fixed file through EXTRA_OUTPUT, and the
		// file is read back in onActivityResult.
		fileCamera = FileOperate.mkdirFile("camera", "takeCameraTemp.jpg");
		Uri uri = Uri.fromFile(fileCamera);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, CAMERA_FLAG);
	}
	
	//图片删除监听
	private View.OnClickListener onclickDeletePhoto() {
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clearing the bitmap means a later publish sends no image; the add view becomes
				// clickable again so another photo can be chosen.
				bitmapSend = null;
				ivDeletePhoto.setVisibility(View.GONE);
				ivAddPhoto.setClickable(true);
				ivAddPhoto.setBackgroundResource(R.drawable.photo_take_selector);
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		//调用系统相册得到图片
		case PHOTO_FLAG: 
			// The gallery case does not check resultCode; a cancelled pick arrives here with null
			// data.
			if(data == null) {
				ShowToast.show(this, "未获取到图片!");
				break;
			}
			Uri imageFileUri = data.getData();
			getPhote(imageFileUri, false);
			break;
		
		//使用系统相机的源图片
		case CAMERA_FLAG: 
			if (resultCode != RESULT_OK) {// 取消拍照
				break;
			}
			try {
				// Inserting the captured file into the media store yields a content URI that
				// getPhote can query for a file path; a NullPointerException anywhere on this path
				// is reported as no image.
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), fileCamera.getAbsolutePath(),"", "");
				Uri reImageFileUri = Uri.parse(url);
				getPhote(reImageFileUri, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NullPointerException e) { //未得到相机图片时会出现NullPointerException
				ShowToast.show(this, "未获取到图片!");
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}
	
	/*
	 * 得到图片,分成系统图库与相机图片
	 */
	private void getPhote(Uri url, boolean isCamera) {
		String[] filePathColumns = { MediaStore.Images.Media.DATA };
		if (null == url) {
			Toast.makeText(this, "未获取到图片!", Toast.LENGTH_LONG).show();
		} else {
			Cursor c = getContentResolver().query(url, filePathColumns, null, null, null);
			c.moveToFirst();
			int columnIndex = c.getColumnIndex(filePathColumns[0]);
			// Sources that expose no DATA column cannot be decoded by path, so they are rejected.
			if (columnIndex == -1) {// 图片来源没有文件路径
				c.close();
				Toast.makeText(this, "未获取到图片!", Toast.LENGTH_LONG).show();
				return;
			}
			String imagePath = c.getString(columnIndex);
			c.close();
			int degree = 0;
			// Only camera photos are rotated; degree stays 0 for gallery images.
			if (isCamera) { 
				//由系统相册得到的图片相应路径方向正确，而由系统相机得到的图片路径未必正确，要矫正为和系统相册一样的方向
				degree = ImgOperate.readPictureDegree(fileCamera.getAbsolutePath());
			}
			Log.i("info", "旋转了:" + degree);
			// 先判断你所要选图片的尺寸和内存，再确定你salePictures图片大小的分辨率，同时注意你的ui布局也要相对应
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true; //即，一下的opt不再分配内存了,它告诉BitmapFactory解码器只解码边界而不解码出像素数组
			// A bounds-only decode returns no bitmap, so bitmapSend is null here and stays null if
			// the image is then rejected as too small.
			bitmapSend = BitmapFactory.decodeFile(imagePath, opt); //只读取图片尺寸
			// Rejected only when both sides are at most 150, e.g. 150x150 is refused but 151x100
			// is accepted.
			if (opt.outWidth <= PublishComment.max_img_size && opt.outHeight <= PublishComment.max_img_size) { 
				ShowToast.showLong(this, "你所选的图片太小!"+opt.outWidth + "," + opt.outHeight);			
			} else {
			    // Very large images, wider than 2000 and at least 4000 high, get one extra step of
			    // downsampling on top of the computed sample size.
			    if (opt.outWidth > 2000 && opt.outHeight >= 4000) {
			    	opt.inSampleSize = ImgOperate.calculateInSampleSizeMin(opt) + 1;
			    } else {
			    	opt.inSampleSize = ImgOperate.calculateInSampleSizeMin(opt);
			    }
				opt.inJustDecodeBounds = false; // 真正分配内存
				bitmapSend = BitmapFactory.decodeFile(imagePath, opt);
				if (isCamera) {
					bitmapSend = ImgOperate.rotaingImageView(degree, bitmapSend);
				}
				
				// 至此。图片算是处理好了。看下面怎么现实吧
				ivAddPhoto.setBackgroundDrawable(new BitmapDrawable(ImgOperate.getCutImage(bitmapSend)));
				ivDeletePhoto.setVisibility(View.VISIBLE);
				ivDeletePhoto.setClickable(true);
				ivAddPhoto.setClickable(false);
				ivDeletePhoto.setOnClickListener(onclickDeletePhoto());
			}
		}
	}
	
	    /**
	     * Shape of the server's JSON reply: a status code, a message shown on failure, and the
	     * payload handed to CommentGenerateActivity.
	     */
	    private class GenerateResultBean {
	    public String code;
	    public String msg;
	    public GenerateBean obj; 
	}
	    
	/**
	 * Created with the activity, so messages from the upload thread are handled on the main
	 * thread.
	 */
	private Handler completeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progress != null) {
				progress.dismiss();
			}
			
			// A null obj covers both a non-200 status and a request exception.
			if (msg.obj == null) {
				ShowToast.showNetwork(PublishCommentActivity.this);
			} else {
				GenerateResultBean grb = JsonUtil.getObjFromeJSONObject(msg.obj, GenerateResultBean.class);
				if(grb == null) {
					ShowToast.showException(PublishCommentActivity.this);
				} else {
				    if(grb.code.equals(VOContext.CODE_SUCCESS)) {	
					  Intent intent = new Intent(PublishCommentActivity.this, CommentGenerateActivity.class);
					  Bundle bundle = new Bundle();
					  bundle.putSerializable(CommentGenerateActivity.GENERATE_KEY, grb.obj);
					  intent.putExtras(bundle);
	                  startActivity(intent);
	                  // The bitmap is recycled only after the next screen has been started and
	                  // this one removed, because it is no longer needed for upload or preview.
	                  ApplicationMLDP.removeActivity(PublishCommentActivity.this);
	                  if(bitmapSend != null) {
	                	  bitmapSend.recycle();
	                	  bitmapSend = null;
	                  }
				    } else {						
					ShowToast.showLong(PublishCommentActivity.this, grb.msg);
				    }
				}
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng page tracking for "publish", paired with the start call in onResume.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("publish");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("publish");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
