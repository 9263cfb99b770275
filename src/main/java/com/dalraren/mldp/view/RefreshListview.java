/*
 * A ListView with a pull-down header that starts a refresh, and a footer that asks for more rows
 * when scrolling stops on the last row. Touch moves change the header's top padding, and onScroll
 * steps refreshState from NONE to ENTER to OVER. On release, a worker thread shrinks the padding
 * through messages to handler and then sends REFRESH_BACED or REFRESH_RETURN. Listeners get
 * refreshing() or uploadMore() and answer with completeRefresh, completeUoload or notMore, which
 * post to the two Handlers bound to the constructing thread's looper. The time of the last refresh
 * is kept in SharedPreferences and shown in the header.
 */
package com.dalraren.mldp.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;

import java.util.Calendar;
import java.util.Date;

public class RefreshListview extends ListView implements AbsListView.OnScrollListener {
	private static long UPLOAD_TIME = 500L;
	/**
	 * 显示BottomView之前的item总数
	 * */
	public int showBottomCount = 8;
	/**
	 * 下拉刷新的比率
	 */
	public float flush_down_ratio = 1.2f;
	/**
	 * 下拉返回的时间,单位毫秒
	 */
	public int flush_back_time = 3;
	public String refreshPullContext = "松开可以刷新";
	public String refresheContext = "下拉可刷新";
	public String refresheNoMore = "没有更多了";
	public String refreshLoadContext = "加载中....";
	public String refreUpdata = "更新于:";
	/**
	 * Natural header height, measured once in the constructor; onScroll scales it by
	 * flush_down_ratio to get the release threshold.
	 */
	private int headerHeight = 0;
	private LinearLayout headerView;
	/**
	 * Moves NONE -> ENTER -> OVER while dragging, EXIT while a listener refreshes, and back to
	 * NONE on REFRESH_RETURN or REFRESH_DONE.
	 */
	private int refreshState = NONE_PULL_REFRESH;
	/**
	 * 刷新状态
	 */
	private static final int NONE_PULL_REFRESH = 0;
	/**
	 * 进入下拉状态
	 */
	private static final int ENTER_PULL_REFRESH = 1;
	/**
	 * 进入松开状态
	 */
	private static final int OVER_PULL_REFRESH = 2;
	/**
	 * 正在进行
	 */
	private static final int EXIT_PULL_REFRESH = 3;
	private Context context;
	private SharedPreferences preferenceDate;//加载时间和日期
	public String timeSimpleformat = "HH:mm:ss";//显示时间的格式
	public boolean hashBootom = true;

	private TextView tvState;
	private TextView tvUpdata;
	private ImageView ivFlush;
	private LinearLayout linearHead;
	private Animation animTurn;
	// 从列表掉下来的y
	private float mDownY;
	// 移动到那里的y
	private float mMoveY;
	// 底部显示
	private LinearLayout footerView;
	// 底部描述
	private TextView tvFooter;
	private ImageView ivFooter;
	// 请求刷新的监听
	private RefreshListener refreshListener;
	// 回调监听
	private UploadMoreLinstener uploadMoreListener;
	private boolean isHead = true;
	private boolean isShow = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_BACKING:
				// Each message cuts the top padding to 60% and truncates it, so 20 goes 12, 7, 4,
				// 2, 1; the worker loop stops once it reads 1 or less.
				headerView.setPadding(headerView.getPaddingLeft(), (int) (headerView.getPaddingTop() * 0.6F), headerView.getPaddingRight(),
						headerView.getPaddingBottom());			
				break;
			case REFRESH_BACED:
				tvState.setText(refreshLoadContext);
				ivFlush.setImageResource(R.drawable.upload);
				ivFlush.startAnimation(animTurn);
				// While in EXIT_PULL_REFRESH, onTouchEvent will not start another shrink thread.
				refreshState = EXIT_PULL_REFRESH;
				if (refreshListener != null) {
					refreshListener.refreshing();
					// Blocks ACTION_MOVE from moving the header until REFRESH_DONE sets this back
					// to true.
					isAllowRefresh = false;
				} else {
					// Nobody refreshes, so the header is put back at once.
					completeRefresh();
				}
				break;
			// Sent when the finger lifts before the threshold. The header is reset, and the posted
			// setSelection(1) runs after the pending layout so the first data row, not the header,
			// sits at the top.
			case REFRESH_RETURN:
				tvState.setText(refresheContext);
				ivFlush.setImageResource(R.drawable.arrow);
				headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), headerView.getPaddingBottom());
				refreshState = NONE_PULL_REFRESH;
				post(new Runnable() {
					@Override
					public void run() {
						setSelection(1);//返回ListItem的调整位置
						clearFocus();//去除焦点
					}
				});
				break;
			case REFRESH_DONE:
				// The count includes header and footer. Below 5 rows both are taken out of the
				// list and it scrolls to the top.
				if (getCount()<5) {
					removeHeaderView(headerView);
					removeFooterView(footerView);
					setSelection(0);
				}
				isAllowRefresh = true;
				tvState.setText(refresheContext);
				// Shows the time saved by the previous completion, or 刚刚 if none is stored, before
				// updataDate overwrites it with now.
				tvUpdata.setText(refreUpdata+"  "+preferenceDate.getString("datess", "刚刚"));
				updataDate();
				headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), headerView.getPaddingBottom());
				refreshState = NONE_PULL_REFRESH;
				setSelection(1);//返回ListItem的调整位置
				ivFlush.setImageResource(R.drawable.arrow);
				ivFlush.clearAnimation();
				clearFocus();//去除焦点
				break;
			default:
				break;
			}
		}
	};
	/**
	 *  下拉刷新一开始的状态的常量
	 * */
	private static final int REFRESH_BACKING = 0;
	private static final int REFRESH_BACED = 1;
	private static final int REFRESH_RETURN = 2;
	private static final int REFRESH_DONE = 3;
	/**
	 * what 1 shows the text carried in obj, and any other what restores 更多. Both cases stop and
	 * hide the footer spinner.
	 */
	private Handler bootomHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tvFooter.setText((String) msg.obj);
			} else {
				tvFooter.setText("更多");
			}			
			ivFooter.clearAnimation();
			ivFooter.setVisibility(View.GONE);
			tvFooter.setVisibility(View.VISIBLE);
		}
	};
	private  int currentState;
	private boolean isFirst = true;
	/**
	 * Static, so one value is shared by every instance. When false, onScrollStateChanged no longer
	 * calls uploadMore.
	 */
	public static boolean hashMore = true;
	/**
	 * Header and footer stay INVISIBLE from construction until the first touch reaches
	 * onTouchEvent.
	 */
	private boolean isOnEvent = false;//是否添加头和脚
	private boolean isAllowRefresh = true;//是否允许刷新
	public RefreshListview(Context context) {
		this(context, null);
	}

	public RefreshListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		preferenceDate = context.getSharedPreferences("refresh--",context.MODE_PRIVATE);
		// Inflated with no parent, so it has no layout params and measureView falls back to
		// WRAP_CONTENT.
		headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_refersh_header, null);
		addHeaderView(headerView);		
		tvState = (TextView) headerView.findViewById(R.id.header_my_flush_tv);
		tvUpdata = (TextView) headerView.findViewById(R.id.header_updata_tv);
		ivFlush = (ImageView) headerView.findViewById(R.id.header_progress_iv);
		linearHead = (LinearLayout) headerView.findViewById(R.id.refersh_header_view_linear);
		ivFlush.setImageResource(R.drawable.arrow);
		animTurn = AnimationUtils.loadAnimation(context, R.anim.refersh_turn_anim);				

		if (hashBootom) {
			footerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_refersh_footer, null);
			tvFooter = (TextView) footerView.findViewById(R.id.foot_context_tv);
			tvFooter.setText("更多");
			ivFooter = (ImageView) footerView.findViewById(R.id.foot_progress_iv);	
			ivFooter.startAnimation(animTurn);	
			addFooterView(footerView);
			
		}
		footerView.setVisibility(View.INVISIBLE);
		headerView.setVisibility(View.INVISIBLE);
		// Posted so the selection runs after the first layout, leaving the header scrolled just
		// above the visible rows.
		post(new Runnable() {
			@Override
            public void run() {
                setSelection(1);//返回ListItem的调整位置
                clearFocus();//去除焦点
            }
        });
		// 设置滚动监听事件
		setOnScrollListener(this);
		// The view has not been laid out yet, so getHeight would be 0. Measuring by hand gives the
		// height the threshold needs.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
	}

	public RefreshListview(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	public void removeHead() {
		if (headerView!=null) {
			linearHead.setVisibility(View.GONE);
			// A top padding of minus its own height collapses the header before it is removed from
			// the list.
			headerView.setPadding(0, headerView.getHeight()*-1, 0, 0);
			headerView.setVisibility(View.GONE);
			removeHeaderView(headerView);
		}
	}
	public void removeFlooter() {
		if (footerView!=null) {
			// The footer stays attached to the list; only its content is hidden and blanked.
			footerView.setVisibility(View.INVISIBLE);
			tvFooter.setText("");
			ivFooter.setBackgroundResource(0);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The pull becomes OVER only once the header's bottom passes headerHeight *
		// flush_down_ratio; with a 60px header and 1.2 that is 72px.
		if (currentState == SCROLL_STATE_TOUCH_SCROLL && firstVisibleItem == 0 &&headerView.getBottom()>=0&&headerView.getBottom()<=headerHeight*flush_down_ratio) {//在头上返回刷新的状态
			if (refreshState == NONE_PULL_REFRESH) {
				refreshState = ENTER_PULL_REFRESH;
			}
		} else if (currentState == SCROLL_STATE_TOUCH_SCROLL && firstVisibleItem == 0&& headerView.getBottom() > headerHeight*flush_down_ratio) {
			if (refreshState == ENTER_PULL_REFRESH || refreshState == NONE_PULL_REFRESH) {
				refreshState = OVER_PULL_REFRESH;
                tvState.setText(refreshPullContext);
                ivFlush.setImageResource(R.drawable.arrow_up);
			}
		} else if (currentState == SCROLL_STATE_TOUCH_SCROLL && firstVisibleItem != 0) {
			if (refreshState == ENTER_PULL_REFRESH) {
				refreshState = NONE_PULL_REFRESH;
			}
		} else if (currentState == SCROLL_STATE_FLING && firstVisibleItem == 0 && refreshState == NONE_PULL_REFRESH && getHeaderViewsCount() > 0){
			post(new Runnable() {
				@Override
	            public void run() {
	                setSelection(1);//返回ListItem的调整位置
	                clearFocus();//去除焦点
	            }
	        });
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isOnEvent) {
			footerView.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.VISIBLE);
			isOnEvent = true;
		}
         switch (ev.getAction()) {
         case MotionEvent.ACTION_DOWN:
        	 mDownY = ev.getY();       	 
 			break;
 		case MotionEvent.ACTION_MOVE:
 			if (currentState == SCROLL_STATE_TOUCH_SCROLL && isAllowRefresh) {
 				// Padding is a tenth of the finger's travel since ACTION_DOWN, so a 300px drag
 				// gives 30px. An upward drag gives negative padding.
 				headerView.setPadding(headerView.getPaddingLeft(), 
 						(int) ((ev.getY() - mDownY)/10), 
 						headerView.getPaddingRight(), 
 						headerView.getPaddingBottom());
 			}
 			break;
         case MotionEvent.ACTION_UP:  
        	 // An ENTER release also shrinks the header, but ends in REFRESH_RETURN instead of
        	 // starting a refresh.
        	 if (refreshState == OVER_PULL_REFRESH || refreshState == ENTER_PULL_REFRESH ) {
        		 new Thread() {
     				@Override
     				public void run() {															
     					Message msg;
     					// The loop runs off the UI thread and sleeps flush_back_time ms between
     					// steps. If the padding is already 1 or less, it sends no shrink messages.
     					while(headerView.getPaddingTop()>1) {
     						msg = handler.obtainMessage();
     						msg.what = REFRESH_BACKING;									
     						handler.sendMessage(msg);
     						try {
     							sleep(flush_back_time);
     						} catch (InterruptedException e) {
     							e.printStackTrace();
     						}
     					}
     					msg = handler.obtainMessage();
     					// refreshState is read only after shrinking ends, to choose between
     					// refreshing and returning.
     					if (refreshState == OVER_PULL_REFRESH ) {
     						msg.what = REFRESH_BACED;
     					} else {
     						msg.what = REFRESH_RETURN;
     					}
     					handler.sendMessage(msg);
     				}
     			}.start();
     		}
        	 break;  
         default:  
             break;  
         }           
		// Every event still reaches ListView, so normal scrolling keeps working alongside the pull
		// handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentState = scrollState;
		// The minus 2 leaves out the header and footer. With showBottomCount 8, more loading needs
		// at least 9 data rows; otherwise the footer just reads 更多.
		if (getCount()-2<=showBottomCount||!hashBootom) {//判断当前activiity是否显示更多
			ivFooter.clearAnimation();
			ivFooter.setVisibility(View.GONE);
			tvFooter.setText("更多");	
			return;
		}	
		// Fires each time scrolling settles with the last position, the footer, in view. It needs
		// a listener and hashMore.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1 && uploadMoreListener != null) {
			if ( hashMore) {
				ivFooter.setVisibility(View.VISIBLE);
				ivFooter.startAnimation(animTurn);
				tvFooter.setText(refreshLoadContext);
				uploadMoreListener.uploadMore();
			}
		}
	}
	private long time = 0;
	private Thread startTime() {
		return new Thread() {
			@Override
			public void run() {
				super.run();
				time++;
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		};
	}
	protected void updataDate() {
		Calendar c = Calendar.getInstance();
		// Joins StaticMethod.getDataForma of the current millis, passed as a string, with
		// getDataMinute of the hour and minute. The result is saved under key datess, which
		// REFRESH_DONE reads.
		String nowTime = StaticMethod.getDataForma(System.currentTimeMillis()+"")+StaticMethod.getDataMinute((c.get(Calendar.HOUR_OF_DAY)+""), (c.get(Calendar.MINUTE)+""));
		preferenceDate.edit().putString("datess", nowTime).commit();
	}
	/**
	 * 指定数，控件的高度
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// With parent size 0 and padding 0, WRAP_CONTENT or MATCH_PARENT width is measured
		// unconstrained, while a fixed width is kept exactly.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is used as is. Any other height is measured UNSPECIFIED, so the
		// header reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
/**
 * 没有更多的数据
 * 
 * @param noMore
 *            数据显示的内容
 * */
	public void notMore(String noMore) {

		// what 1 makes the footer show the passed text, carried in obj.
		Message msg = bootomHandler.obtainMessage();
		msg.obj = noMore;
		msg.what = 1;
		bootomHandler.sendMessage(msg);

	}
/**
 * 完成刷新的回调
 * 因为是回调主线程，可以使用handler回到消息队列，
 * 然后取出消息再调用handler的handleMessage方法，对数据进行处理
 * **/
	public void completeRefresh() {
		// Going through handler lets a listener call this from a background thread; the header
		// reset then runs on the handler's looper thread.
		Message msg = handler.obtainMessage();
		msg.what = REFRESH_DONE;
		handler.sendMessage(msg);
	}
	/**
	 * 完成加载之后移除加载的页面
	 */
	public void completeUoload() {
		// what 0 makes bootomHandler put back 更多 and hide the spinner.
		Message msg = bootomHandler.obtainMessage();
		msg.what = 0;
		bootomHandler.sendMessage(msg);
	}
	/***************************************************************************************************************************************************************************************
	 * *********************************************************************************Interface****************************************************************************************************
	 ***************************************************************************************************************************************************************************************/
	/**
	 * 刷新监听回调
	 * */
	public interface RefreshListener {
		public void refreshing();
	}
	/**
	 * 设置刷新监听的接口
	 * */
	public void setRefreshListener(RefreshListener refreshListener) {
		// A null listener is allowed; REFRESH_BACED then finishes the refresh at once.
		this.refreshListener = refreshListener;
	}
	/**
	 * 上拉加载更多监听接口回调
	 * */
	public interface UploadMoreLinstener {
		public void uploadMore();
	}
	/***
	 * 设置上拉加载的监听接口
	 * */
	public void setUploadMoreListener(UploadMoreLinstener refreshListener) {
		// uploadMore is only called while this listener is non-null.
		this.uploadMoreListener = refreshListener;
	}
	public static String getDataForma(long serTime){
		Date date = new Date(serTime);
		String dataString = "";
		Calendar c = Calendar.getInstance();
		// Day of the current month, compared with the given date's day of month below.
		int today = c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH);
		int oldDay = date.getDate();
		// Only a date of this year and month is shown as 今天/昨天/前天; any other is shown month-day.
		switch (date.getYear() == c.get(Calendar.YEAR) - 1900 && date.getMonth() == month ? today-oldDay : -1) {
		case 0:
			dataString = "今天";
			break;
		case 1:
			dataString = "昨天";
			break;
		case 2:
			dataString = "前天";
			break;
		default:
			// Left-to-right evaluation adds 1 to the zero-based month before joining strings, so
			// June 5 gives 6月5.
			dataString = date.getMonth()+1+"月"+date.getDate();
			break;
		}
		return dataString;
	}	
}
