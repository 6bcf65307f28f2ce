/*
 * Splash screen that shows an ad image while startup work runs, then opens either the intro pager
 * or the main screen. LoadAdTask fetches the ad JSON from the API, or from an offline copy when
 * the fetch fails. It fills adInfo and loads the image from a local cache or the network, and
 * onPostExecute shows the image. Moving on to the next screen goes only through scheduleMain,
 * which replaces splashTimer, so the latest call sets the delay: 5000 ms on the first resume,
 * adWaitMillis when there is no image, and zero for the skip button. Tapping the image opens the
 * ad's target, chosen by its type code, and cancels the timer.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbero.chat.domain.User;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.GameInfo2;
import com.torbero.entity.GroupInfo3;
import com.torbero.game.download.service.GameDownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.PreferenceUtil;
import unnamed.Md5Util;
import unnamed.DownloadManager;
import unnamed.AppConstants2;
import unnamed.UserRegisterTask;
import unnamed.FileUtil;
import unnamed.AppUtil;
import unnamed.PlayHistoryDao;
import unnamed.AdClickTask;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class WelcomeActivity extends BaseNormalActivity {
	private ImageView welcomeImage;
	private View skipButton;
	private SharedPreferences firstRunPrefs;
	private SharedPreferences settingPrefs;
	/**
	 * Filled on LoadAdTask's background thread from the ad JSON; while it is null, taps on the
	 * image do nothing but set skipClicked.
	 */
	private GroupInfo3 adInfo;
	/**
	 * Set by loadAd from the cache or the network; stays null when neither yields an image.
	 */
	private Bitmap welcomeBitmap = null;
	/**
	 * Set by any tap on the image, even with no ad, and read by onPause to pick the fade
	 * transition.
	 */
	private boolean skipClicked = false;
	/**
	 * Total wait before moving on when no image is shown; for type "-1" the time loadAd already
	 * spent is subtracted from it.
	 */
	private int adWaitMillis = 2000;
	private int splashMillis = 5000;
	private Activity activity;
	/**
	 * Applies welcomeBitmap to the view on any message, and does nothing while it is null.
	 */
	private Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (welcomeBitmap != null)
				welcomeImage.setImageBitmap(welcomeBitmap);

		}
	};
	/**
	 * Holds the one pending navigation; scheduleMain replaces it, and ad taps and onDestroy cancel
	 * it.
	 */
	private Timer splashTimer;
	/**
	 * True until this version's flag has been written; it selects WelcomeIntroActivity over
	 * MainActivity.
	 */
	private boolean showIntro;
	private boolean firstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		activity = this;
		firstRunPrefs = getSharedPreferences("preferences_is_first", MODE_PRIVATE);
		settingPrefs = getSharedPreferences("preferences_setting", MODE_PRIVATE);

		welcomeImage = (ImageView) this.findViewById(R.id.img_welcome);
		skipButton = this.findViewById(R.id.bt_skip);
		// Handles types "0" (video detail), "2" (web page), "3" (external ACTION_VIEW) and "8"
		// (game detail); each reports the click through AdClickTask and cancels the timer, and any
		// other type does nothing.
		welcomeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipClicked = true;

				if (adInfo != null && !"".equals(adInfo.getUrl())) {
					if ("0".equals(adInfo.getType())) {
						new AdClickTask(WelcomeActivity.this,adInfo.getId()).execute();
						// Only this branch finishes the splash; the others leave it under the
						// launched screen and remove the click listener, so a second tap cannot
						// launch the target again.
						if (adInfo.getUrl() != null) {
							Intent intent = new Intent();
							intent.putExtra("id", adInfo.getUrl());
							intent.putExtra("from_short_cuts", true);
							intent.setClass(WelcomeActivity.this, VideoDetailActivity.class);

							WelcomeActivity.this.startActivity(intent);
							// Cancelling keeps the timer from also opening the next screen on top
							// of the ad's target.
							if (splashTimer != null) {
								try {
									splashTimer.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							WelcomeActivity.this.finish();

						}
					} else if ("2".equals(adInfo.getType())) {
						new AdClickTask(WelcomeActivity.this,adInfo.getId()).execute();
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this, WebPageActivity.class);
						intent.putExtra("title", adInfo.getName());
						intent.putExtra("url", adInfo.getUrl());
						WelcomeActivity.this.startActivity(intent);
						if (splashTimer != null) {
							try {
								splashTimer.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						welcomeImage.setOnClickListener(null);
					} else if ("3".equals(adInfo.getType())) {
						try {
							new AdClickTask(WelcomeActivity.this,adInfo.getId()).execute();
							// If parsing or startActivity throws, the catch leaves the timer
							// running, so the splash still moves on.
							Uri uri = Uri.parse(adInfo.getUrl());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							if (splashTimer != null) {
								try {
									splashTimer.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							welcomeImage.setOnClickListener(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("8".equals(adInfo.getType())) {
						try {
							new AdClickTask(WelcomeActivity.this,adInfo.getId()).execute();
							Intent intent = new Intent();
							// For type "8" the url field carries the game id.
							intent.putExtra("game_id", adInfo.getUrl());
							intent.setClass(WelcomeActivity.this, GameDetailActivity.class);
							startActivity(intent);
							if (splashTimer != null) {
								try {
									splashTimer.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							welcomeImage.setOnClickListener(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		});
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A zero delay replaces whatever timer is pending, so the next screen opens at
				// once.
				scheduleMain(0);
			}
		});
		// Warns about data use only when connected through a non-Wi-Fi network.
		if (NetworkUtil.dataConnected(this) && !NetworkUtil.isWifi(this))
			ToastUtil.makeText(this, "主淫，您现在正在使用移动网络，注意流量哦(∩_∩)", Toast.LENGTH_SHORT).show();
		// Runs alongside the timer that onResume sets; its result can shorten that wait.
		new LoadAdTask().execute();

		// 注册用户
		if (!firstRunPrefs.getBoolean("is_user_created", false))
			new UserRegisterTask(this, null).execute();
		
		// 检查是否需要显示引导页
		String new_version = "new_version_" + DongManApplication.versionCode;
		// The key includes versionCode, so this reads true once per installed version; it is read
		// here, before the thread below writes false.
		showIntro = firstRunPrefs.getBoolean(new_version, true);

		// 安装新版本时
		new Thread() {
			@Override
			public void run() {
				// Stores 1 only when the value is absent or zero, leaving any other stored value
				// alone.
				int video_clear = settingPrefs.getInt("video_clear", 0);
				if (video_clear == 0) {
					video_clear = 1;
					SharedPreferences.Editor editor_setting = settingPrefs.edit();
					editor_setting.putInt("video_clear", video_clear);
					editor_setting.commit();
				}
				
				// 检查播放记录表的字段
				PlayHistoryDao dao = new PlayHistoryDao(WelcomeActivity.this);
				dao.checkColumn("t_play_history", "play_type", "integer", "0");
				
				// 保存版本信息
				SharedPreferences.Editor editor = firstRunPrefs.edit();
				editor.putBoolean(new_version, false);
				editor.commit();
				
				// 恢复影片信息
				ArrayList<CachedVideo> list_videos = FileUtil.scanVideoCache();// 读取缓存文件

				// Rebuilds download records from the video files found by the cache scan.
				DongManApplication.downloadDb.recoverRecord(list_videos);
			}
		}.start();

		// Runs on the UI thread; the network request it makes is asynchronous.
		checkBadWords();

	}

	/**
	 * Called from the UI thread and from LoadAdTask's background thread, hence synchronized. Any
	 * pending timer is cancelled first, so only the latest call navigates. Once the screen is
	 * finishing, as after back, a late call from LoadAdTask schedules nothing.
	 */
	private synchronized void scheduleMain(long length) {
		if (isFinishing())
			return;
		if (splashTimer != null) {
			try {
				splashTimer.cancel();
				splashTimer.purge();
				splashTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		splashTimer = new Timer();
		splashTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// With a logged-in user, a map holding two fixed entries keyed by their usernames
				// is passed to setContactList before leaving.
				if (DongManApplication.currentUser != null) {
					// 添加"申请与通知"和"团聊"
					Map<String, User> userlist = new HashMap<String, User>();

					User newFriends = new User();
					newFriends.setUsername("item_new_friends");
					newFriends.setNick("申请与通知");

					newFriends.setHeader("");
					userlist.put("item_new_friends", newFriends);

					User groupUser = new User();
					groupUser.setUsername("item_groups");
					groupUser.setNick("团聊");

					groupUser.setHeader("");
					userlist.put("item_groups", groupUser);
					DongManApplication.getInstance().setContactList(userlist);
				}

				Intent intent_main = new Intent();
				// showIntro is read when the timer fires, not when it is scheduled.
				if(WelcomeActivity.this.showIntro){
					intent_main.setClass(WelcomeActivity.this, WelcomeIntroActivity.class);
				}else{
					intent_main.setClass(WelcomeActivity.this, MainActivity.class);
				}
				WelcomeActivity.this.finish();
				WelcomeActivity.this.startActivity(intent_main);
			}
		}, length);
	}
	
	//主淫安装新应用
	private void downloadGame() {
		// An empty temp directory path means no storage, so it shows a toast and stops.
		String tempDirectory = DongManApplication.getInstance().getTempDirectory();
		if (TextUtils.isEmpty(tempDirectory)) {
			ToastUtil.showShortToast(activity, "下载失败，sd卡不存在");
			return;
		}
		
		GameInfo2 gameInfo = new GameInfo2();
		gameInfo.setId(UUID.randomUUID().toString());
		gameInfo.setName("superpower");  //游戏名称
		gameInfo.setDownload("http://api.game.example/?m=Html&a=appDownload&f=maotuan"); //游戏下载地址
		if (gameInfo.getName().equals("superpower")) {
			// A download already running for this URL ends the call; otherwise a boolean
			// preference named after the game is saved as true.
			if (DownloadManager.isDownloading(gameInfo.getDownload())) {
				return;
			}
			PreferenceUtil.saveBoolean(activity, gameInfo.getName(), true);
		}
		
		// The file name is the MD5 of the game name plus ".apk"; any earlier file at that path is
		// deleted before the service starts.
		File file = new File(tempDirectory, Md5Util.getMD5Str(gameInfo.getName()) + ".apk");
		gameInfo.setSavaPath(file.getAbsolutePath());
		file.delete();

		Intent startIntent = new Intent(activity, GameDownloadService.class);
		startIntent.putExtra("game_info", gameInfo);
		// isStart true together with the game_info extra is passed to GameDownloadService.
		startIntent.putExtra("isStart", true);
		startService(startIntent);
		
	}

	/**
	 * Runs off the UI thread. Besides loading the image, loadAd can schedule navigation for type
	 * "-1" and starts the first-run game download.
	 */
	class LoadAdTask extends AsyncTask<Integer, Void, Bitmap> {
		private long startTime;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			return loadAd(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showWelcomeImage(bitmap);
		}

		protected Bitmap loadAd(Integer... params) {
			// The start time lets type "-1" subtract the load time from adWaitMillis.
			startTime = System.currentTimeMillis();
			// 1.Check offLine mode
			String dir_offline = FileUtil.getDefaultLocalDir("/DongMan/offlineData/");
			File file_local = null;
			// With no offline directory, the JSON is neither cached nor read back from disk.
			if (dir_offline != null) {
				file_local = new File(dir_offline + "welcome.json");
			}

			// 2.GET Ad JSON-data from: API or offLineFolder.
			String str_json = null;
			try {
				// 2.1 GET Ad JSON-data from API if data connected, and save it locally.
				if (NetworkUtil.dataConnected(WelcomeActivity.this)) {
					String urlPath = AppConstants2.AD_API_URL+"&a=getAd&adplace_id=11";
					// 5 s timeout; a non-null response overwrites the offline copy.
					str_json = NetworkUtil.getHttpString(urlPath, null, 5 * 1000);
					if (str_json != null && file_local != null) {
						FileUtil.saveStringToLocal(str_json, file_local);
					}
				}
				// 2.2 GET Ad JSON-data from offline file if it was not loaded from API
				if (str_json == null) {
					if (file_local != null && file_local.exists()) {
						str_json = FileUtil.getLocalString(file_local);
					}
				}

				if (str_json == null) {
					return null;
				}

				JSONObject json = new JSONObject(str_json);
				if (json != null) {
					adInfo = new GroupInfo3();
					// Missing keys become empty strings.
					adInfo.setId((json.has("ad_id")) ? json.getString("ad_id") : "");
					adInfo.setName((json.has("name")) ? json.getString("name") : "");
					adInfo.setDesc((json.has("desc")) ? json.getString("desc") : "");
					adInfo.setType((json.has("type")) ? json.getString("type") : "");
					// The JSON "id" is stored as the url: a video id, game id or web address,
					// depending on the type.
					adInfo.setUrl((json.has("id")) ? json.getString("id") : "");
					adInfo.setImg((json.has("pic")) ? json.getString("pic") : "");
				}
				// No image is fetched for type "-1". The rest of adWaitMillis is scheduled
				// instead: a load of 1200 ms leaves 2000 − 1200 = 800 ms, and a load over 2000 ms
				// gives 0.
				if ("-1".equals(adInfo.getType())) {
					long time_finish = System.currentTimeMillis();
					long during = time_finish - startTime;
					long length = adWaitMillis - during;
					if (length < 0)
						length = 0;
					scheduleMain(length);

					return null;
				}

				// 3.Load ad image from local cache, else download it
				String str_md5 = Md5Util.getMD5Str(adInfo.getImg());
				String dir_temp = FileUtil.getDefaultLocalDir("/DongMan/tempFile/");
				File local_img = new File(dir_temp + str_md5);
				if (dir_temp != null && local_img.exists()) {
					welcomeBitmap = FileUtil.getLocalBitmap(local_img.getAbsolutePath());
				}
				if (welcomeBitmap == null) {
					if (NetworkUtil.dataConnected(WelcomeActivity.this)) {
						// 10 s timeout; a downloaded image is saved as JPEG so later launches read
						// it from the cache.
						welcomeBitmap = NetworkUtil.getHttpBitmapWelcomeBg(adInfo.getImg(), null, 10000);
						if (welcomeBitmap != null) {
							FileUtil.saveBitmapToLocal(welcomeBitmap, local_img, Bitmap.CompressFormat.JPEG);
						}
					}
				}
				// 首次启动时，未安装则下载游戏
				SharedPreferences share_prefenrence_show_download = WelcomeActivity.this.getSharedPreferences("config", MODE_PRIVATE);
				// The flag is written before the install check, so the download runs at most once.
				// It only runs on a launch that gets past type "-1" without an exception.
				boolean is_showed = share_prefenrence_show_download.getBoolean("isshowed", false);
				if (!is_showed) {
					SharedPreferences.Editor editor = share_prefenrence_show_download.edit();
					editor.putBoolean("isshowed", true);
					editor.commit();

					if (!AppUtil.is_installed_app()) {
						downloadGame();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return welcomeBitmap;
		}

		/**
		 * Reads the field welcomeBitmap, not the argument. The skip button appears only with an
		 * image. Without one, the timer is replaced with adWaitMillis counted from now, except for
		 * type "-1", whose shortened wait is already scheduled.
		 */
		protected void showWelcomeImage(Bitmap bitmap) {
			if (welcomeBitmap != null) {
				welcomeImage.setImageBitmap(welcomeBitmap);
				skipButton.setVisibility(View.VISIBLE);
			} else if (adInfo == null || !"-1".equals(adInfo.getType())) {
				scheduleMain(adWaitMillis);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume gives the ad up to splashMillis; a later resume, such as a return from
		// an ad's web page, moves on after 500 ms.
		if (firstResume) {
			scheduleMain(splashMillis);
			firstResume = false;
		} else {
			scheduleMain(500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A fade follows a tap on the image, a push slide otherwise.
		if (skipClicked)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		else
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so no navigation fires after the activity is destroyed.
		if (splashTimer != null) {
			try {
				splashTimer.cancel();
				splashTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void checkBadWords() {
		SharedPreferences share_prefenrence_words = getSharedPreferences("config_last_day", MODE_PRIVATE);
		final String last_day = share_prefenrence_words.getString("last_day_bad_words", "");
		// The bad-word list is fetched at most once per day, by comparing today's formatted date
		// with the last day stored.
		final String today = Md5Util.getDateFormat(new Date());
		
		if (!today.equals(last_day)) {
			// When offline it only shows a toast, and the fetch is tried again on the next launch.
			if (!NetworkUtil.dataConnected(this)) {
				ToastUtil.makeText(WelcomeActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				return;
			}
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(AppConstants2.BAD_WORDS_API_URL, new TextResponseHandler() {
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					// An empty response is ignored and the day is not stored, so the next launch
					// fetches again.
					if (arg0 == null || arg0.length() == 0)
						return;
					String dir_offline = FileUtil.getDefaultLocalDir("/DongMan/badwords/");
					File file_local = new File(dir_offline + "dongman_bad_words.json");
					boolean is_save = FileUtil.saveStringToLocal(arg0, file_local);
					// The day is recorded only after a successful save, so a failed save is
					// retried on the next launch.
					if (is_save) {
						SharedPreferences.Editor editor = share_prefenrence_words.edit();
						editor.putString("last_day_bad_words", today);
						editor.commit();
					}

				}
			});
		}
	}

}
