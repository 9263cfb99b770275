/*
 * Builds paths under a fixed app folder on external storage and creates or deletes folders and
 * files there. When storage is not mounted, the root part is empty, so paths begin at "/DalraRen".
 * mkdirFile calls mkdirDirs, which creates the app folder and subfolder first. deleteAllFile
 * removes the whole app folder on a background thread, then signals the caller's Handler.
 */
package com.dalraren.mldp.utils;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class FileOperate {
	/** 在SD卡上创建的文件夹名字 **/
	private static final String APP_DIR="DalraRen";
	
	/**判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]*/
	private static boolean sdcardExist(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**获取sdcard路径*/
	private static String getSdcardDir(){
		if(sdcardExist()){
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return "";
	}
	
	/**
	 * 获取文件夹下的文件路径
	 * @param dir
	 * 		文件夹名称
	 * @param fileName
	 * 		文件名
	 * @return 文件
	 */
	public static File getFileDirs(String dir,String fileName){
		// Only builds the path and creates nothing, so callers check exists() before reading.
		return new File(getSdcardDir()+"/"+APP_DIR+"/"+dir+"/"+fileName);
	}
	
	/**
	 * 创建文件夹
	 * @param dir
	 * 		文件夹名称
	 * @return 文件夹
	 */
	public static File mkdirDirs(String dir){
		String sdcardDir=getSdcardDir();
		File f=new File(sdcardDir+"/"+APP_DIR);
		if(!f.exists()){
			f.mkdirs();
		}
		
		File file=null;
		// A null dir returns the app folder itself.
		if(dir==null){
			file=new File(f.getAbsolutePath());
		}else{
			file=new File(f.getAbsolutePath()+"/"+dir);
		}
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}
	
	/**
	 * 创建缓存文件
	 * @param dir
	 * 		所在的文件夹名
	 * @param fileName
	 * 		缓存文件名
	 */
	public static File mkdirFile(String dir,String fileName){
		File file=new File(mkdirDirs(dir).getAbsolutePath()+"/"+fileName);
		// An existing file is returned unchanged; the method returns null only when createNewFile
		// throws.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file=null;
			}
		}
		return file;
	}
	
	/**删除sdcard/MaLaDianPing目录中的所有文件*/
	public static void deleteAllFile(final Handler handler){
		final File f = new File(getSdcardDir()+"/"+APP_DIR);
		if(f.exists()){
			new Thread(){
				public void run() {
					super.run();
					deleteFile(f);
					if(handler!=null){
						// Sends message 1 from the worker thread once deletion has finished, so
						// the handler must be ready to receive it on its own Looper.
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
			
		}
	}
	
	/**删除文件，文件夹连同其中的文件*/
	static void deleteFile(File f){
		// Depth-first: children are removed before their folder, because File.delete fails on a
		// non-empty directory.
		if(f.exists()){
			if(f.isFile()){
				f.delete();
			}
			else if(f.isDirectory()){
				File[] es = f.listFiles();
				for(int i=0;i<es.length;i++){
					deleteFile(es[i]);
				}
			}
			f.delete();
		}
	}
}
