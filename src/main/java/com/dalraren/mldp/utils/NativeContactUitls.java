/*
 * Reads the device contacts from the Android contacts provider into InviteBean lists of name and
 * phone. The first getContactsData runs one query over phone rows and gives one bean per number,
 * trimmed to its last 11 characters. The second walks the contacts table and runs a phone query
 * for each contact, giving one bean per contact. writePhoneToFile stores such a list as text lines
 * in app-private storage.
 */
package com.dalraren.mldp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.widget.Toast;

import com.dalraren.mldp.ui.setting.InviteBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedList;

public class NativeContactUitls {
	/**
	 * The index constants refer to positions in this projection: name 0, number 1, id 2.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {  
        Phone.DISPLAY_NAME, Phone.NUMBER, Phone._ID };  
	
	/**联系人显示名称**/  
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;  
  
	/**电话号码**/  
	private static final int PHONES_NUMBER_INDEX = 1;  
  
	private static final int PHONES_PHOTO_ID_INDEX = 2;  
  
	private static final int PHONES_CONTACT_ID_INDEX = 3; 
	
	private static File writePhoneToFile(LinkedList<InviteBean> list,Context context){
		File filesDir = context.getFilesDir();
		if(!filesDir.exists()){
			filesDir.mkdirs();
		}
		File file = null;
		try{
			file = new File(filesDir, "phone_name_data.txt");
			// openFileOutput resolves the name inside getFilesDir, the same place as file;
			// MODE_PRIVATE truncates any earlier content.
			FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
			if(list!=null){
				for(InviteBean data:list){
					// Each line holds phone, the separator $@!@$, and name.
					String id = data.phone+"$@!@$"+data.name+"\n";
					osw.write(id);
				}
				osw.flush();
				osw.close();
			}else{
				Log.i("info", "list--null");
				file = null;
			}
		}catch(IOException e){
			Log.i("aa", "file-error");
		}
		return file;
	}
	/**** * 得到手机通讯录联系人信息 **/  
	public static ArrayList<InviteBean> getContactsData(Context context) { 
		ArrayList<InviteBean> items=new ArrayList<InviteBean>();
        ContentResolver resolver = context.getContentResolver();  
        // 获取手机联系人  
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null,null, null);  
  
        if (phoneCursor != null) {  
        	while (phoneCursor.moveToNext()) {  
                InviteBean data = new InviteBean();
                // 得到手机号码  
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);  
                
                data.phone=clearPhoneIndex(phoneNumber);
                  
                // 得到联系人名称  
                String contactName = phoneCursor.getString(phoneCursor  
                        .getColumnIndex(Phone.DISPLAY_NAME));  
  
                data.name=contactName;
  
                items.add(data);  
            }
            phoneCursor.close();  
        }else{
        	Toast.makeText(context, "未获取到联系人数据!", Toast.LENGTH_SHORT).show();
        }
        return items;
    }  
	
	/**
	 * The phone number is kept raw, without clearPhoneIndex. The inner loop overwrites data.phone,
	 * so only the last number of a contact remains. A contact with no numbers keeps InviteBean's
	 * default phone value.
	 */
	public static ArrayList<InviteBean> getContactsData(Context context,int type) { 
		ArrayList<InviteBean> items=new ArrayList<InviteBean>();
		ContentResolver cr = context.getContentResolver();
		// 取得电话本中开始一项的光标
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
		int contactIdIndex = 0;
		int nameIndex = 0;
		if (cursor.getCount() > 0) {
			contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		}
	 
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(contactIdIndex);//联系人ID
			String name = cursor.getString(nameIndex);//联系人姓名
			
			InviteBean data=new InviteBean();
            data.name=name;
			/* 查找该联系人的phone信息 */
			Cursor phones = cr.query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + "=" + contactId, null,
					null);
			int phoneIndex = 0;
			if(phones.getCount() > 0) {
				phoneIndex = phones.getColumnIndex(Phone.NUMBER);
			}
			while (phones.moveToNext()) {
				String phoneNumber = phones.getString(phoneIndex);
				data.phone=phoneNumber;
			}
			phones.close();
			items.add(data);
		}
		cursor.close();
		return items;
    } 

	/**
	 * Null becomes an empty string. Spaces are removed and only the last 11 characters are kept,
	 * for example "+86 123 4567 8901" becomes "+8612345678901" (14 characters), then
	 * "12345678901". Shorter strings stay as they are, and other separators such as dashes are not
	 * removed.
	 */
	private static String clearPhoneIndex(String phone){
		if(phone==null){
			phone = "";
		}else{
			phone = phone.replaceAll(" ", "");
			if(phone!=null&&!"".equals(phone)){
				int length = phone.length();
				if(length >= 11){
					phone = phone.substring(length-11, length);
				}
			}
		}
		return phone;
	}
}
