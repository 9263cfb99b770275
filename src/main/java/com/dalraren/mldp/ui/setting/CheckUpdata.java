/*
 * Checks the server for a newer app version, offers to download it, shows download progress in a
 * notification, and starts the installer only when the archive's package name and signatures match
 * the installed app. Constructing the object starts the check. updataHandler compares versions,
 * downLoadNewApk creates the target file and starts the download, and completeHandler updates the
 * notification and finally calls installApk. manager, notify and fileInstall are set in
 * downLoadNewApk and read by completeHandler, so progress messages rely on that method having run.
 * isShow decides whether an already-current version is reported with a toast.
 */
package com.dalraren.mldp.ui.setting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.FileOperate;
import com.dalraren.mldp.utils.ShowToast;

import java.io.File;
import java.util.Arrays;

public class CheckUpdata implements AllHttpUri {
	private Context context;
	private boolean isShow;
	private NotificationManager manager;
	private Notification notify;
	/** 下载的新版本apk **/
	private static final String APK_NAME = "mldp";
	/**
	 * Overwritten with the url from each version reply that parses.
	 */
	private static String APK_URI = "http://download.example/app/mldp.apk";
	/** 获取版本信息的handler **/
	private Handler updataHandler = new Handler() {
		public void handleMessage(Message msg) {
			VersionBean vb = JsonUtil.getObjFromeJSONObject(msg.obj,
					VersionBean.class);
			if (vb != null) {
				APK_URI = vb.obj.url;
				// The server version is parsed as a float and compared with the installed
				// versionCode. For example, server "12" against versionCode 11 offers the update,
				// while 11 against 11 does not.
				float version = Float.parseFloat(vb.obj.version);
				try {
					PackageInfo packageInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
					float localVersion = packageInfo.versionCode;
					if (localVersion < version) {
						AlertDialog.Builder b = new AlertDialog.Builder(context);
						// The positive button, labelled cancel, only closes the dialog. The
						// negative button starts the download into a file named after the
						// installed versionName; for example, "1.2" gives mldp1.2.apk in the
						// downLoad directory.
						b.setMessage("检测到新版本,是否下载更新?")
								.setPositiveButton("取消", null)
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Toast.makeText(context,
														"正在下载中，可在通知栏查看进度.....",
														Toast.LENGTH_LONG)
														.show();
												downLoadNewApk(vb.obj.url,
														packageInfo.versionName);
											}
										});
						b.create().show();
					} else {
						if (isShow) {
							Toast.makeText(context, "当前已是最新版本！",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	};

	public CheckUpdata(Context context, boolean isShow) {
		this.isShow = isShow;
		this.context = context;
		// Replies to the version requests are handled in updataHandler, which builds an
		// AlertDialog on context, so context has to be one that can show dialogs.
		NetWorkCore.doPostSimple(APK_VERSION_URI, updataHandler, context);
		if (isShow) {
			NetWorkCore.doGet(APK_VERSION_URI, null, updataHandler, context);
		} else {
			NetWorkCore.doPostNotToast(APK_VERSION_URI, null, updataHandler, context);
		}
	}

	/**
	 * 下载APK
	 * 
	 * @param apkUri 下载地址
	 * @param version 当前版本名
	 */
	private void downLoadNewApk(String apkUri, String version) {
		// 通知栏显示下载进度
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notify = new Notification();
		notify.icon = R.drawable.icon_mldp_50; // 图标
		notify.tickerText = "麻辣点评下载";
		notify.contentView = new RemoteViews(context.getPackageName(),
				R.layout.view_notify_item);
		// Notification id 100 is reused by every progress update and by cancel, so all of them
		// address this one notification.
		manager.notify(100, notify);
		// 创建APK文件
		fileInstall = FileOperate.mkdirFile("downLoad", APK_NAME + version
				+ ".apk");
		NetWorkCore.downLoadSchedule(apkUri, completeHandler, context,
				fileInstall);
	}

	private File fileInstall;
	private Handler completeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the percentage. Below 100 it updates the text and bar, so 42 shows
			// "42%". At 100 or above the download counts as complete: the notification is
			// cancelled and installation is attempted.
			if (msg.what < 100) {
				notify.contentView
						.setTextViewText(R.id.notify_updata_values_tv, msg.what
								+ "%");
				notify.contentView.setProgressBar(R.id.notify_updata_progress,
						100, msg.what, false);
				manager.notify(100, notify);
			} else {
				notify.contentView.setTextViewText(
						R.id.notify_updata_values_tv, "下载完成");
				notify.contentView.setProgressBar(R.id.notify_updata_progress,
						100, msg.what, false);
				ShowToast.showLong(context, "下载完成!");
				manager.cancel(100);
				installApk(fileInstall);
			}
		};
	};

	/**
	 * 安装APK
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		// An archive that fails the check is not installed; only a generic error toast appears.
		if (!hasSameSignature(file)) {
			ShowToast.showException(context);
			return;
		}
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 校验APK包名和签名与当前应用一致
	 */
	private boolean hasSameSignature(File file) {
		// An archive is accepted only if it parses, carries signatures, declares this app's
		// package name, and has a signature array equal to the installed one element by element in
		// order. A null file or any failed lookup yields false.
		if (file == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shape of the version reply read by updataHandler; only obj.version and obj.url are used.
	 */
	private class VersionBean {
		private String code, msg;
		private VersionInfoBean obj;
	}

	private class VersionInfoBean {
		private String version, url;
	}
}
