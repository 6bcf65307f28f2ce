/*
 * Shows a paged list of hot comments for one media item and comment type, loading each page on an
 * AsyncTask and appending it to the list held by the adapter. onCreateView builds the views once
 * and reuses them afterwards; the bottom-of-list listener and the no-network refresh button both
 * call initdata, which sends lastId as the paging cursor and stores haveNext to decide whether
 * another page exists. Tapping a comment opens its detail screen for a result, or a login
 * confirmation when no user is signed in; onActivityResult then merges a new comment, updated
 * counts or the login choice back in. comment_zan and anmi_float are public helpers that start a
 * like request and a floating +1/-1 label.
 */
package com.torbero.kandongman.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Comment;
import com.torbero.entity.PagedList;
import com.torbero.kandongman.CommentDetail;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.CommentHotAdapter;
import com.torbero.kandongman.views.DropDownListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants2;
import unnamed.CommentPraiseTask;
import unnamed.DongManApiClient;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

@SuppressLint("ValidFragment") public class CommentHotFragment extends Fragment {
	private View rootView;
	private Activity activity;
	private DropDownListView listView;
	private CommentHotAdapter adapter = null;
	private List<Comment> comments;
	/**
	 * Paging cursor sent with each request; empty for the first page, then replaced by the last_id
	 * of each non-empty page.
	 */
	private String lastId = "";
	private int haveNext = 0;//0 is have no next page , 1 is have next page .
	private LinearLayout noCommentLayout;
	public static int RESULT_NEW_COMMENT=1001;
	public static int REQUEST_COMMENT_DETAIL =1002;
	public static int REQUEST_LOGIN = 1003;
	/**
	 * Index of the comment opened in detail, so its returned counts can be written back to the
	 * same entry in comments.
	 */
	private int selectedPosition = 0;
	/**
	 * Server-reported total, parsed from each non-empty page and incremented for each new comment
	 * returned to this fragment.
	 */
	private int total = 0;
	/**
	 * A page with fewer items than this turns off further bottom loading.
	 */
	private int pageSize = 10;
	public String uid = "";
	private String mediaId;
	private String commentType;
	/**
	 * No-argument constructor; uid then stays empty and mediaId and commentType stay null.
	 */
	public CommentHotFragment(){

	}
	@SuppressLint("ValidFragment")
	public CommentHotFragment(String uid,String mediaId,String commentType){
		this.uid = uid;
		this.mediaId = mediaId;
		this.commentType = commentType;
	}
	private View loadingLayout;
	private View waitingImage;
	private View noNetworkLayout;
	private Animation loadingAnimation;
	private View tipLayout;
	//漂浮点赞提示‘+1’
	private RelativeLayout animationLayout;

	@Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		// listView is null only on the first call. Later calls reuse rootView and first detach it
		// from its old parent so it can be returned and attached again.
		if (listView==null){
			rootView = inflater.inflate(R.layout.fragment_comment_hottest,null);
			comments = new ArrayList<Comment>();
			noCommentLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_comment);
			loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
			loadingLayout = rootView.findViewById(R.id.layout_loading);
			waitingImage  = loadingLayout.findViewById(R.id.img_waiting);
			listView = (DropDownListView)rootView.findViewById(R.id.list_comment_hottest);
			animationLayout = (RelativeLayout) rootView.findViewById(R.id.layout_animation);
			adapter = new CommentHotAdapter(activity,this);
			listView.setAdapter(adapter);
			// 点击评论
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (NetworkUtil.dataConnected(activity)) {
						if (DongManApplication.currentUser == null){
							confirmLogin();
						}else {
							// Remember the tapped row so the detail result can update this entry.
							selectedPosition = position;
							Comment comment = adapter.getData().get(position);
							Intent intent = new Intent();
							intent.setClass(activity, CommentDetail.class);
							intent.putExtra("comment_id", comment.getId());
							// Started from the fragment so this fragment's onActivityResult
							// receives REQUEST_COMMENT_DETAIL.
							startActivityForResult(intent,REQUEST_COMMENT_DETAIL);
						}
					} else {
						ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}

				}
			});
			listView.setOnBottomListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtil.dataConnected(activity)) {
						// A haveNext of 0 means the last loaded page reported no next page, so the
						// footer is ended and a last-page toast shown instead of another request.
						if(haveNext ==0){
							listView.setHasMore(false);
							listView.onBottomComplete();
							adapter.notifyDataSetChanged();
							ToastUtil.makeText(activity, activity.getResources().getString(R.string.is_the_last_page), Toast.LENGTH_LONG).show();
						}else{
							initdata();
						}
					} else {
						// Offline: show the no-network footer text and end the bottom-loading
						// state without a request.
						listView.set_no_net_text();
						listView.onBottomComplete();
						adapter.notifyDataSetChanged();
					}
				}
			});
			waitingImage.startAnimation(loadingAnimation);
			noNetworkLayout = rootView.findViewById(R.id.layout_no_network);
			// First page load; lastId is still empty here.
			initdata();
			//点击刷新
			View refreshButton  = noNetworkLayout.findViewById(R.id.bt_refresh);
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public  void onClick(View v) {
					tipLayout = noNetworkLayout.findViewById(R.id.layout_tip);
					tipLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.VISIBLE);
					waitingImage.startAnimation(loadingAnimation);
					if (NetworkUtil.dataConnected(activity)) {
						initdata();
					} else {
						// Offline: keep the spinner for one second, then restore the tip and hide
						// the spinner.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								tipLayout.setVisibility(View.VISIBLE);
								loadingLayout.setVisibility(View.GONE);
							}
						}, 1000);
					}
				}

			});

		}else{
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	public void initdata(){
		if (NetworkUtil.dataConnected(activity)) {
			// doInBackground runs loadComments off the main thread; onPostExecute applies the page
			// on the main thread.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					return loadComments((String[])params);
				}
				@Override
				protected void onPostExecute(Object result) {
					showComments((PagedList)result);
				}

				protected PagedList loadComments(String... params) {
					DongManApiClient parse = new DongManApiClient(activity);
					// Requests the hot ordering, passing lastId as the cursor for the next page.
					PagedList comment_list = parse.get_List_Comment(AppConstants2.COMMENT_LIST_API_URL, uid, lastId, commentType,mediaId,"hot");
					return comment_list;
				}
				protected void showComments(PagedList comment_list) {
					loadingLayout.setVisibility(View.GONE);
					// A null result is treated as a network failure, shows the no-network layout
					// and ends bottom loading.
					if (comment_list != null) {
						// An empty page shows the no-comment layout when nothing is loaded yet and
						// leaves lastId, haveNext and total unchanged.
						if(comment_list.getList().size()==0){
							adapter.setData(comments);
							if(comments.size() == 0){
								noCommentLayout.setVisibility(View.VISIBLE);
							}
							listView.onBottomComplete();
						}else{
							// Example: with pageSize 10, a page of 7 items turns off further
							// loading, while a page of 10 leaves it on and leaves the decision to
							// haveNext.
							listView.setVisibility(View.VISIBLE);
							haveNext = comment_list.getHave_next();
							lastId = comment_list.getLast_id();
							// Parsed with Integer.parseInt, so the total string must be a decimal
							// integer.
							total = Integer.parseInt(comment_list.getTotal());
							if(comment_list.getList().size()<pageSize){
								listView.setHasMore(false);
							}
							// For the first page the returned list itself becomes comments; later
							// pages are appended to it.
							if(comments.size() == 0){
								comments = comment_list.getList();
							}else {
								comments.addAll(comment_list.getList());
							}
							listView.smoothScrollBy(10,10);
							listView.onBottomComplete();
							adapter.setData(comments);
						}
					} else {
						noNetworkLayout.setVisibility(View.VISIBLE);
						listView.onBottomComplete();
					}
				}
			}.execute(new String[0]);
		} else {
			// Offline: same footer handling as the bottom listener, with no request sent.
			listView.set_no_net_text();
			listView.onBottomComplete();
			adapter.notifyDataSetChanged();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This branch tests the result code and is checked first, so a RESULT_NEW_COMMENT result
		// is handled here whatever the request code was.
		if (resultCode == RESULT_NEW_COMMENT) {
			// data is read without a null check in this branch.
			Comment comment=(Comment)data.getSerializableExtra("comment");
			if(comment != null){
				noCommentLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				total=total+1;
				// The new comment goes to the top of the adapter's list.
				adapter.getData().add(0,comment);
				// With fewer than pageSize comments in all there is nothing more to page, so
				// bottom loading is switched off.
				if(adapter.getData().size()<pageSize){
					listView.setHasMore(false);
					listView.onBottomComplete();
				}
				adapter.notifyDataSetChanged();
			}
		}else if (requestCode == REQUEST_COMMENT_DETAIL) {
			if(data != null){
				Comment comment = (Comment)data.getSerializableExtra("comment");
				if(comment != null){
					// Copies reply count, like count and praise state from the returned comment
					// into the entry at selectedPosition.
					comments.get(selectedPosition).setReply_num(comment.getReply_num());
					comments.get(selectedPosition).setGood_num(comment.getGood_num());
					comments.get(selectedPosition).setIs_praise(comment.getIs_praise());
					adapter.notifyDataSetChanged();
				}
			}
		}else if (requestCode == REQUEST_LOGIN) {
			// A result of RESULT_CONFIRM from the confirm dialog opens the login screen. Any other result
			// does nothing.
			if(resultCode ==ConfirmDialogActivity.RESULT_CONFIRM){
				Intent intent = new Intent();
				intent.setClass(activity, LoginActivity.class);
				startActivity(intent);
			}
		}
	}
	/**
	 * Opens the confirmation dialog with its prompt, title and button texts; its result comes back
	 * under REQUEST_LOGIN.
	 */
	public void confirmLogin(){
		Intent intent = new Intent();
		intent.setClass(activity, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, REQUEST_LOGIN);
	}
	/*****************
	 * 点赞
	 ********************/
	public void comment_zan(Comment comment,ImageView bt_love,TextView txt_count,int flag,String type) {
		// Hands the comment, its like button, count text, flag and type to CommentPraiseTask and
		// runs it.
		new CommentPraiseTask(activity,comment,bt_love,txt_count,flag,type).execute(new String[0]);
	}
	//非1即-1，整数值；
	public void anmi_float(View view,int type) {
		int locations[] = new int[2];
		view.getLocationOnScreen(locations);
		// Start is the view's horizontal centre and 300 px above a point one view height above its
		// top; the label then moves 100 px down. Example: a view at (40, 900) sized 80x60 gives
		// start (80, 540) and end (80, 640).
		int startX = locations[0] + view.getWidth() / 2;
		int startY = locations[1] - view.getHeight()-300;
		int endX = startX;
		int endY = startY+100;
		AnimationSet animationSet = new AnimationSet(true);
		// TranslateAnimation's float constructor treats these values as pixel offsets from the
		// label's own position in animationLayout.
		final Animation animation1 = new TranslateAnimation(startX, endX, startY, endY);
		final Animation animation2 = new AlphaAnimation(1.0f, 0.3f);
		// Grows to five times its size around the label's centre while fading to 30% opacity.
		final Animation animation3 = new ScaleAnimation(1, 5.0f, 1, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(animation2);
		animationSet.addAnimation(animation3);
		animationSet.addAnimation(animation1);
		// The 1500 ms duration applies to all three animations, and fillAfter keeps the faded,
		// enlarged end state until the label is removed.
		animationSet.setDuration(1500);
		animationSet.setFillAfter(true);
		final TextView img_flying = new TextView(activity);
		img_flying.setTextColor(Color.parseColor("#FFA859"));
		// A type of 1 shows +1; any other value shows -1.
		if (type==1){
			img_flying.setText("+1");
		}else {
			img_flying.setText("-1");
		}
		animationLayout.addView(img_flying);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			}
			@Override public void onAnimationRepeat(Animation animation) {
			}
			@Override public void onAnimationEnd(Animation animation) {
				// Removal is posted so it runs after this animation callback returns.
				new Handler().post(new Runnable() {
					@Override public void run() {
						animationLayout.removeView(img_flying);
					}
				});
			}
		});
		img_flying.startAnimation(animationSet);
	}

}
