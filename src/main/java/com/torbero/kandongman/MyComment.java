/*
 * Shows a paged list of comments written by one user, loading each page from the comment API and
 * appending it to the list adapter. The user comes from the "uid" extra or from saved state. When
 * it is empty, the logged-in user's own comments are shown and the app-wide comment count is
 * updated. The first load starts in onCreate, and later pages are requested by the list's bottom
 * listener; both go through initdata, which advances the shared lastId cursor and hasNext flag.
 * Tapping a comment opens its detail screen, and anmi_float plays a floating +1/-1 label above a
 * praise button.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Comment;
import com.torbero.entity.PagedList;
import com.torbero.kandongman.adapter.CommentAdapter3;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants2;
import unnamed.CommentPraiseTask;
import unnamed.DongManApiClient;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

/**
 * 评论列表
 */
public class MyComment extends BaseActivity {

	public static int requestCodeOne = 1001;
	public static int requestCodeDetail = 1002;

	private Activity activity;
	/**
	 * Cursor sent with each request. It is empty for the first page, then replaced by the last_id
	 * of each non-empty page so the next call continues after it.
	 */
	private String lastId = "";//分页变量

	private DropDownListView commentList;
	private List<Comment> comments;
	private CommentAdapter3 commentAdapter;
	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout emptyLayout;
	private LoadingDialog loadingDialog;
	/**
	 * A page shorter than this turns off the list's load-more footer.
	 */
	private int pageSize = 10;
	private TextView tipText;
	private Intent intent;
	private String uid = "";
	private String uname = "";
	private ViewGroup animationLayer;
	private int clickedPosition = 0;
	/**
	 * Copied from the server's have_next; 0 makes the bottom listener report the last page instead
	 * of fetching.
	 */
	private int hasNext = 0;
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_comment);
		// Must be set before initView, which builds the loading dialog with this activity as its
		// context.
		activity = this;
		animationLayer = (ViewGroup) findViewById(R.id.layout_animation);
		initView();
		intent = activity.getIntent();

		//恢复数据
		if (savedInstanceState == null) {
			// A fresh start reads the profile owner from the launching intent; a recreated
			// activity reads the values stored by onSaveInstanceState, so it keeps showing the
			// same user.
			uid = intent.getStringExtra("uid");
			uname = intent.getStringExtra("uname");
		} else {
			uid = savedInstanceState.getString("uid");
			uname = savedInstanceState.getString("uname");
		}

		// A non-empty uname means another user's comments, so the title and empty-state tip are
		// worded for them; otherwise they are worded for the current user.
		if(uname != null && !uname.equals("")){
			titleText.setText(uname+"的评论");
			tipText.setText("这家伙很懒，什么都没留下!");
		}else{
			titleText.setText("我的评论");
			tipText.setText("还没有评论哦，快去欢乐的吐槽吧!");
		}
		comments = new ArrayList<Comment>();
		commentAdapter = new CommentAdapter3(this);
		commentList.setAdapter(commentAdapter);
		if (NetworkUtil.dataConnected(this)) {
			// The first load is posted to the main thread's queue so it runs after onCreate
			// returns; an empty uid falls back to the logged-in user's id.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if(uid != null && !"".equals(uid)){
						initdata(uid);
					}else{
						initdata(DongManApplication.currentUser.getUid());
					}
				}
			});
		} else {
			// Without a connection nothing is fetched, so the dialog shown by initView is closed
			// right away.
			loadingDialog.dismiss();
			ToastUtil.makeText(activity,
					activity.getResources().getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		}

		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				clickedPosition = position;
				Intent intent = new Intent();
				intent.putExtra("comment_id", commentAdapter.getData().get(position).getId());
				intent.setClass(activity, CommentDetail.class);
				// When viewing another user's comments, the detail screen opens only for a
				// logged-in user; one's own comments open it directly.
				if(uid != null && !"".equals(uid)){
					if (DongManApplication.currentUser == null) {
						Toast.makeText(activity, "还没登陆", Toast.LENGTH_LONG).show();
					} else {
						startActivityForResult(intent, requestCodeDetail);
					}
				}else{
					startActivityForResult(intent, requestCodeDetail);
				}

			}
		});

        commentList.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each bottom-of-list trigger either ends paging, when the last response said
                // there is no next page, or fetches the page after lastId; without a connection
                // the footer shows the no-network text.
                if (NetworkUtil.dataConnected(activity))
                    if (hasNext == 0) {
                        commentList.setHasMore(false);
                        commentList.onBottomComplete();
                        commentAdapter.notifyDataSetChanged();
                        ToastUtil.makeText(activity,
                                activity.getResources().getString(R.string.is_the_last_page),
                                Toast.LENGTH_LONG).show();
                    } else {
						if(uid != null && !"".equals(uid)){
							initdata(uid);
						}
						else{
							initdata(DongManApplication.currentUser.getUid());
						}

                    }
                else {
                    commentList.set_no_net_text();
                    commentList.onBottomComplete();
                    commentAdapter.notifyDataSetChanged();
                }
            }
        });
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uid", uid);
		outState.putString("uname", uname);
	}
	/**
	 * Binds the views and shows the loading dialog, which stays up until initdata or onCreate
	 * dismisses it; the back button closes the activity.
	 */
	public void initView() {
		tipText = (TextView) findViewById(R.id.comment_tip);
		commentList = (DropDownListView) findViewById(R.id.list_comment);
		backButton = (ImageView) findViewById(R.id.bt_back);
		titleText = (TextView) findViewById(R.id.text_title);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_1);
		loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
		loadingDialog.show();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

	}

	/**
	 * Fetches one page for uid and merges it into the list; the request and the UI updates both
	 * run inside a Runnable posted to the main thread's Handler.
	 */
	public void initdata(final String uid) {
		if (NetworkUtil.dataConnected(activity)) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					DongManApiClient parse = new DongManApiClient(activity);
					PagedList comment_list = parse.get_List_Comment(AppConstants2.COMMENT_BY_UID_API_URL, uid, lastId, "", "", "");
					// A null or empty result shows the empty layout only while nothing is loaded,
					// and ends the bottom load. hasNext, lastId and the list are left as they were.
					if (comment_list == null
							|| comment_list.getList().size() == 0) {
						loadingDialog.dismiss();
						if (comments.size() == 0) {
							emptyLayout.setVisibility(View.VISIBLE);
						}
						commentList.onBottomComplete();
					} else {
						loadingDialog.dismiss();
						commentList.setVisibility(View.VISIBLE);
						// Paging state advances only on a non-empty page, so a failed request can
						// be retried with the same cursor.
						hasNext = comment_list.getHave_next();
						lastId = comment_list.getLast_id();
						// The total arrives as a string and feeds the app-wide comment count only
						// when the activity's uid field is empty, that is, on one's own comments.
						totalCount = Integer.parseInt(comment_list.getTotal());
						if(MyComment.this.uid == null || "".equals(MyComment.this.uid)){
							DongManApplication.getInstance().updateCommentNum(totalCount);
						}
						// Example: a page of 7 with pageSize 10 means nothing more follows, so the
						// footer is turned off even if hasNext is set.
						if (comment_list.getList().size() < pageSize) {
							commentList.setHasMore(false);
						}
						// The first non-empty page becomes the backing list itself; later pages
						// are appended to it, and the adapter is handed that same list each time.
						if (comments.size() == 0) {
							comments = comment_list.getList();

						} else {
							comments.addAll(comment_list.getList());
						}
						commentAdapter.setData(comments);
						// After a small scroll, the footer is reset so another bottom load can
						// fire.
						commentList.smoothScrollBy(10, 10);
						commentList.onBottomComplete();
					}
				}
			});
		} else {
			loadingDialog.dismiss();
			commentList.set_no_net_text();
			commentList.onBottomComplete();
		}
	}

	/**
	 * Sends a praise or un-praise for a comment through CommentPraiseTask, passing it the button
	 * and count views to update.
	 */
	public void comment_zan(Comment comment, ImageView bt_love,
			TextView txt_count, int flag, String source) {
		new CommentPraiseTask(MyComment.this, comment, bt_love, txt_count, flag,
				source).execute();
	}

	/**
	 * 让点赞的数字飞出来
	 * 
	 * @param v
	 * @param type
	 *            1：+1 另外一种-1
	 */
	public void anmi_float(View v, int type) {

		// Start point is the horizontal centre of v, one view-height above its top, in screen
		// coordinates. Example: a 40x40 view at (200, 600) starts at (220, 560), and the label
		// rises to (220, 460).
		int[] from_location = new int[2];
		v.getLocationOnScreen(from_location);
		int from_x = from_location[0] + v.getWidth() / 2;
		int from_y = from_location[1] - v.getHeight();
		int to_x = from_x;
		int to_y = from_y - 100;

		// With a shared interpolator, the fade to 30%, the 3x scale about the label's centre and
		// the 100px rise run together for 1.5 s; fill-after holds the last frame until the view is
		// removed.
		AnimationSet animationSet = new AnimationSet(true);

		Animation translateAnimation = new TranslateAnimation(from_x, to_x,
				from_y, to_y);
		Animation alphaAnimation = new AlphaAnimation(1, 0.3f);
		Animation scaleAnimation = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(1500);
		animationSet.setFillAfter(true);

		final TextView img_flying = new TextView(activity);
		img_flying.setTextColor(Color.parseColor("#FFA859"));
		if (type == 1) {
			img_flying.setText("+1");
		} else {
			img_flying.setText("-1");
		}
		// The label is added to the overlay layer from the layout so it floats above the list.
		animationLayer.addView(img_flying);

		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted rather than done inside the end callback, so the parent is not
				// changed while it is still dispatching the animation.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animationLayer.removeView(img_flying);
					}
				});

			}
		});

		img_flying.startAnimation(animationSet);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
