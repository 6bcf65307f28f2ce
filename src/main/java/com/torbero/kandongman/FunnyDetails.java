/*
 * Shows one item, with its text, an optional first picture and its good, bad and comment counts,
 * above a paged list of its comments. onCreate starts LoadFunnyTask when a connection exists; the
 * task reports back through uiHandler, which fills the header views, and until then funny stays
 * null. initViews attaches the header to the comment list and requests the first page; later pages
 * are fetched when the list reaches its bottom, with lastCommentId as the cursor and haveNext
 * deciding whether to continue. Clicks cast votes with flying animations, open the comment
 * composer, whose returned comment is put at the top of the list, share the item, or open an image
 * viewer. On leaving, the item with its updated counts is handed back as the activity result.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.ShareInfo;
import com.torbero.entity.Comment;
import com.torbero.entity.PagedList;
import com.qualelio.entity.Funny;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants2;
import unnamed.CommentAdapter;
import unnamed.LoadFunnyTask;
import unnamed.CommentPraiseTask;
import unnamed.FunnyVoteTask;
import unnamed.NetworkUtil;
import unnamed.DongManApiClient;
import unnamed.DisplayUtil;
import unnamed.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FunnyDetails extends BaseActivity implements OnClickListener {
	
	private View headerView; //顶部head
	private ImageView backButton;
	private View shareButton;

	private ImageView firstPicView;
	
	private TextView contentText;
	private TextView badCountText;
	private TextView goodCountText;
	private TextView commentCountText;
	
	private ImageView goodButton;
	private ImageView badButton;
	
	private RelativeLayout commentLayout;
	private RelativeLayout zanLayout;
	private RelativeLayout danLayout;
	
	private Funny funny;
	private String funnyId="";
	
	/**
	 * Request code for the comment composer; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int REQUEST_COMMENT = 123;
	
	/**
	 * Overlay that the vote animations add their temporary views to, and remove them from, once
	 * each animation finishes.
	 */
	private ViewGroup animationLayer;
	
	/**
	 * Shown only when the item load is started, and dismissed by uiHandler when the result
	 * arrives.
	 */
	private LoadingDialog loadingDialog;
	private LoadFunnyTask loadTask; //下载数据
	
	private int picWidth;
	
	/**
	 * Handler given to LoadFunnyTask; each message it receives is taken as the load result, with
	 * the item in msg.obj. The dialog is dismissed first, so it closes even when the item is null,
	 * in which case the views keep their layout defaults. Empty content hides the text view, and
	 * the picture is laid out only when both first-picture dimensions are nonzero; otherwise the
	 * image view is hidden.
	 */
	private Handler uiHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			loadingDialog.dismiss();
			funny=(Funny) msg.obj;
			
			if(funny!=null){
				if(funny.getContent().equals("")){
					contentText.setVisibility(View.GONE);
				}else{
					contentText.setVisibility(View.VISIBLE);
					contentText.setText(""+funny.getContent());
				}
				badCountText.setText(""+funny.getBad_num());
				goodCountText.setText(""+funny.getGood_num());
				commentCountText.setText(""+funny.getCount_comment());
				
				if(funny.getFirst_pic_width()!=0&&funny.getFirst_pic_height()!=0)
					showFirstPicture();
				else firstPicView.setVisibility(View.GONE);
			}
		};
	};
	
	private DropDownListView commentListView;
	private CommentAdapter commentAdapter;
	
	
	/**
	 * Paging cursor sent to the comment API; empty for the first request and replaced by the last
	 * id of each nonempty page.
	 */
	private String lastCommentId=""; //评论的最后id
	public String userId="";
	/**
	 * Set from every successful page; 0 makes the bottom listener stop instead of loading.
	 * initViews calls loadList directly, so the first page is requested whatever this holds.
	 */
	private int haveNext=0;
	/**
	 * A page with fewer rows than this marks the list as having no more; for example, 7 rows,
	 * being below 10, turn further loading off.
	 */
	private int pageSize=10;
	
	/**
	 * Every comment loaded so far; the first nonempty page's list object becomes this list, and
	 * later pages are appended to it.
	 */
	private List<Comment> comments=new ArrayList<Comment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_funny_details);
		animationLayer=(ViewGroup) findViewById(R.id.layout_animation);
		loadingDialog=new LoadingDialog(this, R.style.loading_dialog);
		
		// The same id serves both the item load and every comment page request.
		funnyId=getIntent().getStringExtra("funny_id");
		
		// Without a connection no load task runs, so funny stays null and the counts are never
		// filled in.
		if(NetworkUtil.dataConnected(this)){
			loadingDialog.show();
			loadTask=new LoadFunnyTask(this, uiHandler, funnyId);
			loadTask.execute();
		}
		
		titleLayout=(LinearLayout) findViewById(R.id.ll_title);
		
		// Inflated without a parent and added to the comment list as its header in initViews, so
		// the picture and text scroll together with the comments.
		headerView=LayoutInflater.from(this).inflate(R.layout.fun_detail_header, null);
		firstPicView=(ImageView) headerView.findViewById(R.id.fun_images);
		contentText=(TextView) headerView.findViewById(R.id.text_content);  //这里内容不放在xml里面，而是放在顶部的headerview里面
		
		badCountText=(TextView) findViewById(R.id.bad_item_count);
		goodCountText=(TextView) findViewById(R.id.love_item_count);
		commentCountText=(TextView) findViewById(R.id.comment_count);
		
		backButton=(ImageView) findViewById(R.id.bt_back);
		goodButton=(ImageView) findViewById(R.id.item_good);
		badButton=(ImageView) findViewById(R.id.item_bad);
		shareButton=findViewById(R.id.bt_share);
		
		commentLayout=(RelativeLayout) findViewById(R.id.rl_comment);
		zanLayout=(RelativeLayout) findViewById(R.id.rl_zan);
		danLayout=(RelativeLayout) findViewById(R.id.rl_dan);
			
		
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		firstPicView.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		zanLayout.setOnClickListener(this);
		danLayout.setOnClickListener(this);
		

		initViews();
	}
	
	private void initViews(){
		// An empty string when nobody is logged in; passed with every comment page request.
		userId=DongManApplication.currentUser==null? "" : DongManApplication.currentUser.getUid();
		
		commentListView=(DropDownListView) findViewById(R.id.list_comment);
		commentAdapter=new CommentAdapter(this);
		commentListView.setAdapter(commentAdapter);
		
		commentListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				//先检测网络
				if(!NetworkUtil.dataConnected(FunnyDetails.this)){
					ToastUtil.makeText(FunnyDetails.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					return;
				}
				//检测是否登录
				if(DongManApplication.currentUser==null) {
					confirmLogin();
					return;
				}
				
				//跳到评论中去
				Comment comment=commentAdapter.getData().get(position-1);
				Intent intent=new Intent();
				intent.setClass(FunnyDetails.this, CommentDetail.class);
				intent.putExtra("comment_id", comment.getId());
				startActivity(intent);
			}
		});
		
		commentListView.setOnBottomListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(NetworkUtil.dataConnected(FunnyDetails.this)){
					// A haveNext of 0 turns the footer off and shows the last-page toast instead
					// of requesting another page.
					if(haveNext==0){
						commentListView.setHasMore(false);
						commentListView.onBottomComplete();
						ToastUtil.makeText(FunnyDetails.this, getResources().getString(R.string.is_the_last_page), Toast.LENGTH_LONG).show();
					}
					else loadList();
				}else{
					commentListView.set_no_net_text();
					commentListView.onBottomComplete();
				}
			}
		});
		
	
		// Passing false for isSelectable keeps the header from acting as a selectable list item.
		commentListView.addHeaderView(headerView, null, false);
		
		loadList();
	}

	
	/**
	 * Fetches the next page after lastCommentId on a background thread and merges it on the UI
	 * thread. The request names the kind "joke", this item's id and the order "new". Without a
	 * connection only the footer is updated. A null result only completes the footer, leaving the
	 * cursor unchanged, so the next bottom event asks for the same page again.
	 */
	public void loadList() {
		if (NetworkUtil.dataConnected(FunnyDetails.this)) {
			new AsyncTask<String, Integer, PagedList>() {
                @Override
                protected PagedList doInBackground(String... params) {
                    return fetchComments(params);
                }

                @Override
                protected void onPostExecute(PagedList result) {
                    applyComments(result);
                }

                protected PagedList fetchComments(String... params) {
                    DongManApiClient parse = new DongManApiClient(FunnyDetails.this);
                    PagedList comment_list = parse.get_List_Comment(AppConstants2.COMMENT_LIST_API_URL, userId, lastCommentId, "joke", funnyId, "new");
                    return comment_list;
                }

                protected void applyComments(PagedList comment_list) {
                    if(comment_list!=null) {
                        haveNext = comment_list.getHave_next();
                        // An empty page leaves the cursor and the list unchanged apart from
                        // redrawing the adapter; haveNext has already been taken from the
                        // response.
                        if (comment_list.getList().size() == 0) {
                            commentAdapter.setData(comments);
                            commentListView.onBottomComplete();
                            return;
                        }
                        // 如果下一组多于0个，设置list出现
                        commentListView.setVisibility(View.VISIBLE);

                        lastCommentId = comment_list.getLast_id();
                        if (comment_list.getList().size() < pageSize) {
                            // 小于一页的数据，设置没有更多
                            commentListView.setHasMore(false);
                        }
                        if (comments.size() == 0) {
                            comments = comment_list.getList();
                        } else {
                            comments.addAll(comment_list.getList());
                        }
                        commentAdapter.setData(comments);

                        // Scrolls by 10 pixels over 10 milliseconds after the new rows are set,
                        // before the footer completes.
                        commentListView.smoothScrollBy(10, 10);
                        commentListView.onBottomComplete();
                    } else {
                        commentListView.onBottomComplete();
                    }
                }
            }.execute();
        } else {
			commentListView.set_no_net_text();
			commentListView.onBottomComplete();
		}
	}
	
	/**
	 * Sizes the image view to the screen width minus 20dp and keeps the picture's aspect ratio,
	 * then loads only the first thumbnail. For example, on a 1080px-wide screen at density 3, 20dp
	 * is 60px, so the width is 1020; a 400x300 picture then gives 1020*300/400 = 765px. The
	 * multiplication comes before the integer division, so little precision is lost.
	 */
	private void showFirstPicture(){
		if(funny.getPic_thumb().length>0){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			picWidth=dm.widthPixels - DisplayUtil.dip2px(this,20);

			LayoutParams lp=firstPicView.getLayoutParams();
			lp.width=picWidth;
			lp.height=picWidth*funny.getF_p_h()/funny.getF_p_w();
			firstPicView.setLayoutParams(lp);
			
			 ImageLoader.getInstance().displayImage(funny.getPic_thumb()[0], firstPicView);
		}
		else{
			firstPicView.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			// The result is set before finish() so that it is in place when the activity closes.
			returnFunnyResult();
			finish();
			break;
			
		case R.id.bt_share:
			if(NetworkUtil.dataConnected(this)){
				// Sharing needs both a connection and a loaded item; a tap made before the load
				// completes does nothing.
				if(funny!=null)
					shareFunny();
			}else{
				ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.rl_dan:
			// The egg animation starts before the "bad" vote task is launched; the task gets the
			// button and the count view along with the item.
			anim_dan(badButton); //加上动画效果

			new FunnyVoteTask(this, funny, badButton, "bad", badCountText).execute();
			break;
			
		case R.id.rl_zan:
			// The order is the reverse of the bad vote: the "good" vote task is launched first,
			// then the +1 text floats from the button.
			new FunnyVoteTask(this, funny, goodButton, "good", goodCountText).execute();
			anmi_float(goodButton, 1);
			break;
			
		case R.id.rl_comment:
			// Composing a comment needs a logged-in user and a loaded item; the composer gets the
			// item id and the type "joke".
			if(DongManApplication.currentUser==null) {
				confirmLogin();
				return;
			}
			if(funny==null) {
				return;
			}
			Intent intent=new Intent();
			intent.setClass(this, CommentSend.class);
			intent.putExtra("mid", funny.getId());
			intent.putExtra("comment_type", "joke");
			startActivityForResult(intent, REQUEST_COMMENT);
			break;
		case R.id.fun_images:
		     // Copies every full-size picture URL for the viewer. A first picture of type "gif"
		     // opens the gif viewer, which also gets that picture's height and width; any other
		     // type opens the long-image browser.
		     ArrayList<String> list= new ArrayList<String>();
			 for(int i=0;i<funny.getPic().length;i++){
				 list.add(funny.getPic()[i]);
			 }
			Intent intent2=new Intent();
			if(funny.getFirst_pic_type().equals("gif")){
				intent2.putExtra("f_p_h",funny.getFirst_pic_height());
				intent2.putExtra("f_p_w",funny.getFirst_pic_width());
				intent2.setClass(this, ImgsGifActivity.class);
			}else intent2.setClass(this, ImgsBrowseActivity_Long.class);
			intent2.putStringArrayListExtra("urls", list);
			intent2.putExtra("first_pic_type", ""+funny.getFirst_pic_type());
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is accepted as long as the request code matches and data is present. The
		// returned comment goes to position 0, and the item's comment count is raised by one in
		// the model and in the text view, so returnFunnyResult later reports the new count.
		if(requestCode==REQUEST_COMMENT&&data!=null){
			Comment comment=(Comment) data.getSerializableExtra("comment");
			if(comment!=null){
				List<Comment> comment_list=commentAdapter.getData();
				if(comment_list==null) comment_list=new ArrayList<Comment>();
				comment_list.add(0, comment);
				commentAdapter.setData(comment_list);
				
				funny.setCount_comment(funny.getCount_comment()+1);
				commentCountText.setText(""+funny.getCount_comment());
			}
		}
	}
	
	
	/**
	 * Builds the share payload: the title is the item's content, or a fixed app title when the
	 * content is empty, and the summary appends a fixed tag line and link to the content. The
	 * image is the first picture, or a fixed image when there are no pictures or the first one is
	 * empty. The share screen is started with request code 0, which onActivityResult ignores. A
	 * share-click event with a count of 1 is recorded for analytics.
	 */
	private void shareFunny() {
		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);

		ShareInfo share = new ShareInfo();

		if ("".equals(funny.getContent()))
			share.setTitle("猫团动漫");
		else
			share.setTitle(funny.getContent());
		share.setSummary(funny.getContent()+"#动漫同好，从此团聚# http://www.anime-share.example");

		if (funny.getPic() == null || funny.getPic().length == 0 || funny.getPic()[0].equals(""))
			share.setImg_url("http://cdn.anime-share.example/upload/13947024582");
		else
			share.setImg_url(funny.getPic()[0]);

		share.setRedirect_url("http://www.anime-share.example");
		share.setType(3);

		intent.putExtra("share", share);
		startActivityForResult(intent, 0);

		StatService.onEvent(this, "count_of_share_fun", "乐一乐分享点击次数",1);
	}

	/**
	 * Floats a "+1" text (type 1) or a "-1" text (any other type) from just above the given view.
	 * It starts at the view's horizontal centre, one view height above its top, and moves 100px
	 * down over 1500ms while fading from 1 to 0.3 and growing fivefold around its own centre.
	 * setFillAfter keeps the final frame until the text is removed.
	 */
	public void anmi_float(final View view, final int type) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		final int from_x = location[0] + view.getWidth() / 2;
		final int from_y = location[1] - view.getHeight();
		final int to_x = from_x;
		final int to_y = from_y + 100;

		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(from_x, to_x, from_y, to_y);
		Animation alphaAnimation = new AlphaAnimation(1, 0.3f);
		Animation scaleAnim = new ScaleAnimation(1, 5, 1, 5,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(1500);
		animationSet.setFillAfter(true);

		final TextView img_flying = new TextView( this );

		img_flying.setTextColor(Color.parseColor("#FFA859"));
		if(type==1)
			img_flying.setText("+1" );
		else
			img_flying.setText("-1" );

		animationLayer.addView(img_flying);

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// The removal is posted so that it runs after the animation-end callback returns,
				// not during it.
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

	/**
	 * Hands the comment, its button, its count view, the flag and the type to CommentPraiseTask,
	 * which runs in the background.
	 */
	public void comment_zan(Comment comment,ImageView bt_love,TextView txt_count,int flag,String type){
		new CommentPraiseTask(this, comment,bt_love,txt_count,flag,type).execute();

	}
	
	// 蛋
	@SuppressLint("NewApi")
	public void anim_dan(final ImageView view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		
		// The title bar's height is taken off the screen y-coordinate, unlike anmi_float, so the
		// egg's start point is measured from below the title bar.
		final int top_height=titleLayout.getHeight();

		final int from_x = location[0] + view.getWidth() / 2;
		final int from_y = location[1] - view.getHeight() - top_height;
		final int to_x = from_x;
		// The egg rises 300px while fading in from 0.3 to 1 and growing from 0.6 to full size over
		// 1500ms.
		final int to_y = from_y - 300;

		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(from_x,
				to_x, from_y, to_y);
		Animation alphaAnimation = new AlphaAnimation(0.3f, 1);
		Animation scaleAnim = new ScaleAnimation(0.6f, 1,0.6f, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(1500);
		animationSet.setFillAfter(true);

		final ImageView img_flying = new ImageView(this);

		img_flying.setBackgroundResource(R.drawable.egg_1);

		animationLayer.addView(img_flying);

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Replaces the flying egg with a frame-animation view placed at the end point, starts
			// it, and removes it after the sum of all frame durations. For example, 3 frames of
			// 100ms each remove it after 300ms. setX and setY need API level 11, which the NewApi
			// suppression on this method covers.
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animationLayer.removeView(img_flying);
						final ImageView img_flying1 = new ImageView(FunnyDetails.this);
						img_flying1.setBackgroundResource(R.anim.egg_anim);
						// 添加图片
						img_flying1.setX(to_x);
						img_flying1.setY(to_y);

						animationLayer.addView(img_flying1);
						AnimationDrawable animationDrawable = ((AnimationDrawable) img_flying1.getBackground());
						animationDrawable.start();

						int duration = 0;
						for (int i = 0; i < animationDrawable
								.getNumberOfFrames(); i++) {
							duration = duration
									+ animationDrawable.getDuration(i);
						}
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								animationLayer.removeView(img_flying1);
							}
						}, duration);
					}
				});
			}
		});
		img_flying.startAnimation(animationSet);
		
	}
	
	/**
	 * Assigned in onCreate; anim_dan reads its height to shift the egg's start point.
	 */
	private LinearLayout titleLayout;
	
	/**
	 * Opens a confirmation dialog whose confirm action is "login"; it returns immediately without
	 * waiting for the user's choice.
	 */
	public void confirmLogin(){
		
		Intent intent=new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		intent.putExtra("action_commit", "login");
		
		startActivity(intent);
	}
	
	private void returnFunnyResult(){
		// Nothing is returned if the item never loaded. Otherwise the caller gets the item with
		// its updated vote and comment counts, under RESULT_CANCELED.
		if(funny!=null){
			Intent intents=new Intent();
			intents.putExtra("funny", funny);
			setResult(RESULT_CANCELED, intents);
		}
	}
	
	@Override
	public void onBackPressed() {
		returnFunnyResult();
		// The result is set before super.onBackPressed() so that it is in place when the activity
		// finishes.
		super.onBackPressed();
	}
}
