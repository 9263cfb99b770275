/*
 * Edits the user's name, gender, signature and head picture, starting from a UserInfoBean passed
 * in the intent. A new head image comes from the gallery or the camera and then goes through the
 * system crop screen, which writes to the same file the camera uses; the cropped file is decoded
 * into bitmapSend. On completion, unchanged values just close the screen. Otherwise the edits go
 * out through PublishComment.modifyUserInfo, and the reply arrives on handler, which stores the
 * returned user and closes the screen. The start values captured in setupData are what
 * onclickComplete compares against.
 */
package com.dalraren.mldp.ui.oneself;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.ui.publish.PublishComment;
import com.dalraren.mldp.utils.FileOperate;
import com.dalraren.mldp.utils.ImgOperate;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 修改个人信息
 * 
 */
public class ModifyMyselfActivity extends Activity implements AllHttpUri {

	/**
	 * Key under which the caller puts the UserInfoBean in the intent extras; setupData reads it
	 * back.
	 */
	public static final String USER_INFO_KEY = "user_info_key";

	private EditText etName;
	private EditText etSigin;

	private TextView tvSex;
	private TextView tvCity;

	private LinearLayout linearName;
	private LinearLayout linearSex;
	private LinearLayout linearCity;
	private LinearLayout linearSigin;
	private LinearLayout linearBody;

	private ImageView ivHead;

	private ProgressDialog progress;

	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * One file serves as both camera output and crop output, so the cropped result overwrites the
	 * photo taken.
	 */
	private File fileCamera;

	/**
	 * 相机拍照
	 */
	private static final byte CAMERA_FLAG = 2;

	/**
	 * 系统相册获取
	 */
	private static final byte PHOTO_FLAG = 1;

	private final int crop = 100;

	private UserInfoBean userInfo;

	private Bitmap bitmapSend = null;

	/**
	 * Set only when a crop finishes; together with the start values it decides whether
	 * onclickComplete sends anything.
	 */
	private boolean hashChangeHead = false;// 表示圖片是否被修改

	/**
	 * Filled in setupData; startSex holds the shown label, not the stored gender value, so it
	 * compares directly with tvSex.
	 */
	private String startName;
	private String startSex;
	private String startsignture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_myself);
		setupView();
		setupData();
	}

	private void setupView() {
		ivHead = (ImageView) findViewById(R.id.modify_oneself_mine_iv);

		linearBody = (LinearLayout) findViewById(R.id.modify_oneself_all_linear);

		linearName = (LinearLayout) findViewById(R.id.modify_oneself_name_linear);
		linearSex = (LinearLayout) findViewById(R.id.modify_oneself_sex_linear);
		linearCity = (LinearLayout) findViewById(R.id.modify_oneself_location_linear);

		etName = (EditText) findViewById(R.id.modify_oneself_name_et);
		tvSex = (TextView) findViewById(R.id.modify_oneself_sex_tv);
		tvCity = (TextView) findViewById(R.id.modify_oneself_location_tv);
		etSigin = (EditText) findViewById(R.id.modify_oneself_sign_et);
		
		fileCamera = FileOperate.mkdirFile("camera", "photo.jpg");

	}

	private void setupData() {
		userInfo = (UserInfoBean) getIntent().getSerializableExtra(
				USER_INFO_KEY);

		if (userInfo == null) {
			ShowToast.showException(this);
		} else {
			startName = userInfo.userName;
			etName.setText(userInfo.userName);
			startsignture = userInfo.userSignature;
			// A gender of "b" shows 男; any other value, including null, shows 女.
			if ("b".equals(userInfo.userGender)) {
				tvSex.setText("男");
			} else {
				tvSex.setText("女");
			}
			
			// Read back from the view after the mapping above, so the later comparison uses the
			// same two display strings.
			startSex = tvSex.getText().toString();
			
			tvCity.setText(userInfo.userGPSCity);

			etSigin.setText(userInfo.userSignature);

			// The head picture is loaded from the shared UserInstance user, not from the bean
			// passed in the intent.
			ImgCache.getHeadPic(UserInstance.getUserInstance().getUserInfo().userHead,
					this.ivHead, UserInstance.getUserInstance().getUserInfo().userId);
		}

	}

	public void onclickModifyItem(View v) {
		switch (v.getId()) {
		case R.id.oneself_my_info_linear:
			selectorHead();
			break;
		case R.id.modify_oneself_name_linear:
			etName.setFocusable(true);
			etName.setFocusableInTouchMode(true);
			etName.requestFocus();
			break;
		case R.id.modify_oneself_sex_linear:
			// Tapping the gender row toggles between the two labels; nothing is sent until
			// onclickComplete.
			if (tvSex.getText().toString().equals("男")) {
				tvSex.setText("女");
			} else {
				tvSex.setText("男");
			}
			break;
		case R.id.modify_oneself_singn_linear:
			etSigin.setFocusable(true);
			etSigin.setFocusableInTouchMode(true);
			etSigin.requestFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * 选择设置图片来源
	 */
	private void selectorHead() {

		new AlertDialog.Builder(this)
				.setTitle("选择图片来源!")
				.setNegativeButton("取消", null)
				.setItems(new String[] { "系统相册", "相机拍摄" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 is the album entry; any other index, here only the
								// camera entry, opens the camera.
								switch (which) {
								case 0:
									openSystemPhoto();
									break;

								default:
									openSystemCamera();
									break;
								}
							}
						}).create().show();
	}

	/**
	 * 打开系统照片
	 */
	private void openSystemPhoto() {
		Intent i = new Intent(Intent.ACTION_PICK, null);
		i.setDataAndType(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(i, PHOTO_FLAG);
	}

	/**
	 * 打开摄像机拍照
	 */
	private void openSystemCamera() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT set, the camera writes the full image into fileCamera, which the
		// CAMERA_FLAG branch then reads by path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCamera));
		startActivityForResult(intent, CAMERA_FLAG);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_FLAG:
			// This branch checks only that data is present; a null intent shows the failure toast
			// and no crop starts.
			if (data == null) {
				ShowToast.show(this, "抱歉,获取图片失败!");
			} else {
				Uri selectedImage = data.getData();
				startPhotoZoom(selectedImage);
			}
			break;
		case CAMERA_FLAG:
			if (resultCode != RESULT_OK) {// 取消拍照
				break;
			}
			try {
				// The photo is inserted into the media store and the returned string parsed into a
				// content URI for the crop screen; if the file is missing, the exception is only
				// printed and no crop starts.
				Uri uri = Uri.parse(android.provider.MediaStore.Images.Media
						.insertImage(getContentResolver(),
								fileCamera.getAbsolutePath(), "", ""));
				startPhotoZoom(uri);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		// Request code 3 is the one startPhotoZoom uses for the crop screen.
		case 3:
			if (resultCode != RESULT_OK) {// 取消裁剪，头像不变
				break;
			}
			// 裁剪完成
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only reads the image size into options and returns no bitmap, so
			// inSampleSize can be worked out before the real decode.
			options.inJustDecodeBounds = true;
			bitmapSend = BitmapFactory.decodeFile(fileCamera.getPath(), options);
			
			// The sample size comes from the measured bounds; e.g. a value of 2 decodes at half
			// width and half height.
			options.inSampleSize = ImgOperate.calculateInSampleSizeHead(options);
			options.inJustDecodeBounds = false;
			bitmapSend = BitmapFactory.decodeFile(fileCamera.getPath(), options);
			ivHead.setBackgroundDrawable(new BitmapDrawable(bitmapSend));
			// Marks the head as changed so onclickComplete sends the new bitmap even when no text
			// changed.
			hashChangeHead = true;
			break;

		default:
			break;
		}
	}

	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// The crop writes its result into fileCamera, which the request-code-3 branch decodes.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCamera));
		intent.putExtra("outputFormat", "JPEG");// 返回格式
		startActivityForResult(intent, 3);
	}

	public void onclickComplete(View v) {

		// Only when the head is untouched and name, gender and signature all match their start
		// values is nothing sent.
		if (!hashChangeHead
				&& startName.equals(etName.getText().toString())
				&& startSex.equals(tvSex.getText().toString())
				&& startsignture.equals(etSigin.getText()
						.toString())) {
			ApplicationMLDP.removeActivity(this);
		} else {
			// bitmapSend is still null here unless a crop finished, so a text-only change passes
			// no image.
			PublishComment.modifyUserInfo(bitmapSend,
					userInfo.userId, etName.getText().toString(),
					tvSex.getText().toString(), etSigin.getText().toString(),
					handler);
			// The dialog is shown after the request call and can be cancelled; handler dismisses
			// it when the reply arrives.
			progress = ProgressDialog.show(this, null, "修改中....", true, true);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (progress != null) {
				progress.dismiss();
			}

			// msg.obj is parsed into ModifyResoultBean; a null parse result shows the generic
			// exception toast.
			ModifyResoultBean resoult = JsonUtil
					.getObjFromeJSONObject(msg.obj, ModifyResoultBean.class);
			if (resoult == null) {
				ShowToast.showException(ModifyMyselfActivity.this);
			} else {
				if (CODE_SUCCESS.equals(resoult.code)) {
					// On success the returned user replaces the shared user before the screen
					// closes, so other screens read the new values.
					UserInstance.getUserInstance().setUserInfo(resoult.obj);
					ShowToast.show(ModifyMyselfActivity.this, "修改个人信息完成!");
					ApplicationMLDP.removeActivity(ModifyMyselfActivity.this);
				} else {
					ShowToast.showLong(ModifyMyselfActivity.this, resoult.msg);
				}

			}

		};
	};

	private class ModifyResoultBean {
		protected String code;
		protected String msg;
		protected UserInfoBean obj;
	}

}
