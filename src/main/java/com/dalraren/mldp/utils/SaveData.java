/*
 * Caches objects with Java serialization in the cache_data folder under the app folder, one file
 * per key. Writers create folders and files through FileOperate.mkdirFile. Readers build paths
 * with getFileDirs and return an empty list or null when the file is missing or cannot be read.
 * saveObjNumber and getObjForNumber use a named subfolder whose file count is capped by clearing
 * it.
 */
package com.dalraren.mldp.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SaveData {
	/**缓存文件的文件夹名称**/
	public static final String CACHE_DIR="cache_data";
	/**
	 * 保存一个附带键的集合到缓存文件中
	 * @param list
	 * 		要保存的集合
	 * @param key
	 * 		键值
	 */
	public static void saveList(ArrayList list,String key){
		// A null or empty list is not written, so an older cache file for the key stays in place.
		if(list!=null&&!list.isEmpty()){
			//获取缓存数据文件
			File f=FileOperate.mkdirFile(CACHE_DIR, key);
			try {
				FileOutputStream fos=new FileOutputStream(f);
				ObjectOutputStream oos=new ObjectOutputStream(fos);
				// Every element must be Serializable; otherwise writeObject throws
				// NotSerializableException, an IOException, which is caught and printed here.
				oos.writeObject(list);
				oos.flush();
				oos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据键值获取缓存在本地的对象集合
	 * @param key
	 * 		键值
	 * @return 集合
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList getSaveList(String key){
		File f=FileOperate.getFileDirs(CACHE_DIR, key);
		if(!f.exists()){
			// A missing file gives an empty list rather than null, so callers can iterate without
			// a check.
			return new ArrayList();
		}
		ArrayList list=null;
		try {
			FileInputStream fis=new FileInputStream(f);
			ObjectInputStream ois=new ObjectInputStream(fis);
			list=(ArrayList) ois.readObject();
			ois.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// A failed read also ends here, so callers never receive null from this method.
		if(list==null){
			return new ArrayList();
		}
		return list;
	}
	
	/**保存一个附带键的对象到缓存中*/
	public static void saveObj(Object obj,String key){
		if(obj!=null){
			File f=FileOperate.mkdirFile(CACHE_DIR, key);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(f);
				ObjectOutputStream oos=new ObjectOutputStream(fos);
				oos.writeObject(obj);
				oos.flush();
				oos.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void saveObjNumber(Object obj,String fileName,String key,int number){
		if(obj!=null){
			File destDir = FileOperate.mkdirDirs(CACHE_DIR+"/"+fileName);
			int count=0;
			if(destDir.isDirectory()){
				count = destDir.listFiles().length;
			}
			Log.i("info", "现在得文件数量:"+count);
			// The cap clears the whole subfolder rather than only the oldest files. For example,
			// with number 5 and 5 files present, all of them are deleted, and mkdirFile then
			// recreates the folder with only the new file.
			if(count>=number){
				FileOperate.deleteFile(destDir);
			}
			File file=FileOperate.mkdirFile(CACHE_DIR+"/"+fileName, key);
			FileOutputStream fos;
			if(file!=null){
				try {
					fos = new FileOutputStream(file);
					ObjectOutputStream oos=new ObjectOutputStream(fos);
					oos.writeObject(obj);
					oos.flush();
					oos.close();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	/**获取指定文件夹下指定文件中的对象*/
	public static Object getObjForNumber(String fileName,String key){
		// Returns null when the file is missing or reading fails; an IOException is swallowed
		// without a trace.
		File f=FileOperate.getFileDirs(CACHE_DIR+"/"+fileName, key);
		if(!f.exists()){
			return null;
		}
		FileInputStream fis;
		Object obj=null;
		try {
			fis=new FileInputStream(f);
			ObjectInputStream ois=new ObjectInputStream(fis);
			obj=ois.readObject();
			fis.close();
			ois.close();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**获取一个对象*/
	public static Object getObj(String key){
		// Same as getObjForNumber but reads directly from cache_data.
		File f = FileOperate.getFileDirs(CACHE_DIR, key);
		if(!f.exists()){
			return null;
		}
		FileInputStream fis;
		Object obj=null;
		try {
			fis=new FileInputStream(f);
			ObjectInputStream ois=new ObjectInputStream(fis);
			obj=ois.readObject();
			fis.close();
			ois.close();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
