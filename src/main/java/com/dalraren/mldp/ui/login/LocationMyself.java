/*
 * Wraps a Baidu LocationClient to get one position fix and report it to a caller's Handler. The
 * constructor sets network-only, bd09ll options, registers a listener and starts the client. A fix
 * whose type is in locationRes is saved to WellComeActivity.preLen and preLong, sends what=1 and
 * stops the client. Otherwise the listener retries, then loads the last saved coordinates into
 * UserInstance and sends what=0. A null location sends what=0 with no retry. Every message sent
 * with a location carries a description string in obj.
 */
package com.dalraren.mldp.ui.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalraren.mldp.utils.UserInstance;

/**
 * 定位
 *
 */
public class LocationMyself {
	private static final String APP_ID="YOUR_BAIDU_LOCATION_AK";
	private LocationClient client=null;
	private int locationTime=1;
	/**
	 * Location types isSuff treats as a usable fix; any other type sends the listener into its
	 * retry path.
	 */
	private int[] locationRes={61,65,66,68,161};
	public LocationMyself(Context context, final Handler handler, final boolean isShowToast) {
		client=new LocationClient(context);
		client.setAK(APP_ID);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);//是否打开gps
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(300);
		option.disableCache(true);
		option.setPoiNumber(1);//最多返回POI个数
		option.setPoiDistance(10000);//poi查询距离
		option.setPoiExtraInfo(false);//是否需要POI的电话和地址等详细信息
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			// Counts unusable fixes: the first and second failures restart the request (time
			// becomes 1, then 2), and the third reaches the fallback.
			private int time=0;
			public void onReceivePoi(BDLocation poiLocation) {}
			@Override
			public void onReceiveLocation(BDLocation location) {
				Message msg=handler.obtainMessage();
				if (location == null){
					msg.what=0;
					handler.sendMessage(msg);
				}else{
					msg.obj=("定位经纬度:"+location.getLongitude()+","+location.getLatitude())+"--定位类型:"+location.getLocType()+","+getType(location.getLocType());
					if(isSuff(location.getLocType())){
						// These static preferences are opened in WellComeActivity.setupUser, which
						// must run before a fix arrives.
						WellComeActivity.preLen.edit().putFloat("len", (float)location.getLatitude()).commit();
						WellComeActivity.preLong.edit().putFloat("lon", (float)location.getLongitude()).commit();
						msg.what=1;
						// Stopping here makes the lookup one-shot; stopLocation also clears
						// client.
						stopLocation();
					}else{
						time++;
						if(time<3){
							client.start();
							client.requestLocation();
							// Returning without sending keeps retries silent, so the handler hears
							// only the final result.
							return;
						}
						// Falls back to the last stored coordinates, or 1f when nothing was ever
						// stored.
						UserInstance.getUserInstance().setLatitude(WellComeActivity.preLen.getFloat("len", 1f));
						UserInstance.getUserInstance().setLongitude(WellComeActivity.preLong.getFloat("lon", 1f));
						msg.what=0;
					}
					handler.sendMessage(msg);
				}
			}
		});
		client.start();
		startLocation();
	}
	private boolean isSuff(int type){
		boolean res=false;
		for(int locat:locationRes){
			if(type==locat){
				res=true;
				break;
			}
		}
		return res;
	}

	/**
	 * Turns a type code into the label shown in the message text; codes not listed get the default
	 * label.
	 */
	private String getType(int locType){
		String res=" ";
		switch (locType) {
		case 61:
			res="GPS定位 ";
			break;
		case 62:
			res="扫描整合定位依据失败。此定位结果无效。 ";
			break;
		case 63:
			res="网络异常，没有成功向服务器发起请求。此定位结果无效。 ";
			break;
		case 65:
			res="定位缓存";
			break;
		case 66:
			res="离线定位 ";
			break;
		case 67:
			res="离线定位失败 ";
			break;
		case 68:
			res="网络连接失败，查找本地离线定位 ";
			break;
		case 161:
			res="网络定位 ";
			break;
		default:
			res="服务端定位失败";
			break;
		}
		return res;
	}
	/**
	 * Stops and clears the client only if it reports started; afterwards client is null, so
	 * startLocation becomes a no-op.
	 */
	public void stopLocation(){
		if(client!=null){
			if(client.isStarted()){
				client.stop();
				client=null;
			}
		}
	}
	/**
	 * Called right after client.start() in the constructor; it requests a fix only if the client
	 * does not report started.
	 */
	private void startLocation(){
		if(client!=null){
			if(!client.isStarted()){
				client.requestLocation();
			}
		}
	}
}
