/*
 * Binds a list of comments to the rows of a pull-to-refresh list, showing author, time, text,
 * praise and reply counts and a module picture. It also lets the user praise or unpraise a
 * comment, open its detail screen, or mark rows while deleting is allowed. setData stores the list
 * and rebuilds the static praiseMap and selectedMap, which are keyed by row position and read by
 * getView and both click listeners. A praise click sends a GET request through sendPraise, and
 * only a successful reply changes the count and praiseMap, through updatePraiseView. Selection
 * clicks go through updateSelectView, which redraws the on-screen row directly rather than calling
 * notifyDataSetChanged.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Comment;
import com.torbero.entity.User2;
import com.torbero.kandongman.CommentDetail;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.CommentsFragment;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 
 * @describe 最新评论的Adapter
 */
public class CommentAdapter2 extends BaseAdapter{

	private Activity activity;
	private LayoutInflater inflater;
	private List<Comment> comments;
	/**
	 * The three module strings are compared with Comment.getModule(); "coser" and "video" rows use
	 * the series picture views and "sheet" rows use the film-list views.
	 */
	private  String sheetModule = "sheet";
	private  String coserModule = "coser";
	private  String videoModule = "video";
	/**
	 * Holds the holder of the row bound last; getView reassigns it on every call, so it only has
	 * meaning inside one getView call.
	 */
	private CommentViewHolder viewHolder;
	private ImageLoader imageLoader;
	/**
	 * Used to find on-screen rows when a praise or a selection is updated in place.
	 */
	private PullToRefreshListView listView;
	/**
	 * Static, so it stays readable after the detail screen returns; it is set from the row's tag
	 * just before that screen is started.
	 */
	public static int lastClickedPosition = -1;
	/**
	 * Static selection state per row position that outlives any one adapter instance; getView
	 * unboxes it, so every position below getCount needs an entry.
	 */
	public static Map<Integer, Boolean> selectedMap;
	/**
	 * Size of the list at the last non-null setData, used to add entries only for rows appended
	 * since then.
	 */
	private int previousSize = 0;
	private boolean isDeletable = false;
	private boolean isFirstLoad = true;
	private String emptyText = "";
	/**
	 * Request code passed to startActivityForResult when the detail screen opens.
	 */
	private  int requestCode = 3;
	private CommentsFragment fragment;
	
	public CommentAdapter2(Activity context,PullToRefreshListView comment_listView, CommentsFragment comment_fragment){
		activity = context;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
		listView = comment_listView;
		fragment = comment_fragment;
	}
	/**
	 * 为adapter绑定数据
	 * @param list
	 */
	public void setData(List<Comment> list, boolean is_candelete, boolean is_first){
		
		this.comments = list;	
		// praiseMap is rebuilt on every call from each comment's own praise flag; a null list
		// leaves both maps as they were, while getCount then returns 0.
		initPraiseMap(list);
		if (list != null) {
			// A call with is_first true rebuilds the selection map, as does a call made before
			// any map exists; other calls keep the current selection.
			if (is_first || selectedMap == null) {
				initSelectedMap();
			} else {
				initSelectedMapFromPrevious();
			}
			previousSize = list.size();
		}
		isDeletable = is_candelete;
		isFirstLoad = is_first;
		notifyDataSetChanged();	
	}
	
	/**
	 * Replaces the static praiseMap with a new one mapping each index to that comment's praise
	 * flag, so changes made earlier by updatePraiseView give way to what the list now says.
	 */
	private void initPraiseMap(List<Comment> list){
		if (list != null) {
			praiseMap = new HashMap<Integer, Boolean>();
			for (int i = 0; i < list.size(); i++) {
				Comment comment = list.get(i);
				praiseMap.put(i, comment.getIs_praise());
			}
		}
	}
	/**
	 * Creates a new map with every current row unselected, discarding any earlier selection.
	 */
	private void initSelectedMap() {
		selectedMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < comments.size(); i++) {
			selectedMap.put(i, false);
		}
	}
	
	/**
	 * Adds unselected entries only for indices at or above previousSize; for example, a previous
	 * size of 20 and a new list of 30 adds keys 20 to 29 and keeps the selection of rows 0 to 19,
	 * which holds only if the list grew at its end.
	 */
	private void initSelectedMapFromPrevious() {
		for (int i = previousSize; i < comments.size(); i++) {
			selectedMap.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inflates a row only when no view is recycled, otherwise reuses the holder from the view's
	 * tag, then rebinds text, praise icon, selection overlay and module picture from the comment
	 * and the two maps.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Comment item = comments.get(position);
		if (convertView == null) {
			viewHolder = new CommentViewHolder();
			convertView = inflater.inflate(R.layout.item_comments_list, null);
			viewHolder.itemSeriesImage = (RoundCornerImageView) convertView.findViewById(R.id.item_image_series);
			viewHolder.seriesImage = (ImageView) convertView.findViewById(R.id.image_series);
			viewHolder.seriesLayout = convertView.findViewById(R.id.view_series);
			viewHolder.itemFilmlistImage = (RoundCornerImageView) convertView.findViewById(R.id.item_image_filmlist);
			viewHolder.filmlistImage = (ImageView) convertView.findViewById(R.id.image_filmlist);
			viewHolder.filmlistLayout = convertView.findViewById(R.id.view_filmlist);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.comment_nama);
			viewHolder.nameText.setSelected(true);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.comment_time);
			viewHolder.updateText = (TextView) convertView.findViewById(R.id.comment_update);
			viewHolder.contentText = (TextView) convertView.findViewById(R.id.comment_content);
			viewHolder.supportIcon = (ImageView) convertView.findViewById(R.id.iv_support);
			viewHolder.commentIcon = (ImageView)convertView.findViewById(R.id.iv_comment);
			viewHolder.supportNumText = (TextView) convertView.findViewById(R.id.support_num);
			viewHolder.commentNumText = (TextView) convertView.findViewById(R.id.comment_num);
			viewHolder.userIconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_user_icon);
			viewHolder.filmlistBgImage = (ImageView) convertView.findViewById(R.id.icon_filmlist_bg);
			viewHolder.selectedView = convertView.findViewById(R.id.view_item_selected);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CommentViewHolder) convertView.getTag();
		}
		viewHolder.nameText.setText(item.getMname());
		viewHolder.timeText.setText(item.getCreate_time());	
		viewHolder.updateText.setText(item.getMdesc());
		viewHolder.contentText.setText(item.getContent());
		// The counts are strings on Comment (updatePraiseView parses and rewrites them) and are
		// set as plain text.
		viewHolder.supportNumText.setText(item.getGood_num());
		viewHolder.commentNumText.setText(item.getReply_num());
		//点击不同,背景变化
		if (praiseMap != null) {
			if(praiseMap.get(position)){
				viewHolder.supportIcon.setBackgroundResource(R.drawable.image_button_support);
			}else{
				viewHolder.supportIcon.setBackgroundResource(R.drawable.image_button_support_no);
			}
		}
		// The support icon carries the count TextView as its tag and that TextView carries the
		// position, so the click handler reaches the position through one view.
		viewHolder.supportIcon.setTag(viewHolder.supportNumText);
		viewHolder.supportNumText.setTag(position);
		viewHolder.supportIcon.setOnClickListener(praiseClickListener);
		// The reply icon carries the position directly; both icons share praiseClickListener,
		// which tells them apart by view id.
		viewHolder.commentIcon.setTag(position);
		viewHolder.commentIcon.setOnClickListener(praiseClickListener);
		// A selected coser or video row shows the series overlay and a selected sheet row the
		// film-list overlay; unselected rows hide all four views, because a recycled view may
		// still show another row's overlay.
		if (selectedMap != null) {
			if (selectedMap.get(position)) {
				if (coserModule.equals(item.getModule())
						|| videoModule.equals(item.getModule())) {
					viewHolder.seriesImage.setVisibility(View.VISIBLE);
					viewHolder.seriesLayout.setVisibility(View.VISIBLE);
					viewHolder.filmlistImage.setVisibility(View.GONE);
					viewHolder.filmlistLayout.setVisibility(View.GONE);
				} else if (sheetModule.equals(item.getModule())) {
					viewHolder.filmlistImage.setVisibility(View.VISIBLE);
					viewHolder.filmlistLayout.setVisibility(View.VISIBLE);
					viewHolder.seriesImage.setVisibility(View.GONE);
					viewHolder.seriesLayout.setVisibility(View.GONE);
				}
			} else {
				viewHolder.filmlistImage.setVisibility(View.GONE); 
				viewHolder.filmlistLayout.setVisibility(View.GONE);
				viewHolder.seriesImage.setVisibility(View.GONE); 
				viewHolder.seriesLayout.setVisibility(View.GONE);			
			}
		}
		// The module decides which image view loads getMpic(); film-list rows also show their
		// background image.
		if(coserModule.equals(item.getModule()) || videoModule.equals(item.getModule())){
			viewHolder.itemSeriesImage.setVisibility(View.VISIBLE);
			viewHolder.itemFilmlistImage.setVisibility(View.GONE);
			viewHolder.filmlistBgImage.setVisibility(View.GONE);
			imageLoader.displayImage(item.getMpic(), viewHolder.itemSeriesImage);
		}else if(sheetModule.equals(item.getModule())){
			viewHolder.itemSeriesImage.setVisibility(View.GONE);
			viewHolder.itemFilmlistImage.setVisibility(View.VISIBLE);
			viewHolder.filmlistBgImage.setVisibility(View.VISIBLE);
			imageLoader.displayImage(item.getMpic(), viewHolder.itemFilmlistImage);
		}
		// The selection view is tagged with the position and shown only while isDeletable is true.
		viewHolder.selectedView.setTag(position);
		viewHolder.selectedView.setOnClickListener(selectClickListener);
		if (isDeletable) {
			viewHolder.selectedView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectedView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Caches a row's child views so that a recycled row needs no findViewById lookups.
	 */
	private class CommentViewHolder{
		private RoundCornerImageView itemSeriesImage;
		private RoundCornerImageView itemFilmlistImage;
		private ImageView seriesImage;
		private View seriesLayout;
		private ImageView filmlistImage;
		private ImageView filmlistBgImage;
		private View filmlistLayout;
		private TextView nameText;
		private TextView timeText;
		private TextView updateText;
		private TextView contentText;
		private ImageView supportIcon,commentIcon;
		private TextView supportNumText;
		private TextView commentNumText;
		private RelativeLayout userIconLayout;
		private View selectedView;
	}
	/**
	 * Static praise state per row position, true when the current user has praised that comment;
	 * getView and the click handler unbox it, so each shown position needs an entry.
	 */
	public static Map<Integer, Boolean> praiseMap;
    /**
     * Handles the support icon and the reply icon of every row.
     */
    View.OnClickListener praiseClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_support:
				TextView txt_count = (TextView) v.getTag();
				// Reads the position through the count TextView that getView tagged onto the icon.
				int position = (Integer) txt_count.getTag();
				Comment comment = comments.get(position);
				final ImageView bt_love = (ImageView) v;
				String config_flag = "1";//1:是点赞 2：取消点赞
				// The button stays disabled until a non-empty reply or a failure comes back;
				// offline it is enabled again at once.
				bt_love.setClickable(false);//先将点赞按钮设置为无效状态
				// The current state decides the request: a praised comment sends flag "2" to
				// withdraw, otherwise flag "1" to praise, and anmi_float gets the matching 2 or 1.
				if (praiseMap.get(position)) {
					fragment.anmi_float(bt_love, 2);
					config_flag = "2";
					sendPraise(position, comment.getId(), config_flag,bt_love);
				} else {
					fragment.anmi_float(bt_love, 1);
					config_flag = "1";
					sendPraise(position, comment.getId(), config_flag,bt_love);
				}
				break;
			case R.id.iv_comment:
				//跳到最新评论详细页
				Intent intent = new Intent();
				// The position is stored before the screen starts, so it is still available when
				// the detail screen returns its result.
				lastClickedPosition = (Integer)v.getTag();
				Comment item = comments.get(lastClickedPosition);
				String module = item.getModule();
				// Without a data connection only a toast is shown and no screen opens.
				if (NetworkUtil.dataConnected(activity)) {
					intent.setClass(activity, CommentDetail.class);
					intent.putExtra("comment_id", item.getId());
					activity.startActivityForResult(intent,requestCode);
				} else {
					ToastUtil.makeText(activity,
							activity.getResources()
									.getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 发送点赞或取消点赞请求
	 * @param position 评论在列表中的位置
	 * @param id
	 * @param config_flag
	 * @param bt_love
	 */
	private void sendPraise(final int position,String id,final String config_flag,final ImageView bt_love) {	
		
		// Without a logged-in user the uid parameter is sent as an empty string.
		User2 current_user = DongManApplication.currentUser;
		String Luid = "";
		if (current_user != null) {
			Luid = current_user.getUid();
		}
		if (!NetworkUtil.dataConnected(activity)){//检查网络是否可用
			Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();//打印网络未连接
			bt_love.setClickable(true);
		} else {			
			// A new client is made for each request; the query carries uid, comment id, flag 1 or
			// 2, and type good.
			AsyncHttpClient asyncHttp = new AsyncHttpClient( );
			String temp_url = AppConstants2.PRAISE_COMMENT_API_URL;

			RequestParams rp = new RequestParams();
			rp.put("uid", Luid);
			rp.put("id", id);
			rp.put("flag", config_flag);
			rp.put("type", "good");
			asyncHttp.get(temp_url, rp,new TextResponseHandler(){
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);		
					// Any non-empty JSON reply re-enables the button before its flag is read; flag
					// 1 applies the change through updatePraiseView, flags 0 and -1 only show a
					// toast, and an unparsable body re-enables the button and shows the failure
					// toast.
					if (arg0 != null && arg0.length() != 0) {
						try {
							JSONObject obj = new JSONObject(arg0);
							
							if (obj != null && obj.length() != 0) {
								bt_love.setClickable(true);//将用户点击状态置为可点击
								int flag = obj.optInt("flag");
								if (1 == flag) {
									if ("1".equals(config_flag)) {
										// false here means the comment was not praised before the
										// request, so updatePraiseView adds one and marks it
										// praised; the cancel path passes true to subtract one.
										updatePraiseView(position, false);													
										ToastUtil.makeText(activity, "点赞成功!",Toast.LENGTH_SHORT).show();
									} else {
										updatePraiseView(position, true);													
										ToastUtil.makeText(activity, "取消点赞成功!",Toast.LENGTH_SHORT).show();
									}
								} else if (0 == flag) {
									Toast.makeText(activity, "失败!", Toast.LENGTH_SHORT).show();
								} else if (-1 == flag) {
									Toast.makeText(activity, "参数有误!", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							bt_love.setClickable(true);
							Toast.makeText(activity, "失败!", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}			
				@Override
				public void onFailure(Throwable error, String content) {
					// A network or HTTP failure only re-enables the button; the count and
					// praiseMap stay unchanged.
					bt_love.setClickable(true);
				}
			});
		}		
	}
	
	/**
	 * isChecked is the state before the change: false adds one to the comment's good count and
	 * marks it praised, true subtracts one and clears it, so a count of "7" becomes "8" after a
	 * praise and "6" after a withdrawal.
	 */
	private void updatePraiseView(int position, boolean isChecked) {
		Comment item = comments.get(position);
		int firstVisiblePosition = listView.getRefreshableView()
				.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getRefreshableView()
				.getLastVisiblePosition();
		// Only an on-screen row's views are touched; for a row outside the visible range the
		// count and praiseMap still change, and getView shows them later.
		if (position >= firstVisiblePosition
				&& position <= lastVisiblePosition) {
			// The child index is the row's offset from the first visible position plus one; with
			// first visible 4 and position 6 this reads child 3.
			View view = listView.getRefreshableView().getChildAt(
					position - firstVisiblePosition + 1);
			CommentViewHolder vh = (CommentViewHolder) view.getTag();
			if (!isChecked) {
				vh.supportIcon
						.setBackgroundResource(R.drawable.image_button_support);
				// The count is parsed from the Comment's string, changed, written back, and the
				// TextView is set from the new value.
				item.setGood_num((Integer.parseInt(item.getGood_num()) + 1)+ "");
				vh.supportNumText.setText(Integer.parseInt(item.getGood_num()) + "");
				praiseMap.put(position, true);
			} else {
				item.setGood_num((Integer.parseInt(item.getGood_num()) - 1)+ "");
				vh.supportIcon
						.setBackgroundResource(R.drawable.image_button_support_no);
				vh.supportNumText.setText(Integer.parseInt(item.getGood_num()) + "");
				praiseMap.put(position, false);
			}
		} else if (!isChecked) {
			item.setGood_num((Integer.parseInt(item.getGood_num()) + 1)+ "");
			praiseMap.put(position, true);
		} else {
			item.setGood_num((Integer.parseInt(item.getGood_num()) - 1)+ "");
			praiseMap.put(position, false);
		}
	}
	
	/**
	 * isChecked is the current selection, and the row toggles to the opposite. Only visible
	 * rows are changed.
	 */
	private void updateSelectView(int position, boolean isChecked) {
		Comment item = comments.get(position);
		int firstVisiblePosition = listView.getRefreshableView()
				.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getRefreshableView()
				.getLastVisiblePosition();
		if (position >= firstVisiblePosition
				&& position <= lastVisiblePosition) {
			View view = listView.getRefreshableView().getChildAt(
					position - firstVisiblePosition + 1);
			CommentViewHolder vh = (CommentViewHolder) view.getTag();
			// Selecting shows only the overlay for the row's module; deselecting hides both
			// overlays whatever the module.
			if (!isChecked) {
				if (coserModule.equals(item.getModule())
						|| videoModule.equals(item.getModule())) {
					vh.seriesImage.setVisibility(View.VISIBLE);
					vh.seriesLayout.setVisibility(View.VISIBLE);
				} else if (sheetModule.equals(item.getModule())) {
					vh.filmlistImage.setVisibility(View.VISIBLE);
					vh.filmlistLayout.setVisibility(View.VISIBLE);
				}
				selectedMap.put(position, true);
			} else {
				vh.filmlistImage.setVisibility(View.GONE);
				vh.filmlistLayout.setVisibility(View.GONE);
				vh.seriesImage.setVisibility(View.GONE);
				vh.seriesLayout.setVisibility(View.GONE);
				selectedMap.put(position, false);
			}
		}
	}
	
	/**
	 * Reads the row position from the selection view's tag and passes the current selection so
	 * that updateSelectView flips it; with no map the click does nothing.
	 */
	View.OnClickListener selectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			if(selectedMap != null){
				boolean isChecked = selectedMap.get(position);
				updateSelectView(position, isChecked);
			}
		}
	};

}
