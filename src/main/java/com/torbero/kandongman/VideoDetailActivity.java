/*
 * Shows the detail page for one animated series. onCreate starts a SeriesInfoTask for the id taken
 * from the intent or the saved state. detailHandler receives the Cartoon that task posts and fills
 * in the favourite state, history tip, episode tabs and grid, info text, source-site icons,
 * comment count, watching users and download button. Episodes are paged in groups of pageSize:
 * renderEpisodes builds the tabs, and selectTabPage rebuilds the button grid and moves the
 * highlight through currentTab. Picking a source site starts a SeriesEpisodesTask whose result
 * fromHandler merges into series, and clickListener's switch on view id routes play, share,
 * favourite, score, sheet and login actions.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.entity.Episode2;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.ShareInfo;
import com.torbero.entity.Sheet;
import com.torbero.entity.User2;
import com.torbero.kandongman.adapter.SheetAdapter;
import com.torbero.kandongman.group.SearchGroup;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.kandongman.views.MyGridView;
import com.torbero.kandongman.views.ScorePopupWindow;
import com.torbero.kandongman.views.UnScrollableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import unnamed.FavoriteStore;
import unnamed.GalleryUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.Md5Util;
import unnamed.NetworkUtil;
import unnamed.PlayHistoryDao;
import unnamed.SeriesEpisodesTask;
import unnamed.SeriesInfoTask;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;
import unnamed.VideoScoreTask;

/**
 * Most state hangs off the series field, which stays null until detailHandler receives a loaded
 * Cartoon; the share, download, group, favourite and default-play paths check it before use.
 */
public class VideoDetailActivity extends BaseActivity {

	private ImageView backButton;
	private LinearLayout recAppsLayout;
	private LinearLayout jiLayout;
	private LinearLayout introLayout;
	private TextView detailTab;
	private TextView jiTab;
	private ImageView favButton;
	private ImageView shareButton;
	/**
	 * Container that selectTabPage empties and refills with one MyGridView holding the current
	 * page's episode buttons.
	 */
	private ViewGroup episodeGrid;
	private TextView videoNameText;
	private TextView scoreText;
	private TextView historyTipText;
	private TextView updateTimeText;
	private TextView districtText;
	private TextView actorText;
	private TextView debutTimeText;
	private TextView introText;
    	private ImageView coverImage;
    
    	private BitmapDrawable coverDrawable=null;
    	private Button playButton;
    	private Button downloadButton;
    	private ViewGroup jiTabLayout;
    	private HorizontalScrollView jiScroll;
    	/**
    	 * Loaded series; fromHandler later replaces only its episode list and download flag when
    	 * another source is picked.
    	 */
    	private Cartoon series;
    	private String videoId;
    	/**
    	 * Zero-based index of the episode last handed to playEpisode; saveHistory stores it plus
    	 * one as the history index.
    	 */
    	int  episodeIndex;
    	private int currentTab;// 当前剧集分页tab所在索引

    	/**
    	 * Episodes per tab page; for example 120 episodes give three tabs labelled 1-50, 51-100
    	 * and 101-120.
    	 */
    	private int pageSize=50;
	/**
	 * While true, playing on a connection that is not Wi-Fi asks first; the dialog's continue
	 * button sets it false for the rest of this page's life.
	 */
	private boolean warnOnMobile=true;
	private boolean isFavorite=false;
	private boolean fromShortCuts;
	/**
	 * Zero-based episode index read from play history, or -1 when there is no history or the
	 * stored index is out of range.
	 */
	private int historyIndex=-1;
	
    	ViewStub noNetworkStub;
    	private LoadingDialog loadingDialog;
    	private int screenWidth;
    	private FavoriteStore favoriteDao;
    	private Activity activity;//手机当前activity
    	private int selectedColor;
    	private int unselectedColor;

    	private SharedPreferences scorePrefs;//评分
    	private SharedPreferences configPrefs;//观看指引
    	private SharedPreferences.Editor prefsEditor;
    	private ScorePopupWindow scorePopup;
    
	/**
	 * Request code for the login prompt; onActivityResult matches it to decide whether to open
	 * LoginActivity.
	 */
	public static int loginRequestCode = 130;
	
	//来源tab行相关
	private ViewGroup fromsLayout;// 来源站点图标布局
	private View selectedFromView;// 当前选中的来源

	/**
	 * Position of the selected source in series' from_ids, set by the source-icon click and passed
	 * to the download screen.
	 */
	private int fromIndex;
	
	//PopWindow 相关
	private TextView dismissPopView;
	private LinearLayout sheetPopup;
	private LinearLayout createSheetLayout;
	private UnScrollableListView sheetList;
	private SheetAdapter sheetAdapter;
	/**
	 * Sheets from the last successful loadSheets response, indexed by list position in the sheet
	 * list's item click.
	 */
	List<Sheet> sheets;
	private View popHideView;//点击关闭插入片单的layout的view
	
	//用户同时观看相关
	private ArrayList<User2> watchUsers;
	private HorizontalScrollView watchUserScroll;
	private ViewGroup watchUserLayout;
	private int watchUserItemWidth;// 每个watch user的宽度
	private int watchScrollWidth;// 滚动窗口的宽度
	/**
	 * First watch-user index whose avatar has not yet been requested; loadWatchUserAvatars resumes
	 * from here after each scroll.
	 */
	private int watchLoadedIndex;
	
	/**
	 * Receives the SeriesInfoTask result in msg.obj; null means loading failed, and the no-network
	 * tip is shown instead of the page content.
	 */
	@SuppressLint("HandlerLeak")
	private Handler detailHandler=new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	series = (Cartoon) msg.obj;
            if (series!=null) {
            	// updateHistoryTip has to run before renderEpisodes, because renderEpisodes reads
            	// historyIndex to choose the tab it opens on.
            	updateFavoriteState();
            	updateHistoryTip();
            	renderEpisodes(series);
            	fillVideoInfo();
            	initFromSites();
            	updateCommentCount();
            	initWatchUsers();
            	updateDownloadButton();
            }
            else {
            	// Failure inflates the no-network tip into the stub's place.
            	noNetworkStub.inflate();
            	ToastUtil.makeText(VideoDetailActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
            }
            // Dismissed on both branches, matching the show in onCreate.
            loadingDialog.dismiss();
        }

    };
    
    /**
     * Receives the episodes for one source site; only the episode list and download flag are
     * copied into series, so name, cover and the other info stay as first loaded.
     */
    @SuppressLint("HandlerLeak")
	private Handler fromHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	Cartoon series_from = (Cartoon) msg.obj;
            if (series_from!=null) {
            	series.setEpisode(series_from.getEpisode());
            	series.setCanDownload(series_from.isCanDownload());
            	renderEpisodes(series);
            	updateDownloadButton();
            }

            // A null result leaves the page unchanged but still closes the dialog opened by the
            // source click.
            loadingDialog.dismiss();
        }

    };
    
    /**
     * One listener shared by many views and dispatched on view id; a fresh Intent is made per
     * click and used only by the branches that start another screen.
     */
    private OnClickListener clickListener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
	        switch (v.getId()) {
	            case R.id.bt_back:
	                exitPage();
	                break;
		        case R.id.bt_share:
		        	// Sharing needs both a data connection and a loaded series; the series id and
		        	// name feed the summary, image and redirect page handed to ShareActivity.
		        	if(!NetworkUtil.dataConnected(VideoDetailActivity.this)){
						ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
						break;
					}
		        	if (series==null) {
						ToastUtil.makeText(VideoDetailActivity.this, "请刷新页面", Toast.LENGTH_SHORT).show();
					}
		        	else {
			        	intent.setClass(VideoDetailActivity.this, ShareActivity.class);
			        	ShareInfo share=new ShareInfo();
	                    share.setId(series.getVideo_id());
	                    share.setChat_type("6");
	                    share.setTitle("猫团动漫");
	                    String summary = "我在“猫团动漫”看“" +series.getName()+ "”，小伙伴们，你呢？ http://www.share.example####我在#猫团动漫#看#" + series.getName() + "#";
	                    share.setSummary(summary);
	                    share.setImg_url(series.getCover());
	                    share.setRedirect_url("http://manhua.share.example/?m=Share&a=videoShare&id="+series.getVideo_id());
	                    share.setType(1);
	                    intent.putExtra("share", share);
	                    intent.putExtra("video_name", series.getName());
	                    startActivity(intent);
		        	}
		            break;
	            // The cover and the play button share this path: no connection shows a toast;
	            // mobile data with warnOnMobile set shows showConfirmDialog, whose continue button
	            // calls playDefaultEpisode; otherwise the default episode plays at once.
	            case R.id.video_pic:
	            case R.id.bt_play:
	            	if(!NetworkUtil.dataConnected(VideoDetailActivity.this)){
						ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
						break;
					}
	            	if(warnOnMobile&&!NetworkUtil.isWifi(VideoDetailActivity.this)){
	            		showConfirmDialog("", "您正在使用2G/3G网络流量播放，\n是否继续播放？");
	            		break;
	            	}
	            	playDefaultEpisode();
	                break;
	            // Only reachable while updateDownloadButton has attached this listener, which
	            // happens only for downloadable series.
	            case R.id.bt_download:
	            	if (series != null) {
						int i = 0;

						// The tab shown here is passed on, so the download page opens on it.
						if (currentTab >= 1) {
							i = currentTab;
						}
	            		// SelectDownloadActivity gets the whole series, the current tab, the
	            		// selected source index and a source value of 1.
	            		intent.putExtra("series", series);
						intent.putExtra("current_tab_index", i);
						intent.putExtra("from_index", fromIndex);
						intent.putExtra("source",1);
						intent.setClass(VideoDetailActivity.this, SelectDownloadActivity.class);
	            		startActivity(intent);
					}
	            	break;
	            // The score popup is built with clickListener, so its score buttons land in the
	            // score cases further down this switch.
	            case R.id.txt_score:
	            	scorePopup=new ScorePopupWindow(VideoDetailActivity.this, clickListener);
	    			scorePopup.showAsDropDown(findViewById(R.id.txt_score), 0, 0);
	            	break;
	            //4个评论、圈子、收藏、片单点击响应
	            case R.id.layout_comment:
	            	if(NetworkUtil.dataConnected(VideoDetailActivity.this)){
	            		intent.setClass(VideoDetailActivity.this, CommentList.class);
	            		intent.putExtra("id", videoId);//video_id
	            		intent.putExtra("comment_type", "video");
	            		startActivity(intent);
	            		StatService.onEvent(VideoDetailActivity.this, "count_of_video_comment", "动画详情页评论点击次数", 1);
	            	}
	            	else {
	            		ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show(); 
					}
	            	break;
	            // The group page needs a logged-in user; without one confirmLogin opens the login
	            // prompt, whose answer onActivityResult handles.
	            case R.id.layout_group:
	            	if(DongManApplication.currentUser==null){//说明未登录，未登录不让进圈子
	        			confirmLogin();
					}else{
						if (series!=null) {
							intent.putExtra("key_word", series.getName());
							intent.putExtra("has_label", true);
							intent.putExtra("from_video_detail", true);
							intent.putExtra("from_video_detail_name", series.getName());
							intent.setClass(VideoDetailActivity.this, SearchGroup.class);
							startActivity(intent); 
						}
					}
	            	break;
	            // Toggles the favourite: flips isFavorite and the icon, removes or writes the
	            // local FavoriteStore row, and removes or sets a push tag equal to the video id.
	            // The add toast appears only when updateOrInsert returns a positive count.
	            case R.id.layout_fav:
	            	if (series!=null) {
		            	if (isFavorite) {
							favButton.setImageResource(R.drawable.list_button_off);
							isFavorite=false;
				            favoriteDao.delete(series.getVideo_id());
				            List<String> fav_delete_tags=new ArrayList<String>();
				            fav_delete_tags.add(series.getVideo_id());
				            PushManager.delTags(VideoDetailActivity.this,fav_delete_tags);
	            		
				            ToastUtil.makeText(VideoDetailActivity.this, "取消收藏："+series.getName(), Toast.LENGTH_SHORT).show();
						}
		            	else {
		            		List<String> fav_tags=new ArrayList<String>();
		            		fav_tags.add(series.getVideo_id());
		            		PushManager.setTags(VideoDetailActivity.this,fav_tags);
		            		
		            		StatService.onEvent(VideoDetailActivity.this, "count_of_videodetail_fav", series.getName(), 1);
			            	favButton.setImageResource(R.drawable.list_button_on);
			            	isFavorite=true;
			            	
			            	//本地保存数据
					        if((favoriteDao.updateOrInsert(series))>0){
					            	ToastUtil.makeText(VideoDetailActivity.this, "添加收藏："+series.getName(), Toast.LENGTH_SHORT).show();
					        }

						}
					}
	            	break;
	            // Adding to a sheet needs a connection and a logged-in user; the popup and loading
	            // dialog appear first, and loadSheets fills the list and dismisses the dialog when
	            // its request finishes.
	            case R.id.layout_sheet:
	            	if(NetworkUtil.dataConnected(VideoDetailActivity.this)){
	            		if(DongManApplication.currentUser==null){//说明未登录，未登录不让创建片单
		        			confirmLogin();
						}else{
							loadingDialog.show();
	                		sheetPopup.setVisibility(View.VISIBLE);
	                		loadSheets();
	                		StatService.onEvent(activity, "count_of_add_to_sheet" , "加至片单点击", 1);
						}
	            		
		        	}else {
		            	ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show(); 
					}
	            	break;
	          //3个介绍、集数、APP详情点击响应
	            case R.id.video_detail:
	            	jiTab.setTextColor(unselectedColor);
					detailTab.setTextColor(selectedColor);
					jiLayout.setVisibility(View.GONE);
					recAppsLayout.setVisibility(View.GONE);
					introLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.video_juji:
					jiTab.setTextColor(selectedColor);
					detailTab.setTextColor(unselectedColor);
					jiLayout.setVisibility(View.VISIBLE);
					introLayout.setVisibility(View.GONE);
					recAppsLayout.setVisibility(View.GONE);
					break;
				case R.id.video_rec_app:
					jiTab.setTextColor(unselectedColor);
					detailTab.setTextColor(unselectedColor);
					jiLayout.setVisibility(View.GONE);
					introLayout.setVisibility(View.GONE);
					recAppsLayout.setVisibility(View.VISIBLE);
					// On the recommended-app tab the loading dialog is shown only while that
					// layout still has no children and a connection is up.
					if(NetworkUtil.dataConnected(VideoDetailActivity.this)){
						if(recAppsLayout.getChildCount() == 0 ){
		            		loadingDialog.show();
		            	}
					}else{
						ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show(); 
					}
	            	
	            	break;
				case R.id.hide_pop:// 也即dismis当前pop的布局
					sheetPopup.setVisibility(View.GONE);
					break;
				case R.id.pop_layout_create:// 创建新片单
					intent.setClass(VideoDetailActivity.this, EditSheetAcitivity.class);
					startActivity(intent);
					sheetPopup.setVisibility(View.GONE);
					StatService.onEvent(activity, "count_of_sheet_creat_check" , "加至片单后的新建片单统计", 1);
					break;
				case R.id.dismiss_pop:// 隐藏PopWindow
					sheetPopup.setVisibility(View.GONE);
					break;
				//ScorePopWindow相关的分值点击响应
				case R.id.score_ten:
					sendScore(10);
					scorePopup.dismiss();
					break;
				case R.id.score_eight:
					sendScore(8);
					scorePopup.dismiss();
					break;
				case R.id.score_six:
					sendScore(6);
					scorePopup.dismiss();
					break;
				case R.id.score_four:
					sendScore(4);
					scorePopup.dismiss();
					break;
				case R.id.score_two:
					sendScore(2);
					scorePopup.dismiss();
					break;
				default:
					break;
	        }
		}
	}; 
	
	/**
	 * The button tag is the absolute zero-based index into series' episode list set by
	 * selectTabPage, so it works across pages; episodes that cannot play only show a toast.
	 */
	private OnClickListener episodeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			Episode2 episode = series.getEpisode().get(index);
			if (episode.isCanPlay()) {
				episodeIndex = index;
				playEpisode(episode, index);
			}
			else {
				ToastUtil.makeText(VideoDetailActivity.this, "该集暂时无法播放", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The tab tag is the zero-based page index set in renderEpisodes.
	 */
	private OnClickListener tabListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int tab_index = (Integer) v.getTag();
			selectTabPage(tab_index);
		}
	};
/**
 * Called when the activity is first created.
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_detail);
        // Kept for the statistics calls made from anonymous listeners below.
        activity=this;
        
        configPrefs = getSharedPreferences("config", MODE_PRIVATE);
        
        StatService.onEvent(this, "count_to_videodetail", "详情页打开次数", 1);
        
        // A fresh start reads the id and shortcut flag from the launching intent; a recreated
        // activity reads the same keys that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            videoId = intent.getStringExtra("id");
            fromShortCuts = intent.getBooleanExtra("from_short_cuts", false);
        }
        else {
        	videoId = savedInstanceState.getString("id");
	    	fromShortCuts = savedInstanceState.getBoolean("from_short_cuts", false);
        }
        Log.i("test","from_short_cuts:"+fromShortCuts);
        
        // screenWidth has to be known before initViews, which sizes the cover image from it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        
        // initViews runs before bindClickListeners, because binding uses the view fields it finds,
        // and it also creates loadingDialog, which is shown just below.
        initViews();
        bindClickListeners();
        
        favoriteDao=new FavoriteStore(this);
        
        loadingDialog.show();
        
        // The task posts its Cartoon, or null, to detailHandler, which fills the page and closes
        // the dialog.
        new SeriesInfoTask(this,detailHandler,videoId).execute();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("id", videoId);
    	outState.putBoolean("from_short_cuts", fromShortCuts);
    }

	/**
	 * The favourite state comes only from whether FavoriteStore has a row for this video id;
	 * onResume calls this again so changes made on other screens show here.
	 */
	private void updateFavoriteState() {
	    if (favoriteDao.getById(series.getVideo_id())==null) {
	        isFavorite=false;
	        favButton.setImageResource(R.drawable.list_button_off);
	    }
	    else {
	    	isFavorite=true;
	        favButton.setImageResource(R.drawable.list_button_on);
	    }
	}
	
	/**
	 * When the series cannot be downloaded, grey text and a removed listener make the button do
	 * nothing; this runs again after each source switch, since the flag comes with the source's
	 * episodes.
	 */
	private void updateDownloadButton() {
		if (series.isCanDownload()) {
			downloadButton.setTextColor(Color.WHITE);
			downloadButton.setOnClickListener(clickListener);
		}
		else {
			downloadButton.setTextColor(Color.GRAY);
			downloadButton.setOnClickListener(null);
		}
	}
	
	TextView commentNumText;
	/**
	 * Shows the comment count from the loaded series; it is set only once, when the page loads.
	 */
	private void updateCommentCount() {
		commentNumText = (TextView) findViewById(R.id.comment_num);
		commentNumText.setText("评论 ( " + series.getComment_num() + " )");
	}
	
	/**
	 * History stores a one-based episode number as a string. For example "3" gives historyIndex 2,
	 * while a number outside 1 to the episode count gives -1. Text that is not a number is caught,
	 * which leaves historyIndex as it was, but the tip is still shown. The play button switches to
	 * its continue label whenever a stored index exists.
	 */
	private void updateHistoryTip() {
		PlayHistoryDao db_history = new PlayHistoryDao(this);
		PlayHistory history = db_history.getBySeriesId(series.getVideo_id());
		if (history != null) {
			if (history.getHistory_index() != null) {
				try {
					historyIndex = Integer.parseInt(history.getHistory_index()) - 1;
					if (historyIndex < 0 || historyIndex >= series.getEpisode().size()) historyIndex = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				String tip = "上次观看至"+history.getHistory_index() + "集";
				// The tip ends with the saved playback position formatted as a time.
				String time = Md5Util.getTimeFormat(history.getPosition(), true);
				tip += time;
				historyTipText.setText(tip);
				historyTipText.setVisibility(View.VISIBLE);
				playButton.setText("继续播放");
			}else {
				historyTipText.setVisibility(View.INVISIBLE);
				playButton.setText("立即播放");
			}
		}else {
			historyIndex = -1;
			historyTipText.setVisibility(View.INVISIBLE);
			playButton.setText("立即播放");
		}
	}
	
	/**
	 * Binds the fixed views not bound in initViews; the download button is bound only in
	 * updateDownloadButton and the score text in fillVideoInfo.
	 */
	private void bindClickListeners(){
    	backButton.setOnClickListener(clickListener);//图标返回
    	favButton.setOnClickListener(clickListener);//图标收藏
        playButton.setOnClickListener(clickListener);//播放
        coverImage.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);//图标分享
        detailTab.setOnClickListener(clickListener);//详情介绍label
        jiTab.setOnClickListener(clickListener);//剧集label
    }
    
    /**
     * Looks up every view, wires the sheet popup and action rows to clickListener, and sizes the
     * cover; all views must exist before the series arrives.
     */
    private void initViews() {
    	popHideView=findViewById(R.id.hide_pop);
    	popHideView.setOnClickListener(clickListener);
    	 // 片单布局
    	 createSheetLayout = (LinearLayout) findViewById(R.id.pop_layout_create);
         sheetList = (UnScrollableListView) findViewById(R.id.sheet_list);
         // A sheet item click adds this video to the sheet at that list position.
         sheetList.setOnItemClickListener(new OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                     long arg3) {
                 addToSheet(sheets.get(position).getId());
                 StatService.onEvent(activity, "count_of_sheet_creat_check" , "加至片单后的片单点击统计", 1);

             }
         });
         sheetAdapter = new SheetAdapter(this);
         sheetList.setAdapter(sheetAdapter);
         dismissPopView = (TextView) findViewById(R.id.dismiss_pop);
         
         createSheetLayout.setOnClickListener(clickListener);
         dismissPopView.setOnClickListener(clickListener);
         sheetPopup = (LinearLayout) findViewById(R.id.pop_select_sheet);
         
    	//界面初始化布局
        noNetworkStub=(ViewStub)findViewById(R.id.tip_noNetwork);
        findViewById(R.id.layout_group).setOnClickListener(clickListener);
        findViewById(R.id.layout_fav).setOnClickListener(clickListener);
        findViewById(R.id.layout_sheet).setOnClickListener(clickListener);
        findViewById(R.id.layout_comment).setOnClickListener(clickListener);
        recAppsLayout = (LinearLayout) findViewById(R.id.linear_rec_apps);
        jiLayout = (LinearLayout) findViewById(R.id.video_show_juji);
        introLayout = (LinearLayout) findViewById(R.id.video_show_intro);

        detailTab = (TextView) findViewById(R.id.video_detail);
        jiTab=(TextView) findViewById(R.id.video_juji);

        districtText=(TextView) findViewById(R.id.district);
        actorText=(TextView) findViewById(R.id.actor);
        debutTimeText=(TextView) findViewById(R.id.debut_time);
        introText=(TextView) findViewById(R.id.intro);

        shareButton=(ImageView) findViewById(R.id.bt_share);
        loadingDialog=new LoadingDialog(this,R.style.loading_dialog);

        backButton=(ImageView) findViewById(R.id.bt_back);
        favButton=(ImageView) findViewById(R.id.bt_fav);

        episodeGrid=(ViewGroup) findViewById(R.id.episode_grid);
        videoNameText=(TextView) findViewById(R.id.video_name);
        scoreText=(TextView) findViewById(R.id.txt_score);

        updateTimeText=(TextView) findViewById(R.id.updateTime);
        historyTipText=(TextView) findViewById(R.id.tip_history);
        
        coverImage=(ImageView) findViewById(R.id.video_pic);
        playButton=(Button) findViewById(R.id.bt_play);
        downloadButton=(Button) findViewById(R.id.bt_download);
        jiScroll=(HorizontalScrollView) findViewById(R.id.scroll_tab_ji);
        jiTabLayout=(ViewGroup) findViewById(R.id.layout_tab_ji);
        // The cover is a quarter of the screen width with height 1.42 times that, cut to an int;
        // for example a 1080 px screen gives 270 by 383.
        LayoutParams params=coverImage.getLayoutParams();
        params.width=screenWidth/4;
        params.height=(int) (params.width*1.42);
        coverImage.setLayoutParams(params);
        
        selectedColor=getResources().getColor(R.color.tab_color_selected);
        unselectedColor=getResources().getColor(R.color.tab_color_unselected_2);
        
        fromsLayout = (ViewGroup) findViewById(R.id.layout_froms);
    }

	/**
	 * Rebuilds the page tabs, one TextView per page labelled with its one-based range. For example
	 * 120 episodes give page_count (120-1)/50+1 = 3 and the labels 1-50, 51-100 and 101-120.
	 */
	private void renderEpisodes(Cartoon serie) {
        StatService.onEvent(this, "click_video", serie.getName(), 1);
        List<Episode2> jiLists=serie.getEpisode();
        // An empty episode list clears the existing tabs and grid.
        if (jiLists.size()==0) {
    		jiTabLayout.removeAllViews();
    		episodeGrid.removeAllViews();
			
		}
        else {
    		jiTabLayout.removeAllViews();
            int ji_count = jiLists.size();
            int page_count = (ji_count - 1) / pageSize + 1;
            for (int i = 1; i <= page_count; i++) {
            	TextView text = new TextView(this);
            	text.setTextSize(14);
            	text.setTextColor(getResources().getColor(R.color.detail_fenji));
            	int begin = (i - 1) * pageSize + 1;
            	int end = i * pageSize;
            	if (end > ji_count) end = ji_count;
            	text.setText(begin + "-" + end);
				text.setTag(i-1);
				text.setOnClickListener(tabListener);
				text.setGravity(Gravity.CENTER);
				text.setBackgroundResource(R.drawable.border_bottom_yellow_unselected);

            	jiTabLayout.addView(text);
            }

            // History chooses the opening tab: historyIndex 120 gives tab 120/50 = 2, clamped to
            // the last page if it is beyond it; no history gives tab 0.
            if (historyIndex > 0) {
				currentTab = historyIndex / pageSize;
				if (currentTab >= page_count) currentTab = page_count - 1;
			} else {
				currentTab = 0;
			}
            // currentTab already equals the index passed, so selectTabPage only highlights that
            // tab and clears none.
            selectTabPage(currentTab);
            View v = jiTabLayout.getChildAt(currentTab);
            if (v != null) {
				((TextView) v).setTextColor(selectedColor);

				v.setBackgroundResource(R.drawable.border_bottom_yellow);
			    // Past the second tab, the strip is scrolled after layout so the chosen tab is
			    // visible. For example left 300 and width 100 scroll to 200, leaving one tab width
			    // before it. The listener keeps trying on each layout pass until it gets a nonzero
			    // offset, then stops scrolling.
			    if (currentTab > 1) {
				    ViewTreeObserver vto = jiTabLayout.getViewTreeObserver(); 
				    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
				        int scrollOffset=0;
				    	@Override 
				        public void onGlobalLayout() {  
				        	if (scrollOffset==0) {
					        	scrollOffset = v.getLeft() - v.getWidth();
					        	jiScroll.scrollTo(scrollOffset, 0);
							}
				        } 
				    });
				}
			}
        }
    }
	
	
	/**
	 * The mobile-data prompt; showConfirmDialog cancels any earlier one before making a new one.
	 */
	private AlertDialog alertDialog;
	/**
	 * Opens ConfirmDialogActivity for a result under loginRequestCode; onActivityResult opens
	 * LoginActivity only when the user confirms.
	 */
	public void confirmLogin(){
		Intent intent = new Intent();
        intent.setClass(VideoDetailActivity.this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel","我再看看");
		startActivityForResult(intent, loginRequestCode);
	}
	/**
	 * Hides the watching-users row when the list is null or empty. Otherwise it adds one item per
	 * user, tagged with that user, and loads avatar images lazily as the row scrolls.
	 */
	private void initWatchUsers() {
		watchUsers=series.getWatch_users();
		
		if (watchUsers==null||watchUsers.size()<=0) {
			findViewById(R.id.linear_online).setVisibility(View.GONE);
			return;
		}
		
		OnClickListener itemListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening a watching user's profile needs a connection and a logged-in user; the
				// user comes from the item's tag.
				if(NetworkUtil.dataConnected(VideoDetailActivity.this)){
					if(DongManApplication.currentUser!=null){
						User2 user=(User2) v.getTag();
						Intent intent=new Intent();
						intent.putExtra("flag", 1);
						intent.putExtra("uid", user.getUid());
						intent.setClass(VideoDetailActivity.this, PersonalActivity.class);
						startActivity(intent);
						StatService.onEvent(VideoDetailActivity.this, "count_of_video_watchuser", "动画详情页点击同时在看", 1);
					}else{//说明未登录
						confirmLogin();
					}
				}else {
					ToastUtil.makeText(VideoDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		LayoutInflater inflater=getLayoutInflater();
		watchUserScroll=(HorizontalScrollView) findViewById(R.id.scroll_watchUser);
		watchUserLayout=(ViewGroup) findViewById(R.id.layout_watchUser);
		// Each item is treated as 44 dp wide when deciding which avatars are visible; the window
		// width is whatever the scroll view measures at this moment.
		watchUserItemWidth=DisplayUtil.dip2px(this, 44);
		watchScrollWidth=watchUserScroll.getWidth();
		for (User2 user : watchUsers) {
			View item=inflater.inflate(R.layout.item_watch_user, null);
			ImageView img=(ImageView) item.findViewById(R.id.item_img);
			ImageView initial=(ImageView) item.findViewById(R.id.initial);
			// The small corner icon is shown only when the user's superscript string is non-empty,
			// and it is loaded from that value.
			if (user.getSuperscript().equals("")) initial.setVisibility(View.GONE);
			else {
				initial.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(user.getSuperscript(), initial);
			}
			// The user's sex value picks the placeholder background from GENDER_AVATARS.
			img.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
			item.setTag(user);
			item.setOnClickListener(itemListener);
			watchUserLayout.addView(item);
		}
		
		// After the finger lifts, scrollX is polled every 10 ms until it stops changing between
		// two polls, and then the newly visible avatars are loaded. Returning false leaves normal
		// scrolling to the scroll view.
		watchUserScroll.setOnTouchListener(new OnTouchListener() {
			private  int lastScrollX = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					//保证onScroll结束了再开始工作
					scrollHandler.sendMessageDelayed(
							scrollHandler.obtainMessage(0), 10);

				}
				return false;
			}
			Handler scrollHandler = new Handler(){
				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					//最后停顿的位置和当前位置相等则说明停止滚动了
					if (lastScrollX == watchUserScroll.getScrollX()) {
						loadWatchUserAvatars();
					} else {
						scrollHandler.sendMessageDelayed(
								scrollHandler.obtainMessage(0), 10);
						lastScrollX = watchUserScroll.getScrollX();

					}
				};
			};
		});
		
		// Loads the avatars visible before any scrolling.
		loadWatchUserAvatars();
	}
	
	/**
	 * Walks from watchLoadedIndex and requests each avatar whose left edge, i times the item width
	 * minus scrollX, lies within the window. It stops at the first item past the edge and records
	 * that index. For example, with a 132 px item, a 600 px window and scrollX 0, items 0 to 4
	 * load and index 5 is stored. If every item is visible, watchLoadedIndex stays where it was.
	 */
	private void loadWatchUserAvatars() {
		int start_x=watchUserScroll.getScrollX();
		for (int i = watchLoadedIndex; i < watchUsers.size(); i++) {
			if (watchUserItemWidth*i-start_x>watchScrollWidth) {
				watchLoadedIndex=i;
				break;
			}
			ImageView img=(ImageView) watchUserLayout.getChildAt(i).findViewById(R.id.item_img);
			if (img.getTag()==null) {
				User2 user=watchUsers.get(i);
				ImageLoader.getInstance().displayImage(user.getImage(), img);
			}
		}
	}

    //来源row
    private void initFromSites(){
        // A source click moves the highlight, records fromIndex and cancels a still-running task
        // from an earlier click, so only the newest source's episodes reach fromHandler.
        OnClickListener fromListener=new OnClickListener() {
			SeriesEpisodesTask task;
            @Override
            public void onClick(View v) {
                selectedFromView.setBackgroundResource(0);
                selectedFromView = v;
                selectedFromView.setBackgroundResource(R.drawable.from_border_selected);
                fromIndex = (int) v.getTag();
                String from_id = series.getFrom_ids().get(fromIndex);
                if (task != null) {
					task.cancel(true);
				}
               	task = new SeriesEpisodesTask(VideoDetailActivity.this, fromHandler, from_id);
                task.execute();
                loadingDialog.show();
            }
        };

        //刷新来源的row
        fromsLayout.removeAllViews();
        // Builds one icon per from id, using the site name at the same position in from_sites.
        int margin_h = DisplayUtil.dip2px(this, 6);
        int margin_v = DisplayUtil.dip2px(this, 6);
        for (int i = 0; i < series.getFrom_ids().size(); i++) {
            String from = series.getFrom_sites().get(i);

            // The icon is looked up as a drawable named "from_" plus the site name, and -1 falls
            // back to the generic from_other icon.
            int resId = GalleryUtil.getResIdByName(this, "from_" + from); // 找到小图标
            if (resId == -1) resId = R.drawable.from_other;

            ImageView site_icon = new ImageView(this);
            site_icon.setScaleType(ScaleType.CENTER_INSIDE);// 让图标居中，按原图大小显示
            site_icon.setImageResource(resId);
            site_icon.setTag(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin_h;
            params.rightMargin = margin_h;
            params.topMargin = margin_v;
            params.bottomMargin = margin_v;
            site_icon.setLayoutParams(params);
            site_icon.setOnClickListener(fromListener);

            fromsLayout.addView(site_icon);
        }
        //选择第一个默认
        selectedFromView = fromsLayout.getChildAt(0);
        selectedFromView.setBackgroundResource(R.drawable.from_border_selected);
    }

    //填充集的Grid
    private void selectTabPage(int tab_index){
        int start = tab_index * pageSize;
        int end = start + pageSize - 1;
        if (end >= series.getEpisode().size()) end = series.getEpisode().size() - 1;
        ArrayList<Episode2> jiList=series.getEpisode();
        ArrayList<View> bts = new ArrayList<View>();
        for (int i = start; i <= end; i++) {
            Button bt = new Button(this);
            bt.setBackgroundResource(R.drawable.border_button_unselected);
            bt.setText((i + 1) + "");

			bt.setTextColor(getResources().getColor(R.color.detail_fenji));
			bt.setTag(i);
            if (!jiList.get(i).isCanPlay()) {
                bt.setTextColor(Color.WHITE);
            }
            bt.setOnClickListener(episodeListener);
            bts.add(bt);
        }

        MyGridView myGridView = new MyGridView(this, 5);
        myGridView.fillViews(bts, 6, 0);

        // The old page's grid is removed before the new one is added, so only one page is ever
        // shown.
        episodeGrid.removeAllViews();
        episodeGrid.addView(myGridView);
		
		((TextView)jiTabLayout.getChildAt(tab_index)).setTextColor(selectedColor);
		jiTabLayout.getChildAt(tab_index).setBackgroundResource(R.drawable.border_bottom_yellow);
		// The previous tab is cleared before currentTab is overwritten, since currentTab is the
		// only record of which tab was highlighted.
		if (currentTab!=tab_index) {
			((TextView)jiTabLayout.getChildAt(currentTab)).setTextColor(unselectedColor);
			jiTabLayout.getChildAt(currentTab).setBackgroundResource(R.drawable.border_bottom_yellow_unselected);
		}
		currentTab = tab_index;
    }

    //填充视频在集数下面的介绍
    private void fillVideoInfo(){
    	scoreText.setText(series.getScore()+"分");
    	int score = (int) Float.parseFloat(series.getScore());
    	final int index = score / 2 + 1;
    	scoreText.setOnClickListener(clickListener);
    	
    	videoNameText.setText(series.getName());

    	//设置更新时间
    	String temp=("更新时间: "+(series.getUpdateTime().equals("")?"暂无":series.getUpdateTime()));
    	// The update line shows "updated to N" for a running series and "all N" for one marked
    	// over, with N the current episode count.
    	if (!series.isOver()) updateTimeText.setText(temp+"(更新至"+series.getCur_num()+"集)");
    	else updateTimeText.setText(temp+"(全"+series.getCur_num()+"集)");

    	ImageLoader.getInstance().displayImage(series.getCover(), coverImage);
    	
    	districtText.setText("地区: "+series.getArea()+"   导演: "+(series.getDirector().equals("")?"暂无":series.getDirector()));
    	actorText.setText("主演: "+(series.getCharacter().equals("")?"暂无":series.getCharacter()));
    	debutTimeText.setText("上映时间: "+(series.getYear().equals("")?"暂无":series.getYear()));
    	introText.setText(series.getIntro().equals("") ? "暂无":series.getIntro());

    }
    
    /**
     * The last score given to each video is kept in the preferences_score prefs, 0 if none. The
     * first score is sent with flag 1, and later scores with flag 0 and the difference from the
     * last one; for example, changing 6 to 10 sends flag 0 with 4. The stored score changes only
     * when the task reports success, with what equal to 1.
     */
    public void sendScore(final int score_temp){
    	scorePrefs=getSharedPreferences("preferences_score", Context.MODE_PRIVATE);
    	int last_score=scorePrefs.getInt(series.getVideo_id(), 0);
    	int flag_new=1,sore=0;
    	if(last_score>0){
    		flag_new=0;
    	}
    	sore=score_temp-last_score;
	    loadingDialog=new LoadingDialog(this, R.style.loading_dialog);
	    loadingDialog.show();
	    new VideoScoreTask(series.getVideo_id(), flag_new,sore, new Handler(){
	    	@Override
            public void handleMessage(Message msg) {
                if (msg.what==1) {//成功
                	Editor editor=scorePrefs.edit();
                	editor.putInt(series.getVideo_id(), score_temp);
                	editor.commit();
                	ToastUtil.makeText(VideoDetailActivity.this, "打分成功", Toast.LENGTH_SHORT).show();
				}
                else {
					ToastUtil.makeText(VideoDetailActivity.this, "打分失败", Toast.LENGTH_SHORT).show();
				}
                
                loadingDialog.dismiss();
            }
        }).execute();
    }
  //默认播放集的
    private void playDefaultEpisode(){
    	if (series!=null) {
    		//先判断是否有历史记录
        	if (historyIndex!=-1 && historyIndex<series.getEpisode().size()) {
        		episodeIndex=historyIndex;
        		playEpisode(series.getEpisode().get(historyIndex), episodeIndex);
			}
        	else {
        		//默认播放，从最后一集往第一集查找，取第一个可播的那集
        		if(series.getCur_num()!=series.getTotal_num()){
        			 for (int i = series.getEpisode().size()-1; i >=0; i--){
        			        Episode2 episode = series.getEpisode().get(i);
        			        if(episode.isCanPlay() ){
        			            episodeIndex=i;
        			            playEpisode(episode, episodeIndex);
        			            break;
        			        }else{
        			        	continue;
        			        }
        			 }
        		}
        		else{
        			episodeIndex=0;
           			Episode2 episode = series.getEpisode().get(0);
           		    if(episode.isCanPlay() ){
           		    	playEpisode(episode, episodeIndex);
           		    }
        		}
			}
    	}	
    }

    /**
     * Needs a connection. Play types 0 and 1 open MediaPlayerActivity, types 2 and 3 open web-page
     * screens and save history here, and other types do nothing. Types 0 and 1 do not call
     * saveHistory in this class.
     */
    private void playEpisode(Episode2 episode,int current_vid) {
    	if(NetworkUtil.dataConnected(this)) {
    		if (episode.getPlayType()==0||episode.getPlayType()==1){
	    		StatService.onEvent(this, "videodetail_to_play", "从详情页到播放页的次数", 1);
	
	            Intent intent = new Intent();
	            intent.putExtra("id", episode.getId());
	            // The player gets the episode number one-based as a string; index 4 is sent as
	            // "5".
	            intent.putExtra("current_vid", current_vid+1+"");
	            intent.putExtra("vid", episode.getVid());
	            intent.putExtra("seriesId", series.getVideo_id());
	            intent.putExtra("resource_type", 3);
	            intent.putExtra("vname", episode.getVname());
	            intent.putExtra("from", episode.getVfrom());
	            intent.putExtra("series",series);
	            intent.setClass(this, MediaPlayerActivity.class);
	            
	            // When the episode has a url, that page is opened first and the player starts 1500
	            // ms later.
	            if (episode.getUrl()!=null && !"".equals(episode.getUrl())) {
	            	openWebPage(episode.getUrl());
	            	new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(intent);
						}
					}, 1500);
				}
	            else {
	            	startActivity(intent);
				}
    		}else if(episode.getPlayType()==2) {
    			Intent intent_h5 = new Intent();
 	            intent_h5.setClass(this, WebPagePlayerActivity.class);
 	            intent_h5.putExtra("url", episode.getmUrl());
 	            intent_h5.putExtra("title", episode.getVname());
 	            startActivity(intent_h5);
 	            saveHistory(episode);
 	        }else if(episode.getPlayType()==3) {
 	        	Intent intent_h5 = new Intent();
 	            intent_h5.setClass(this, WebPageActivity.class);
 	            intent_h5.putExtra("url", episode.getUrl());
 	            intent_h5.putExtra("title", episode.getVname());
 	            startActivity(intent_h5);
 	            saveHistory(episode);
 	        }
    	}
    	else{
           ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show(); 
       }
    }
    
    /**
     * Opens WebPageActivity on the url, passing the url as the title and an autoClose value of
     * 5000.
     */
    private void openWebPage(String url) {
    	Intent intent_h5 = new Intent();
        intent_h5.setClass(this, WebPageActivity.class);
        intent_h5.putExtra("url", url);
        intent_h5.putExtra("title", url);
        intent_h5.putExtra("autoClose", 5000);
        startActivity(intent_h5);
    }
    
    /**
     * Writes a history row with position 0, the current time, the one-based index from
     * episodeIndex and the url that matches the play type (mUrl for type 2). updateHistoryTip
     * reads it back on resume.
     */
    private void saveHistory(Episode2 episode) {
    	PlayHistory history=new PlayHistory();
        history.setId(episode.getId());
        history.setSeriesId(series.getVideo_id());
        history.setVname(episode.getVname());
        history.setUrl(episode.getPlayType() == 2 ? episode.getmUrl() : episode.getUrl());
        history.setPosition(0);
        history.setPlaytime(System.currentTimeMillis());
        history.setHistory_index(""+(episodeIndex+1));
        history.setPlayType(episode.getPlayType());
        
        PlayHistoryDao db_history=new PlayHistoryDao(this);
        db_history.updateOrInsert(history);
        Log.i("test", "保存历史记录："+episode.getVname());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Every pause records first_in_details as false in the config prefs.
        prefsEditor = configPrefs.edit();
        prefsEditor.putBoolean("first_in_details", false);
        prefsEditor.commit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    	Log.i("test", "video detail onResume");
    	// After another screen has been on top, the history tip and favourite icon are refreshed,
    	// but only once the series has loaded.
    	if (series!=null) {
    		updateHistoryTip();
        	updateFavoriteState();
		}
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the cover bitmap only when one is set and not already recycled.
        if (coverDrawable!=null && !coverDrawable.getBitmap().isRecycled()) coverDrawable.getBitmap().recycle();
        System.gc();
        finish();
    }

    @Override
	public void onBackPressed() {
		// The system back key leaves the page the same way the back icon does.
		exitPage();
	}

    /**
     * When the page was opened from a shortcut, MainActivity is started before this page finishes.
     */
    private void exitPage() {
		if (fromShortCuts) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
    
    /**
     * Cancels any earlier prompt before making a new one. The positive button, labelled cancel,
     * only closes the prompt. The negative button, labelled continue, clears warnOnMobile so later
     * plays skip the prompt, and then plays the default episode.
     */
    private void showConfirmDialog(String title,String message){
    	if (alertDialog!=null) {
    		alertDialog.cancel();
		}
    	alertDialog=null;
    	alertDialog=new AlertDialog.Builder(this)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton("取消",
		    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					  alertDialog.cancel();
				}
		    })
		.setNegativeButton("继续播放", 
	    	new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					warnOnMobile=false;
					alertDialog.dismiss();
					playDefaultEpisode();
					
				}
		    	
		    }
		)
	    .create();
    	
	    alertDialog.show();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code RESULT_CONFIRM on the login request opens LoginActivity. Any other result leaves
		// the page as it is.
		if (requestCode==loginRequestCode&&resultCode==ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent=new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Adds this video to the given sheet with a GET request carrying the user id, sheet id and
	 * videoId, and shows the server's msg field as a toast. It needs currentUser to be set, which
	 * holds because the sheet list only opens after the login check. onFinish closes the dialog
	 * and the popup whether the request succeeded or not.
	 */
	private void addToSheet(String sheet_id){
		loadingDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(AppConstants2.ADD_TO_VIDEO_SHEET_API_URL + "&Luid="+ DongManApplication.currentUser.getUid()+"&sheet_id="+sheet_id+"&video_id="+videoId,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						if (arg0!=null && !arg0.equals("")) {
							try {
								JSONObject json_obj=new JSONObject(arg0);
								
								ToastUtil.makeText(VideoDetailActivity.this, json_obj.optString(
										"msg"), Toast.LENGTH_LONG).show();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
			        public void onFinish() {
			            // Completed the request (either success or failure)
			            super.onFinish();
			            loadingDialog.dismiss();
			            sheetPopup.setVisibility(View.GONE);
			        }

				});
	}


	/**
	 * Parses the user's sheets from a JSON array into new Sheet objects, then replaces both sheets
	 * and the adapter's data. An empty or unparsable response leaves the previous list. onFinish
	 * dismisses the dialog shown by the sheet click.
	 */
	private void loadSheets() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(AppConstants2.USER_CREATE_SHEET_API_URL
						+ DongManApplication.currentUser.getUid(),
				new TextResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						if (arg0!=null && !arg0.equals("")) {
							try {
								JSONArray json_arr=new JSONArray(arg0);
								sheets=new ArrayList<Sheet>();
								for (int i = 0; i < json_arr.length(); i++) {
									JSONObject json = json_arr.getJSONObject(i);
									Sheet sheet = new Sheet();
									sheet.setId(json.optString("id"));
									sheet.setName(json.optString("name"));
									sheet.setCover(json.optString("cover"));
									sheet.setVideo_num(json.optString("video_num"));
									sheets.add(sheet);
								}
								sheetAdapter.setData(sheets);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						
					}
					
					@Override
			        public void onFinish() {
			            // Completed the request (either success or failure)
			            super.onFinish();
			            loadingDialog.dismiss();
			        }

				});
	}

}
