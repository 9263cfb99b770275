/*
 * Collects the server endpoint URLs as string constants. Classes implementing the interface, such
 * as AddOrDeleteFriend, use them unqualified, along with what VOContext provides. Nearly every
 * entry is BASE_URI followed by an action path, so pointing the app at another server only needs
 * BASE_URI changed.
 */
package com.dalraren.mldp.http;

public interface AllHttpUri extends VOContext{
	/**
	 * Absolute download address, not derived from BASE_URI.
	 */
	public final static String APK_DOLOAD_URI="https://download.example/app.apk";
	/**
	 * Has no scheme, unlike the other addresses.
	 */
	public final static String WEB_URI="www.app.example";
	
	/** 服务器地址；系统属性 mldp.server 可改为其他服务器 */
	public final static String BASE_URI=System.getProperty("mldp.server", "https://203.0.113.10/frame/service/");
	/** 登陆 */
	public final static String login_uri=BASE_URI+"user!otherLogin.action";
	public final static String BUNDLE_PHONE_URI=BASE_URI+"user!binding.action";// 绑定手机号
	public final static String RESTRAURANT_URI=BASE_URI+"restaurant!detail.action";//餐厅详细信息
	/**
	 * Same path as PHONE_RECHANGE_URI, so both reach one action.
	 */
	public final static String RECHANGE_URI=BASE_URI+"userPlus!onlineOrder.action";//兑换礼品信息
	public final static String THECHARTS_URI=BASE_URI+"top!top.action";//达人榜
	
	public final static String APK_VERSION_URI=BASE_URI+"version!appVersion.action";//检测版本号
	
	/**
	 * Same path as PERSONAL_URI.
	 */
	public final static String ONESELF_URI=BASE_URI+"user!detail.action";//个人基本信息
	
	public final static String LOG_URI=BASE_URI+"news!recodeNews.action";//动态接口
	
	public final static String REPLY_URI=BASE_URI+"comment!reply.action";//动态里的回复
	
	public final static String PHONE_ISRECHAGE_URI=BASE_URI+"userPlus!telCheck.action";//可否充话费
	
	public final static String PHONE_RECHANGE_URI=BASE_URI+"userPlus!onlineOrder.action";//充话费，兑换礼品
	
	public final static String LOG_DUIHUAN = BASE_URI+"userRecord!changMark.action";//兑换指数
	
	public final static String TRADER_ACTIVITY= BASE_URI+"commercial!activitiesPage.action";//商家活动接口
	
	public final static String TRADER_ACTIVITY_UPDATA_URI= BASE_URI+"commercial!commercialActivities.action";//商家更新
	
	public final static String TRADER_WINNER_UPDATA_URI= BASE_URI+"commercial!winner.action";//商家更新中奖名单

	/**
	 * Same path as ACTIVITY_TRADER_URI.
	 */
	public final static String TRADER_TENDS_URI=BASE_URI+"commercial!activities.action";//商家动态
	public final static String MAIN_NEWS_NUMBER = BASE_URI+"news!newCounts.action";
	public final static String FEEDBACK_URI = BASE_URI+"user!saveFeedback.action";//反馈
	public final static String LOGIN_OUT = BASE_URI+"user!logout.action";//注销
	public final static String ACTIVITY_GC_URI = BASE_URI+"news!squareNews.action";//广场动态
	public final static String ACTIVITY_TRADER_URI = BASE_URI+"commercial!activities.action";//商家动态
	public final static String ACTIVITY_FRIEND_URI = BASE_URI+"news!userNews.action";//好友动态
	/**
	 * Posted by AddOrDeleteFriend.confirmationFriend with ownId and userId fields.
	 */
	public final static String CONFIRM_FRIEND_URI = BASE_URI+"user!isAtten.action";//验证是否是好友接口
	/**
	 * This and DELETE_FRIEND_URI receive the same userId and attenUser.userId fields from
	 * AddOrDeleteFriend.
	 */
	public final static String ADD_FRIEND_URI = BASE_URI+"attention!add.action";//添加好友接口
	public final static String SELECT_USER_URI = BASE_URI+"attention!invite.action";//查询好友和推荐好友接口

	public final static String PERSONAL_URI=BASE_URI+"user!detail.action";//他人的详细信息接口
	
	public final static String DELETE_FRIEND_URI=BASE_URI+"attention!del.action";//取消关注
	
	public final static String MODIFY_INFO=BASE_URI+"user!update.action";//个人资料修改
	
	public final static String PLUS_ZHISHU=BASE_URI+"comment!convertMlzs.action";//发表评论加指数接口
	public final static String PRAISE_URI=BASE_URI+"comment!praise.action";
	public final static String NEGATIVE_URI=BASE_URI+"comment!negative.action";
	
	public final static String SIMPLE_COOMET_URI=BASE_URI+"comment!detail.action";//点评详情
	
	/**
	 * The only entry ending in '?'.
	 */
	public final static String PUBLISH_COMMENT = BASE_URI+"comment!save.action?";//发表评论
	
	public final static String search_poi_uri=BASE_URI+"restaurant!areaSearch.action";// 搜索餐厅
	

}
