/*
 * Shows one game's detail page and drives its download button. A single GET (loadComments) returns
 * both the game info and a page of comments. On the first load, parseResult builds a GameInfo2 and
 * bindGameInfo renders the header and works out the starting button state. Later pages are fetched
 * by the last_id cursor when the list's last row becomes visible. The download button switches on
 * buttonState, and GameDownloadService progress broadcasts and the package-added broadcast move it
 * between not started, downloading, paused, ready to install and open. Login, mobile-data and
 * delete confirmations go through ConfirmDialogActivity and come back in onActivityResult.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.widget.PasteEditText;
import com.torbero.entity.Comment;
import com.torbero.entity.CommentSummary;
import com.torbero.entity.GameInfo2;
import com.torbero.entity.GameInfo2.GamePackage;
import com.torbero.entity.GameInfo2.GameVideo;
import com.torbero.entity.User2;
import com.torbero.game.download.service.GameDownloadService;
import com.torbero.kandongman.adapter.CommentListAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import unnamed.DownloadManager;
import de.greenrobot.event.EventBus;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.Md5Util;
import unnamed.NetworkUtil;
import unnamed.PreferenceUtil;
import android.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 游戏详情activity
 */
public class GameDetailActivity extends BaseActivity {

	/**
	 * Key used both for the launching intent and for the saved-state bundle, so a recreated
	 * activity reloads the same game.
	 */
	public static final String EXTRA_GAME_ID = "game_id";
	/**
	 * Download button states: buttonState always holds one of these five, and the download click
	 * handler switches on it to decide what a tap does.
	 */
	public static final int STATE_NOT_STARTED = 0x10;
	public static final int STATE_DOWNLOADING = 0x20;
	public static final int STATE_PAUSED = 0x30;
	public static final int STATE_READY_TO_INSTALL = 0x40;
	public static final int STATE_OPEN = 0x50;
	public static final String EXTRA_GAME_TITLE = "game_title";
	protected static final String TAG = "GameDetailActivity";
	/**
	 * Request codes for ConfirmDialogActivity; onActivityResult acts on each only when the result
	 * is RESULT_CONFIRM.
	 */
	private static final int REQUEST_LOGIN = 0x60;
	private static final int REQUEST_WIFI_DOWNLOAD = 0x70;
	private static final int REQUEST_DELETE = 0x80;
	/**
	 * Sent as "id" to the game info API.
	 */
	private String gameId = "";
	private String gameTitle = "";
	private TextView titleView;
	private LinearLayout imagesLayout;
	private ProgressBar progressBar;
	private TextView nameView;
	private TextView sizeView;
	private TextView descView;
	private Button downloadButton;
	private ImageView iconView;
	private PullToRefreshListView listView;
	protected InputMethodManager inputMethodManager;
	private LoadingDialog loadingDialog;
	private CommentListAdapter commentAdapter;
	/**
	 * Stays null until the first successful non-load-more response has been parsed, and the
	 * download button ignores taps until then.
	 */
	private GameInfo2 gameInfo;
	private PopupWindow commentPopup;
	private GameDetailActivity activity;
	private HorizontalScrollView imagesScrollView;
	private View headerView;
	private View footerView;
	/**
	 * Lets the touch listener animate the bottom bar only when its visibility actually changes.
	 */
	private boolean bottomBarVisible = true;
	/**
	 * Filled by computeImageSize in loadData, before any response can reach bindGameInfo, which
	 * sizes every screenshot and video tile with them.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Created and registered at most once, by startDownload or bindGameInfo, and unregistered in
	 * onDestroy.
	 */
	private GameDownloadReceiver downloadReceiver;
	/**
	 * Shared by startDownload and pauseDownload, so a pause tapped within one second of a start,
	 * or the reverse, is ignored.
	 */
	private long lastClickTime;
	private int buttonState = STATE_NOT_STARTED;
	private View dividerView;
	/**
	 * Registered lazily on the first install tap and unregistered in onDestroy.
	 */
	private InstallApkReceiver installReceiver;
	private Button deleteButton;
	private LinearLayout packsLayout;
	private View bottomBar;
	/**
	 * A LinkedList so a newly posted comment can be put at the top with addFirst; the same list is
	 * handed to the adapter on each setData call.
	 */
	private LinkedList<Comment> comments;
	/**
	 * Paging cursor: "0" asks for the first page, and each response replaces it with the server's
	 * last_id.
	 */
	private String lastCommentId = "0";
	private boolean hasNextPage;
	/**
	 * Set just before a request is sent and cleared in both callbacks, so load-more never starts a
	 * second request while one is in flight.
	 */
	private boolean loadingComments = false;
	/**
	 * Index into comments of the comment opened in CommentDetail; onEventMainThread applies reply
	 * and praise changes to this entry.
	 */
	private int selectedCommentIndex = 0;
	/**
	 * The list reports its last row as visible right after the first page is shown; that first
	 * callback is consumed instead of loading more.
	 */
	protected boolean firstLoad = true;
	// 第一次加载之后，加载更多之后，会弹出没有更多评论的提示
	protected boolean showNoMoreHint = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Registers for onEventMainThread(CommentSummary); the matching unregister is in
		// onDestroy.
		EventBus.getDefault().register(activity);
		// A null bundle means a fresh launch, so the ids come from the intent; otherwise they come
		// from what onSaveInstanceState wrote under the same keys.
		if (savedInstanceState == null) {
			gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
			gameTitle = getIntent().getStringExtra(EXTRA_GAME_TITLE);
		} else {
			gameId = savedInstanceState.getString(EXTRA_GAME_ID);
			gameTitle = savedInstanceState.getString(EXTRA_GAME_TITLE);
		}
		// The order matters: views must be found before listeners attach to them, and loadData
		// needs imagesLayout for computeImageSize.
		setContentView(R.layout.activity_game_detail);
		initViews();
		initListeners();
		loadData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_GAME_ID, gameId);
		outState.putString(EXTRA_GAME_TITLE, gameTitle);
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		titleView = (TextView) findViewById(R.id.game_title);
		titleView.setText(gameTitle);
		// The header is inflated without a parent and added as a list header, so the game info
		// scrolls together with the comments.
		headerView = View.inflate(activity, R.layout.view_game_detail_header, null);
		imagesScrollView = (HorizontalScrollView) headerView.findViewById(R.id.hsv_game_images);
		imagesScrollView.setHorizontalFadingEdgeEnabled(false);
		imagesScrollView.setVerticalFadingEdgeEnabled(false);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		imagesLayout = (LinearLayout) headerView.findViewById(R.id.lay_game_images);
		packsLayout = (LinearLayout) headerView.findViewById(R.id.lay_game_packs);
		listView = (PullToRefreshListView) findViewById(R.id.lv_game_detail);
		// Pull-to-refresh is turned off; paging relies only on the last-item-visible listener.
		listView.setMode(Mode.DISABLED);
		// The header and footer are added before setAdapter, which older Android list views
		// require.
		listView.getRefreshableView().addHeaderView(headerView);
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// The loading footer stays hidden until a response reports have_next, and it is added as
		// not selectable.
		listView.getRefreshableView().addFooterView(footerView, null, false);
		commentAdapter = new CommentListAdapter(this);
		listView.setAdapter(commentAdapter);
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iconView = (ImageView) headerView.findViewById(R.id.iv_game_icon);
		nameView = (TextView) headerView.findViewById(R.id.tv_game_name);
		sizeView = (TextView) headerView.findViewById(R.id.tv_game_size);
		descView = (TextView) headerView.findViewById(R.id.tv_game_desc);
		downloadButton = (Button) headerView.findViewById(R.id.btn_download);
		deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pb_progress);
		dividerView = findViewById(R.id.v_line4);
		bottomBar = findViewById(R.id.lay_bottom_bar);
	}

	private void initListeners() {
		// Writing a comment needs a logged-in user; otherwise the login confirmation dialog is
		// shown.
		findViewById(R.id.tv_comment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DongManApplication.currentUser == null) {
					confirmLogin();
				} else {
					showCommentInput();
				}
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the game info has loaded do nothing.
				if (gameInfo != null) {
					switch (buttonState) {
					case STATE_OPEN:
						// Any exception while launching is taken to mean the app has been removed,
						// so the button falls back to the not-started state.
						try {
							openApp(gameInfo.getBagname());
						} catch (Exception e) {
							ToastUtil.showShortToast(activity, "程序已被卸载，请重新下");
							downloadButton.setText("下载");
							buttonState = STATE_NOT_STARTED;
						}
						break;
					// Resuming and starting share the same path: no connection shows a toast,
					// Wi-Fi starts at once, and mobile data first asks for confirmation, whose
					// confirm result calls startDownload from onActivityResult.
					case STATE_PAUSED:// 继续下载
					case STATE_NOT_STARTED:// 开始下载
						if (NetworkUtil.dataConnected(activity)) {
							if (NetworkUtil.isWifi(activity)) {
								startDownload();
							} else {
								confirmWifiDownload();
							}
						} else {
							ToastUtil.showShortToast(activity, "当前网络不可用");
						}
						break;
					case STATE_DOWNLOADING:// 暂停下载
						pauseDownload();
						break;
					case STATE_READY_TO_INSTALL:// 安装
						// The "package" data scheme is needed because package-added broadcasts
						// carry a package: URI, and a filter without a scheme would not match
						// them.
						IntentFilter install = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
						install.addDataScheme("package");
						// Registered only once, before the installer opens, so a finished install
						// can switch the button to open.
						if (installReceiver == null) {
							installReceiver = new InstallApkReceiver();
							registerReceiver(installReceiver, install);
						}
						// The save path was set either by startDownload or by bindGameInfo when it
						// found an existing file.
						installApk(gameInfo.getSavaPath());
						break;
					}
				}
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (firstLoad) {
					firstLoad = false; // 第一次加载数据回自动触发加载更多
				} else {
					// More comments load only when connected, when the server reported another
					// page and when no request is already running.
					if (NetworkUtil.dataConnected(activity)) {
						if (hasNextPage) {
							if (!loadingComments) {
								loadComments(true);
							}
						} else {
							// showNoMoreHint is never set back to true, so the no-more-comments
							// toast shows at most once per activity instance.
							if (showNoMoreHint) {
								ToastUtil.showShortToast(activity, "没有更多评论了");
								showNoMoreHint = false; // 只弹出一次提示
							}
						}
					} else {
						ToastUtil.showShortToast(activity, "当前网络不可用");
					}
				}
			}
		});
		// Hides the bottom bar while the user scrolls up through the list and shows it again on a
		// downward drag.
		listView.getRefreshableView().setOnTouchListener(new OnTouchListener() {
			float lastY;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					float ny = event.getY();
					float dy = ny - lastY;
					// lastY only moves once a drag passes 100 px, so small moves add up: DOWN at
					// y=500, MOVE to 560 is ignored, MOVE to 620 gives dy=120, shows the bar and
					// sets lastY to 620.
					if (Math.abs(dy) > 100) {
						if (ny > lastY) { // 向下移动
							if (bottomBarVisible == false) {
								ObjectAnimator.ofFloat(bottomBar, "translationY", DisplayUtil.dip2px(activity, 0))
										.setDuration(200).start();
								bottomBarVisible = true;
							}
						} else {
							if (bottomBarVisible == true) {
								// Hiding slides the bar 65dp down instead of changing its
								// visibility, so the layout does not reflow.
								ObjectAnimator.ofFloat(bottomBar, "translationY", DisplayUtil.dip2px(activity, 65))
										.setDuration(200).start();
								bottomBarVisible = false;
							}
						}
						lastY = ny;
					}
					break;
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work.
				return false;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are not comment rows, so a comment's index is position minus
				// 2; position 2 maps to comments.get(0).
				if (position < 2) {
					return;
				}
				if (comments != null) {
					if (DongManApplication.currentUser == null) {
						confirmLogin();
					} else {
						if (NetworkUtil.dataConnected(activity)) {
							Comment comment = comments.get(position - 2);
							// Saved so events coming back from CommentDetail update the right
							// comment.
							selectedCommentIndex = position - 2;
							Intent intent = new Intent();
							intent.setClass(activity, CommentDetail.class);
							intent.putExtra("comment_id", comment.getId());
							activity.startActivity(intent);
						} else {
							ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Confirming comes back as REQUEST_DELETE and leads to deleteApkFile.
	 */
	protected void confirmDelete() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您确定要删除" + gameInfo.getName() + "的安装包吗？");
		intent.putExtra("title", "温馨提示");
		intent.putExtra("commit", "确认删除");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, REQUEST_DELETE);
	}

	/**
	 * Tells the service to stop with isStart false and the same gameInfo, and shows the delete
	 * button because a partial file now exists.
	 */
	private void pauseDownload() {
		long currentTimeMillis = System.currentTimeMillis();
		// Same one-second debounce as startDownload, using the shared lastClickTime.
		if (currentTimeMillis - lastClickTime < 1000) {
			return;
		}
		lastClickTime = currentTimeMillis;
		downloadButton.setText("继续");
		deleteButton.setVisibility(View.VISIBLE);
		downloadButton.setBackgroundResource(R.drawable.bg_game_download_empty);
		Intent intent = new Intent(activity, GameDownloadService.class);
		intent.putExtra("game_info", gameInfo);
		intent.putExtra("isStart", false);
		startService(intent);
		buttonState = STATE_PAUSED;
	}

	/**
	 * 开始下载
	 */
	protected void startDownload() {
		// Devices below API level 11 are refused before any state changes.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			ToastUtil.showShortToast(activity, "下载失败,您的手机版本太低无法运行此游戏");
			return;
		}
		// 防止快速点击
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastClickTime < 1000) {
			return;
		}
		lastClickTime = currentTimeMillis;
		// sd卡不存在直接return
		String tempDirectory = DongManApplication.getInstance().getTempDirectory();
		// An empty temp directory means there is no external storage, so nothing starts.
		if (TextUtils.isEmpty(tempDirectory)) {
			ToastUtil.showShortToast(activity, "下载失败，sd卡不存在");
			return;
		} else {
			ToastUtil.showShortToast(activity, "开始下载");
		}
		// 设置文件保存路径
		File outFile = new File(tempDirectory, Md5Util.getMD5Str(gameInfo.getName()) + ".apk");
		gameInfo.setSavaPath(outFile.getAbsolutePath());
		// 修改下载按钮为取消
		downloadButton.setText("取消");
		deleteButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		downloadButton.setBackgroundResource(R.drawable.bg_game_download_empty);
		downloadButton.setTextColor(Color.GRAY);

		// 开启广播监听下载
		Intent intent = new Intent(activity, GameDownloadService.class);
		intent.putExtra("game_info", gameInfo);
		intent.putExtra("isStart", true);
		startService(intent);
		// GameDownloadReceiver listens for this app-specific action and checks the game id itself,
		// so one receiver covers any game's broadcasts.
		IntentFilter loadFilter = new IntentFilter(getPackageName() + ".downloadGame");
		if (downloadReceiver == null) {
			downloadReceiver = new GameDownloadReceiver();
			registerReceiver(downloadReceiver, loadFilter);
		}
		buttonState = STATE_DOWNLOADING;
	}

	/**
	 * Confirming comes back as REQUEST_WIFI_DOWNLOAD and calls startDownload.
	 */
	protected void confirmWifiDownload() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "当前不是wifi网络环境，确定要下载吗");
		intent.putExtra("title", "温馨提示");
		intent.putExtra("commit", "确认下载");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, REQUEST_WIFI_DOWNLOAD);
	}

	@SuppressLint("InflateParams")
	protected void showCommentInput() {
		// The popup and its send listener are built once and reused; the listener keeps a
		// reference to the same edit view.
		if (commentPopup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_input_bar, null);
			final PasteEditText messgeView = (PasteEditText) view.findViewById(R.id.comment_message);
			view.findViewById(R.id.bt_send).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendComment(messgeView);
				}
			});
			// The focusable flag lets the edit field take keyboard input inside the popup.
			commentPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}
		commentPopup.setFocusable(true);
		commentPopup.setOutsideTouchable(false);
		// A background drawable is set because PopupWindow needs one to handle back-key and
		// outside-touch dismissal on older platform versions.
		commentPopup.setBackgroundDrawable(new BitmapDrawable());
		commentPopup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		commentPopup.showAtLocation(headerView, Gravity.BOTTOM, 0, 0);
		commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		commentPopup.setTouchInterceptor(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Posting the keyboard toggle lets it run after the popup has been attached and shown.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}

	protected void sendComment(final PasteEditText messgeView) {
		// Input is trimmed, so text made only of whitespace counts as empty and is rejected.
		String message = messgeView.getText().toString().trim();
		if (TextUtils.isEmpty(message)) {
			ToastUtil.showShortToast(activity, "输入的评论不能为空");
			return;
		}
		// The field is cleared and the popup dismissed before the network check, so offline text
		// is dropped after the toast.
		messgeView.setText("");
		commentPopup.dismiss();
		if (NetworkUtil.dataConnected(activity)) {
			loadingDialog.show();
			AsyncHttpClient httpClient = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("mid", gameInfo.getId());
			params.put("content", message);
			params.put("mid", gameInfo.getId());
			params.put("mid", gameInfo.getId());
			params.put("from_uid", DongManApplication.currentUser.getUid());
			httpClient.post(AppConstants2.GAME_COMMENT_API_URL, params, new TextResponseHandler() {
				@Override
				public void onSuccess(String result) {
					loadingDialog.dismiss();
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject resultJson = new JSONObject(result);
							// A flag of 1 means success: the comment echoed in "data" is put at
							// the top of the list. The server's msg is shown whether or not it
							// succeeded.
							if (1 == resultJson.optInt("flag")) {
								Comment comment = getComment(resultJson.optJSONObject("data"));
								if (comment != null) {
									comments.addFirst(comment);
								}
								commentAdapter.setData(comments);
							}
							ToastUtil.showShortToast(activity, resultJson.optString("msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					loadingDialog.dismiss();
				}
			});
		} else {
			ToastUtil.showShortToast(activity, "当前网络不可用");
		}
	}

	/**
	 * Toggles the user's praise on a comment: needs login and a connection, then posts the action
	 * to the praise API.
	 */
	public void niceComment(final Comment comment) {
		if (DongManApplication.currentUser == null) {
			confirmLogin();
		} else {
			if (NetworkUtil.dataConnected(activity)) {
				loadingDialog.show();
				AsyncHttpClient httpClient = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("id", comment.getId());
				params.put("type", "good");
				// Flag "2" is sent when the comment is already praised and "1" when it is not.
				params.put("flag", comment.isIs_praise() ? "2" : "1");
				params.put("uid", DongManApplication.currentUser.getUid());
				httpClient.post(AppConstants2.PRAISE_COMMENT_NO_PREFIX_API_URL, params, new TextResponseHandler() {
					@Override
					public void onSuccess(String result) {
						loadingDialog.dismiss();
						boolean empty = TextUtils.isEmpty(result);
						try {
							if (!empty) {
								JSONObject resultJson = new JSONObject(result);
								if (1 == resultJson.optInt("flag")) {
									// After success the local state flips and the count follows
									// it: good_num "5" on an unpraised comment becomes praised
									// with "6".
									comment.setIs_praise(comment.isIs_praise() ? false : true);
									comment.setIsPraise(comment.isIs_praise() ? "1" : "0");
									int good_num = Integer.parseInt(comment.getGood_num());
									comment.setGood_num((comment.isIs_praise() ? good_num + 1 : good_num - 1) + "");
									commentAdapter.notifyDataSetChanged();
								}
								ToastUtil.showShortToast(activity, resultJson.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						loadingDialog.dismiss();
					}
				});
			} else {
				ToastUtil.showShortToast(activity, "当前网络不可用");
			}
		}
	}

	/**
	 * Image sizes are computed before the request because bindGameInfo uses them once the response
	 * arrives.
	 */
	private void loadData() {
		if (comments == null) {
			comments = new LinkedList<Comment>();
		}
		computeImageSize();
		loadComments(false);
	}

	/**
	 * One GET returns both the game info and a comment page. A first load shows the loading dialog
	 * and rebuilds the header; load-more only appends comments.
	 */
	private void loadComments(final boolean isLoadMore) {
		if (NetworkUtil.dataConnected(activity)) {
			if (!isLoadMore) {
				loadingDialog.show();
			}
			AsyncHttpClient httpClient = new AsyncHttpClient();

			RequestParams params = new RequestParams();
			params.put("id", gameId);
			params.put("last_id", lastCommentId);
			// Up to 50 comments per page, starting after lastCommentId.
			params.put("limit", "50");
			// The user id is sent only when someone is logged in.
			if (DongManApplication.currentUser != null) {
				params.put("uid", DongManApplication.currentUser.getUid());
			}
			loadingComments = true;
			httpClient.get(AppConstants2.GAME_INFO_API_URL, params, new TextResponseHandler() {
				@Override
				public void onSuccess(String result) {
					loadingComments = false;
					loadingDialog.dismiss();
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject resultJson = new JSONObject(result);
							if (1 == resultJson.optInt("flag")) {
								// The "info" part is parsed only on a first load, so the header
								// and button state are not rebuilt while paging.
								if (!isLoadMore) {
									parseResult(resultJson.optJSONObject("info"));
								}
								appendComments(resultJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					loadingComments = false;
					loadingDialog.dismiss();
				}
			});
		} else {
			ToastUtil.showShortToast(activity, "当前网络不可用");
		}
	}

	/**
	 * Builds a fresh GameInfo2 from "info"; optString turns a missing string into "", and the
	 * image, video and package arrays are each read only when present.
	 */
	public void parseResult(JSONObject info) {
		if (info != null) {
			GameInfo2 gameInfo = new GameInfo2();
			gameInfo.setId(info.optString("id"));
			gameInfo.setName(info.optString("name"));
			gameInfo.setIntro(info.optString("intro"));
			gameInfo.setIcon(info.optString("icon"));
			gameInfo.setSize(info.optString("size"));
			gameInfo.setDownload(info.optString("download"));
			gameInfo.setBagname(info.optString("bagname"));
			JSONArray imgsJson = info.optJSONArray("img");
			if (imgsJson != null) {
				ArrayList<String> imgs = new ArrayList<String>();
				for (int i = 0; i < imgsJson.length(); i++) {
					imgs.add(imgsJson.optString(i));
				}
				gameInfo.setImg(imgs);
			}
			JSONArray videosJson = info.optJSONArray("video");
			if (videosJson != null) {
				ArrayList<GameVideo> gameVideos = new ArrayList<GameInfo2.GameVideo>();
				for (int i = 0; i < videosJson.length(); i++) {
					JSONObject videoJson = videosJson.optJSONObject(i);
					if (videoJson != null) {
						GameVideo gameVideo = new GameVideo();
						gameVideo.setVideoImg(videoJson.optString("video_img"));
						gameVideo.setVideoUrl(videoJson.optString("vidoe_url"));
						gameVideos.add(gameVideo);
					}
				}
				gameInfo.setGameVideos(gameVideos);
			}
			JSONArray packagesJson = info.optJSONArray("package");
			if (packagesJson != null) {
				ArrayList<GamePackage> packages = new ArrayList<GameInfo2.GamePackage>();
				for (int i = 0; i < packagesJson.length(); i++) {
					JSONObject packageJson = packagesJson.optJSONObject(i);
					if (packageJson != null) {
						GamePackage gamePackege = new GamePackage();
						gamePackege.setName(packageJson.optString("name"));
						gamePackege.setDate(packageJson.optString("date"));
						gamePackege.setPackage_id(packageJson.optString("package_id"));
						gamePackege.setGid(packageJson.optString("gid"));
						packages.add(gamePackege);
					}
				}
				gameInfo.setGamePackages(packages);
			}
			bindGameInfo(gameInfo);
		}

	}

	/**
	 * Moves the cursor to the server's last_id, shows the footer only when have_next is true, then
	 * appends the parsed comments to the end of the list.
	 */
	private void appendComments(JSONObject resultJson) {
		lastCommentId = resultJson.optString("last_id");
		hasNextPage = resultJson.optBoolean("have_next");
		if (hasNextPage) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}

		JSONArray commentListJson = resultJson.optJSONArray("commentList");
		if (commentListJson != null) {
			ArrayList<Comment> newComments = new ArrayList<Comment>();
			for (int i = 0; i < commentListJson.length(); i++) {
				JSONObject commentJson = commentListJson.optJSONObject(i);
				// Entries that are not objects, or that getComment cannot parse, are skipped.
				if (commentJson != null) {
					Comment comment = getComment(commentJson);
					if (comment != null) {
						newComments.add(comment);
					}
				}
			}
			comments.addAll(newComments);
			commentAdapter.setData(comments);
			loadingDialog.dismiss();
		}

	}

	/**
	 * Maps one comment object. getJSONObject throws when "from_user" is missing, and the catch
	 * then returns null, so callers drop that comment.
	 */
	public static Comment getComment(JSONObject object) {
		Comment comment = null;
		try {
			comment = new Comment();
			comment.setId(object.optString("id"));
			comment.setMid(object.optString("mid"));
			comment.setModule(object.optString("module"));
			comment.setContent(object.optString("content"));
			comment.setTo_uid(object.optString("to_uid"));
			comment.setFrom_uid(object.optString("from_uid"));
			comment.setGood_num(object.optString("good_num"));
			comment.setReply_num(object.optString("reply_num"));
			comment.setCreate_time(object.optString("create_time"));
			comment.setShowday(object.optString("showday"));
			comment.setIsPraise(object.optString("is_praise"));
			// Only the string "1" counts as praised.
			comment.setIs_praise(comment.getIsPraise().equals("1"));
			comment.setFrom_user(getUser(object.getJSONObject("from_user")));
		} catch (Exception e) {
			e.printStackTrace();
			comment = null;
		}
		return comment;
	}

	/**
	 * Maps the server's user fields; missing ones become "".
	 */
	public static User2 getUser(JSONObject object) {
		User2 user = new User2();
		user.setUid(object.optString("id"));
		user.setName(object.optString("nickname"));
		user.setImage(object.optString("head_pic"));
		user.setSex(object.optString("sex"));
		user.setSign(object.optString("sign"));
		user.setHx_username(object.optString("hx_username"));
		user.setSuperscript(object.optString("superscript"));
		return user;
	}

	/**
	 * Keeps the new gameInfo, rebuilds the media strip with screenshots first and videos after
	 * them, fills in the text fields, shows the pack list when there is one, then derives the
	 * button state from the device.
	 */
	private void bindGameInfo(final GameInfo2 gameInfo) {
		this.gameInfo = gameInfo;
		imagesLayout.removeAllViews();
		for (int i = 0; i < gameInfo.getImg().size(); i++) {
			View view = View.inflate(activity, R.layout.item_game_images, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			view.setLayoutParams(params);
			// The tag is the screenshot index, passed as "location" so the image viewer opens at
			// the tapped image.
			view.setTag(i);
			ImageLoader.getInstance().displayImage(gameInfo.getImg().get(i),
					(ImageView) view.findViewById(R.id.iv_game_image));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gameInfo != null && gameInfo.getImg() != null && gameInfo.getImg().size() != 0) {
						Intent intent = new Intent();
						intent.setClass(activity, GameImageDetailActivity.class);
						intent.putStringArrayListExtra("image_list", (ArrayList<String>) gameInfo.getImg());
						intent.putExtra("location", (Integer) v.getTag());
						activity.startActivity(intent);
					}
				}
			});
			imagesLayout.addView(view);
		}
		for (int i = 0; i < gameInfo.getGameVideos().size(); i++) {
			View view = View.inflate(activity, R.layout.item_game_videos, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			view.setLayoutParams(params);
			// The URL is copied into a final local for each tile, so each click listener plays its
			// own video.
			final String videoUrl = gameInfo.getGameVideos().get(i).getVideoUrl();
			ImageLoader.getInstance().displayImage(gameInfo.getGameVideos().get(i).getVideoImg(),
					(ImageView) view.findViewById(R.id.iv_game_image));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(GameDetailActivity.this, MediaPlayerGameActivity.class);
					intent.putExtra("video_url", videoUrl);
					startActivity(intent);
				}
			});
			imagesLayout.addView(view);
		}
		ImageLoader.getInstance().displayImage(gameInfo.getIcon(), iconView);
		nameView.setText(gameInfo.getName());
		sizeView.setText("大小：" + gameInfo.getSize());
		descView.setText(gameInfo.getIntro());
		if (!gameInfo.getGamePackages().isEmpty()) {
			packsLayout.setVisibility(View.VISIBLE);
			// The old pack rows are removed first, so binding again after a refresh does not
			// duplicate them.
			packsLayout.removeAllViews();
			dividerView.setVisibility(View.VISIBLE);
			for (final GamePackage gamePackage : gameInfo.getGamePackages()) {
				View view = View.inflate(activity, R.layout.item_game_packs, null);
				((TextView) view.findViewById(R.id.tv_game_pack_title)).setText(gamePackage.getName());
				((TextView) view.findViewById(R.id.tv_game_pack_date)).setText(gamePackage.getDate());
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(activity, GamePackageInfoActivity.class);
						intent.putExtra("package_id", gamePackage.getPackage_id());
						intent.putExtra("gid", gamePackage.getGid());
						intent.putExtra("package_name", gamePackage.getName());
						activity.startActivity(intent);
					}
				});
				packsLayout.addView(view);
			}
		}
		// States are checked in order: an installed package means open; an active download means
		// downloading; an existing file marked finished means install; any other existing file
		// means paused. With no file and neither of the first two, the button keeps its current
		// state.
		try {
			boolean isShowDelete = false;
			boolean isExists = false;
			// Same path derivation as startDownload, so a file from an earlier session is found
			// again.
			File outFile = new File(DongManApplication.getInstance().getTempDirectory(), Md5Util.getMD5Str(gameInfo
					.getName()) + ".apk");
			if (outFile.exists()) {
				isExists = true;
				isShowDelete = true;
				// 重新设置apk文件的存储位置
				this.gameInfo.setSavaPath(outFile.getAbsolutePath());
			}
			if (isPackageInstalled(this.gameInfo.getBagname())) {
				downloadButton.setText("打开");
				buttonState = STATE_OPEN;
			} else if (DownloadManager.isDownloading(this.gameInfo.getDownload())) {
				// 开启广播监听下载
				IntentFilter loadFilter = new IntentFilter(getPackageName() + ".downloadGame");
				if (downloadReceiver == null) {
					downloadReceiver = new GameDownloadReceiver();
					registerReceiver(downloadReceiver, loadFilter);
				}
				// 修改下载按钮为取消
				downloadButton.setText("取消");
				long existFileLength = outFile.length();
				// The total size is read from preferences under the game id; 30 MB on disk of a
				// 120 MB total gives 100*30/120 = 25%, and a total of 0 or less shows 0.
				long total = PreferenceUtil.getLong(activity, this.gameInfo.getId());
				int progress = total > 0 ? (int) (100 * existFileLength / total) : 0;
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
				downloadButton.setBackgroundResource(R.drawable.bg_game_download_empty);
				downloadButton.setTextColor(Color.GRAY);
				buttonState = STATE_DOWNLOADING;
				// The early return leaves the delete button hidden while a download is running.
				return;
			} else if (isExists) {
				// The completion flag is stored in preferences under the download URL.
				if (PreferenceUtil.getBoolean(activity, this.gameInfo.getDownload())) {
					downloadButton.setText("安装");
					buttonState = STATE_READY_TO_INSTALL;
				} else {
					downloadButton.setText("继续");
					long existFileLength = outFile.length();
					long total = PreferenceUtil.getLong(activity, this.gameInfo.getId());
					int progress = total > 0 ? (int) (100 * existFileLength / total) : 0;
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
					buttonState = STATE_PAUSED;
					downloadButton.setBackgroundResource(R.drawable.bg_game_download_empty);
					downloadButton.setTextColor(Color.GRAY);
				}
			}
			// The delete button appears whenever a finished or partial file exists, except while
			// downloading.
			if (isShowDelete) {
				deleteButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Three tiles fit across the screen, each 10dp narrower than a third, at a 5:9 ratio; on a
	 * 1080 px screen at density 3 that is 1080/3 - 30 = 330 wide and 330*9/5 = 594 tall, using
	 * integer division.
	 */
	private void computeImageSize() {
		imageWidth = DisplayUtil.getScreenWidth(activity) / 3 - DisplayUtil.dip2px(activity, 10);
		imageHeight = imageWidth * 9 / 5;
		ViewGroup.LayoutParams params = imagesLayout.getLayoutParams();
		params.height = imageHeight;
		imagesLayout.setLayoutParams(params);
	}

	/**
	 * 检查当前应用是否已安装在设备上
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

	public void openApp(String bagName) {
		PackageManager pm = this.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(bagName);
		startActivity(intent);
	}

	/**
	 * open the file and install the app.
	 * 
	 * @param urlPath
	 *            the apk file path
	 */
	private void installApk(String urlPath) {
		File apkfile = new File(urlPath);
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(apkfile);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Confirming comes back as REQUEST_LOGIN and opens LoginActivity.
	 */
	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else if (requestCode == REQUEST_WIFI_DOWNLOAD && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			startDownload();
		} else if (requestCode == REQUEST_DELETE && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			deleteApkFile();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Deletes the file at the saved path and resets the button. If the file is already gone, it
	 * only hides the delete button.
	 */
	private void deleteApkFile() {
		final File file = new File(gameInfo.getSavaPath());
		if (file.exists()) {
			loadingDialog.show();
			// The delete and the UI reset run in a posted runnable, after the current message has
			// finished.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					file.delete();
					deleteButton.setVisibility(View.GONE);
					String text = "下载";
					// An installed game keeps its open label and state; every other state goes
					// back to not started.
					if (buttonState == STATE_OPEN) {
						text = "打开";
					} else {
						buttonState = STATE_NOT_STARTED;
					}
					downloadButton.setText(text);
					downloadButton.setTextColor(Color.parseColor("#ffffff"));
					downloadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					loadingDialog.dismiss();
					ToastUtil.showShortToast(activity, "删除成功");
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies progress broadcasts only for the game shown here. A finished download moves to
	 * install and an error moves to paused; if both flags arrive together, the error is applied
	 * last and wins.
	 */
	public class GameDownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");
			int progress = intent.getIntExtra("progress", 0);
			boolean isFinished = intent.getBooleanExtra("isFinished", false);
			boolean isError = intent.getBooleanExtra("isError", false);
			if (gameInfo != null && gameInfo.getId().equals(id)) {
				progressBar.setProgress(progress);
				Log.i(TAG, "progress-->" + progress);
				if (isFinished) {
					deleteButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.VISIBLE);
					downloadButton.setText("安装");
					downloadButton.setTextColor(Color.parseColor("#ffffff"));
					downloadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
					progressBar.setVisibility(View.GONE);
					buttonState = STATE_READY_TO_INSTALL;
				}
				if (isError) {
					deleteButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.VISIBLE);
					downloadButton.setTextColor(Color.parseColor("#ffffff"));
					downloadButton.setText("继续");
					downloadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
					progressBar.setVisibility(View.GONE);
					buttonState = STATE_PAUSED;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only receivers that were actually registered are unregistered.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		if (installReceiver != null) {
			unregisterReceiver(installReceiver);
		}
		EventBus.getDefault().unregister(activity);
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread. Each flag value selects an action: add replies to
	 * the selected comment, set its praise state, or reload everything.
	 */
	public void onEventMainThread(CommentSummary item) {
		if (item == null || comments == null || comments.size() == 0) {
			return;
		}
		if ("game_comment_refrash".equals(item.getStr_flag())) {
			Comment comment = comments.get(selectedCommentIndex);
			String replay_num = comment.getReply_num();
			// The reply count is updated only when it is non-empty; "3" with a comment_count of 2
			// becomes "5".
			if (replay_num != null && !"".equals(replay_num)) {
				int parseInt = Integer.parseInt(replay_num);
				comment.setReply_num("" + (parseInt + item.getComment_count()));
				commentAdapter.setData(comments);
			}
		} else if ("game_praise_refrash".equals(item.getStr_flag())) {
			Comment comment = comments.get(selectedCommentIndex);
			int Good_num = Integer.parseInt(comment.getGood_num());
			// Praise and the count are set from the event, not toggled, so a praised event adds
			// one and any other event removes one.
			if (item.isIs_praise()) {
				comment.setIs_praise(true);
				comment.setGood_num("" + (Good_num + 1));
			} else {
				comment.setIs_praise(false);
				comment.setGood_num("" + (Good_num - 1));
			}
			commentAdapter.setData(comments);
		} else if ("game_refrash".equals(item.getStr_flag())) {
			// A full reload resets the list and the cursor, then runs a first load, which parses
			// the game info again and rebinds the header.
			comments = new LinkedList<Comment>();
			lastCommentId = "0";
			loadComments(false);
		}
	}

	/**
	 * Switches the button to open when the package that was just added matches this game's package
	 * name.
	 */
	public class InstallApkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String packageName = intent.getDataString();
				// The data string has the form "package:" followed by the package name, so the
				// expected value is built the same way.
				if (("package:" + gameInfo.getBagname()).equals(packageName)) {
					downloadButton.setText("打开");
					downloadButton.setTextColor(Color.parseColor("#ffffff"));
					downloadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
					buttonState = STATE_OPEN;
				}
			}
		}
	}
}
