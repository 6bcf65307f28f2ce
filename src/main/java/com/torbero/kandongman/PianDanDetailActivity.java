/*
 * Shows the detail screen for one video sheet: a header with its name, intro, cover, owner and
 * like count, a horizontal strip of users who liked it, and a paged list of its series. loadSheet
 * fetches the sheet one page at a time, using lastId as the cursor. Each successful response
 * rebinds the header through bindSheetView and adds the page's series to videos, and the last-item
 * listener requests the next page while loadingPage blocks overlapping requests. The like button
 * goes through toggleCollection and updateCollectionState, which adjust the counters and the liker
 * strip locally and update the logged-in user's sheet count. Owner mode shows the edit, add and
 * delete actions, and leaving the screen returns result code 5 when the like state differs from
 * the first load.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Cartoon;
import com.torbero.entity.ShareInfo;
import com.torbero.entity.Sheet;
import com.torbero.entity.User2;
import com.torbero.entity.SheetInfo;
import com.torbero.entity.SeriesResult;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.views.CircleImageView;
import com.torbero.kandongman.views.HorizontalListView;
import com.torbero.kandongman.views.RoundCornerImageView;
import com.torbero.kandongman.views.OperatorPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PianDanDetailActivity extends BaseActivity implements OnClickListener {
	
	private TextView editButton;
	private ImageView backButton;
	private TextView titleText;
	private View dividerLine;
	
	private HorizontalListView collectionList;
	private TextView addVideoButton;
	private TextView collectionCountText;
	
	private PullToRefreshListView videoListView;
	
	private LinearLayout noNetLayout;
	private LinearLayout contentLayout;
	private TextView retryButton;
	private FrameLayout bottomLayout;
	private View footerView;
	
	private List<Cartoon> videos;
	private List<User2> likeUsers;
	private CommonAdapter<Cartoon> videoAdapter;
	private CommonAdapter<User2> likeUserAdapter;
	
	
	
	private View headerView;
	private TextView nameText;
	private TextView descriptionText;

	private TextView commentButton;
	private TextView shareButton;
	private TextView collectionButton;
	private TextView usernameText;
	
	
	private OperatorPopup operatorPopup;
	
	private ImageView coverImage;
	private ImageView coverBgImage;
	private CircleImageView ownerAvatar;
	private ImageView ownerBadge;
	
	/**
	 * Set by setOwnerMode after each load; it gates the edit popup and picks the flag passed to
	 * the personal and comment screens.
	 */
	private boolean isOwner = false;
	/**
	 * The current like state. The server resets it on every page load, and each successful toggle
	 * flips it.
	 */
	private boolean isLiked = false;
	/**
	 * The like state from the first load only. Leaving compares it with isLiked to decide whether
	 * to return result 5.
	 */
	private boolean initialLiked = false;
	/**
	 * Makes sure initialLiked is captured only once, even though bindSheetView runs on every page.
	 */
	private boolean baselineSet = false;
	/**
	 * True while a page request is in flight; the request's onFinish clears it.
	 */
	private boolean loadingPage = false;
	
	private User2 ownerUser;
	private int likeCount = 0;
	/**
	 * Taken from the response's have_next field; the last-item listener checks it before asking
	 * for another page.
	 */
	private boolean hasNextPage = false;
	/**
	 * Paging cursor sent as last_id. "0" asks for the first page, and each response supplies the
	 * value for the next request.
	 */
	private String lastId = "0";
	
	/**
	 * Seeded from like_num like likeCount and moved in step with it, but shown as the "N人收藏" text
	 * rather than on the button.
	 */
	private int collectionCount = 0;

	private AsyncHttpClient httpClient;
	/**
	 * Kept in a field because the toggle response callback reads it to tell a like from an unlike.
	 */
	private String collectionFlag = "";
	
	Drawable likeDrawable ;
	Drawable unlikeDrawable ;
	
	private SheetInfo sheetInfo;
	private Sheet sheet;
	/**
	 * onCreate overwrites this with the intent extra or the saved state, so this value only stands
	 * before onCreate runs.
	 */
	private String sheetId="22";
	private Activity activity;
	
	/**
	 * Passed when starting DeleteSeriesActivity; onActivityResult has no branch for it.
	 */
	private static int DELETE_REQUEST_CODE = 1000;
	/**
	 * The login confirm dialog's request code, matched in onActivityResult to open LoginActivity.
	 */
	public static int LOGIN_REQUEST_CODE = 130;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_piandandetail);
		activity=this;
		// A null bundle means a fresh launch, so the id comes from the intent extra "sheet_id".
		if(savedInstanceState == null){
			sheetId = getIntent().getStringExtra("sheet_id");
		} else {
			// Restore UI state from the savedInstanceState.
			sheetId = savedInstanceState.getString("sheet_id");
		}
		
		// The order matters: the header and footer are added to videoListView from initViews,
		// setListeners needs the header's views, and initAdapters starts the first request.
		initViews();
		initHeaderView();
		initFooterView();
		setListeners();
		
		initAdapters();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putString("sheet_id", sheetId);
	}
	/**
	 * Fills the header from the latest response. It runs on every page load, so isLiked is reset
	 * from the server each time, while initialLiked is set only once. It needs ownerUser already set by
	 * loadSheet. A non-numeric like_num makes parseInt throw, and loadSheet's catch absorbs that.
	 */
	private void bindSheetView() {
		this.nameText.setText(sheet.getName());
		this.descriptionText.setText(sheet.getIntro());
		// likeCount and collectionCount both start from like_num. A non-numeric value throws here.
		this.likeCount = Integer.parseInt(sheet.getLike_num());
		this.collectionButton.setText(sheet.getLike_num());
		this.usernameText.setText(sheet.getOwnerUser().getName());
		this.collectionCount = Integer.parseInt(sheet.getLike_num());
		this.collectionCountText.setText(this.collectionCount + "人收藏");
		// The default avatar background is picked by indexing GENDER_AVATARS with the owner's sex
		// value.
		this.ownerAvatar.setBackgroundResource(AppConstants.GENDER_AVATARS[sheet.getOwnerUser().getSex()]);
		// The badge shows only when the owner's superscript is non-empty.
		if(!"".equals(this.ownerUser.getSuperscript())){
			this.ownerBadge.setVisibility(View.VISIBLE);
		}else{
			this.ownerBadge.setVisibility(View.INVISIBLE);
		}
		this.isLiked = sheet.isIs_like();
		if(!baselineSet){
			this.initialLiked = isLiked;
			baselineSet = true;
		}
		if (isLiked) {
				this.collectionButton.setCompoundDrawables(null, likeDrawable, null, null);
		} else {
				this.collectionButton.setCompoundDrawables(null, unlikeDrawable, null, null);
			}
		ImageLoader.getInstance().displayImage(sheet.getCover(), coverImage);

		ImageLoader.getInstance().displayImage(this.ownerUser.getImage(), ownerAvatar);
		// The background is 8px larger than the cover, leaving a 4px frame on each side. For
		// example, screenWidth 1080 gives width 327, so the cover is 319 and the background is
		// 327.
		int width = (int)(AppConstants.screenWidth/3.3f);
		FrameLayout.LayoutParams coverparams=(FrameLayout.LayoutParams) coverImage.getLayoutParams();
		FrameLayout.LayoutParams coverbgParams=(FrameLayout.LayoutParams) coverBgImage.getLayoutParams();
		coverparams.width=width-8;
		coverparams.height=width-8;
		coverbgParams.width=width;
		coverbgParams.height=width;
	}
	private void initViews() {
		editButton = (TextView) findViewById(R.id.tv_piandandetail_edit);
		backButton = (ImageView) findViewById(R.id.iv_piandandetail_back);
		titleText = (TextView) findViewById(R.id.tv_navigation_title);
		dividerLine = findViewById(R.id.view_piandandetail_line);
		addVideoButton = (TextView) findViewById(R.id.tv_piandandetail_addvideo);
		collectionCountText = (TextView) findViewById(R.id.tv_piandandetail_collection_more);
		videoListView = (PullToRefreshListView) findViewById(R.id.lv_piandandetail_video);
		collectionList = (HorizontalListView) findViewById(R.id.hlv_piandandetail_collection);
		
		bottomLayout = (FrameLayout) findViewById(R.id.fl_piandandetail_bottom);
		
		contentLayout = (LinearLayout) findViewById(R.id.ll_piandandetail_content);
		noNetLayout = (LinearLayout) findViewById(R.id.layout_no_net);
		retryButton = (TextView) findViewById(R.id.tv_layout_nonet_refresh);
		retryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadSheet();
			}
		});
	}
	// 初始化adapter 列表
	private void initAdapters() {
		// The request callbacks in loadSheet dismiss this dialog.
		showDialog(this);
		// Loaded before any request, because bindSheetView and updateCollectionState put these
		// drawables on the button.
		loadDrawables();
		videos  = new ArrayList<Cartoon>();
        likeUsers = new ArrayList<User2>();
		videoAdapter = new CommonAdapter<Cartoon>(PianDanDetailActivity.this, videos, R.layout.item_piandandetail_videolist) {

			@Override
			public void convert(CommonViewHolder mHolder, Cartoon item, int position) {
				RoundCornerImageView imageView = (RoundCornerImageView)mHolder.getConvertView().findViewById(R.id.iv_item_piandandetail_videolist_pic);
				ImageLoader.getInstance().displayImage(item.getCover(), imageView);
				FrameLayout.LayoutParams uslvParams=(FrameLayout.LayoutParams) videoListView.getLayoutParams();
				FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) imageView.getLayoutParams();
				// Each cover is a fifth of the width left after the list's two side margins, with
				// a height of 1.4 times that. For example, screenWidth 1080 with margin 20 gives
				// (1080-40)/5 = 208 wide and 291 high.
				int width = (AppConstants.screenWidth-uslvParams.leftMargin*2)/5;
				params.width=width;
				params.height=(int)(width*1.4);
				mHolder.setImageUri(R.id.iv_item_piandandetail_videolist_pic,item.getCover());
				mHolder.setText(R.id.tv_item_piandandetail_videolist_name, item.getName());
				mHolder.setText(R.id.tv_item_piandandetail_videolist_score, item.getScore());
				mHolder.setText(R.id.tv_piandandetail_videolist_description, item.getIntro());
				// Shows "updated to episode N" using the series' current episode number.
				mHolder.setText(R.id.tv_item_piandandetail_videolist_curnum, "更新至"+item.getCur_num()+"集");
			}
		};
		likeUserAdapter = new CommonAdapter<User2>(PianDanDetailActivity.this, likeUsers, R.layout.item_piandandetail_likeuser) {
			@Override
			public void convert(CommonViewHolder mHolder, User2 item, int position) {
				mHolder.setImageUri(R.id.civ_piandandetail_likeusericon, item.getImage());
				// As in the header, the badge shows only for users with a non-empty superscript.
				if(! "".equals(item.getSuperscript())){
					mHolder.setVisiblility(R.id.iv_piandandetail_initial, View.VISIBLE);
				}else{
					mHolder.setVisiblility(R.id.iv_piandandetail_initial, View.INVISIBLE);
				}
				mHolder.setBackgroundResource(R.id.civ_piandandetail_likeusericon, AppConstants.GENDER_AVATARS[item.getSex()]);
			}
		};
		videoListView.setAdapter(videoAdapter);
		collectionList.setAdapter(likeUserAdapter);
		
		// The first page is requested only now, because its success handler calls setData on both
		// adapters.
		loadSheet();
	}
	// 加载头文件
	private void initHeaderView() {
		headerView = LayoutInflater.from(this).inflate(R.layout.header_piandandetail_videolist,null);
		nameText = (TextView) headerView.findViewById(R.id.tv_piandandetail_name);
		descriptionText = (TextView) headerView.findViewById(R.id.tv_piandandetail_description);
		collectionButton = (TextView) headerView.findViewById(R.id.tv_piandandetail_collection);
		shareButton = (TextView) headerView.findViewById(R.id.tv_piandandetail_share);
		commentButton = (TextView) headerView.findViewById(R.id.tv_piandandetail_comment);
		
		coverImage = (ImageView) headerView.findViewById(R.id.iv_piandandetail_cover);
		ownerAvatar = (CircleImageView) headerView.findViewById(R.id.civ_piandandetail_pic);
		coverBgImage = (ImageView) headerView.findViewById(R.id.iv_piandandetail_coverbg);
		
		usernameText = (TextView) headerView.findViewById(R.id.tv_piandandetail_username);
		ownerBadge = (ImageView) headerView.findViewById(R.id.iv_piandandetail_initial);
		// The header and footer are added before initAdapters calls setAdapter, which older
		// ListView versions require.
		videoListView.getRefreshableView().addHeaderView(headerView);
	}
	
	private void initFooterView() {
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		// The footer stays hidden until the last-item listener shows it, either as a loading
		// indicator or as the all-loaded message.
		footerView.setVisibility(View.GONE);
		videoListView.getRefreshableView().addFooterView(footerView);
	}
	
    // 事件绑定
	private void setListeners() {
		editButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		addVideoButton.setOnClickListener(this);
		collectionCountText.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		collectionButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		ownerAvatar.setOnClickListener(PianDanDetailActivity.this);
		
		videoListView.setOnItemClickListener(itemClickListener);
		// Pull gestures are turned off, so the last-item listener is the only thing that triggers
		// paging.
		videoListView.setMode(PullToRefreshBase.Mode.DISABLED);
		videoListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if(hasNextPage){
					// Scrolling can fire this repeatedly, so a page already in flight is not
					// requested again.
					if(loadingPage) return;
					footerView.setVisibility(View.VISIBLE);
					loadSheet();
				}else{
					// With no pages left, the footer shows "已加载全部~" (all loaded) in place of the
					// spinner.
					footerView.setVisibility(View.VISIBLE);
					videoListView.onRefreshComplete();
				        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
				        ((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
				}
			}
		});
		
		collectionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String uid=likeUsers.get(position).getUid();
				int tag=1;
				// Flag 2 marks the user's own profile and 1 marks someone else's; the same rule
				// applies to the owner avatar in onClick.
				if(DongManApplication.currentUser!=null&&uid.equals(DongManApplication.currentUser.getUid())){
					tag=2;
				}
				startActivity(new Intent(PianDanDetailActivity.this,
						PersonalActivity.class).putExtra("flag", tag).putExtra("uid", uid));
				StatService.onEvent(activity, "count_of_colleciton_person", "收藏人头像点击", 1);
			}
		});
	}
	private void loadSheet() {
		// Without a data connection the content is swapped for the no-network layout, whose retry
		// button calls loadSheet again.
		if (!NetworkUtil.dataConnected(this)) {
			contentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
	    } else {
		httpClient = new AsyncHttpClient();
		loadingPage = true;
		RequestParams params = new RequestParams();
		params.put("id", sheetId);
		// The server returns 10 series per page, starting after lastId.
		params.put("last_id", lastId);
		params.put("limit", "10");
		// The user id is sent only when someone is logged in.
		if(DongManApplication.currentUser!=null)
		params.put("Luid", DongManApplication.currentUser.getUid());
		httpClient.get(PianDanDetailActivity.this, AppConstants2.VIDEO_SHEET_INFO_API_URL, params,
		new TextResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String s) {
			super.onSuccess(s);
			try {
				JSONObject object = new JSONObject(s);
				if(object == null || "".equals(object)) {
					
				} else {
					// A flag of "0" means the server refused; its msg is shown and the screen
					// closes.
					if("0".equals(object.optString("flag"))) {
						ToastUtil.makeText(PianDanDetailActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
						finish();
					}else {
						// The paging state is updated first, so the next call to loadSheet
						// continues from this response.
						hasNextPage = object.optBoolean("have_next");
	      				lastId = object.optString("last_id");
	      				sheetInfo = CommentParser.getVideoSheetInfo(object);
	      				if(sheetInfo != null) {
	      					if(! "0".equals(lastId) || lastId!=null)
	      					likeUsers =  sheetInfo.getLike_user();
	      					List<Cartoon> list = sheetInfo.getVideo_list();
	      					// sheet and ownerUser are assigned here, before bindSheetView reads
	      					// them.
	      					sheet = sheetInfo.getSheet();
	      					if(sheet.getOwnerUser() != null) {
	      						ownerUser = sheet.getOwnerUser();
	      						if(DongManApplication.currentUser != null && ownerUser.getUid().equals(DongManApplication.currentUser.getUid())) {
	      							setOwnerMode(true);
	      						}else {
	      							setOwnerMode(false);
	      						}
	      					}
                                               // The first page takes over the returned list
                                               // itself; later pages are appended. For example, two
                                               // pages of 10 leave 20 rows.
                                               if(videos==null||videos.size()==0){
                                            	   videos =list;
                                               }else{
                                            	   videos.addAll(list);
                                               }
	      				}
	      				// Both adapters are handed the current lists again, because the fields may
	      				// now refer to new list objects.
	      				videoAdapter.setData(videos);
	      				likeUserAdapter.setData(likeUsers);
	      				videoListView.onRefreshComplete();
	      				// Both branches hide the footer. With no next page, its spinner is also
	      				// hidden and its text set to the all-loaded message.
	      				if(hasNextPage){
	      					footerView.setVisibility(View.GONE);
	      				}else{
							footerView.setVisibility(View.GONE);
						        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						        ((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.VISIBLE);
	      				}
	      				// Runs last, after ownerUser is set. Any exception it throws, like a
	      				// parsing failure, falls into the catch below.
	      				bindSheetView();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				dissMissDialog();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Clearing the flag here, whatever the outcome, lets the next scroll to the end
			// request a page.
			loadingPage = false;
		       dissMissDialog();
		}

		@Override
		public void onFailure(Throwable throwable, String s) {
			super.onFailure(throwable, s);
			ToastUtil.makeText(PianDanDetailActivity.this, s, Toast.LENGTH_SHORT).show();
			videoListView.onRefreshComplete();
			dissMissDialog();
		}
	});
	    }
}


	// 页面点击事件
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 导航栏编辑按钮
		case R.id.tv_piandandetail_edit:
			// editButton is invisible for non-owners, and this check also keeps the popup
			// owner-only.
			if (isOwner) {
				operatorPopup = new OperatorPopup(PianDanDetailActivity.this,popupClickListener,1);
				operatorPopup.showAtLocation((View) findViewById(R.id.ll_piandandetail_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				StatService.onEvent(activity, "count_of_sheet_detail_edit", "编辑按钮点击", 1);
			}
			break;
			
		case R.id.iv_piandandetail_back:
			// Result 5 tells the caller the like state changed, so it can refresh. Liking and then
			// unliking leaves the two equal, and no result is set.
			if(initialLiked != isLiked){
				setResult(5);
			}
			finish();
			break;
			
		// 收藏人查看更多
		case R.id.tv_piandandetail_collection_more:
			Intent intent = new Intent();
			intent.setClass(PianDanDetailActivity.this, VideoCollectionActivity.class);
			intent.putExtra("id", sheetId);
			startActivity(intent);
			StatService.onEvent(activity, "count_of_collection_more", "收藏人查看更多点击", 1);
			break;
			
			//新增剧集
		case R.id.tv_piandandetail_addvideo:
			// Request code 100 is matched in onActivityResult, which puts the new series at the
			// top of the list.
			startActivityForResult(new Intent(this,
					AddSeriesActivity.class).putExtra("sheetId", sheetId), 100);
			StatService.onEvent(activity, "count_of_add_series", "新增剧集按钮点击", 1);
			break;
			
			//操作者的头像
		case R.id.civ_piandandetail_pic:
			// sheet stays null until the first successful load, so the click is ignored until
			// then.
			if(sheet == null) break;
			int tag=1;
			if(isOwner){
				tag=2;
			}
			startActivity(new Intent(this,
					PersonalActivity.class).putExtra("flag", tag).putExtra("uid", sheet.getOwnerUser().getUid()));
			break;
			
			// 点击收藏
		case R.id.tv_piandandetail_collection:
			// The current state is passed in; toggleCollection sends the opposite action.
			toggleCollection(isLiked);
			break;
			
		case R.id.tv_piandandetail_comment:
			startActivity(new Intent(this, PianDanCommentActivity.class).putExtra("sheetId", sheetId).putExtra("flag", isOwner));
			StatService.onEvent(activity, "count_of_sheet_comment", "评论按钮点击", 1);
			break;
			
		case R.id.tv_piandandetail_share:
			// Sharing needs a connection and a loaded sheetInfo, because the summary, cover and
			// link all come from it.
			if (!NetworkUtil.dataConnected(PianDanDetailActivity.this)) {
				ToastUtil.makeText(PianDanDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(sheetInfo==null){
				ToastUtil.makeText(PianDanDetailActivity.this, "请刷新页面", Toast.LENGTH_SHORT).show();
			    return;
			}
			    Intent intent_sheet=new Intent();
                intent_sheet.setClass(PianDanDetailActivity.this,ShareActivity.class);
                ShareInfo share=new ShareInfo();
                share.setId(sheetId);
                share.setChat_type("9");
                share.setTitle("小鱼影院");
                String summary="我在“小鱼影院”发现了片单“" +sheetInfo.getSheet().getName()+ "”，内容超级精彩，一起来看看吧~";
                share.setSummary(summary);
                share.setImg_url(sheetInfo.getSheet().getCover());
                // The link is built from the id of the loaded sheet, not from the sheetId field.
                share.setRedirect_url("http://share.example/?m=Share&a=sheetShare&id="+sheetInfo.getSheet().getId());
                share.setType(3);
                intent_sheet.putExtra("share", share);
                intent_sheet.putExtra("video_name",sheetInfo.getSheet().getName());
                startActivity(intent_sheet);
                StatService.onEvent(activity, "count_of_sheet_share", "分享按钮点击", 1);

			
			break;
		default:
			break;

		}
	}
	
	// 切换收藏状态
	private void toggleCollection(boolean collection) {
		// A guest gets the login confirm dialog, and no request is sent.
		if(DongManApplication.currentUser==null){
			confirmLogin();
		}else{
		httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", sheetId);
		params.put("Luid", DongManApplication.currentUser.getUid());
		// Flag "2" unlikes a sheet that is currently liked, and "1" likes one that is not.
		if (collection) {
			collectionFlag = "2";
		} else {
			collectionFlag = "1";
		}
		params.put("flag", collectionFlag);
		httpClient.get(PianDanDetailActivity.this, AppConstants2.LIKE_SHEET_API_URL, params,new TextResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The button stays disabled from onStart until onFinish, so collectionFlag cannot
				// change while a request is pending.
				collectionButton.setClickable(false);
				showDialog(PianDanDetailActivity.this);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				collectionButton.setClickable(true);
	           		dissMissDialog();
			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				ToastUtil.makeText(PianDanDetailActivity.this, s, Toast.LENGTH_SHORT).show();
		        dissMissDialog();
			}

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				try {
					JSONObject object = new JSONObject(s);
					if("0".equals(object.optString("flag"))){
		          			ToastUtil.makeText(PianDanDetailActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
					}else {
		          				// On success the local UI is updated first, then the logged-in
		          				// user's sheet count.
		          				updateCollectionState(collectionFlag);
		          				if("2".equals(collectionFlag)){
									if(DongManApplication.currentUser!=null){
			         					// A null or empty count is read as 0. For example, "3"
			         					// becomes "2" after an unlike.
			         					String sheet_str_num = DongManApplication.currentUser.getSheet_num();
	                                    if(sheet_str_num==null||"".equals(sheet_str_num)){
			         						sheet_str_num="0";
			         					}
										// A non-numeric count throws here, and the catch below
										// handles it.
										int sheet_num = Integer.parseInt(sheet_str_num);
			         					
										DongManApplication.getInstance().updataSheetNum(""+(sheet_num-1));
										StatService.onEvent(activity, "count_of_hot_sheet_dis_like", "取消喜欢按钮点击", 1);
									}
		          				}else {
									if(DongManApplication.currentUser!=null){
			         					String sheet_str_num = DongManApplication.currentUser.getSheet_num();
	                                    if(sheet_str_num==null||"".equals(sheet_str_num)){
			         						sheet_str_num="0";
			         					}
										int sheet_num = Integer.parseInt(sheet_str_num);
										
										// A like raises the stored count by one. For example, "3"
										// becomes "4".
										DongManApplication.getInstance().updataSheetNum(""+(sheet_num+1));
										StatService.onEvent(activity, "count_of_hot_sheet_like", "喜欢按钮点击", 1);
									}
								}	
		          				
		          				ToastUtil.makeText(PianDanDetailActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
		          			}
		          		
				}catch (Exception e) {
					e.printStackTrace();
					dissMissDialog();
				}
			}
		});
	}

	}

	// 根据是否为片单创建者切换界面
	private void setOwnerMode(boolean flag) {
		if (flag) {
			addVideoButton.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			editButton.setText("编辑");
			bottomLayout.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
		} else {
			addVideoButton.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
			editButton.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.GONE);
		}
		// Stored last; the edit, avatar and comment clicks read it.
		isOwner = flag;
	}
	
	// 剧集列表点击事件
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                       // Header and footer rows report an id of -1 through the list's header
                       // wrapper, so they are skipped. The id is then used as the index into
                       // videos.
                       if(position>=0&&id>=0){
                       startActivity(new Intent(PianDanDetailActivity.this,
                    		   VideoDetailActivity.class).putExtra("id",videos.get((int)id).getVideo_id()));
                       StatService.onEvent(activity, "count_of_series_in_sheet", "片单中的剧集点击", 1);
                       }
		}
	};
        // 操作列表 点击事件
	private OnClickListener popupClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_layout_operator_cancle:
				operatorPopup.dismiss();
				break;

			case R.id.tv_layout_operator_sendcomment:
	          			// The popup only opens when isOwner is true, which loadSheet sets after
	          			// assigning sheet, so sheet is loaded here.
	          			startActivity(new Intent(PianDanDetailActivity.this, EditSheetAcitivity.class).putExtra("sheet", sheet));
	          			operatorPopup.dismiss();
	          			StatService.onEvent(activity, "count_of_edit_or_delete", "编辑下的编辑按钮点击统计", 1);
	          			break;
			case R.id.tv_layout_operator_deletecomment:
				operatorPopup.dismiss();
				SeriesResult data=new SeriesResult();
				// The series currently loaded are wrapped in a SeriesResult and passed to the
				// delete screen.
				data.setList_series(videos);
				startActivityForResult(new Intent(PianDanDetailActivity.this,
						DeleteSeriesActivity.class).
						putExtra("sheetId", sheetId).putExtra("list_series", data), DELETE_REQUEST_CODE);
				StatService.onEvent(activity, "count_of_edit_or_delete", "编辑下的删除按钮点击统计", 1);
				break;
	
			}	
		}
	};
	// 更新点击状态
	private void updateCollectionState(String cflag){
		// The drawables are reloaded on every update before being set on the button.
		loadDrawables();
		if("1".equals(cflag)){
			++likeCount;
			collectionButton.setText(""+likeCount);
			collectionButton.setCompoundDrawables(null, likeDrawable, null, null);
			// The state is flipped, not set to true. A "1" request is only sent when isLiked is
			// false, so the flip makes it true.
			isLiked = (isLiked==true?false:true);
			if(DongManApplication.currentUser!=null)
			likeUsers.add(0, DongManApplication.currentUser);
			++collectionCount;
			collectionCountText.setText(collectionCount + "人收藏");
		}else if("2".equals(cflag)){
			--likeCount;
			collectionButton.setText(""+likeCount);
			collectionButton.setCompoundDrawables(null, unlikeDrawable, null, null);
			isLiked = (isLiked==true?false:true);
			// This takes out the current user's entry, if it is in the list.
			if(DongManApplication.currentUser!=null){
				// Only the first entry with the current user's uid is removed.
				for(int i=0;i<likeUsers.size();i++){
					if(DongManApplication.currentUser.getUid().equals(likeUsers.get(i).getUid())){
						likeUsers.remove(i);
						break;
					}
				}
			}
			--collectionCount;
			collectionCountText.setText(collectionCount + "人收藏");
		}
		// Only the liker strip is refreshed; the video list is left as it is.
		likeUserAdapter.notifyDataSetChanged();
	}

	
	// 加载收藏/未收藏的图标
	private void loadDrawables() {
		likeDrawable = getResources().getDrawable(R.drawable.list_button_on);
		unlikeDrawable = getResources().getDrawable(R.drawable.list_button_off);
		likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
		unlikeDrawable.setBounds(0, 0, unlikeDrawable.getMinimumWidth(), unlikeDrawable.getMinimumHeight());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_CONFIRM from the login confirm dialog means the user chose to log in.
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent=new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
		
		// A series returned from AddSeriesActivity goes to the top of the list; the counters and
		// paging state stay as they are.
		if(resultCode==RESULT_OK&&requestCode == 100) {
			if(data != null) {
				Cartoon series = (Cartoon) data.getSerializableExtra("data");
				if(series != null) {
					videos.add(0, series);
					videoAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		videoAdapter.notifyDataSetChanged();
		// The application holds a shared temporary list. If it is not empty, it replaces the
		// loaded series.
		List<Cartoon> list = DongManApplication.getInstance().getTempList();
		if(list.size() > 0) {
			videos.clear();
			videos.addAll(list);
			videoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The dialog's texts ask the user to log in. onActivityResult opens LoginActivity when the
	 * result is RESULT_CONFIRM.
	 */
	public void confirmLogin(){
		Intent intent=new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared temporary list keeps it from replacing the series list on a later
		// onResume.
		DongManApplication.getInstance().clearList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // The back key does the same as the back button: it returns result 5 if the like state
	    // changed, then closes.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       if(initialLiked != isLiked){
				setResult(5);
			}
	       finish();
	       return true;
	  }
	    // Keys other than back get the default handling.
	    return super.onKeyDown(keyCode, event);
	}
}
