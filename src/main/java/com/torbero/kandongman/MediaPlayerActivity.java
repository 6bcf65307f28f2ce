/*
 * Plays video full screen in landscape, either a local file opened from another app or an episode
 * whose stream addresses are fetched by id, plus danmaku, sliding panels and touch gestures.
 * onCreate creates the static handlers in registerReceivers before initFromIntent either passes a
 * file URL to setVideoUrl or calls loadVideo, whose fetcher reports a VideoSource to m3u8Handler.
 * That handler restores the saved position, picks a split and calls setVideoUrl, and
 * onVideoPrepared finishes setup once the player is ready. A one-second clockHandler loop runs
 * updateProgressTimer to move the seek bar, detect stalls and cache the next split. Shared state
 * includes playState (2 playing, 3 paused, 5 failed), resourceType, m3u8Info and playPosition.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.torbero.entity.Cartoon;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.Episode2;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.SeriesPosition;
import com.torbero.entity.VideoSource;
import com.torbero.kandongman.adapter.EpisodeAdapter;
import com.torbero.kandongman.adapter.SeriesGridBlackAdapter;
import com.torbero.player.ApiVideoUrlLoader;
import com.torbero.player.M3u8Fetcher;
import com.torbero.player.MyVideoView_Android;
import com.torbero.player.MyVideoView_Vitamio;
import com.torbero.player.VideoPlayer;
import com.torbero.player.VideoUrlLoader;
import com.torbero.player.WebM3u8Fetcher;
import com.torbero.service.DownloadService;

import io.vov.vitamio.Vitamio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseDanmaku;
import unnamed.BaseDanmakuParser;
import unnamed.DanmakuFactory;
import unnamed.DanmakuGlobalConfig;
import unnamed.DanmakuLoader;
import unnamed.DanmakuLoaderFactory;
import unnamed.DanmakuPlayer;
import unnamed.DanmakuTimer;
import unnamed.Danmakus;
import unnamed.DataSource;
import unnamed.DefaultDanmakuParser;
import unnamed.DrawHandler;
import unnamed.LoadException;
import unnamed.SeriesInfoTask;
import unnamed.M3u8Utils;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.SimInfoUtil;
import unnamed.Md5Util;
import unnamed.DisplayUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.SiteMapping;
import unnamed.FileUtil;
import com.loopj.android.http.RequestParams;
import unnamed.SeriesDao;
import unnamed.ItemHistoryDao;
import unnamed.PlayHistoryDao;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

@SuppressLint("NewApi") public class MediaPlayerActivity extends BaseNormalActivity{
	/**
	 * Created in registerReceivers, which onCreate runs before initFromIntent; initFromIntent and
	 * the loaders post to controlsHideHandler and m3u8Handler, so that order must hold. Being
	 * static, each new instance of this activity replaces them.
	 */
	private static Handler controlsHideHandler; 
	private static Handler lockHideHandler;
	private static Handler clockHandler;
	private static Handler m3u8Handler;
	private static Handler seriesHandler;

	public static final int STATE_IDLE = 0; 
	public static final int STATE_DEFAULT = 0;
	/**
	 * Milliseconds of inactivity before controlsHideHandler hides the controls layer; interactions
	 * remove the pending message and post it again with this delay.
	 */
	public static final int CONTROLS_HIDE_DELAY = 4000;
	/**
	 * Milliseconds before lockHideHandler hides the unlock button shown over the lock frame.
	 */
	public static final int LOCK_HIDE_DELAY = 3000;
	public static final int MAX_CLEAR_COUNT = 2;

	private SharedPreferences firstPlayPrefs;
	private VideoPlayer videoView;
	private ViewGroup topLayout;
	private ViewGroup bottomLayout;
	private ViewGroup playerLayout;
	private ViewGroup danmuTopLayout;
	private ImageView prevButton;
	private ImageView playButton;
	private ImageView nextButton;
	private ImageView backButton;
	private ImageView lockButton;
	private ImageView unlockButton;
	private ImageView favButton;
	private ImageView batteryImage;
	private TextView chooseEpisodeButton;
	private TextView totalDurationText;
	private TextView videoTitleText;
	private TextView currentPositionText;
	private TextView clockText;
	private TextView scrollTimeText;
	private TextView scrollOffsetText;
	private TextView volumeBrightnessText;

	private GridView episodeGrid;

	private EpisodeAdapter episodeAdapter;

	private View screenSizeList;
	private View clearList;


	private TextView screenSizeText;
	private TextView screenSize50;
	private TextView screenSize75;
	private TextView screenSize100;
	private TextView screenSizeFull;
	private TextView clearText;
	private TextView clearOption1;
	private TextView clearOption2;
	private TextView clearOption3;

	private String videoId;//视频id
	private String videoVid;//视频vid
	private String seriesId;//系列id
	private String videoName;
	private AudioManager audioManager;
	private int maxVolume;
	private int screenWidth;
	private int screenHeight;
	private long startTime;//播放器打开时间
	private long watchDuration;
	private PlayHistoryDao historyDao;
	private View controllersLayout;
	private View scrollingProgressLayout;
	private View scrollingTimeLayout;
	private View episodeListsLayout;
	private View loadingFrame;
	private View lockFrame;
	private View guideFrame;
	private View processFrame;
	private View blackSwitchFrame;
	private TextView videoFromText;
	private ViewGroup videoFromsLayout;
	private SeekBar seekBar;
	private ImageView loadingImage;
	private GestureDetector gestureDetector;
	/**
	 * Seek bar progress captured at finger-down. On finger-up a different progress means a drag
	 * happened and triggers seekToPosition, and during a drag the difference is shown as the
	 * offset text.
	 */
	private int seekStartProgress;
	/**
	 * Position seen on the previous clock tick; an unchanged value while the player reports
	 * playing counts as a stall.
	 */
	private long lastPlayPosition;
	/**
	 * Errors since playback last advanced; updateProgressTimer clears it whenever the position
	 * moves, and a value above 2 right after a stall retry makes that tick return before the
	 * buffer display.
	 */
	private int errorCount;
	/**
	 * Counts errors reported by the player itself; at 2, handlePlaybackError switches to the
	 * Vitamio view or gives up.
	 */
	private int fatalErrorCount;

	/**
	 * Consecutive one-second ticks with no position change; reaching 10 resets it and retries the
	 * current URL.
	 */
	private int stuckCount;
	/**
	 * Set at finger-down to whether the controls were hidden then; onSingleTapUp hides them only
	 * when this is false.
	 */
	private boolean controlsWereHidden=false;
	private int resourceType;//视频类型(1代表外部打开的文件，2代表已下载视频，3代表在线视频)

	private String resourceUrl;//用于历史记录
	/**
	 * Null for files opened from another app; otherwise the fetched source with split URLs and
	 * durations, clear levels and alternative sources. switchSplitIndexByPostion mutates its
	 * current_index and split_offset, so several methods rely on whichever call ran last.
	 */
	private VideoSource m3u8Info;
	/**
	 * Last URL given to setVideoUrl; handlePlaybackError reloads it, and seekToPosition treats
	 * null as nothing loaded yet.
	 */
	private String currentVideoUrl;
	/**
	 * Index into SiteMapping.FROM_NAMES, read from the intent or from each episode.
	 */
	private int videoFrom; 
	/**
	 * In milliseconds; it becomes the seek bar maximum, and while it is zero drag seeking and the
	 * buffer mark are skipped.
	 */
	private long videoDuration;//视频播放总时长
	private String totalDurationString="00:00:00";
	private int startVolume=-1;
	private float startBrightness=-1.0f;
	private int playState=-1;//2:播放 3:暂停 5:失败
	private boolean userSeeking=false;
	/**
	 * '0' until the first scroll event of a gesture fixes it to 'x' (seek) or 'y' (volume or
	 * brightness); ACTION_UP resets it.
	 */
	private char scrollDirection='0';
	/**
	 * Set once per vertical gesture to 'v' for the right half or 'l' for the left half; reset on
	 * ACTION_UP.
	 */
	private char touchSide='0';
	private View recommendFrame;
	private View recommendRetryView;
	private View reportView;

	private WebM3u8Fetcher m3u8Factory;
	private ImageView danmuToggleImage,danmuEditImage,closeDanmuTopImage;
	private TextView sendButton;
	private EditText danmuEditText;
	private String currentEpisodeId;
	private EMChatOptions chatOptions;

	private List<Cartoon> recommendList;


	/**
	 * Pixels each panel moves per 50 ms animation frame.
	 */
	private int stepSize=60;
	/**
	 * Current right margin of the episode panel: 0 is fully shown and -seriesPanelWidth fully
	 * hidden.
	 */
	private int seriesPanelMargin;
	private int seriesPanelWidth;
	/**
	 * Margins and size of the sliding screen-size list; the right margin is kept so rebuilding the
	 * layout params each frame does not lose it.
	 */
	private int screenSizePanelMargin,screenSizePanelRight,screenSizePanelHeight;
	private int clearPanelMargin,clearPanelRight,clearPanelHeight;
	private int fromPanelMargin,fromPanelRight,fromPanelHeight;


	private TextView currentScreenSizeView;
	private TextView currentClearView;
	/**
	 * Position in the whole video in milliseconds: the current split's start plus the player
	 * position within it. loadVideo and loadLocalVideo zero it, and m3u8Handler then fills it from
	 * history.
	 */
	private long playPosition;
	/**
	 * True until the first prepared video that has a VideoSource; guards the resume toast and the
	 * per-item history fallback.
	 */
	private boolean firstLoad=true;
	private ItemHistoryDao itemHistoryDao;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * splitDownloading is true while DownloadService caches the next split; splitCompleted is true
	 * once that split, or the current one, is fully local.
	 */
	private boolean splitDownloading=false, splitCompleted=false;
	/**
	 * Index of the split being cached; the completion broadcast marks this entry in split_cached.
	 */
	private int downloadingSplitIndex;
	/**
	 * Percent of the next split cached, taken from the update broadcast; 100 means done.
	 */
	private int splitDownloadPercent;
	private SeriesDao favoriteDao;
	private Cartoon series;
	private int currentEpisodeIndex;
	private boolean favorited=false,episodePanelVisible=false,screenSizePanelVisible=false,clearPanelVisible=false,fromPanelVisible=false;
	/**
	 * Offset within the current split, in milliseconds, that onVideoPrepared seeks to after a
	 * load.
	 */
	private long seekSplitPosition;
	private int selectedBackgroundColor,normalBackgroundColor;
	private ConnectivityManager connectivityManager;
	private SharedPreferences settingsPrefs;
	/**
	 * Formats the wall clock shown on each tick.
	 */
	private SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm", Locale.CHINA); 
	private float density;
	private int selectedColor, normalColor;
	private String currentFromName;
	private GridView recommendGrid;
	private SeriesGridBlackAdapter recommendAdapter=null;
	private InputMethodManager inputMethodManager;
	private RotateAnimation loadingAnimation;
	private DanmakuPlayer danmakuView;
	/**
	 * True only when disableChatNotification turned notifications off, so onDestroy re-enables
	 * them only in that case.
	 */
	private boolean notificationDisabled=false;

	/**
	 * Page of three items in the recommendation grid shown after a failure.
	 */
	int recommendPage=0;

	/** 选集面板动画 */
	@SuppressLint("HandlerLeak")
	Handler seriesPanelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One animation frame. While shown, the margin rises by stepSize every 50 ms until it
			// reaches 0; while hidden, it falls to -seriesPanelWidth and the grid becomes
			// invisible. E.g. width 300 from -300 goes -240, -180, -120, -60, 0, five frames.
			// Toggling mid-way reverses from the current margin because animateEpisodePanel reads
			// it back first.
			if(episodePanelVisible){//显示选集面板
				episodeGrid.setVisibility(View.VISIBLE);
				seriesPanelMargin+=stepSize;
				if(seriesPanelMargin<0){
					sendEmptyMessageDelayed(0,50);
				}else{
					seriesPanelMargin=0;
				}
			}else{
				seriesPanelMargin-=stepSize;
				if(seriesPanelMargin>-seriesPanelWidth){
					sendEmptyMessageDelayed(0,50);
				}else{
					seriesPanelMargin=-seriesPanelWidth;
					episodeGrid.setVisibility(View.INVISIBLE);
				}
			}
			// New params are built each frame, so only the width, height and right margin are
			// kept.
			RelativeLayout.LayoutParams  layoutParams_move = new RelativeLayout.LayoutParams(
					seriesPanelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams_move.rightMargin = seriesPanelMargin;
			episodeGrid.setLayoutParams(layoutParams_move);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler screenSizePanelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Same stepping as the episode panel but on the bottom margin; on arrival the margin
			// is set to 12 dp (24 px at density 2) rather than 0, and hiding runs down to minus
			// the list's height.
			if(screenSizePanelVisible){//显示屏幕大小面板
				screenSizeList.setVisibility(View.VISIBLE);
				screenSizePanelMargin+=stepSize;
				if(screenSizePanelMargin<0){
					sendEmptyMessageDelayed(0,50);
				}else{
					screenSizePanelMargin=(int) (12*density);
				}
			}else{//隐藏屏幕大小面板
				screenSizePanelMargin-=stepSize;
				if(screenSizePanelMargin>-screenSizePanelHeight){
					sendEmptyMessageDelayed(0,50);
				}else{
					screenSizePanelMargin=-screenSizePanelHeight;
					screenSizeList.setVisibility(View.INVISIBLE);
				}
			}
			RelativeLayout.LayoutParams  layoutParams_move = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, screenSizePanelHeight);

			layoutParams_move.bottomMargin = screenSizePanelMargin;
			layoutParams_move.rightMargin=screenSizePanelRight;
			screenSizeList.setLayoutParams(layoutParams_move);

		}
	};

	@SuppressLint("HandlerLeak")
	Handler clearPanelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Same stepping as the screen-size list, for the clear-level list.
			if(clearPanelVisible){//显示清晰度面板
				clearList.setVisibility(View.VISIBLE);
				clearPanelMargin+=stepSize;
				if(clearPanelMargin<0){
					sendEmptyMessageDelayed(0,50);
				}else{
					clearPanelMargin=(int) (12*density);
				}
			}else{//隐藏清晰度面板
				clearPanelMargin-=stepSize;
				if(clearPanelMargin>-clearPanelHeight){
					sendEmptyMessageDelayed(0,50);
				}else{
					clearPanelMargin=-clearPanelHeight;
					clearList.setVisibility(View.INVISIBLE);
				}
			}
			RelativeLayout.LayoutParams  layoutParams_move = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, clearPanelHeight);
			layoutParams_move.bottomMargin = clearPanelMargin;
			layoutParams_move.rightMargin=clearPanelRight;
			clearList.setLayoutParams(layoutParams_move);

		}
	};

	@SuppressLint("HandlerLeak")
	Handler fromPanelHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Same stepping on the top margin, so this list moves in from the top.
			if(fromPanelVisible){//显示来源面板
				videoFromsLayout.setVisibility(View.VISIBLE);
				fromPanelMargin+=stepSize;
				if(fromPanelMargin<0){
					sendEmptyMessageDelayed(0,50);
				}else{
					fromPanelMargin=(int) (12*density);
				}
			}else{//隐藏来源面板
				fromPanelMargin-=stepSize;
				if(fromPanelMargin>-fromPanelHeight){
					sendEmptyMessageDelayed(0,50);
				}else{
					fromPanelMargin=-fromPanelHeight;
					videoFromsLayout.setVisibility(View.INVISIBLE);
				}
			}
			RelativeLayout.LayoutParams  layoutParams_move = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, fromPanelHeight);
			layoutParams_move.topMargin = fromPanelMargin;
			layoutParams_move.rightMargin=fromPanelRight;
			videoFromsLayout.setLayoutParams(layoutParams_move);
		}
	};


	/**
	 * Percent of the screen the video may fill; -1 means fill the whole screen.
	 */
	private int screenScale=100;
	/**
	 * Quality level 1 to 3 passed to the fetchers; starts from the saved video_clear setting.
	 */
	private int clearLevel=0;

	/**
	 * Used on bars and panels: finger-down cancels the pending auto-hide and finger-up posts it
	 * again, so controls stay while touched; returning true keeps the touch from reaching the
	 * activity's gesture handling.
	 */
	private View.OnTouchListener controlsTouchListener=new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				controlsHideHandler.removeMessages(0);
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
			}
			return true;
		}
	};
	/**
	 * Whether the danmaku layer is shown; episode changes force it off before releasing the view.
	 */
	private boolean danmuVisible=true;
	Timer episodeTimer=new Timer();    

	/**
	 * Handles every control button by view id. After the switch the auto-hide timer is posted
	 * again, except where the send branch returns early.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vId = v.getId();
			switch(vId){
			case R.id.bt_back:
				// Stops the player and records watch time before closing.
				videoView.stopPlayback();
				reportExit();
				finish();
				break;
			case R.id.bt_fav:
				if(series!=null){
					// Removes the series from favourites; favorited and the icon follow the stored
					// state set in setupEpisodeList.
					if(favorited){
						favButton.setImageResource(R.drawable.play_bt_collect);
						favorited=false;
						favoriteDao.delete(series.getVideo_id());
						ToastUtil.makeText(MediaPlayerActivity.this,"取消收藏："+series.getName(), Toast.LENGTH_SHORT).show();
					}else{
						StatService.onEvent(MediaPlayerActivity.this, "fav_single_play", series.getName(),1);
						//统计收藏的用户数量
						if(firstPlayPrefs.getBoolean("first_fav", true)){
							// first_fav stays true only until the first favourite on this install,
							// so the user-count event is sent once.
							StatService.onEvent(MediaPlayerActivity.this, "count_fav_users", "使用收藏的用户数量",1);
							SharedPreferences.Editor editor = firstPlayPrefs.edit();
							editor.putBoolean("first_fav",false);
							editor.commit();
						}
						
						// Refuses new favourites once more than 100 are stored; otherwise the icon
						// and flag change before the insert result is known.
						if(favoriteDao.countAll()>100) {
						    ToastUtil.makeText(MediaPlayerActivity.this, "主淫，您收藏的太多啦，伦家记不住啦(>_<)", Toast.LENGTH_SHORT).show();
						}else{
							favButton.setImageResource(R.drawable.list_button_on);
							favorited=true;
							if(favoriteDao.updateOrInsert(series) > 0){
								ToastUtil.makeText(MediaPlayerActivity.this,"添加收藏：" + series.getName(),Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				break;
			case R.id.bt_play:
				// playState 2 also covers a video still loading, so tapping during loading pauses
				// rather than starting again.
				if(playState==2 || videoView.isPlaying()){
					pausePlayback();
				}else{
					playButton.setImageResource(R.drawable.mov_icon_pause);
					videoView.start();	
					// Moves the danmaku clock to playPosition because the danmaku was paused
					// separately.
					danmakuView.seekTo(playPosition);
					playState=2;
					showLoading();
				}
				break;
			case R.id.bt_choice:
				episodePanelVisible=!episodePanelVisible;
				toggleEpisodePanel();
				break;
			case R.id.btn_send:
				// Sending needs a logged-in user because sendText reads its uid.
				if(DongManApplication.currentUser==null){
					ToastUtil.makeText(MediaPlayerActivity.this, "你还没有登陆哦", Toast.LENGTH_LONG).show();
					return;
				}
				String Danmaku_content=danmuEditText.getText().toString().trim();
				if(Danmaku_content==null||"".equals(Danmaku_content)){
					ToastUtil.makeText(MediaPlayerActivity.this, "还没有输入信息", Toast.LENGTH_SHORT).show();
					return;
				}else{
					sendText(Danmaku_content);
					danmuEditText.setText("");
				}
				break;
			case R.id.bt_next:
				// Saves the current position for this episode before playNextEpisode replaces
				// videoId.
				saveItemHistory((int)playPosition);
				playNextEpisode();
				break;
			case R.id.select_screen_size_50:
				screenScale=50;
				applyScreenScale();
				break;
			case R.id.select_screen_size_75:
				screenScale=75;
				applyScreenScale();
				break;
			case R.id.select_screen_size_100:
				screenScale=100;
				applyScreenScale();
				break;
			case R.id.select_screen_size_full:
				// -1 means fill the screen; applyScreenScale then passes the full screen size with
				// the fill flag.
				screenScale=-1;
				applyScreenScale();
				break;
			case R.id.select_clear_1:
				// Choosing the level already active only closes the panel; a new level reloads
				// through switchClear.
				if(clearLevel!=1){
					clearLevel=1;
					switchClear();
				}else{
					toggleClearPanel();
				}
				break;
			case R.id.select_clear_2:
				if(clearLevel!=2){
					clearLevel=2;
					switchClear();
				}else{
					toggleClearPanel();
				}
				break;
			case R.id.select_clear_3:
				if(clearLevel!=3){
					clearLevel=3;
					switchClear();
				}else{
					toggleClearPanel();
				}
				break;
			case R.id.bt_prev:
				playPrevEpisode();
				break;
			case R.id.text_video_from:
				// The label keeps its initial text when buildFromList never ran, so no source list
				// exists; the panel still toggles afterwards.
				if(videoFromText.getText().toString().equals("来源")){
					ToastUtil.makeText(MediaPlayerActivity.this, "没有加载到可播放的源？\n程序猿哥哥已收到立即修正。。", Toast.LENGTH_SHORT).show();		
				}else if(!fromPanelVisible&&m3u8Info!=null&&m3u8Info.from_websites!=null&&m3u8Info.from_websites.length<2){
					ToastUtil.makeText(MediaPlayerActivity.this, "只有一个源？\n程序猿哥哥会不断补充的。。", Toast.LENGTH_SHORT).show();	
				}
				toggleFromPanel();
				break;

			case R.id.text_video_clear:
				//查找是否存在下载记录
				CachedVideo cacheVideo=DongManApplication.downloadDb.getById(videoId);
				// A download record fixes the clear level, so switching is refused; status 2 picks
				// the downloaded wording and any other status the downloading one.
				if(cacheVideo!=null){
					String s=cacheVideo.getStatus()==2? "已下载":"下载中";
					ToastUtil.makeText(MediaPlayerActivity.this,"该视频"+s+"，不能切换清晰度。",Toast.LENGTH_SHORT).show();
				}else{
					toggleClearPanel();
				}
				break;
			case R.id.text_screen_size:
				toggleScreenSizePanel();
				break;
			// Toggles the danmaku layer and its icon; the flag is also cleared by episode changes.
			case R.id.hide_show_danmu:
				if(danmuVisible){
					ToastUtil.makeText(MediaPlayerActivity.this, "隐藏弹幕",Toast.LENGTH_LONG).show();
					danmuToggleImage.setImageResource(R.drawable.play_danmu_close);
					danmakuView.hide();
					danmuVisible=false;
				}else{
					ToastUtil.makeText(MediaPlayerActivity.this, "显示弹幕",Toast.LENGTH_LONG).show();
					danmuToggleImage.setImageResource(R.drawable.play_danmu_open);
					danmakuView.show();
					danmuVisible=true;
				}
				break;
			// Hides controls, opens the input bar and keyboard and pauses, so the danmaku is tied
			// to the paused time; sendText resumes playback on success.
			case R.id.danmu_edit:
				controllersLayout.setVisibility(View.GONE);
				danmuTopLayout.setVisibility(View.VISIBLE);
				danmuEditText.requestFocus();
				InputMethodManager ims=(InputMethodManager) danmuEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				ims.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				pausePlayback();
				break;
			case R.id.close_danmu_top:
				danmuTopLayout.setVisibility(View.GONE);
				break;
			case R.id.bt_lock:
				// While locked, lockFrame's touch listener returns true and swallows touches; the
				// unlock button hides itself after LOCK_HIDE_DELAY.
				screenLocked=true;
				ToastUtil.makeText(MediaPlayerActivity.this, "屏幕锁定", Toast.LENGTH_SHORT).show();
				controllersLayout.setVisibility(View.GONE);
				lockFrame.setVisibility(View.VISIBLE);
				unlockButton.setVisibility(View.VISIBLE);
				lockHideHandler.removeMessages(0);
				lockHideHandler.sendEmptyMessageDelayed(0, LOCK_HIDE_DELAY);
				break;
			case R.id.bt_unlock:
				screenLocked=false;
				ToastUtil.makeText(MediaPlayerActivity.this, "解除屏幕锁定", Toast.LENGTH_SHORT).show();
				controllersLayout.setVisibility(View.VISIBLE);
				lockFrame.setVisibility(View.GONE);
				break;
			default:break;
			}
			// Any click keeps the controls visible for another CONTROLS_HIDE_DELAY.
			controlsHideHandler.removeMessages(0);
			controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
		}
	};

	/**
	 * Picks a source from the list built by buildFromList, whose tags hold source ids. Tapping the
	 * selected entry only closes the panel; otherwise its name goes into currentFromName, which
	 * m3u8Handler uses to follow this choice if a later fetch reports another current source.
	 */
	View.OnClickListener fromClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(currentFromView!=null){
				if(currentFromView.equals(v)){
					animateFromPanel(false);
					return;
				}else{
					currentFromView.setTextColor(normalColor);
				}
			}
			currentFromView=(TextView)v;
			currentFromView.setTextColor(selectedColor);
			currentFromName=currentFromView.getText().toString();
			videoFromText.setText(currentFromView.getText());
			animateFromPanel(false);
			String id=v.getTag().toString();
			if(id!=null){
				ToastUtil.makeText(MediaPlayerActivity.this, "切换来源为："+currentFromName, Toast.LENGTH_SHORT).show();
				playState=2;
				videoView.pause();
				// A manual choice resets the automatic source-switch counter.
				retryCount=0;
				loadVideo(id, null, videoName, 0);
				// loadVideo restarts from 0, so the danmaku clock is moved there too.
				danmakuView.seekTo((long) 0);
			}
		}
	};
	/**
	 * Parser for the current episode's danmaku; sendText reads its timer and display density.
	 */
	private BaseDanmakuParser danmakuParser;
	private long unusedTimestamp=0;
	/**
	 * Drives the seek bar. The guard videoDuration above 0 and maximum above 100 ms ignores drags
	 * before onVideoPrepared has set the real duration as the maximum.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener=new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {	
			Log.i("test", "onStartTrackingTouch");
			userSeeking = true;
			if(videoDuration>0 && seekBar.getMax()>100){
				processFrame.setVisibility(View.GONE);
				scrollingProgressLayout.setVisibility(View.VISIBLE);
				scrollingTimeLayout.setVisibility(View.VISIBLE);
			}
			controlsHideHandler.removeMessages(0);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.i("test", "onStopTrackingTouch");
			userSeeking = false;
			if(videoDuration>0 && seekBar.getMax()>100){
				int progress = seekBar.getProgress();
				// The seek happens only on release, so dragging updates the labels without
				// reloading splits.
				seekToPosition(progress);
			}
			scrollingProgressLayout.setVisibility(View.GONE);
			controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(videoDuration>0 && seekBar.getMax()>100){
				String str_time=Md5Util.getTimeFormat(progress,false);
				currentPositionText.setText(str_time);
				totalDurationText.setText(totalDurationString);
				if(scrollingProgressLayout.isShown()){
					// Offset from the drag start: moving from 60,000 to 65,000 shows a 5 s forward
					// offset.
					String txt_offset=Md5Util.getTimeFormat_scrolled(progress-seekStartProgress);
					String str_time_short=Md5Util.getTimeFormat(progress,true);
					scrollTimeText.setText(str_time_short);
					scrollOffsetText.setText(txt_offset);
				}						
			}
		}
	};

	long backPressInterval=2000;  //连续按两次返回键的时间间隔
	private long lastBackTime=0;
	/**
	 * Gestures over the video: horizontal scroll drags the seek bar, vertical scroll on the right
	 * half sets volume and on the left half brightness, and taps toggle controls or, in quick
	 * pairs, playback.
	 */
	private GestureDetector.OnGestureListener gestureListener=new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {

		}

		@Override
		public boolean onScroll(MotionEvent evnetTouchDown, MotionEvent currentMotionEvent, float distanceX,
				float disanceY) {
			if(evnetTouchDown!=null && currentMotionEvent!=null){
				// The direction is fixed by the first scroll event of a gesture from the larger
				// delta and kept until onTouchEvent resets it on ACTION_UP.
				if(scrollDirection=='0'){
					if(Math.abs(distanceX)>Math.abs(disanceY)){//水平方向
						scrollDirection='x';
						processFrame.setVisibility(View.GONE);
						scrollingTimeLayout.setVisibility(View.VISIBLE);
						controlsHideHandler.removeMessages(0);
					}else{//垂直方向
						scrollDirection='y';
						processFrame.setVisibility(View.VISIBLE);
						scrollingTimeLayout.setVisibility(View.GONE);						
					}
				}
				scrollingProgressLayout.setVisibility(View.VISIBLE);

				if(scrollDirection=='x'){//水平滑动
					controllersLayout.setVisibility(View.VISIBLE);
					if(seekBar.getMax()>100){
						// distanceX is previous minus current x, so dragging right gives a
						// negative step and raises progress. For a 30 min video (1,800,000 ms)
						// getSeekStep gives 120 ms per pixel, so a 10 px drag right adds 1,200 ms.
						// The player seeks only at ACTION_UP.
						int step=(int) (getSeekStep(videoDuration)*distanceX);
						int progress=seekBar.getProgress();
						progress=progress-step;
						if(progress<0)progress=0;
						if(progress>seekBar.getMax())progress=seekBar.getMax();
						seekBar.setProgress(progress);						
					}
				}else{	//垂直滑动
					processFrame.setVisibility(View.VISIBLE);

					float x_old = evnetTouchDown.getX();
					int windowWidth = videoView.getWidth();
					// distanceY is positive when the finger moves up, so moving up raises the
					// value; 50 px up gives +0.05.
					float deltaY=disanceY*0.001f;

					// The side comes from the touch-down point, so one gesture stays on volume or
					// brightness even if it crosses the middle.
					if (x_old > windowWidth / 2) {
						adjustVolume(deltaY);
					} else {
						adjustBrightness(deltaY);
					}

					if(touchSide=='0'){
						if(x_old>windowWidth/2){
							touchSide='v';
						}else{
							touchSide='l';
						}
					}	
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent evnetTouchDown) {
			Log.i("test", "onShowPress");

		}

		@Override
		public boolean onSingleTapUp(MotionEvent evnetTouchDown) {
			// Taps more than doubleTapInterval apart toggle the controls; a second tap within 200
			// ms of the last accepted one toggles playback instead, after the first tap has
			// already toggled the controls.
			long currentTime=System.currentTimeMillis();
			if(currentTime-lastTapTime>=doubleTapInterval){
				lastTapTime=currentTime;
				if(danmuTopLayout.isShown()){
					danmuTopLayout.setVisibility(View.GONE);
				}
				if(!controllersLayout.isShown()){
					controllersLayout.setVisibility(View.VISIBLE);
				}else if(!controlsWereHidden && controllersLayout.isShown()){
					if(episodePanelVisible){
						episodePanelVisible=false;
						toggleEpisodePanel();
					}
					if(clearPanelVisible){
						toggleClearPanel();
					}
					if(screenSizePanelVisible){
						toggleScreenSizePanel();
					}
					if(fromPanelVisible){
						toggleFromPanel();
					}
					controllersLayout.setVisibility(View.GONE);
					controlsWereHidden=false;
				}
				if(controllersLayout.isShown()){
					controlsHideHandler.removeMessages(0);
					controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
				}
			}else{
				if(playState==2 || videoView.isPlaying()){
					pausePlayback();	
				}else{
					playButton.setImageResource(R.drawable.mov_icon_pause);
					videoView.start();	
					danmakuView.seekTo(playPosition);
					playState=2;
					showLoading();
				}	
			}

			return false;
		}		
	};

	/**
	 * Volume change not yet applied, in volume index units; adjustVolume applies it once it
	 * exceeds one step.
	 */
	private float pendingVolumeDelta=0;
	private boolean loadingAnimating=false;
	long lastTapTime=0;  
	long doubleTapInterval=200;  //双击事件触发的时间间隔
	/**
	 * Set in finish so a late DanmuLoadTask result is ignored.
	 */
	private boolean activityFinished=false;

	/**
	 * Order matters: views exist before listeners, registerReceivers creates the handlers
	 * initFromIntent uses, clearLevel and currentEpisodeId are read before loadVideo and
	 * initDanmaku need them, and initDanmaku runs after initFromIntent has set seriesId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// API 9 added sensor landscape; older systems get fixed landscape.
		if(Build.VERSION.SDK_INT>=9){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.player);
		historyDao=new PlayHistoryDao(this);
		itemHistoryDao=new ItemHistoryDao(this);
		favoriteDao=new SeriesDao(this);
		firstPlayPrefs=getSharedPreferences("preferences_is_first", MODE_PRIVATE);
		settingsPrefs=getSharedPreferences("preferences_setting", MODE_PRIVATE);
		clearLevel=settingsPrefs.getInt("video_clear", 0);
		currentEpisodeId=getIntent().getStringExtra("current_vid");
		bindViews();
		bindListeners();
		registerReceivers();
		initFromIntent();
		initDanmaku();
		disableChatNotification();
	}
	/**
	 * Replaces the player view with the Vitamio or platform implementation and attaches the media
	 * listeners again. If Vitamio cannot be initialised it returns and keeps the current view. The
	 * new view has no source, so callers set a path afterwards, as setVideoUrl and
	 * handlePlaybackError do.
	 */
	private void switchDecoder(boolean isSoftDecoder) {
		Log.i("test","switchDecoder:" + isSoftDecoder);
		if(isSoftDecoder){
			Log.i("test","切换到软解码");
			if(!DongManApplication.getInstance().isVitamioInitialized()){//vitamio初始化
				boolean isInit=Vitamio.initialize(getApplicationContext(),getResources().getIdentifier("libarm", "raw", getPackageName()));
				if(!isInit){
					return;
				}
			}
			videoView=new MyVideoView_Vitamio(this);
		}else{
			videoView=new MyVideoView_Android(this);
		}
		playerLayout.removeAllViews();
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoView.setLayoutParams(params);
		playerLayout.addView((View) videoView);
		setMediaListeners();
	}
	/**
	 * Turns chat notifications off while the player is open, only if they were on, and records
	 * that in notificationDisabled for onDestroy.
	 */
	private void disableChatNotification(){
		chatOptions=EMChatManager.getInstance().getChatOptions();

		if(chatOptions.getNotificationEnable()){

			chatOptions.setNotificationEnable(false);

			EMChatManager.getInstance().setChatOptions(chatOptions);

			notificationDisabled=true;

		}
	}
	/**
	 * Creates the adapter and grid listeners on the first call only; later calls from
	 * seriesHandler or initFromIntent refresh the current index, favourite state and data. If no
	 * episode id matches videoId, currentEpisodeIndex keeps its previous value.
	 */
	private void setupEpisodeList(){
		if(episodeAdapter==null){
			episodeAdapter=new EpisodeAdapter(this);
			episodeGrid.setAdapter(episodeAdapter);
			episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				View lastSelectedView=null;
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					// Hides the old danmaku, releases it after 500 ms and loads the new episode's
					// danmaku on another 500 ms timer; the episode number sent is the 1-based
					// position.
					if(danmuVisible){
						danmuToggleImage.setImageResource(R.drawable.play_danmu_close);
						danmakuView.hide();
						danmuVisible=false;
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							danmakuView.release();
						}
					}, 500);
					Episode2 episode=series.getEpisode().get(position);
					// A manual choice resets source retries, and playState 2 makes onVideoPrepared
					// start the new video.
					retryCount=0;
					playState=2;
					videoView.pause();
					currentEpisodeId=(position+1)+"";
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {							
							loadDanmuData(seriesId, (position+1)+"");		
						}
					}, 500);   
					loadVideo(episode.getId(), episode.getVid(), episode.getVname(), episode.getVfrom());
					ToastUtil.makeText(MediaPlayerActivity.this, "播放："+videoName, Toast.LENGTH_SHORT).show();
					// The listener keeps its own last selected cell so only that cell's background
					// is cleared.
					if(lastSelectedView!=null){
						lastSelectedView.setBackgroundColor(normalBackgroundColor);					
					}
					lastSelectedView=view;
					view.setBackgroundColor(selectedBackgroundColor);
					currentEpisodeIndex=position;
					reportPlayEvent();
					episodePanelVisible=false;
					toggleEpisodePanel();
				}
			});
			episodeGrid.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						controlsHideHandler.removeMessages(0);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
					}
					// Returns false so the grid still scrolls and receives clicks.
					return false;
				}
			});
		}
		int series_length = series.getEpisode().size();
		for (int i = 0; i < series_length; i++) {
			Episode2 episode=series.getEpisode().get(i);
			if(episode.getId()!=null&&episode.getId().equals(videoId)){
				currentEpisodeIndex=i;
				break;			
			}			
		}
		Log.i("test", "current_episode_index:"+currentEpisodeIndex);
		if (favoriteDao.getById(series.getVideo_id())==null){
			favorited=false;
			favButton.setImageResource(R.drawable.play_bt_collect);
		}else{
			favorited=true;
			favButton.setImageResource(R.drawable.list_button_on);
		}
		favButton.setVisibility(View.VISIBLE);
		episodeAdapter.setCurrentIndex(currentEpisodeIndex);
		episodeAdapter.setData(series.getEpisode());
	}
	/**
	 * Built only on the first playback failure: the retry and report views are each set to half
	 * the screen width, and recommendations are fetched in the background.
	 */
	private void initRecommendPanel(){
		recommendFrame=findViewById(R.id.frame_fail);
		recommendRetryView=recommendFrame.findViewById(R.id.layout_fail_rec);
		reportView=recommendFrame.findViewById(R.id.layout_fail_report);

		ViewGroup.LayoutParams params=recommendRetryView.getLayoutParams();
		params.width=screenWidth / 2;
		recommendRetryView.setLayoutParams(params);

		ViewGroup.LayoutParams params2=reportView.getLayoutParams();
		params2.width=screenWidth / 2;
		reportView.setLayoutParams(params2);

		recommendFrame.findViewById(R.id.bt_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recommendRetryView.setVisibility(View.VISIBLE);
				reportView.setVisibility(View.GONE);
			}
		});

		recommendGrid=(GridView) findViewById(R.id.change_recs);
		recommendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the cell to the full list by page: page 1, cell 2 gives index 5. Opening
				// the detail screen finishes this player.
				Cartoon serie=recommendList.get(recommendPage*3+position);
				Intent intent=new Intent();
				intent.putExtra("id", serie.getVideo_id());
				intent.setClass(MediaPlayerActivity.this, VideoDetailActivity.class);
				MediaPlayerActivity.this.startActivity(intent);
				MediaPlayerActivity.this.finish();
			}
		});

		reportView.setOnTouchListener(controlsTouchListener);
		recommendRetryView.setOnTouchListener(controlsTouchListener);

		// Any touch on the failure frame closes it and shows the controls again.
		recommendFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				controllersLayout.setVisibility(View.VISIBLE);
				recommendFrame.setVisibility(View.GONE);
				return true;
			}
		});
		//加载推荐内容
		RecommendLoadTask task=new RecommendLoadTask();
		task.execute(new String[0]);
	}

	//显示选集菜单
	private void toggleEpisodePanel() {
		// Expects the caller to have set episodePanelVisible already; opening closes the other
		// three panels first and scrolls the grid to the current episode.
		if(episodePanelVisible){
			if(screenSizePanelVisible){
				screenSizePanelVisible=false;
				animateScreenSizePanel(screenSizePanelVisible);
			}
			if(clearPanelVisible){
				clearPanelVisible=false;
				animateClearPanel(clearPanelVisible);
			}
			if(fromPanelVisible){
				fromPanelVisible=false;
				animateFromPanel(fromPanelVisible);
			}
			episodeListsLayout.setVisibility(View.VISIBLE);
			chooseEpisodeButton.setText("收起");
			episodeListsLayout.bringToFront();
			episodeListsLayout.setFocusable(true);
			episodeListsLayout.requestFocus();
			episodeAdapter.setCurrentIndex(currentEpisodeIndex);
			episodeGrid.requestFocusFromTouch();//获取焦点
			episodeGrid.setSelection(currentEpisodeIndex);
			episodeAdapter.notifyDataSetChanged();//刷新选中状态
		} else {
			chooseEpisodeButton.setText("选集");
		}
		animateEpisodePanel(episodePanelVisible);
	}

	//屏幕大小菜单
	private void toggleScreenSizePanel() {
		// Closes every other panel, flips this one, and highlights the current scale before it
		// opens.
		if(episodePanelVisible){
			episodePanelVisible=false;
			toggleEpisodePanel();
		}
		if(clearPanelVisible){
			clearPanelVisible=false;
			animateClearPanel(clearPanelVisible);
		}
		if(fromPanelVisible){
			fromPanelVisible=false;
			animateFromPanel(fromPanelVisible);
		}
		screenSizePanelVisible=!screenSizePanelVisible;
		if(screenSizePanelVisible){
			updateScreenSizeSelection();
		}
		animateScreenSizePanel(screenSizePanelVisible);
	}

	/**
	 * Same exclusion as the screen-size panel, for the clear-level panel.
	 */
	private void toggleClearPanel() {
		if(episodePanelVisible){
			episodePanelVisible=false;
			toggleEpisodePanel();
		}
		if(screenSizePanelVisible){
			screenSizePanelVisible=false;
			animateScreenSizePanel(screenSizePanelVisible);
		}
		if(fromPanelVisible){
			fromPanelVisible=false;
			animateFromPanel(fromPanelVisible);
		}
		clearPanelVisible=!clearPanelVisible;
		animateClearPanel(clearPanelVisible);
	}

	/**
	 * Same exclusion, for the source panel.
	 */
	private void toggleFromPanel() {
		if(episodePanelVisible){
			episodePanelVisible=false;
			toggleEpisodePanel();
		}
		if(screenSizePanelVisible){
			screenSizePanelVisible=false;
			animateScreenSizePanel(screenSizePanelVisible);
		}
		if(clearPanelVisible){
			clearPanelVisible=false;
			animateClearPanel(screenSizePanelVisible);
		}
		fromPanelVisible=!fromPanelVisible;
		animateFromPanel(fromPanelVisible);
	}
	/**
	 * Starts the slide from the current margin, so a reversal mid-way continues from where the
	 * panel is. sendEmptyMessage only queues the frame, so the width read after it is set before
	 * the handler runs.
	 */
	private void animateEpisodePanel(boolean move_window_visible) {
		episodePanelVisible = move_window_visible;
		RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) episodeGrid
				.getLayoutParams();
		seriesPanelMargin = layoutParams_move.rightMargin;
		seriesPanelHandler.removeMessages(0);
		seriesPanelHandler.sendEmptyMessage(0);
		seriesPanelWidth=episodeGrid.getWidth();
	}

	/**
	 * 弹出或收起屏幕大小面板动画
	 * 
	 * @param window_screen_size_visible
	 */
	private void animateScreenSizePanel(boolean window_screen_size_visible) {
		// Same as animateEpisodePanel for the screen-size list, reading its bottom and right
		// margins and its height.
		screenSizePanelVisible = window_screen_size_visible;
		RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) screenSizeList
				.getLayoutParams();
		screenSizePanelMargin = layoutParams_move.bottomMargin;
		screenSizePanelRight=layoutParams_move.rightMargin;
		screenSizePanelHandler.removeMessages(0);
		screenSizePanelHandler.sendEmptyMessage(0);
		screenSizePanelHeight=screenSizeList.getHeight();
	}

	/**
	 * 弹出或收起清晰度面板动画
	 * 
	 * @param window_visible
	 */
	private void animateClearPanel(boolean window_visible) {
		// Same for the clear-level list.
		clearPanelVisible = window_visible;
		RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) clearList
				.getLayoutParams();
		clearPanelMargin = layoutParams_move.bottomMargin;
		clearPanelRight=layoutParams_move.rightMargin;
		clearPanelHandler.removeMessages(0);
		clearPanelHandler.sendEmptyMessage(0);
		clearPanelHeight=clearList.getHeight();//面板高度，用于隐藏时的margin偏移
	}


	/**
	 * Same for the source list, using the top margin.
	 */
	private void animateFromPanel(boolean window_visible){
		fromPanelVisible=window_visible;
		RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) videoFromsLayout
				.getLayoutParams();
		fromPanelMargin=layoutParams_move.topMargin;
		fromPanelRight=layoutParams_move.rightMargin;
		fromPanelHandler.removeMessages(0);
		fromPanelHandler.sendEmptyMessage(0);
		fromPanelHeight=videoFromsLayout.getHeight();//面板高度，用于隐藏时的margin偏移
	}
	/**
	 * Finds views and picks the decoder: API 19 uses the Vitamio view from the start, others the
	 * platform view.
	 */
	private void bindViews(){
		inputMethodManager=(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		danmuEditImage=(ImageView)findViewById(R.id.danmu_edit);
		danmuEditImage.setOnClickListener(clickListener);
		closeDanmuTopImage=(ImageView)findViewById(R.id.close_danmu_top);
		closeDanmuTopImage.setOnClickListener(clickListener);
		danmuToggleImage=(ImageView)findViewById(R.id.hide_show_danmu);
		danmuToggleImage.setOnClickListener(clickListener);

		danmuEditText=(EditText)findViewById(R.id.send_danmu_content);
		sendButton=(TextView)findViewById(R.id.btn_send);
		sendButton.setOnClickListener(clickListener);

		normalColor=Color.parseColor("#ffffff");
		selectedColor=Color.parseColor("#FF7900");
		density=getResources().getDisplayMetrics().density;

		guideFrame=findViewById(R.id.frame_guide);
		playerLayout=(ViewGroup)findViewById(R.id.layout_player);
		if(Build.VERSION.SDK_INT==19){
			Log.d("sohu", "KITKAT");
			switchDecoder(true);
		}else{
			switchDecoder(false);
		}

		topLayout=(ViewGroup)findViewById(R.id.layout_top);
		danmuTopLayout=(ViewGroup)findViewById(R.id.layout_danmu_top);
		bottomLayout=(ViewGroup)findViewById(R.id.layout_bottom);
		playButton=(ImageView)findViewById(R.id.bt_play);
		prevButton=(ImageView)findViewById(R.id.bt_prev);
		nextButton=(ImageView)findViewById(R.id.bt_next);
		backButton=(ImageView)findViewById(R.id.bt_back);
		lockButton=(ImageView)findViewById(R.id.bt_lock);
		unlockButton=(ImageView)findViewById(R.id.bt_unlock);

		screenSizeList=findViewById(R.id.screen_size_lists);
		screenSizeText=(TextView)findViewById(R.id.text_screen_size);
		screenSize50=(TextView)findViewById(R.id.select_screen_size_50);
		screenSize75=(TextView)findViewById(R.id.select_screen_size_75);
		screenSize100=(TextView)findViewById(R.id.select_screen_size_100);
		screenSizeFull=(TextView)findViewById(R.id.select_screen_size_full);
		clearList=findViewById(R.id.select_clear_lists);
		clearText=(TextView)findViewById(R.id.text_video_clear);
		clearOption1=(TextView)findViewById(R.id.select_clear_1);
		clearOption2=(TextView)findViewById(R.id.select_clear_2);
		clearOption3=(TextView)findViewById(R.id.select_clear_3);
		videoFromText=(TextView)findViewById(R.id.text_video_from);
		videoFromsLayout=(ViewGroup)findViewById(R.id.select_video_froms);

		chooseEpisodeButton=(TextView)findViewById(R.id.bt_choice);
		totalDurationText=(TextView)findViewById(R.id.txt_total_duration);
		currentPositionText=(TextView)findViewById(R.id.txt_current_position);
		videoTitleText=(TextView)findViewById(R.id.video_title);
		seekBar=(SeekBar)findViewById(R.id.videoSeekBar);
		scrollTimeText=(TextView)findViewById(R.id.scrolling_current_time);
		scrollOffsetText=(TextView)findViewById(R.id.scrolling_offset);
		volumeBrightnessText=(TextView)findViewById(R.id.progress_light_volume);
		clockText=(TextView)findViewById(R.id.txt_clock);
		batteryImage=(ImageView)findViewById(R.id.img_battery);

		controllersLayout=findViewById(R.id.layout_controllers);
		scrollingProgressLayout=findViewById(R.id.layout_scrolling_progress);
		scrollingTimeLayout=findViewById(R.id.layout_scrolling_time);
		processFrame =findViewById(R.id.frame_process);
		episodeListsLayout=findViewById(R.id.layout_episode_lists);
		loadingFrame=findViewById(R.id.frame_loading);
		loadingImage=(ImageView)findViewById(R.id.img_loading);
		favButton=(ImageView)findViewById(R.id.bt_fav);
		lockFrame=findViewById(R.id.frame_lock);
		episodeGrid=(GridView)findViewById(R.id.episode_lists);
		blackSwitchFrame=findViewById(R.id.frame_black_when_switch);

		selectedBackgroundColor=getResources().getColor(R.color.navigation_bg);
		normalBackgroundColor=getResources().getColor(R.color.transparent);

		// Screen size feeds applyScreenScale and the recommendation panel widths.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;

		// Screens narrower than 600 px drop the play button's side margins.
		if(screenWidth<600){
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) playButton.getLayoutParams();
			params.leftMargin=0;
			params.rightMargin=0;
			playButton.setLayoutParams(params);
		}
	}

	/**
	 * Connects listeners and sets volume limits for gestures; the gesture guide shows only on the
	 * first play and hides on touch or after 5 s.
	 */
	private void bindListeners(){
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		gestureDetector=new GestureDetector(this,gestureListener);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		playButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		prevButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		lockButton.setOnClickListener(clickListener);
		unlockButton.setOnClickListener(clickListener);
		chooseEpisodeButton.setOnClickListener(clickListener);
		favButton.setOnClickListener(clickListener);
		screenSizeText.setOnClickListener(clickListener);
		screenSize50.setOnClickListener(clickListener);
		screenSize75.setOnClickListener(clickListener);
		screenSize100.setOnClickListener(clickListener);
		screenSizeFull.setOnClickListener(clickListener);
		clearText.setOnClickListener(clickListener);
		clearOption1.setOnClickListener(clickListener);
		clearOption2.setOnClickListener(clickListener);
		clearOption3.setOnClickListener(clickListener);
		videoFromText.setOnClickListener(clickListener);

		if (firstPlayPrefs.getBoolean("first_play", true)) {
			SharedPreferences.Editor editor = firstPlayPrefs.edit();
			editor.putBoolean("first_play",false);
			editor.commit();

			guideFrame.setVisibility(View.VISIBLE);
			guideFrame.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					guideFrame.setVisibility(View.GONE);
					return true;
				}
			});
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					guideFrame.setVisibility(View.GONE);  //5秒后自动移除
				}
			}, 5 * 1000);
		} else {
			guideFrame.setVisibility(View.GONE);
		}

		// Each finger-down toggles the unlock button, and when shown it hides itself after
		// LOCK_HIDE_DELAY. Returning screenLocked consumes touches only while locked.
		lockFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					if(unlockButton.getVisibility()==View.VISIBLE){
						unlockButton.setVisibility(View.GONE);
					}else{
						unlockButton.setVisibility(View.VISIBLE);
						lockHideHandler.removeMessages(0);
						lockHideHandler.sendEmptyMessageDelayed(0, LOCK_HIDE_DELAY);
					}
				}
				return screenLocked;
			}
		});

		topLayout.setOnTouchListener(controlsTouchListener);
		bottomLayout.setOnTouchListener(controlsTouchListener);
	}

	/**
	 * The two player types use different listener interfaces, so each gets its own set, all
	 * forwarding to the shared handlers. switchDecoder calls this after every view change.
	 */
	private void setMediaListeners(){
		if(videoView instanceof MyVideoView_Android){
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					onVideoPrepared(mediaPlayer);
				}
			});		
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Detaches, resets and reattaches the display so the same player can take the
					// next source.
					mp.setDisplay(null);
					mp.reset();			
					mp.setDisplay(((MyVideoView_Android)videoView).getHolder());
					onPlaybackCompleted();
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					onPlaybackError(what, extra);
					// Returning true marks the error handled, so the platform player does not also
					// call the completion listener.
					return true;
				}
			});
		}else if(videoView instanceof MyVideoView_Vitamio){
			
			videoView.setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(io.vov.vitamio.MediaPlayer mediaPlayer) {
					onVideoPrepared(mediaPlayer);
				}
			});

			videoView.setOnCompletionListener(new io.vov.vitamio.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(io.vov.vitamio.MediaPlayer mp) {
					mp.setDisplay(null);
					mp.reset();				
					mp.setDisplay(videoView.getHolder());
					onPlaybackCompleted();
				}
			});

			videoView.setOnErrorListener(new io.vov.vitamio.MediaPlayer.OnErrorListener() {				
				@Override
				public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
					onPlaybackError(what, extra);
					return true;
				}
			});	 
		}
	}

	/**
	 * Reads size and, where needed, duration from whichever player prepared, sets up the seek bar,
	 * restores the first-load position, seeks within the split and starts if playState is 2. When
	 * the fetched total was zero, the player's duration is used and also written to seconds[0].
	 */
	private void onVideoPrepared(Object mediaPlayer) {
		Log.i("test", "onVideoPrepared");
		hideLoading();
		seekBar.setEnabled(true);
		if(videoView instanceof MyVideoView_Android){
			MediaPlayer mPlayer=(MediaPlayer)mediaPlayer;	
			videoWidth = mPlayer.getVideoWidth();
			videoHeight = mPlayer.getVideoHeight();		
			if(resourceType==1){
				videoDuration = mPlayer.getDuration();
			}
			if(m3u8Info!=null&&videoDuration==0){
				videoDuration = mPlayer.getDuration();
				m3u8Info.seconds[0]=videoDuration/1000;				
			}

		}else if(videoView instanceof MyVideoView_Vitamio){
			io.vov.vitamio.MediaPlayer mPlayer=(io.vov.vitamio.MediaPlayer)mediaPlayer;	
			videoWidth = mPlayer.getVideoWidth();
			videoHeight = mPlayer.getVideoHeight();
			if(resourceType==1){
				videoDuration = mPlayer.getDuration();
			}
			if(m3u8Info!=null&&videoDuration==0){
				videoDuration = mPlayer.getDuration();
				m3u8Info.seconds[0]=videoDuration/1000;				
			}
		}
		videoView.setSizeParams(videoWidth,videoHeight);
		Log.i("test", "duration:"+videoDuration+",status:"+playState);

		seekBar.setMax((int) videoDuration);		
		currentPositionText.setVisibility(View.VISIBLE);
		totalDurationText.setVisibility(View.VISIBLE);
		videoTitleText.setText(videoName);
		favButton.setVisibility(series==null?View.INVISIBLE:View.VISIBLE);
		totalDurationString = Md5Util.getTimeFormat(videoDuration,false);
		// Secondary progress: files opened directly are fully available; downloaded multi-split
		// sources show total_seconds_downloaded converted to milliseconds.
		if(resourceType==1){//本地视频
			seekBar.setSecondaryProgress((int)videoDuration);
		}else if(resourceType==2&&m3u8Info!=null){
			if(m3u8Info.split_num==1){
				seekBar.setSecondaryProgress(((int) videoDuration));
			}else{
				seekBar.setSecondaryProgress((int) (m3u8Info.total_seconds_downloaded * 1000));
			}

		}
		// Runs once per activity. Within 5 s of the end it restarts from 0: with 1,200,000 ms
		// total, a saved 1,197,000 is not below 1,195,000, so it restarts. If that moves to
		// another split, a new URL loads and this call returns, and the next prepare continues.
		if(firstLoad&&m3u8Info!=null){
			firstLoad=false;
			if(playPosition>0){
				if(playPosition<videoDuration-5000){
					ToastUtil.makeText(this, "上次播放到："+Md5Util.getTimeFormat(playPosition,false), Toast.LENGTH_SHORT).show();
				}else{
					playPosition=0;
					seekSplitPosition=0;
					if(m3u8Info.switchSplitIndexByPostion(0)){
						danmakuView.seekTo(playPosition);
						setVideoUrl(m3u8Info.getCurrentUrl(true),0);
						return;
					}
				}
				danmakuView.seekTo(playPosition);
			}
		}

		//seekSplitPosition为开始点
		if(seekSplitPosition>0){//重新加载分片视频
			Log.i("test", "seek_position:"+seekSplitPosition);
			// Set by setVideoUrl; nonzero after a seek across splits, a retry or a resumed
			// position.
			videoView.seekTo((int) seekSplitPosition);
		}
		// A new video size means the chosen scale must be computed again.
		if(screenScale!=100){//切换缩放
			applyScreenScale();
		}
		if(playState==2){
			videoView.start();	
			playButton.setImageResource(R.drawable.mov_icon_pause);
		}

		// Removes the black cover that loadVideo and loadLocalVideo show during switches.
		blackSwitchFrame.setVisibility(View.GONE);

	}

	/**
	 * Moves to the next split unless playback failed; at the last split it plays the next episode
	 * for a series, storing -1 as this episode's item position, or stops with a message.
	 */
	private void onPlaybackCompleted() {
		if(m3u8Info!=null&&m3u8Info.current_index<m3u8Info.split_num-1){
			if(playState!=5)
			playNextSplit();
		}else{
			if(series!=null){
				saveItemHistory(-1);
				playNextEpisode();
			}else{
				ToastUtil.makeText(this, "播放结束了", Toast.LENGTH_SHORT).show();
				playButton.setImageResource(R.drawable.mov_icon_play);
			}
		}
	}

	private void onPlaybackError(int what, int extra) {
		Log.e("test", "播放出错："+what);
		// Every player error is passed as type 1, so two such errors change the decoder.
		handlePlaybackError(0,1);
	}

	private int videoWidth;
	private int videoHeight;
	/**
	 * Computes the view size. -1 fills the screen; otherwise the screen scaled by screenScale is
	 * shrunk on one side to the video's aspect. E.g. 1280x720 at 75% gives 960x540; a 640x480
	 * video is narrower, so the width becomes 640*540/480 = 720, giving 720x540.
	 */
	private void applyScreenScale(){
		updateScreenSizeSelection();
		if(screenScale<0){
			Log.d("test", "screenWidth: "+ screenWidth + " screenHeight: "+ screenHeight);
			videoView.setVideoScale(screenWidth, screenHeight,true);
		}else{
			int mWidth = screenWidth * screenScale/ 100;//按比例缩放
			int mHeight = screenHeight * screenScale/100;

			if (videoWidth > 0 && videoHeight > 0) {
				if ( videoWidth * mHeight  > videoHeight * mWidth ) {
					mHeight = videoHeight * mWidth / videoWidth;
				} else if ( videoWidth * mHeight  < videoHeight * mWidth ) {
					mWidth = videoWidth * mHeight / videoHeight;
				} 
			}			
			Log.d("test", "mWidth: "+ mWidth+ " mHeight: "+ mHeight);
			videoView.setVideoScale(mWidth,mHeight,false);		
		}
		// Choosing a size also closes the panel.
		if(screenSizePanelVisible){					
			toggleScreenSizePanel();
		}
	}

	/**
	 * Colours the option matching screenScale and copies its text to the button; an unmatched
	 * value keeps the previous selection.
	 */
	private void updateScreenSizeSelection() {		
		if(currentScreenSizeView!=null){
			currentScreenSizeView.setTextColor(Color.parseColor("#FFFFFF"));
		}
		switch (screenScale) {
		case -1:currentScreenSizeView=screenSizeFull;
		break;
		case 50:currentScreenSizeView=screenSize50;
		break;
		case 75:currentScreenSizeView=screenSize75;
		break;
		case 100:currentScreenSizeView=screenSize100;
		break;
		default:
			break;
		}
		if(currentScreenSizeView!=null){
			currentScreenSizeView.setTextColor(Color.parseColor("#FF7900"));
			screenSizeText.setText(currentScreenSizeView.getText());
		}
	}

	/**
	 * Reloads the same video at the chosen level. The position steps back 2 s (62,000 to 60,000,
	 * never below 0) and is saved to both histories before loadVideo zeroes it, so m3u8Handler
	 * restores it from history. The level is saved globally so later episodes use it.
	 */
	private void switchClear(){
		updateClearSelection();
		toggleClearPanel();
		videoView.pause();
		playPosition-=2000;
		if(playPosition<0)playPosition=0;
		if(resourceType==3){
			// Online split caches belong to the old level, so they are cleared.
			cleanSplitDownload();
		}
		//更改全局设置，下一集时持续
		Log.i("test", "切换清晰度："+clearLevel);
		SharedPreferences.Editor editor=settingsPrefs.edit();
		editor.putInt("video_clear", clearLevel);
		editor.commit();
		saveHistory();
		saveItemHistory((int)playPosition);
		danmakuView.seekTo(playPosition);
		retryCount=0;
		loadVideo(videoId, videoVid, videoName, videoFrom);
		// Keeps onVideoPrepared's first-load path from treating this reload as the first.
		firstLoad=false;
		String desc = null;
		switch (clearLevel) {
		case 1:desc = "标清";
		break;
		case 2:desc = "高清";
		break;
		case 3:desc = "超清";
		break;
		default:
			break;
		}
		ToastUtil.makeText(this, "切换至" + desc, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows only the levels the source offers and sizes the list: one option 60 dp, two 100 dp,
	 * otherwise 140 dp, with the bottom margin starting at minus that height so it begins hidden.
	 * clearLevel becomes the level actually served, and the button is hidden when none is listed.
	 */
	private void updateClearOptions(){
		if(m3u8Info!=null&&m3u8Info.clears!=null){
			int count_clear=0;
			clearOption1.setVisibility(View.GONE);
			clearOption2.setVisibility(View.GONE);
			clearOption3.setVisibility(View.GONE);
			for(int clear:m3u8Info.clears){
				switch (clear) {
				case 1:clearOption1.setVisibility(View.VISIBLE);
				count_clear++;
				break;
				case 2:clearOption2.setVisibility(View.VISIBLE);
				count_clear++;
				break;
				case 3:clearOption3.setVisibility(View.VISIBLE);
				count_clear++;
				break;
				default:
					break;
				}
			}
			int height;
			RelativeLayout.LayoutParams params=(android.widget.RelativeLayout.LayoutParams) clearList.getLayoutParams();
			if(count_clear==1){
				height=(int) (60*density);
			}else if(count_clear==2){
				height=(int) (100*density);
			}else{
				height=(int) (140*density);
			}				
			params.height=height;
			params.bottomMargin=-height;
			clearList.setLayoutParams(params);
			String desc = null;
			clearLevel=m3u8Info.current_clear;
			switch (clearLevel) {
			case 1:desc = "标清";
			break;
			case 2:desc = "高清";
			break;
			case 3:desc = "超清";
			break;
			default:
				break;
			}
			clearText.setText(desc);
			clearText.setVisibility(count_clear==0? View.GONE:View.VISIBLE);
			updateClearSelection();
		}
	}
	/**
	 * Colours the option matching clearLevel and copies its text to the button; an unmatched level
	 * keeps the previous selection.
	 */
	private void updateClearSelection() {
		if(currentClearView!=null){
			currentClearView.setTextColor(Color.parseColor("#FFFFFF"));
		}
		switch (clearLevel) {
		case 1:currentClearView=clearOption1;
		break;
		case 2:currentClearView=clearOption2;
		break;
		case 3:currentClearView=clearOption3;
		break;
		default:
			break;
		}
		if(currentClearView!=null){
			currentClearView.setTextColor(Color.parseColor("#FF7900"));
			clearText.setText(currentClearView.getText());
		}
	}

	/**
	 * Listens for split progress and completion broadcasts, connectivity and battery, then creates
	 * the static handlers the rest of the activity posts to.
	 */
	@SuppressLint("HandlerLeak")
	private void registerReceivers() {

		connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.dongman.split.update");
		filter.addAction("com.dongman.split.completed");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);//获取电量

		connectivityReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				if(action.equals("com.dongman.split.update")
						&&m3u8Info!=null&&!m3u8Info.isLastSplit()){
					// Progress is recorded only while a later split exists.
					splitDownloadPercent=intent.getIntExtra("percent", 0);
					Log.i("test", "下一分片缓冲："+splitDownloadPercent+"%");  
				}else if(action.equals("com.dongman.split.completed")){
					splitCompleted=true;
					if(m3u8Info!=null&&m3u8Info.split_cached!=null){
						// Marks the split named by downloadingSplitIndex, so it relies on that
						// field still naming the split being cached.
						m3u8Info.split_cached[downloadingSplitIndex]=true;
					}
				}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
					// Network warnings apply only to online playback.
					if(resourceType==3){
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();   
						if(info != null && info.getState() == NetworkInfo.State.CONNECTED && info.isAvailable()) {  
							if(info.getType() != ConnectivityManager.TYPE_WIFI) {  
								ToastUtil.makeText(MediaPlayerActivity.this, "主淫，当前网络为移动网络，注意流量哦(∩_∩)", Toast.LENGTH_SHORT).show();
							}  
						} else {  
							ToastUtil.makeText(MediaPlayerActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						}  
					}
				}else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){//获取电量
					int rawlevel = intent.getIntExtra("level", -1);
					int scale = intent.getIntExtra("scale", -1);
					int level = -1;
					// Converts to percent: 45 of 50 gives 90, shown with the 75 icon; missing
					// extras leave -1 and the lowest icon.
					if (rawlevel >= 0 && scale > 0) {
						level = (rawlevel * 100) / scale;
					}
					if (level > 95) {
						batteryImage.setImageResource(R.drawable.battery_100);
					} else if (level > 65) {
						batteryImage.setImageResource(R.drawable.battery_75);
					} else if (level > 40) {
						batteryImage.setImageResource(R.drawable.battery_50);
					} else if (level > 25) {
						batteryImage.setImageResource(R.drawable.battery_25);
					} else if (level > 10) {
						batteryImage.setImageResource(R.drawable.battery_4);
					} else {
						batteryImage.setImageResource(R.drawable.bg_battery);
					}
				}
			}   
		};
		registerReceiver(connectivityReceiver,filter);

		//面板显示和隐藏
		controlsHideHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Callers remove pending messages before posting, so only one hide timer is
				// active.
				controllersLayout.setVisibility(View.GONE);
			} 
		};

		/**
		 * 隐藏解锁按钮
		 */
		lockHideHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				unlockButton.setVisibility(View.GONE);
			}
		};

		// Posts itself again every second, so one message starts a loop; onPause removes it and
		// onResume starts it again.
		clockHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				updateProgressTimer();

				clockHandler.sendEmptyMessageDelayed(0, 1000);
			}
		};

		// Receives the series from SeriesInfoTask when the intent carried only its id.
		seriesHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				series = (Cartoon) msg.obj;
				if (series != null){

					chooseEpisodeButton.setVisibility(series!=null&&series.getEpisode().size() >= 2 ? View.VISIBLE:View.GONE);
					setupEpisodeList();
				}
			}
		};

		m3u8Handler=new Handler(){

			@Override
			public void handleMessage(android.os.Message msg) {
				// loadVideo and loadLocalVideo set playPosition to 0, so the play history record
				// for this series and video normally supplies it; on the first load only, the
				// per-item record is the fallback.
				if(playPosition==0){
					//获取历史记录
					PlayHistory history= historyDao.getById(seriesId,videoId);
					playPosition=history==null?0:history.getPosition();
				}

				if(firstLoad&&playPosition==0){
					SeriesPosition item_history=itemHistoryDao.getById(videoId);
					if(item_history!=null&&item_history.getPosition()>0){
						playPosition=item_history.getPosition();
					}
				}
				//输出上次播放记录
				Log.i("test", "上一次历史记录："+playPosition);
				m3u8Info=(VideoSource) msg.getData().getSerializable("m3u8");

				if(M3u8Utils.check(m3u8Info)){
					// If the user picked a source by name and this fetch served another, reload
					// with the matching source id and stop; if that name is not offered, continue
					// with what was fetched.
					if(currentFromName!=null&&m3u8Info.from_websites!=null
							&&!currentFromName.equals(m3u8Info.current_from)){
						String redrect_id=null;
						for(int i=0;i<m3u8Info.from_websites.length;i++){
							if(currentFromName.equals(m3u8Info.from_websites[i])){
								redrect_id=m3u8Info.from_ids[i];
								break;
							}
						}
						if(redrect_id!=null){
							loadVideo(redrect_id, null, videoName, 0);
							return;
						}
					}

					resourceUrl=m3u8Info.resource_url;
					// total_seconds becomes milliseconds; onVideoPrepared takes the player's
					// duration when this is 0.
					videoDuration=(int) (m3u8Info.total_seconds*1000);
					Log.i("test", "获取m3u8,片段数:"+m3u8Info.split_num+"/时长："+m3u8Info.total_seconds);
					if(resourceType==3){
						updateClearOptions();
					}
					// Chooses the split containing playPosition and starts at its offset.
					m3u8Info.switchSplitIndexByPostion(playPosition);
					setVideoUrl(m3u8Info.getCurrentUrl(true),m3u8Info.split_offset);	
					buildFromList();//来源菜单			
				}else{
					// An invalid result makes online playback try the next source; a downloaded
					// video only reports failure.
					if(resourceType==3){
						switchSource();
						m3u8Info=null;
					}else{
						ToastUtil.makeText(MediaPlayerActivity.this, "视频播放失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}

		};//end of m3u8Handler

	}	

	/**
	 * Posts a failure report while data is connected: ids, source name, the message suffixed like
	 * "_Name_3_2" for episode 3 at level 2, OS release, brand and model, carrier name, the number
	 * SimInfoUtil returns and the app version.
	 */
	private void reportError(final String message){
		Handler handler=new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(NetworkUtil.dataConnected(MediaPlayerActivity.this)){
					HashMap<String, String> map_params=new HashMap<String, String>();
					map_params.put("series_id", seriesId);
					map_params.put("video_id", videoId);
					String from=SiteMapping.FROM_NAMES[videoFrom];
					map_params.put("video_from", from);
					String series_info;
					if(series!=null){
						series_info = "_"+series.getName()+"_"+(currentEpisodeIndex+1)+"_"+clearLevel;
					}else{
						series_info ="_null"+"_"+(currentEpisodeIndex+1)+"_"+clearLevel;
					}
					String msg=message+series_info;
					map_params.put("message", msg);
					SimInfoUtil siminfo=new SimInfoUtil(MediaPlayerActivity.this);
					map_params.put("systerm_version", Build.VERSION.RELEASE);     //获取设备的操作系统的版本
					map_params.put("phone_type", Build.BRAND+"--"+Build.MODEL);  //获取设备的品牌和具体型号
					String providerName=siminfo.getProvidersName();
					map_params.put("providerName", providerName);
					String phone_number=siminfo.getNativePhoneNumber();  //获取设备的电话号码 
					map_params.put("phone_number", phone_number);

					String current_version="";
					try {
						PackageInfo info = getPackageManager().getPackageInfo("com.torbero.kandongman", 0);
						current_version=info.versionName;
					} catch (PackageManager.NameNotFoundException e) {  
						e.printStackTrace();  
					}
					map_params.put("app_version", "Android "+current_version);
					NetworkUtil.post(AppConstants2.REPORT_ERROR_API_URL, map_params);
					Log.i("test", "reportError："+msg);
				}
			}
		});
	}


	/**
	 * Sets up from the launching intent. A VIEW action means a file URL, decoded and played
	 * directly with resourceType 1 and no VideoSource. Otherwise ids, series and type come from
	 * extras: a missing series is fetched in the background, type 2 plays a downloaded video when
	 * its log file exists, and the rest loads online.
	 */
	private void initFromIntent() {
		firstLoad=true;
		startTime=System.currentTimeMillis();
		Log.i("start", "-------"+startTime+"------");
		playState=2;
		showLoading();
		Intent intent = getIntent();
		//如果是android.intent.action.VIEW协议转换URL
		if("android.intent.action.VIEW".equals(intent.getAction())){
			resourceType=1;
			String path_local=intent.getDataString();
			try {
				// If decoding fails, the raw string is used.
				path_local = URLDecoder.decode(path_local, "UTF-8");   //获取解码URL
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			videoName= Md5Util.getFileNameFromUrl(path_local); 
			setVideoUrl(path_local,0);
		}else{
			videoFrom = intent.getIntExtra("from",0);  
			resourceType=intent.getIntExtra("resource_type", 0);
			videoId=intent.getStringExtra("id");
			videoVid=intent.getStringExtra("vid");
			videoName=intent.getStringExtra("vname");
			series = (Cartoon) intent.getSerializableExtra("series");
			seriesId= intent.getStringExtra("seriesId");
			if(series==null){
				if(seriesId!=null){
					SeriesInfoTask task=new SeriesInfoTask(this,seriesHandler ,seriesId);
					task.execute(new String[0]);
				}
			}else{
				seriesId=series.getVideo_id();
				chooseEpisodeButton.setVisibility(series!=null&&series.getEpisode().size()>= 2?View.VISIBLE:View.GONE);
				setupEpisodeList();
			}
			if(resourceType==2){//本地视频
				if(FileUtil.isLogFileExisted(videoId)){
					loadLocalVideo(videoId,videoName);
				}else{
					ToastUtil.makeText(this, "视频播放失败\n可能由于下载失败，请尝试重新下载", Toast.LENGTH_SHORT).show();
				}
			}else{
				if(videoFrom>0){//添加来源统计
					Log.i("test", "视频来自："+SiteMapping.FROM_NAMES[videoFrom]+",vid="+videoVid);
				}
				boolean dataConnected=checkNetwork();
				// Without data the method returns here with playState 5, so the controls auto-hide
				// is not scheduled.
				if(!dataConnected){
					return;
				}
				loadVideo(videoId, videoVid, videoName, videoFrom);
			}
			reportPlayEvent();
		}		
		controlsHideHandler.sendEmptyMessageDelayed(0,CONTROLS_HIDE_DELAY);
	}

	/**
	 * 加载m3u8格式的本地视频
	 * @param video_id
	 * @param name
	 */
	private void loadLocalVideo(String video_id,String name) {
		// Plays a downloaded video through ApiVideoUrlLoader, which is given m3u8Handler. The
		// previous video's cache files are deleted first, and position and duration restart at 0.
		blackSwitchFrame.setVisibility(View.VISIBLE);
		
		seekBar.setProgress(0);
		videoDuration=0;
		if(videoId!=null){
			FileUtil.deleteCacheFiles(videoId);
		}
		videoId=video_id;
		videoName=name;
		playPosition=0;
		resourceType=2;
		videoTitleText.setText(videoName);
		showLoading();
		playState=2;

		VideoUrlLoader factory=new ApiVideoUrlLoader();
		factory.getVideoM3u8(videoId,m3u8Handler);	

	}

	/**
	 * Starts playback of an episode or source id. A fully downloaded video goes to loadLocalVideo;
	 * otherwise the previous video's cache is deleted, ids are replaced and, with data connected,
	 * a fetcher requests the source at clearLevel and reports to m3u8Handler. Without data,
	 * playState becomes 5 and nothing is requested.
	 */
	private void loadVideo(String video_id,String video_vid,String name,int from){
		Log.i("test", "loadVideo_http:"+video_id);
        blackSwitchFrame.setVisibility(View.VISIBLE);
		seekBar.setProgress(0);
		// Stops a prefetch that belongs to the previous video.
		if(splitDownloading){
			stopSplitDownload();
		}

		videoDuration = 0;
		playPosition=0;
		if(FileUtil.isDownloadCompleted(video_id)){
			loadLocalVideo(video_id,name);
		}else{
			if(videoId!=null){
				//清理上一次播放的文件
				FileUtil.deleteCacheFiles(videoId);
			}
			videoId=video_id;
			videoVid=video_vid;
			videoName=name;
			videoFrom=from;
			videoTitleText.setText(videoName);	
			boolean dataConnected = checkNetwork();
			if(dataConnected){
				DownloadItem downloadVideo=DongManApplication.downloadDb.getById(videoId);
				// A download record fixes the clear level to the downloaded one.
				if(downloadVideo!=null){
					clearLevel=downloadVideo.getClear();
				}
				showLoading();
				playState=2;
				splitCompleted=false;
				// One channel name selects M3u8Fetcher; other builds reuse a single
				// WebM3u8Fetcher.
				boolean get_from_service = "GooglePlay".equals(DongManApplication.channelName);
				if(get_from_service){
					M3u8Fetcher factory=new M3u8Fetcher();
					factory.getVideoM3u8(video_id, seriesId, clearLevel,1,m3u8Handler);  //获取资源地址 m3u8
				}else{
					if(m3u8Factory==null){
						m3u8Factory=new WebM3u8Fetcher(this);
					}
					m3u8Factory.getVideoM3u8(video_id, seriesId, clearLevel,1,m3u8Handler);  //获取资源地址 m3u8
					Log.i("test", "M3u8Factory_api_js");
				}

				// resourceType becomes 3 only when a request was made.
				resourceType=3;
			}			
		}
	}


	/**
	 * save play history
	 */
	private void saveHistory(){
		// Writes the series-level history that m3u8Handler reads to resume; skipped for files
		// opened without ids. Multi-episode names get the 1-based episode number appended.
		if(seriesId!=null&&videoId!=null){
			PlayHistory history=new PlayHistory();
			history.setId(videoId);
			history.setVid(videoVid);
			history.setSeriesId(seriesId);
			String name=videoName;
			if(series!=null&&series.getName()!=null){
				if(series.getEpisode().size()>1){
					name=series.getName()+" "+"第"+(currentEpisodeIndex+1)+"集";
				}else{
					name=series.getName();
				}
			}
			history.setVname(name);
			history.setResource_type(resourceType);
			history.setVfrom(videoFrom);
			history.setUrl(resourceUrl); 
			history.setPosition((int)playPosition);
			history.setPlaytime(System.currentTimeMillis());
			history.setHistory_index((currentEpisodeIndex+1)+"");
			historyDao.updateOrInsert(history);	
			Log.i("test", "保存历史记录："+Md5Util.getTimeFormat(playPosition,false));

		}
	}

	/**
	 * save play history by item
	 * @param position
	 */

	private void saveItemHistory(int position){
		// Stores a position for this one video in the item history, which m3u8Handler reads on the
		// first load when the series history has none.
		if(seriesId!=null&&videoId!=null){
			SeriesPosition itemHistory=new SeriesPosition();
			itemHistory.setId(videoId);                //video_id
			itemHistory.setSeries_id(seriesId);
			itemHistory.setPosition(position);
			itemHistoryDao.updateOrInsert(itemHistory);
		}
	}

	/**
	 * Walks forward from currentEpisodeIndex, skipping episodes whose isCanPlay is false; offset
	 * counts the steps so the old grid cell can be cleared. E.g. from 2 with 3 unplayable and 4
	 * playable, the index becomes 4 and offset 2. Running past the end finishes the activity;
	 * being on the last episode only shows a message.
	 */
	private void playNextEpisode(){
		if(series!=null){
			retryCount=0;
			Episode2 episode=null;
			int offset=0;
			if(currentEpisodeIndex+1<series.getEpisode().size()){
				while(episode==null||!episode.isCanPlay()){
					currentEpisodeIndex++;
					offset++;
					if(currentEpisodeIndex<series.getEpisode().size()){
						episode=series.getEpisode().get(currentEpisodeIndex);
					}else{
						break;
					}					    
				}
				if(episode!=null&&episode.isCanPlay()){
					if(danmuVisible){
						danmuToggleImage.setImageResource(R.drawable.play_danmu_close);
						danmakuView.hide();
						danmuVisible=false;					
					}
					new Handler().postDelayed(new Runnable() { 
						@Override
						public void run() {
							danmakuView.release();    //释放弹幕的资源
						}
					}, 500);
					if(!controllersLayout.isShown()){
						ToastUtil.makeText(this, "下一集："+episode.getVname(), Toast.LENGTH_SHORT).show();
					}

					reportPlayEvent();
					playState=2;
					videoView.pause();
					currentEpisodeId=(currentEpisodeIndex+1)+"";

					//下一集播放之前去加载弹幕数据
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Reads currentEpisodeIndex when the timer fires, 500 ms later.
							loadDanmuData(seriesId, (currentEpisodeIndex+1)+"");							
						}
					}, 500);  
					loadVideo(episode.getId(),episode.getVid(),episode.getVname(), episode.getVfrom());
					if(episodePanelVisible){//点亮
						View item_current;
						// getChildAt counts from the first visible cell, so the episode index is
						// shifted by getFirstVisiblePosition.
						int firstAt = episodeGrid.getFirstVisiblePosition();
						item_current=episodeGrid.getChildAt(currentEpisodeIndex-firstAt);
						if(item_current!=null){
							item_current.setBackgroundColor(selectedBackgroundColor);		
						}
						View item_pre=episodeGrid.getChildAt(currentEpisodeIndex-offset-firstAt);
						if(item_pre!=null){
							item_pre.setBackgroundColor(normalBackgroundColor);
						}	
						episodePanelVisible=false;
						toggleEpisodePanel();
					}
					return;
				}

				ToastUtil.makeText(this, "播放结束。", Toast.LENGTH_SHORT).show();
				videoView.stopPlayback();
				reportExit();
				finish();
				return;
			}
			ToastUtil.makeText(this, "已经是最后一集了。", Toast.LENGTH_SHORT).show();
		}else{

			ToastUtil.makeText(this, "没有找到可播的集。", Toast.LENGTH_SHORT).show();
			videoView.stopPlayback();
			reportExit();
			finish();
		}
	}

	/**
	 * Walks backward skipping unplayable episodes, stopping at index 0. offset is negative, and if
	 * nothing playable is found subtracting it restores the index: from 3 with 2, 1 and 0
	 * unplayable it reaches 0 with offset -3 and returns to 3.
	 */
	private void playPrevEpisode(){
		if(series!=null){
			retryCount=0;
			Episode2 episode=null;
			int offset=0;
			if( currentEpisodeIndex>0) {
				while (episode==null||!episode.isCanPlay()){
					currentEpisodeIndex--;
					offset--;
					episode = series.getEpisode().get(currentEpisodeIndex);
					if(currentEpisodeIndex<=0)
					break;
				}
			}else{
				ToastUtil.makeText(this, "已经是第一集了。", Toast.LENGTH_SHORT).show();
				return;
			}
			if(episode!=null&&episode.isCanPlay()){
				ToastUtil.makeText(this, "上一集："+episode.getVname(), Toast.LENGTH_SHORT).show();
				reportPlayEvent();
				playState=2;
				videoView.pause();
				danmakuView.pause();
				currentEpisodeId=(currentEpisodeIndex+1)+"";
				// Captured as a final string so the delayed danmaku load uses this episode even if
				// the index changes.
				final String prevEpisodeNo=currentEpisodeId;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						danmakuView.release();
						loadDanmuData(seriesId, prevEpisodeNo);
					}
				}, 500);
				loadVideo(episode.getId(),episode.getVid(),episode.getVname(),episode.getVfrom());
				if(episodePanelVisible){//点亮
					View item_current;
					int firstAt = episodeGrid.getFirstVisiblePosition();
					item_current=episodeGrid.getChildAt(currentEpisodeIndex-firstAt);
					if(item_current!=null){
						item_current.setBackgroundColor(selectedBackgroundColor);	
					}
					View item_pre=episodeGrid.getChildAt(currentEpisodeIndex-offset-firstAt);
					if(item_pre!=null){
						item_pre.setBackgroundColor(normalBackgroundColor);
					}	
					episodePanelVisible=false;
					toggleEpisodePanel();
				}
			}else{
				currentEpisodeIndex-=offset;
				ToastUtil.makeText(this, "没有找到可播的集。", Toast.LENGTH_SHORT).show();
			}
		}else{
			ToastUtil.makeText(this, "没有找到可播的集。", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * 判断网络连接是否正常
	 * @return
	 */

	private boolean checkNetwork() {
		// Shows the no-network message and marks playback failed when no data connection exists.
		boolean dataConnected=NetworkUtil.dataConnected(this);
		if(!dataConnected){
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			playState=5;
		}
		return dataConnected;
	}

	/**
	 * 发送弹幕
	 * @param text
	 */

	public void sendText(String text) {
		// Posts a danmaku for the current episode at playPosition in whole seconds (95,400 ms
		// sends 95); callers ensure a user is logged in. On a JSON reply it hides the input,
		// resumes video and danmaku, adds the text locally 100 ms after the danmaku timer's time
		// and shows the server's msg; a parse error shows a retry message.
		if(!NetworkUtil.dataConnected(this)){
			ToastUtil.makeText(MediaPlayerActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}else{
			String url=AppConstants2.COMMIT_DANMU_API_URL;
			RequestParams re = new RequestParams();
			re.put("video", seriesId);
			re.put("ep", currentEpisodeId);
			re.put("content", text);
			re.put("video_time", (playPosition/1000)+"");
			re.put("from_uid", DongManApplication.currentUser.getUid());
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, re, new  TextResponseHandler() {
				@Override
				public void onSuccess(String arg1) {
					super.onSuccess(arg1);
					try {
						JSONObject json = new JSONObject(arg1);
						if (json != null && !"".equals(json)){
							hideKeyboard();  //隐藏键盘
							danmuTopLayout.setVisibility(View.GONE); //隐藏弹幕输入栏
							playButton.setImageResource(R.drawable.mov_icon_pause);
							danmakuView.seekTo(playPosition);
							videoView.start();
							BaseDanmaku danmaku = DanmakuFactory.createDanmaku(1, danmakuView.getWidth());
							if(text==null){
								danmaku.text = "哈哈"; 
							}else{
								danmaku.text = text;
							}
							danmaku.priority = 5;
							danmaku.flags =1;
							danmaku.time = danmakuParser.getTimer()
									.currentMillis + 100;
							// Size follows display density: 2.0 gives 25 × 1.4 = 35.
							danmaku.textSize = 25 * (danmakuParser
									.getDisplayer().getDensity() - 0.6f);
							danmaku.textColor = Color.WHITE;
							danmaku.borderColor = getResources().getColor(R.color.danmu_outliner);		
							danmakuView.addDanmaku(danmaku);			
							playState=2;
							showLoading();
							ToastUtil.makeText(MediaPlayerActivity.this,json.getString("msg"), Toast.LENGTH_LONG).show();
						} else {
							ToastUtil.makeText(MediaPlayerActivity.this,"网络异常,请稍后重新提交!!",Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						ToastUtil.makeText(MediaPlayerActivity.this,"网络异常,请稍后重新提交!!",Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * 隐藏软键盘
	 */

	public void hideKeyboard() {
		// Hides the keyboard from the focused view when one exists.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 暂停播放。
	 */
	private void pausePlayback(){
		// Pauses video and danmaku and sets playState 3, which onResume checks to restore the
		// paused state.
		playButton.setImageResource(R.drawable.mov_icon_play);
		videoView.pause();
		danmakuView.pause();
		playState=3;
		hideLoading();

	}

	/**
	 * Seeks to a whole-video position. Without splits it seeks the player directly. With splits,
	 * switchSplitIndexByPostion sets current_index and split_offset: with no URL yet the split is
	 * loaded, a different split loads its URL and the seek to split_offset happens in
	 * onVideoPrepared, and the same split seeks in place.
	 */
	private void seekToPosition(long progress){
		if(m3u8Info==null){
			videoView.seekTo((int) progress);
			danmakuView.seekTo(progress);
		}else{
			showLoading();
			boolean isSwitch=m3u8Info.switchSplitIndexByPostion(progress);
			if(currentVideoUrl==null){
				setVideoUrl(m3u8Info.getCurrentUrl(true),m3u8Info.split_offset);
			}else if(isSwitch){//跳到另外一个分片
				if(splitDownloading){
					stopSplitDownload();
				}
				Log.i("test", splitCompleted+","+downloadingSplitIndex+","+m3u8Info.current_index);			
				if(!splitCompleted && downloadingSplitIndex == m3u8Info.current_index){
					Log.i("test", "当前分片正在缓冲，放弃掉本地文件。");
				}
				setVideoUrl(m3u8Info.getCurrentUrl(true),m3u8Info.split_offset);
				Log.i("test", "跳转分片"+m3u8Info.current_index);
				danmakuView.seekTo(progress);
			}else{
				Log.i("test", "拖动位置："+Md5Util.getTimeFormat(progress,false)+",当前分片"+m3u8Info.current_index+",跳过距离seek="+Md5Util.getTimeFormat(m3u8Info.split_offset, false));
				Log.i("test", "是否在播放状态："+videoView.isPlaying());
				
				videoView.seekTo((int) m3u8Info.split_offset);
				danmakuView.seekTo(progress);
			}
			// Keeps playing after the seek if playback was on.
			if(playState==2){
				videoView.start();
				playButton.setImageResource(R.drawable.mov_icon_pause);
			}		
		}
	}

	/**
	 * Advances to the next split and loads it from its start; past the last one it clamps and
	 * loads nothing. Any prefetch is stopped, and a completed one is cleared so the next cycle can
	 * prefetch again.
	 */
	private void playNextSplit() {
		if(m3u8Info!=null){
			showLoading();
			m3u8Info.current_index++;
			if(m3u8Info.current_index>=m3u8Info.split_num){
				m3u8Info.current_index=(m3u8Info.split_num-1);			
			}else{
				if(splitDownloading){
					stopSplitDownload();
					splitDownloading=false;
				}
				setVideoUrl(m3u8Info.getCurrentUrl(true),0);
				if(playState==2){
					videoView.start();
					playButton.setImageResource(R.drawable.mov_icon_pause);
				}

				if(splitCompleted){
					splitCompleted=false;
					splitDownloading=false;
				}
			}
		}
	}

	/**
	 * Loads a URL with an in-split start offset. The seek bar stays disabled until onVideoPrepared
	 * enables it. Null, empty or literal "null" URLs count as failures: an error is reported and
	 * the recommendation panel shown with the controls kept visible.
	 */
	private void setVideoUrl(String video_url,long seek_split_position) {
		currentVideoUrl=video_url;
		seekSplitPosition=seek_split_position;
		seekBar.setEnabled(false);
		if(video_url!=null && !video_url.equals("") && !video_url.equalsIgnoreCase("null")){
			Log.i("test", "加载视频:"+video_url);
			showLoading();
			// A .flv URL switches to the Vitamio view before the path is set.
			if(video_url.contains(".flv")){
				switchDecoder(true);
			}
			try {
				videoView.setVideoPath(video_url);
			} catch (Exception e1) {
				e1.printStackTrace();
			}catch (StackOverflowError e){
				e.printStackTrace();
			}
		}else{		
			ToastUtil.makeText(this, getResources().getString(R.string.load_uri_error), Toast.LENGTH_LONG).show();
			reportError("播放地址为空");
			if(recommendGrid==null){
				initRecommendPanel();
			}
			recommendFrame.setVisibility(View.VISIBLE);
			recommendRetryView.setVisibility(View.GONE);
			hideLoading();
			controlsHideHandler.removeMessages(0);	
		}		 
	}

	/**
	 * 播放出错自动重试
	 * @param seek_offset
	 * @param error_type
	 */
	private void handlePlaybackError(int seek_offset,int error_type){
		// Retries after an error. Two fatal errors with the platform view switch to Vitamio and
		// retry; with Vitamio, playback stops and online videos try the next source while
		// downloaded ones are reported. Otherwise the same URL reloads at the split offset for
		// playPosition plus seek_offset, so the first fatal error and each stall retry restart
		// from the current point.
		errorCount++;
		if(error_type==1){
			fatalErrorCount++;
		}
		if(fatalErrorCount>=2){
			if(videoView instanceof MyVideoView_Android){  //切换软解码  
				errorCount=0;
				fatalErrorCount=0;
				// Counters reset, then the code below reloads the same URL in the new view.
				switchDecoder(true);
			}else{
				videoView.pause();
				danmakuView.pause();
				hideLoading();
				stopSplitDownload();
				playState=5;
				playButton.setImageResource(R.drawable.mov_icon_play);
				if(resourceType==3){//切换播放源
					switchSource();
					return;
				}else if(resourceType==2){
					reportError("本地播放失败");
					StatService.onEvent(this, "count_of_fail_play_local", "本地视频播放失败",1);
					ToastUtil.makeText(MediaPlayerActivity.this, "视频播放失败\n可能由于下载失败，请尝试重新下载", Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		//是否分段
		int seek=0;
		if(m3u8Info!=null){
			m3u8Info.switchSplitIndexByPostion(playPosition);			
			seek=(int) m3u8Info.split_offset+seek_offset;
		}
		setVideoUrl(currentVideoUrl,seek);
	}


	/**
	 * 触发下一个分片缓冲
	 */
	private void downloadNextSplit(){
		// Prefetches split current_index+1 unless the current one is last. A split already flagged
		// or found complete in the cache only sets the flags to 100%; otherwise DownloadService
		// starts with taskType 1, the ids and that split's URL. Needs m3u8Info non-null, which
		// updateProgressTimer checks.
		if(!m3u8Info.isLastSplit()){//下载下一个分片
			splitDownloading=true;
			splitDownloadPercent=0;
			downloadingSplitIndex=(m3u8Info.current_index+1);
			String split_name=downloadingSplitIndex+AppConstants.VIDEO_EXTENSION;

			//检测本地
			boolean isCompleted=m3u8Info.split_cached[downloadingSplitIndex];
			if(!isCompleted){
				isCompleted=FileUtil.isCacheCompleted(videoId, split_name);
			}
			if(isCompleted){
				m3u8Info.split_cached[downloadingSplitIndex]=true;  
				splitCompleted=true;
				splitDownloadPercent=100;
				Log.i("test","本地分片已存在，不用缓冲"); 
			}else{
				//缓冲事件
				Intent intent=new Intent(this,DownloadService.class);
				intent.putExtra("id", videoId);
				intent.putExtra("vid", videoVid);
				intent.putExtra("seriesId", seriesId);
				intent.putExtra("taskType", 1);
				intent.putExtra("video_from",videoFrom);
				intent.putExtra("vname",videoName);
				intent.putExtra("download_url",m3u8Info.urls[downloadingSplitIndex]);
				intent.putExtra("split_index", downloadingSplitIndex);
				startService(intent); 
				Log.i("test", "开始缓冲分片"+downloadingSplitIndex); 
			}
		}		
	}

	/**
	 * Broadcasts a pause for this video's split download; id and vid identify the task.
	 */
	private void stopSplitDownload() {

		Intent intent=new Intent("com.dongman.split.pause");
		//用于分片下载判断主键的参数
		intent.putExtra("id", videoId);
		intent.putExtra("vid", videoVid);
		Log.i("test", "停止分片下载");
		sendBroadcast(intent);
		splitDownloading=false;
	}

	/**
	 * Same broadcast with the clean action, used when switching clear levels.
	 */
	private void cleanSplitDownload() {
		Intent intent=new Intent("com.dongman.split.clean");
		intent.putExtra("id", videoId);
		intent.putExtra("vid", videoVid);
		Log.i("test", "停止并清理分片下载");
		sendBroadcast(intent);
		splitDownloading=false;
	}

	/**
	 * Runs every second from clockHandler: updates the clock, sets playPosition to the split start
	 * plus the player position, counts stalls and retries after 10, moves the seek bar unless the
	 * user is dragging, then for online sources updates the buffer mark and starts or stops
	 * prefetching.
	 */
	private void updateProgressTimer(){
		clockText.setText(timeFormat.format(new Date()));
		int split_position=0;
		if(m3u8Info!=null){
			split_position=m3u8Info.getCurrentSplitPosition();
		}
		if(videoView!=null&&videoView.isPlaying()){
			if(videoView instanceof MyVideoView_Android){
				playPosition=((MyVideoView_Android)videoView).getCurrentPosition();
			}else if(videoView instanceof MyVideoView_Vitamio){
				playPosition=((MyVideoView_Vitamio)videoView).getCurrentPosition();
			}
			if(m3u8Info!=null){
				playPosition=split_position+playPosition;
			}
			// About 10 s without progress triggers a type 0 retry, which does not count as fatal.
			if(lastPlayPosition==playPosition){			
				stuckCount++;
				Log.i("test","卡住了啊。。。。"+stuckCount);
				showLoading();
				if(stuckCount>=10){
					stuckCount=0;
					handlePlaybackError(0,0);
					if(errorCount>2){
						return;
					}
				}
			}else{
				// Progress was seen, so errors clear and the spinner hides.
				errorCount=0;
				hideLoading();	
				if(!userSeeking && videoDuration>0){
					seekBar.setProgress((int) playPosition);
				}
			}
			lastPlayPosition=playPosition;
		}

		if(resourceType==3 && m3u8Info!=null ){
			int current_buffer_percent;
			if(m3u8Info.is_current_split_local){//本地存储
				current_buffer_percent=100;
				splitCompleted=true;
			}else{
				current_buffer_percent=videoView.getBufferPercentage();
			}
			int buffer_position;
			if(current_buffer_percent==100 && !m3u8Info.isLastSplit()){
				if(splitDownloadPercent<100){
					// While the next split caches, the mark is the end of the current split plus
					// that percent of the next one. From a start of 600,000 with a current length
					// of 300,000 and a 300 s next split at 40%: 600,000 + 300,000 + 40 × 300 × 10
					// = 1,020,000.
					buffer_position=(int) (m3u8Info.getCurrentMilliSecond()+split_position+splitDownloadPercent*m3u8Info.seconds[m3u8Info.current_index+1]*10.0f );
				}else{		
					//找到下一个未缓冲的分片
					int index_cached=m3u8Info.current_index+1;
					// With the next split done, every consecutive cached split is skipped and the
					// mark goes to the start of the first uncached one.
					while(index_cached<m3u8Info.split_num && m3u8Info.split_cached[index_cached]){
						index_cached++;
					}				
					buffer_position=m3u8Info.getSplitPosition(index_cached);
				}
			}else{
				// Current split partly buffered: its start plus that fraction of its length, so
				// 50% of 300,000 from 600,000 gives 750,000.
				buffer_position=(int) (split_position+current_buffer_percent*1.0/100*m3u8Info.getCurrentMilliSecond());
			}
			// Prefetching starts only once the current split is fully buffered.
			if(!splitDownloading&&current_buffer_percent==100&&!m3u8Info.isLastSplit()){
				downloadNextSplit();
			}
			// A current split whose buffer drops below 100% stops the prefetch.
			if(splitDownloading && current_buffer_percent<100){
				stopSplitDownload();
			}
			if(videoDuration>0){
				seekBar.setSecondaryProgress(buffer_position);
			}
		}
	}

	/**
	 * Tracks the start and end of touches that reach the activity: on finger-up a changed seek bar
	 * means a horizontal drag, so it seeks; every event is then passed to gestureDetector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			userSeeking = true;
			controlsWereHidden = !controllersLayout.isShown();
			seekStartProgress=seekBar.getProgress();  //滑动时进度条进度
		}else if(event.getAction() == MotionEvent.ACTION_UP) {
			userSeeking = false;		
			scrollDirection='0';			
			touchSide='0';
			if(videoDuration>0){
				int position = seekBar.getProgress();
				if(seekStartProgress!=position){
					seekToPosition(position);
					if(playState==2){
						videoView.start();
						playButton.setImageResource(R.drawable.mov_icon_pause);
					}
				}
			}
			scrollingProgressLayout.setVisibility(View.INVISIBLE);
			processFrame.setVisibility(View.GONE);
			if(controllersLayout.isShown()){
				controlsHideHandler.removeMessages(0);
				controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Milliseconds of seek per pixel, rising with length: over 6,000,000 ms 300, over 4,000,000
	 * 240, over 2,000,000 180, over 1,000,000 120, else 80.
	 */
	private int getSeekStep(long video_length){
		int step=80;
		if(video_length>6000000){
			step=300;
		}else if(video_length>4000000){
			step=240;
		}else if(video_length>2000000){
			step=180;
		}else if(video_length>1000000){
			step=120;
		}
		return step;
	}

	/**
	 * Accumulates fractional volume steps until more than one index has built up. With max 15 from
	 * volume 7 and +0.05 per event: 0.75 pending shows (0.75+7)×100/15 = 51%; the next event makes
	 * 1.5, so volume becomes 8 and the pending amount resets.
	 */
	private void adjustVolume(float percent) {
		startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		pendingVolumeDelta += maxVolume * percent;
		int current_progress=(int)((pendingVolumeDelta+startVolume)*100/maxVolume);
		if(current_progress>100){
			current_progress=100;
		}else if(current_progress<0){
			current_progress=0;
		}
		volumeBrightnessText.setText("音量："+current_progress+"%");		
		if(Math.abs(pendingVolumeDelta)>1){
			int index = (int) pendingVolumeDelta + startVolume;
			if (index > maxVolume)
				index = maxVolume;
			else if (index < 0)
				index = 0;			
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
			pendingVolumeDelta=0;
		}
	}

	/**
	 * Uses the window brightness, or the system setting scaled from 0–255 when the window value is
	 * negative. The result is clamped to 0.01–1.0, so 0.5 + 0.05 shows 55%.
	 */
	private void adjustBrightness(float percent){
		startBrightness = getWindow().getAttributes().screenBrightness;		
		if (startBrightness < 0) {
			startBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
		}
		WindowManager.LayoutParams lpa_light = getWindow().getAttributes();
		lpa_light.screenBrightness = startBrightness + percent;
		if (lpa_light.screenBrightness > 1.0f)
			lpa_light.screenBrightness = 1.0f;
		else if (lpa_light.screenBrightness < 0.01f)
			lpa_light.screenBrightness = 0.01f;
		getWindow().setAttributes(lpa_light);

		volumeBrightnessText.setText("亮度："+(int)(lpa_light.screenBrightness*100)+"%");
	}


	/**
	 * Position of the active source in the list; switchSource advances it.
	 */
	private int currentFromIndex;
	private TextView currentFromView;

	/**
	 * 创建播放源菜单
	 */
	private void buildFromList() {
		// Rebuilds the source list from the parallel from_websites and from_ids arrays for online
		// sources. The entry equal to current_from is highlighted and its index kept for
		// switchSource, and the list starts invisible so fromPanelHandler can move it in.
		if(resourceType==3&&m3u8Info!=null&&m3u8Info.from_ids!=null){
			int padding_v;
			int padding_h;

			padding_v=DisplayUtil.dip2px(this, 6);
			padding_h=DisplayUtil.dip2px(this, 12);
			videoFromsLayout.setVisibility(View.INVISIBLE);
			videoFromsLayout.removeAllViews();
			for(int i=0;i<m3u8Info.from_websites.length;i++){
				TextView item=new TextView(this);
				item.setPadding(padding_h, padding_v, padding_h, padding_v);
				item.setText(m3u8Info.from_websites[i]);
				if(m3u8Info.current_from.equals(m3u8Info.from_websites[i])){
					currentFromIndex = i;
					currentFromView=item;
					item.setTextColor(selectedColor);
				}else{
					item.setTextColor(normalColor);
				}
				item.setTextSize(18);
				//来源id作为标签
				item.setTag(m3u8Info.from_ids[i]);	
				item.setOnClickListener(fromClickListener);
				videoFromsLayout.addView(item);
			}
			if(m3u8Info.current_from!=null&&!"".equals(m3u8Info.current_from)){
				videoFromText.setText(m3u8Info.current_from);
			}
			videoFromText.setVisibility(View.VISIBLE);
		}else{
			videoFromText.setVisibility(View.GONE);
		}
	}

	/**
	 * Source switches since the last manual load; switchSource gives up when it reaches the number
	 * of sources.
	 */
	private int retryCount=0;

	/**
	 * 切换至下一个播放源
	 */
	private void switchSource() {		
		// Rotates to the next source after a failure. With 3 sources, calls 1 and 2 switch (from
		// index 2 the index wraps to 0) and call 3 gives up, reports the failure and shows the
		// recommendation panel.
		retryCount++;
		if(m3u8Info==null || retryCount>=m3u8Info.from_ids.length || videoFromsLayout.getChildCount()==0){
			reportError("在线播放失败");
			StatService.onEvent(this, "count_of_fail_play", "在线视频播放失败",1);
			ToastUtil.makeText(MediaPlayerActivity.this, "视频播放失败！", Toast.LENGTH_SHORT).show();
			hideLoading();
			if(recommendGrid==null){
				initRecommendPanel();
			}
			recommendFrame.setVisibility(View.VISIBLE);
			recommendRetryView.setVisibility(View.GONE);
		}else{
			if(currentFromView!=null){
				currentFromView.setTextColor(normalColor);
			}
			currentFromIndex=(currentFromIndex+1) % (m3u8Info.from_ids.length);
			currentFromView=(TextView) videoFromsLayout.getChildAt(currentFromIndex);
			if(currentFromView!=null){
				currentFromView.setTextColor(selectedColor);	
				currentFromName=currentFromView.getText().toString();
				videoFromText.setText(currentFromView.getText());
				animateFromPanel(false);
				String id=currentFromView.getTag().toString();
				if(id!=null){
					Log.i("test", "切换来源为："+currentFromName);
					ToastUtil.makeText(this,"切换来源为："+currentFromName, Toast.LENGTH_SHORT).show();
					playState=2;
					videoView.pause();
					loadVideo(id, null, videoName, 0);
				}
			}
		}
	}
	
	private boolean screenLocked=false;

	/**
	 * Shows the spinner only for online playback whose split is not fully cached; loadingAnimating
	 * keeps a running animation from restarting.
	 */
	private void showLoading(){  
		if(resourceType==3&&!splitCompleted){
			if(loadingAnimation==null){
				loadingAnimation=new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				loadingAnimation.setDuration(1000);
				loadingAnimation.setRepeatCount(Animation.INFINITE);
				loadingAnimation.setInterpolator(new LinearInterpolator());
				loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						loadingAnimating=true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						loadingAnimating=false;
					}
				});
			}
			loadingFrame.setVisibility(View.VISIBLE);
			if(!loadingAnimating){
				loadingImage.startAnimation(loadingAnimation);
			}
		}
		
	}

	private void hideLoading(){
		if(loadingAnimation!=null){
			loadingAnimation.cancel();
		}
		loadingFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * Restarts the clock loop, clears any lock, and for a paused player (playState 3) sets
	 * playState 2 and stores the split offset of playPosition for onVideoPrepared; playback is not
	 * started here and the button shows play.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("test", "onResume");
		clockHandler.sendEmptyMessage(0);		
		if(screenLocked){
			screenLocked=false;
			controllersLayout.setVisibility(View.VISIBLE);
			lockFrame.setVisibility(View.GONE);
		}

		if(videoView != null && playState == 3){
			playState = 2;
			if(m3u8Info!=null){
				m3u8Info.switchSplitIndexByPostion(playPosition);
				seekSplitPosition=m3u8Info.split_offset;
			}
			playButton.setImageResource(R.drawable.mov_icon_play);
			controllersLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves both histories at the current position, pauses video and danmaku, and stops the clock
	 * loop and auto-hide while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("test", "MediaPlayerActivity onPause");
		saveHistory();
		saveItemHistory((int)playPosition);
		if(videoView!=null && videoView.isPlaying()){
				videoView.pause();
				danmakuView.pause();
				playState=3;
				playButton.setImageResource(R.drawable.mov_icon_play);
			
		}
		if(clockHandler!=null){
			clockHandler.removeMessages(0);
		}
		if(controlsHideHandler!=null){
			controlsHideHandler.removeMessages(0);
		}
	}

	/**
	 * Restores chat notifications if this activity disabled them, stops prefetching, unregisters
	 * the receiver and clears handler messages inside one try, so a failure there still lets the
	 * player stop and this video's cache files be deleted.
	 */
	@Override
	protected void onDestroy() {
		Log.i("test", "MediaPlayerActivity onDestroy");
		try{
			if(notificationDisabled) {
				chatOptions.setNotificationEnable(true);
				EMChatManager.getInstance().setChatOptions(chatOptions);
			}
			if(splitDownloading){
				stopSplitDownload();
			}
			if(connectivityReceiver!=null){
				unregisterReceiver(connectivityReceiver);
			}
			controlsHideHandler.removeMessages(0);
			clockHandler.removeMessages(0);
			if(seriesPanelHandler != null)
			seriesPanelHandler.removeMessages(0);
			screenSizePanelHandler.removeMessages(0);
			lockHideHandler.removeMessages(0);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(videoView!=null){
			videoView.stopPlayback();
		}
		if(historyDao!=null) historyDao.close();
		if(favoriteDao!=null) favoriteDao.close();

		if(videoId!=null){
			FileUtil.deleteCacheFiles(videoId);
		}

		super.onDestroy();
	}

	/**
	 * The guide closes first; after a failure one press exits, otherwise two presses within 2 s
	 * are needed.
	 */
	@Override
	public void onBackPressed() {
		Log.i("test", "onBackPressed");
		if(guideFrame!=null&& guideFrame.isShown()){
			guideFrame.setVisibility(View.GONE);
		}else{
			if (playState==5){
				reportExit();
				finish(); 
			}else {
				long currentTime=System.currentTimeMillis();
				if(currentTime-lastBackTime>= backPressInterval){
					ToastUtil.makeText(this, "再按一次退出视频", Toast.LENGTH_SHORT).show();
					lastBackTime=currentTime;
				}else{
					//退出
					Log.i("test", "退出了");
					reportExit();
					finish();
				}
			}
		}
	}

	/**
	 * Releases the danmaku and hides a Vitamio view before finishing; activityFinished stops a
	 * later DanmuLoadTask result from preparing the released view.
	 */
	@Override
	public void finish() {
		if(danmakuView!=null){
			danmakuView.release();
		}
		if(videoView!=null && videoView instanceof MyVideoView_Vitamio){
			((MyVideoView_Vitamio)videoView).setVisibility(View.INVISIBLE);
		}
		activityFinished=true;
		super.finish();
	}

	/**
	 * Records the time since initFromIntent in watchDuration.
	 */
	private void reportExit(){

		long currentTime=System.currentTimeMillis();
		watchDuration=(currentTime-startTime);
		if(NetworkUtil.is3G(this)){//3G网络
		}else if(NetworkUtil.isWifi(this)){//WiFi网络
		}
	}

	/**
	 * Sends a play event with the series name and, for multi-episode series, the 1-based episode
	 * number; nothing is sent without a series.
	 */
	private void reportPlayEvent(){
		String name;
		if(series!=null){
			name=videoName;
			if(series.getEpisode().size()>1){
				name=series.getName()+"------"+"第"+(currentEpisodeIndex+1)+"集";
			}
			StatService.onEvent(MediaPlayerActivity.this, "play_video", name,1);
		}

	}



	/**
	 * Grabs the nearest sync frame at the seek bar position, converting milliseconds to the
	 * microseconds getFrameAtTime expects (12,000 ms becomes 12,000,000), and saves it as a JPEG
	 * in the screenshot folder.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("unused")
	private void captureScreenshot(){
		try {
			MediaMetadataRetriever rev=new MediaMetadataRetriever();
			Uri uri=Uri.parse(currentVideoUrl);
			rev.setDataSource(this, uri);
			Bitmap bitmap=rev.getFrameAtTime(seekBar.getProgress()*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			String dir=FileUtil.getLocalDir("/DongMan/我的截图/");
			File file_img=new File(dir,"test.jpg");
			FileUtil.saveBitmapToLocal(bitmap, file_img, Bitmap.CompressFormat.JPEG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("sina",	newConfig.orientation+"");
	}

	/**
	 * Returns an empty parser when no stream arrived so prepare still works; a load exception is
	 * printed and parsing continues with whatever the loader holds.
	 */
	private BaseDanmakuParser buildDanmakuParser(InputStream stream) {
		//没有弹幕数据时使用空的解析器
		if (stream == null) {
			return new BaseDanmakuParser() {
				@Override
				protected Danmakus parse() {
					return new Danmakus();
				}
			};
		}
		DanmakuLoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TYPE_DEFAULT);
		try {
			loader.load(stream);
		} catch (LoadException e) {
			e.printStackTrace(); 
		}
		//使用弹幕加载器读取弹幕流，并解析获得具体数据 
		DefaultDanmakuParser defaultParser = new DefaultDanmakuParser();
		DataSource<?> dataSource = loader.getDataSource();
		defaultParser.load(dataSource);
		return defaultParser;
	}

	/**
	 * Requests danmaku for a series and episode number while data is connected; DanmuLoadTask
	 * prepares the result.
	 */
	public void loadDanmuData(String video_id,String episode_id) {
		danmakuView.showFPS(false);
		danmakuView.enableDanmakuDrawingCache(true);
		if(NetworkUtil.dataConnected(this)){
			String url = AppConstants2.GET_DANMU_API_URL+"&video="+video_id+"&ep="+episode_id;
			DanmuLoadTask task = new DanmuLoadTask();			
			task.execute(new String[]{url});
		}
	}

	/**
	 * Finds the danmaku surface, sets its style and loads danmaku for the starting episode. Its
	 * touch listener repeats onTouchEvent's seek handling because touches on the surface go to
	 * this listener.
	 */
	private void initDanmaku(){
		danmakuView = (DanmakuSurfaceView) findViewById(R.id.sv_danmaku);
		// 弹幕样式
		DanmakuGlobalConfig.instance.setDanmakuStyle(2, 3.0f);

		if (danmakuView != null) {
			loadDanmuData(seriesId,currentEpisodeId);//加载弹幕
			((View) danmakuView).setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						userSeeking = true;
						controlsWereHidden = !controllersLayout.isShown();
						seekStartProgress=seekBar.getProgress();  //滑动时进度条进度
					}else if(event.getAction() == MotionEvent.ACTION_UP) {
						userSeeking = false;		
						scrollDirection='0';			
						touchSide='0';
						if(videoDuration>0){
							int position = seekBar.getProgress();
							if(seekStartProgress!=position){
								seekToPosition(position);
								if(playState==2){
									videoView.start();
									playButton.setImageResource(R.drawable.mov_icon_pause);
								}
							}
						}
						scrollingProgressLayout.setVisibility(View.INVISIBLE);
						processFrame.setVisibility(View.GONE);
						if(controllersLayout.isShown()){
							controlsHideHandler.removeMessages(0);
							controlsHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_DELAY);
						}
					}
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
	}


	/**
	 * Fetches danmaku JSON with a 5 s timeout and wraps it as UTF-8 bytes; any failure returns
	 * null, which buildDanmakuParser turns into an empty parser.
	 */
	class DanmuLoadTask extends
	AsyncTask<String, Integer, InputStream> {
		@Override
		protected void onPostExecute(InputStream result) {
			super.onPostExecute(result);
			// finish releases the view, so a result arriving afterwards is ignored.
			if(!activityFinished){
				danmakuParser = buildDanmakuParser(result);
				danmakuView.setCallback(new DrawHandler.Callback() {
					@Override
					public void updateTimer(DanmakuTimer timer) {
					}

					@Override
					public void prepared() {
						// Starts drawing once the parser has prepared.
						danmakuView.start();
					}
				});
				danmakuView.prepare(danmakuParser);
			}
		}

		@Override
		protected InputStream doInBackground(String... params) {
			InputStream in_withcode=null;
			try {
				String str_json = NetworkUtil.getHttpString(params[0],null,5000);
				in_withcode=new ByteArrayInputStream(str_json.getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return in_withcode;
		}
	}

	/**
	 * Loads recommendations for the failed video with a 10 s timeout, shows the first three and
	 * pages by three on the change button.
	 */
	class RecommendLoadTask extends AsyncTask<String, Object, String> {


		@Override
		protected String doInBackground(String... url) {
			String str_json = null;
			try {
				if(NetworkUtil.dataConnected(MediaPlayerActivity.this)){
					str_json = NetworkUtil.getHttpString(AppConstants2.FAIL_RECOMMEND_API_URL+videoId, null,10000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str_json;
		}

		@Override
		protected void onPostExecute(String result) {
			String str_json = result;
			if(str_json!=null){
				try {
					JSONArray recs = new JSONArray(str_json);
					recommendList = new ArrayList<Cartoon>();
					for (int i = 0; i < recs.length(); i++) {
						JSONObject rec_item = recs.getJSONObject(i);
						Cartoon series = new Cartoon();
						series.setVideo_id(rec_item.getString("video_id"));
						series.setName(rec_item.getString("name"));
						series.setScore(rec_item.getString("score"));
						series.setCover(rec_item.getString("cover"));
						series.setCur_num(rec_item.getInt("cur_num"));
						series.setOver("1".equals(rec_item.getString("is_over")));
						series.setScore(rec_item.getString("score"));
						series.setTotal_num(rec_item.getInt("total_num"));
						recommendList.add(series);
					}
					if(recommendAdapter==null){
						recommendAdapter=new SeriesGridBlackAdapter(MediaPlayerActivity.this,(screenWidth/2-30));
					}
					// Shows at most three items, fewer when the list is shorter.
					recommendAdapter.setData(recommendList.subList(0, Math.min(3, recommendList.size())));
					recommendGrid.setAdapter(recommendAdapter);
					recommendFrame.findViewById(R.id.bt_change_rec).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							recommendPage++;
							// Wraps to page 0 when the next page would run past the list: with 6
							// items pages go 0, 1, then back to 0.
							if((recommendPage+1)*3>recommendList.size()){
								recommendPage=0;
							}
							recommendAdapter.setData(recommendList.subList(recommendPage*3, Math.min((recommendPage+1)*3, recommendList.size())));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
