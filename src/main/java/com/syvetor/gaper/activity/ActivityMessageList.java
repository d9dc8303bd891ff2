/*
 * Shows the user's conversation list, fetched from the server with queryMessageList, plus a row of
 * match avatars and an optional match dialog taken from the launching intent. Each successful
 * fetch fills messageInfoList and matchList, rebuilds the avatar row and sets a new adapter, or
 * shows the empty layout when there are no rows. The refresh icon, pull-to-refresh and a
 * "com.syvetor.gaper.refreshmessage" broadcast all re-run that same query, whose callbacks stop
 * the spinners and clear mIsRefreshing_message. A long press on a row confirms, then deletes the
 * conversation on the server, in DbMessage and in messageInfoList. MessageListAdapter reads
 * messageInfoList directly, so every change to that list must be followed by a notify or a new
 * adapter.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Match;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.dbutils.DbMessage;
import com.syvetor.gaper.model.MessageInfo;
import com.syvetor.gaper.model.MessageInfoList;
import com.syvetor.gaper.model.NotificationInfo_1;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.CircleTransform;
import com.syvetor.gaper.utils.DoubleUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click listener for the refresh icon and as the refresh-and-load listener that
 * initView wires to pull-to-refresh.
 */
public class ActivityMessageList extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	
	private SwipeRefreshLayout mSwipeRefreshWidget_message;
	/**
	 * True from onRefresh until either query callback runs; while true the list's touch listener
	 * swallows every touch.
	 */
	private boolean mIsRefreshing_message = false;
	private SwipeRecyclerView listview_message;
	private WrapContentLinearLayoutManager mLayoutManager_message;
	
	private MessageListAdapter messageListAdapter;
	
	private MyBroadcastReciver myReceiver;
	
	private Context mContext;
	public ImageView img_refresh;
	private int ScreenWidth;
	private DbMessage dbMessage;
	/**
	 * Null until the first successful query; the adapter indexes rows from it by position and
	 * DeleteMessage removes from it in place.
	 */
	private List<MessageInfo> messageInfoList;
	public LinearLayout layout_info, layout_noinfo;
	
	private LinearLayout layout_match_data,layout_match_info;
	private List<UserInfo> matchList;
	/**
	 * Set from the "match_info" intent extra; when non-null a match dialog is shown once in
	 * onCreate.
	 */
	private NotificationInfo_1 match_info;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView, otherwise it throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_messagelist);
		
		LinearLayout container = (LinearLayout) findViewById(R.id.layout); 
		SetContentLayout(container); 
	
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.conversations));	
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);	
		super.SetIsShowRightButton(false);	
		super.SetIsShowRightTextview(false);
		
		super.onCreate(savedInstanceState);
		
		 mContext = this;
		 WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
		 // Screen width in pixels, used only by setView_match to size the match avatars.
		 ScreenWidth = wm.getDefaultDisplay().getWidth();
		 
		 myReceiver = new MyBroadcastReciver();
	     IntentFilter intentFilter = new IntentFilter();  
	     intentFilter.addAction("com.syvetor.gaper.refreshmessage");  
	     // Registered with BROADCAST_PERMISSION, so only senders holding that permission reach
	     // this receiver; onDestroy unregisters it.
	     mContext.registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null); 
				
		 dbMessage = new DbMessage(mContext);
		 dbMessage.updateMessageState();
		 
		 // initParam must run before setView_MatchInfo, which reads match_info, and initView
		 // before QueryMessageList, whose callbacks touch those views.
		 initParam();
		 initView();
		 setView_MatchInfo();
		 QueryMessageList();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		mContext.unregisterReceiver(myReceiver); 
		super.onDestroy();
	} 
	
	private void initParam() {
		// Null when the extra is absent, which skips the match dialog.
		match_info = (NotificationInfo_1) getIntent().getSerializableExtra("match_info");
    }
	
	private void initView(){
		layout_info = (LinearLayout)findViewById(R.id.layout_info);  
		layout_noinfo = (LinearLayout)findViewById(R.id.layout_noinfo);
		img_refresh = (ImageView)findViewById(R.id.img_refresh);   
		img_refresh.setOnClickListener(this);
		layout_match_data = (LinearLayout)findViewById(R.id.layout_match_data);
		layout_match_info = (LinearLayout)findViewById(R.id.layout_match_info);
		
		mSwipeRefreshWidget_message = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_widget_message);
		listview_message = (SwipeRecyclerView)findViewById(R.id.listview_message); 
		
		mSwipeRefreshWidget_message.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 pixels above the top and comes to rest 50dp down, scaling in as it
        // appears.
        mSwipeRefreshWidget_message.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_message.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-to-refresh calls onRefresh below; onUpLoad is empty, so load-more has no effect.
        listview_message.setOnRefreshAndLoadListener(mSwipeRefreshWidget_message, this);
        listview_message.setHasFixedSize(true);
        
        // use a linear layout manager
        mLayoutManager_message = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_message.setLayoutManager(mLayoutManager_message);
        listview_message .setItemAnimator(new DefaultItemAnimator());
			   
        // block touches on the list while a pull-to-refresh is in progress
        listview_message.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing_message)
                    return true;
				return false;
			}
		});
	}
	
	/**
	 * Rebuilds the horizontal strip of match avatars from matchList, or hides it when the list is
	 * null or empty.
	 */
	private void setView_match(){
		if (matchList != null && matchList.size() > 0) {
			layout_match_data.setVisibility(View.VISIBLE);
			// Clearing first keeps repeated refreshes from appending a second set of avatars.
			layout_match_info.removeAllViewsInLayout();
			
			// Fits about five and a half avatars across the width minus 60dp; e.g. 1080px wide at
			// density 3 gives (1080 - 180) / 5.5 = 163px per side.
			int avatarSize = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext,60),5.5);
			// One LayoutParams instance is shared by every avatar; the same 10dp left margin is
			// set on it in each pass.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSize,avatarSize);			
			for (int i = 0; i < matchList.size(); i++) {
				final UserInfo model = matchList.get(i);
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				params.setMargins(MarketUtils.dip2px(mContext, 10), 0, 0, 0);				
				imageView.setLayoutParams(params);	
				
				// A null or empty URL loads the default head; otherwise the default shows as
				// placeholder until the photo arrives.
				if (model.photo_url == null || model.photo_url.equals("")) {
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(imageView);
				}else {
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(imageView);
				}
				imageView.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityMessage.class);
						// Each listener captures its own final model, so every avatar opens the
						// chat with its own user.
						intent.putExtra("user_id", model.user_id);
						startActivity(intent);
					}
				});
				layout_match_info.addView(imageView);
			}		
		}else {
			layout_match_data.setVisibility(View.GONE);
		}
	}
	
	private void setView_MatchInfo(){
		if (match_info != null) {
			// The user's own photo from stored preferences, or an empty string when unset.
			String photo_me = sp.getString("photo_url", "");
			Dialog_Match.Builder builder = new Dialog_Match.Builder(mContext, 
					match_info.match_user_id, match_info.photo_url, photo_me);
			builder.setCannel(true);
			builder.create().show();
		}
	}
	
	/**
	 * Spins the refresh icon; the linear interpolator keeps the speed constant, and EndTurnRound
	 * in both query callbacks stops it.
	 */
	private void StartTurnRound(){
	   Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
	   operatingAnim.setInterpolator(new LinearInterpolator());
	   img_refresh.startAnimation(operatingAnim);
	}
	
	private void EndTurnRound(){
		img_refresh.clearAnimation();
	}
	
	/**
	 * Fetches the conversation list with the stored token; success and failure both end the icon
	 * spin, the pull spinner and the refreshing flag, so every trigger finishes in the same state.
	 */
	private void QueryMessageList(){  
		ApiClient.getApiService().queryMessageList(token)
		.enqueue(new BaseCallback<MessageInfoList>() {

			@Override
	    	protected void onSuccess(Call<Result<MessageInfoList>> call, MessageInfoList data) {
				EndTurnRound();
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);
				// A null payload only stops the spinners and leaves the current views as they are.
				if (data != null) {
					messageInfoList = data.list;
					matchList = data.match_list;
					// The match strip is refreshed even when the conversation list comes back
					// empty.
					setView_match();
					if (messageInfoList != null && messageInfoList.size() > 0 ) {
						layout_info.setVisibility(View.VISIBLE);
						layout_noinfo.setVisibility(View.GONE);
						// Each non-empty result gets a fresh adapter instead of a notify on the
						// old one.
						messageListAdapter = new MessageListAdapter();
						listview_message.setAdapter(messageListAdapter);
					}else {
						layout_info.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}
				}				
			}

			@Override
			protected void onFail(Call<Result<MessageInfoList>> call, @Nullable Throwable t,
					@Nullable Response<Result<MessageInfoList>> response){
				EndTurnRound();
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);
				// Any failure shows the empty layout, even if rows were showing before.
				layout_info.setVisibility(View.GONE);
				layout_noinfo.setVisibility(View.VISIBLE);
			}	        	
        });
	}
	
	/**
	 * conv_id identifies the conversation on the server; user_id is also needed for the local
	 * database delete.
	 */
	private void DeleteMessage(final int conv_id , final int user_id){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteMessage(token, conv_id)
		.enqueue(new BaseCallback<Void>() {

			@Override
	    	protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// The local copy is removed only after the server confirms.
				dbMessage.delMessageInfo(user_id, conv_id);
				// Only the first entry with this conv_id is removed; breaking right after the
				// removal stops the loop before it reads a shifted index.
				for(int i = 0 ; i < messageInfoList.size(); i++){
					MessageInfo model = messageInfoList.get(i);
					if (model.conv_id == conv_id) {
						messageInfoList.remove(model);
						break;
					}
				}
				
				if (messageListAdapter != null) {
					messageListAdapter.notifyDataSetChanged();
				}
				
				// Deleting the last row switches to the empty layout.
				if (messageInfoList.size() <= 0) {
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
					@Nullable Response<Result<Void>> response){
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// After closing the loading dialog, failure handling is left to the base callback.
				super.onFail(call, t, response);
			}	        	
        });
	}
	
	@Override
	public void onClick(View v) {
		// Views are compared by reference, so only the refresh icon starts a query here.
		if (v == img_refresh) {
			    StartTurnRound();
				QueryMessageList();
		}
	}
	
	public class MyBroadcastReciver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {         
            // Each matching broadcast re-runs the whole list query.
            if(intent.getAction().equals("com.syvetor.gaper.refreshmessage")){  
                // Message Recive
            	QueryMessageList();
            }   
        }   
    } 

	/**
	 * Left empty: the whole list arrives in one query, so there is nothing more to load.
	 */
	@Override
	public void onUpLoad() {
	}

	@Override
	public void onRefresh() {
		 // The flag is set before the query so touches stay blocked until a callback clears it.
		 mIsRefreshing_message = true;
		 QueryMessageList();
	}  
	
	//Messages Adapter
	public class MessageListAdapter extends SwipeRecyclerViewAdapter {
		protected final static int TYPE_ITEM = 10; 
		private static final int TYPE_FOOTER = 1;
	    private static final int TYPE_NULL = -1;
		
		@Override
		public int GetItemCount(){
			// Number of data rows, read straight from messageInfoList.
			return messageInfoList.size();
		}
		
		@Override
	    public int getItemViewType(int position) {
			// The last position becomes a footer when isFullScreen is set and an empty placeholder
			// otherwise; e.g. with getItemCount() of 4, positions 0 to 2 are items and position 3
			// is TYPE_FOOTER or TYPE_NULL.
			if (!isFullScreen && position + 1 == getItemCount()) {
	            return TYPE_NULL;
	        }else if(isFullScreen && position + 1 == getItemCount())
	        	return TYPE_FOOTER;
			
			return TYPE_ITEM;
	    }
		
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int type) {
			RecyclerView.ViewHolder holder = null;
			if (type ==  TYPE_FOOTER) {
				// Inflating with a null parent drops the layout's own root params, so width and
				// height are set explicitly to fill the row.
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.refresh_footer, null);
		        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        // The footer holder is also kept in footerHolder, not only returned.
		        footerHolder = new FooterViewHolder(view);
		        holder = footerHolder;
			}else if (type == TYPE_NULL) {
				// An empty TextView gives the last position a view with no content.
				holder = new NullViewHolder(new TextView(viewGroup.getContext()));
			}else if (type == TYPE_ITEM) {
				View view =LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_messagelist, null);  
	            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));   
	            holder = new ItemViewHolder(view);
			}
			 
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {					
			if (viewHolder instanceof FooterViewHolder) {
				FooterViewHolder holder = (FooterViewHolder) viewHolder;
				holder.footerRiv.setVisibility(View.GONE);
			}else if(viewHolder instanceof ItemViewHolder){
				// The adapter position indexes messageInfoList directly.
				final MessageInfo model = messageInfoList.get(position);
				if (model.with != null) {					
					// A status of 1 always shows the default head, whatever photo_url holds, and a
					// tap on it shows a toast instead of the profile.
					if (model.with.status == 1) {
						Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) viewHolder).img_head);
					}else {
						// A null or empty photo_url shows the default head, as the match row does.
						if (model.with.photo_url == null || model.with.photo_url.equals("")) {
							Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) viewHolder).img_head);
						}else {
							Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) viewHolder).img_head);
						}
					}
					((ItemViewHolder) viewHolder).tv_name.setText(model.with.nickname);	
					
					// A user_id of 0 hides the gender, verified and VIP icons, and the head's
					// click handler then does nothing.
					if (model.with.user_id == 0) {
						((ItemViewHolder) viewHolder).img_user_sex.setVisibility(View.GONE);	
						((ItemViewHolder) viewHolder).img_user_verified.setVisibility(View.GONE);
						((ItemViewHolder) viewHolder).img_user_vip.setVisibility(View.GONE);
					}else {
						((ItemViewHolder) viewHolder).img_user_sex.setVisibility(View.VISIBLE);	
						// Gender values other than 1 or 2 show no icon.
						if (model.with.gender == 1) {
							((ItemViewHolder) viewHolder).img_user_sex.setImageResource(R.mipmap.male);
						}else if (model.with.gender == 2) {
							((ItemViewHolder) viewHolder).img_user_sex.setImageResource(R.mipmap.female);
						}else {
							((ItemViewHolder) viewHolder).img_user_sex.setImageDrawable(null);
						}
						
						// Only a value of exactly 1 shows the badge; any other value hides it,
						// which also resets a recycled holder.
						if (model.with.verified == 1) {
							((ItemViewHolder) viewHolder).img_user_verified.setVisibility(View.VISIBLE);
						}else {
							((ItemViewHolder) viewHolder).img_user_verified.setVisibility(View.GONE);
						}
						
						if (model.with.is_vip == 1) {
							((ItemViewHolder) viewHolder).img_user_vip.setVisibility(View.VISIBLE);
						}else {
							((ItemViewHolder) viewHolder).img_user_vip.setVisibility(View.GONE);
						}						
					}				
					
					((ItemViewHolder) viewHolder).img_head.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Profiles open only for a non-zero user whose status is not 1.
							if (model.with.user_id != 0) {
								if (model.with.status == 1) {
									Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
								}else {
									Intent intent = new Intent();
									intent.setClass(mContext, ActivityUserHomePage.class);
									intent.putExtra("user_id", model.with.user_id);
									intent.putExtra("nickname", model.with.nickname);
									startActivity(intent);
								}
							}
						}
					});
					((ItemViewHolder) viewHolder).layout_item.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							// A tap on the row opens the chat with this user, whatever their
							// status.
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityMessage.class); 
							intent.putExtra("user_id", model.with.user_id);
							intent.putExtra("nickname", model.with.nickname);
							startActivity(intent);
						}
					});
					
					((ItemViewHolder) viewHolder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);	
							builder.setCannel(true);
							builder.setTitle(getResources().getString(R.string.message_delete_tip));				
							builder.setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							
							builder.setPositiveButton(getResources().getString(R.string.done),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The row's conv_id and the other user's id go to
											// DeleteMessage, which updates the list after the
											// server replies.
											DeleteMessage(model.conv_id , model.with.user_id);
											dialog.dismiss();
										}
									});
							
							builder.create().show();
							// Returning true consumes the long press, so lifting the finger does not
							// also open the chat.
							return true;
						}
					});			
				}
				
				// No unread messages hides the badge; counts above 99 are capped, e.g. 150 shows
				// "99" while 7 shows "7".
				if (model.unread_cnt == 0) {
					((ItemViewHolder) viewHolder).tv_count.setVisibility(View.GONE);
				}else {
					((ItemViewHolder) viewHolder).tv_count.setVisibility(View.VISIBLE);
					if (model.unread_cnt > 99) {
						((ItemViewHolder) viewHolder).tv_count.setText("99");
					}else {
						((ItemViewHolder) viewHolder).tv_count.setText(String.valueOf(model.unread_cnt));
					}
				}
				
				if (model.last_message != null) {
					// A message type of 2 shows the localized image label in brackets instead of
					// the message text.
					if (MarketUtils.CheckMessageType(model.last_message.message) == 2) {
						((ItemViewHolder) viewHolder).tv_content.setText("["+getResources().getString(R.string.image)+ "]");
					}else {
						// indexOf of 0 means the message starts with the prefix; replace swaps
						// every occurrence, e.g. "data:videochat;3:05" becomes "[VideoChat]3:05".
						if (model.last_message.message.indexOf("data:videochat;") == 0) {
							((ItemViewHolder) viewHolder).tv_content.setText(model.last_message.message.replace("data:videochat;", "[VideoChat]"));
						}else {
							((ItemViewHolder) viewHolder).tv_content.setText(model.last_message.message);
						}						
					} 
				}				
			}	
		}
			
		/**
		 * Finds each row's views once, when the holder is created, so binding does no lookups.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder{
			
			public LinearLayout layout_item;
			public ImageView img_head,img_user_sex,img_user_verified,img_user_vip;
			public TextView tv_name,tv_count,tv_content;
			 
			public ItemViewHolder(View holderView){
				super(holderView);
				layout_item = (LinearLayout)holderView.findViewById(R.id.layout_item);
				img_head = (ImageView)holderView.findViewById(R.id.img_head); 
				tv_name = (TextView)holderView.findViewById(R.id.tv_name);
				tv_count = (TextView)holderView.findViewById(R.id.tv_count); 
				tv_content = (TextView)holderView.findViewById(R.id.tv_content);
				img_user_sex = (ImageView)holderView.findViewById(R.id.img_user_sex);
				img_user_verified = (ImageView)holderView.findViewById(R.id.img_user_renzheng);
				img_user_vip = (ImageView)holderView.findViewById(R.id.img_user_vip);
			}
		}	
	}
	
	@Override
	public void TopLeftButtonClick() {
		// The top-left back button simply closes this screen.
		ActivityMessageList.this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){ 
		boolean ret = false;		
		// The back key finishes the activity and returns true so the base class never handles it;
		// other keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ActivityMessageList.this.finish();	
			ret = true;	
		}else{
			ret = super.onKeyDown(keyCode, event);
		}		
		return ret;
	}
	
}
