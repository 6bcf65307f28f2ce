/*
 * Runs a one-to-one or group chat screen on top of the chat SDK. onCreate checks the login state,
 * builds the views through initViews, then initChatData opens the conversation named by the
 * intent, attaches MessageAdapter and registers receivers for new messages, read acks, delivery
 * acks and group removal; onDestroy unregisters them. Every send path (text, voice, image, custom
 * face, check-in card) builds an EMMessage, adds it to the conversation, refreshes the adapter and
 * scrolls to the end, and in group chats also reports daily activity through post_active.
 * chatType, read once from the intent, steers titles, history loading and @-mentions, where 2
 * means group chat. The bottom panel pages built-in emoticons and local emotion packages through
 * EmotionsPagerAdapter, and onPageSelected keeps the page dots in step.
 */
package com.torbero.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.GroupReomveListener;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.torbero.chat.activity.group.GroupDetail;
import com.torbero.kandongman.group.GroupMemberAt;
import com.torbero.kandongman.group.NewGroupActivity;
import com.torbero.chat.widget.PasteEditText;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.SearchActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.views.NoticePopupWindow;
import com.qualelio.entity.ChatOwner;
import com.qualelio.entity.ChatSession;
import com.torbero.entity.GroupLink;
import com.torbero.entity.User2;
import com.torbero.entity.GroupNotice;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sina.weibo.sdk.utils.LogUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.torbero.chat.adapter.MessageAdapter;
import unnamed.Md5Util;
import com.torbero.chat.adapter.EmotionGridAdapter;
import unnamed.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.MessageImageDao;
import unnamed.NetworkUtil;
import com.torbero.chat.adapter.ChartNoticeAdapter;
import com.loopj.android.http.RequestParams;
import unnamed.DisplayUtil;
import unnamed.AppConstants;
import com.torbero.chat.adapter.ExpressionGridAdapter;
import unnamed.TextResponseHandler;
import com.torbero.chat.adapter.VoiceClickListener;

/**
 * 聊天页面
 * 
 */
public class ChatActivity extends BaseActivity implements ViewPager.OnPageChangeListener, OnClickListener, MessageAdapter.ChatHost {
	/**
	 * Request codes for child screens. onActivityResult matches on them, and some share numeric
	 * values with the resend and menu codes declared below.
	 */
	public static final int REQUEST_CODE_1 = 1;
	public static final int REQUEST_DELETE_CHAT = 2;
	public static final int REQUEST_CODE_3 = 3;
	public static final int REQUEST_CODE_4 = 4;
	public static final int REQUEST_CODE_5 = 5;
	public static final int REQUEST_CODE_6 = 6;
	public static final int REQUEST_RESEND_IMAGE = 7;
	public static final int REQUEST_RESEND_LOCATION = 8;
	public static final int REQUEST_CODE_9 = 9;
	public static final int REQUEST_RESEND_FILE = 10;
	public static final int REQUEST_PASTE = 11;
	public static final int REQUEST_CODE_12 = 12;
	public static final int REQUEST_CODE_13 = 13;
	public static final int REQUEST_RESEND_VIDEO = 14;
	public static final int REQUEST_CODE_15 = 15;
	public static final int REQUEST_CODE_16 = 16;
	public static final int REQUEST_CODE_17 = 17;
	public static final int REQUEST_CAMERA_PICTURE = 18;
	public static final int REQUEST_LOCAL_PICTURE = 19;
	public static final int REQUEST_CODE_20 = 20;
	public static final int REQUEST_GROUP_DETAIL = 21;
	public static final int REQUEST_CODE_23 = 23;
	public static final int REQUEST_CODE_24 = 24;
	public static final int REQUEST_CODE_25 = 25;
	public static final int REQUEST_CREATE_VIDEO = 26;
	public static final int REQUEST_CREATE_GROUP = 27;

	public static final int REQUEST_RESEND_TEXT = 5;
	public static final int REQUEST_RESEND_VOICE = 6;
	/**
	 * A child that returns this result code makes the screen report RESULT_OK to its own caller
	 * and finish, whatever request code was used.
	 */
	public static final int RESULT_FINISH = 7;
	protected static final String TAG = "ChatActivity";
	/**
	 * Request code of the message menu; its results RESULT_COPY, RESULT_DELETE and
	 * RESULT_AT_MEMBER each come with a "position" extra that indexes chatAdapter.
	 */
	public static final int MESSAGE_MENU_REQUEST = 3;

	public static final int RESULT_COPY = 1;
	public static final int RESULT_DELETE = 2;

	public static final int REQUEST_AT_MEMBER = 30;// @某人
	public static final int RESULT_AT_MEMBER = 31;// @某人

	/**
	 * A copied image message puts this prefix plus its local path on the clipboard; the
	 * REQUEST_PASTE branch strips the prefix and sends that path as an image.
	 */
	public static final String IMAGE_PREFIX = "EASEMOBIMG";

	/**
	 * Set in onCreate only when the SDK reports a login, and cleared in onDestroy.
	 */
	public static ChatActivity instance = null;
	private EMConversation conversation;

	private InputMethodManager inputMethodManager;
	private List<View> noticeViews;
	
	private EmotionsPagerAdapter emotionsPagerAdapter;
	private ViewPager emotionsPager;
	private List<ImageView> emotionImageViews;
	private ImageView[] dotImages;
	private NoticePopupWindow noticePopup;

	/**
	 * Checked by the history scroll listener before it loads, and set back to false when each load
	 * finishes.
	 */
	private boolean isLoadingMore;

	/**
	 * atNames and atIds are parallel lists: entry j of one belongs with entry j of the other.
	 * sendText relies on that pairing and clears both after each send.
	 */
	private List<String> atNames; 
	private List<String> atIds; 
	private List<String> emotionFolderNames;
	private List<Object> noticeList;
	private String emotionsExtra;
	private String videoContent;
	private String videoName;
	private String videoPic;
	private String videoId;
	/**
	 * The peer user id in single chat or the group id in group chat, set by setupTitle. It is the
	 * conversation key and the receipt of every sent message.
	 */
	private String toChatUsername;
	private String ownerUid;
	/**
	 * 1 for single chat, anything else for group chat. Most branches test for 2, and the default
	 * read from the intent is 1.
	 */
	private int chatType;
	private int screenWidth;
	/**
	 * Sent as the "chatCustomFaceIsGif" attribute and used to pick the image extension in the face
	 * URL.
	 */
	private static int EXPRESSION_TYPE_GIF = 1;// gif图解析类型的1
	private static int EXPRESSION_TYPE_PNG = 0;// png图解析类型的0
	/**
	 * Compared with the page type of a face: 1 (a "big" package) sends a 100x100 face, and
	 * anything else sends 50x50.
	 */
	private static int CUSTOM_FACE_LARGE = 1; // 大表情:1 小表情:2

	/**
	 * Page type for packages marked "small"; their grids hold 20 faces per page, against 10 for
	 * "big" packages.
	 */
	private static final int SMALL_PAGE_TYPE = 2;

	private ListView messageList;
	private PasteEditText inputEditText;
	private Button moreButton;
	private ImageView addMoreEmotionsButton, emoticonsNormalButton,
			emojiButton;
	private View moreLayout, keyboardModeButton, voiceModeButton,
			sendButton, pressToSpeakButton;
	private FrameLayout emotionsFrame;
	private LinearLayout emotionsList;
	private LinearLayout pointsContainer;
	private LinearLayout.LayoutParams emotionLayoutParams;
	private LayoutInflater inflater;
	private View emotionsView;
	private String emotionsBaseDir;
	private String currentPackageName;
	private String selectedEmotionPath;
	private LinearLayout moreContainer;
	private LinearLayout buttonContainer;
	private View recordingContainer;
	private ImageView micImage;
	private TextView recordingHint;
	private MessageAdapter chatAdapter;
	private RelativeLayout editTextLayout;
	private LinearLayout faceContainer;
	private LinearLayout attachmentLayout;
	private ImageView attachmentImage;
	private ImageView attachmentClose;
	private TextView attachmentContent;
	private ImageView backButton; // 退出
	
	// group
	private ImageView noticeImage;
	private ImageView groupPhotoImage;
	private TextView groupPhotoTitle;
	private TextView groupPhotoName;
	private TextView groupContent;
	private TextView groupPhotoTime;
	/**
	 * Fourteen microphone frames. uiHandler shows the frame whose index equals the what field of
	 * each message from VoiceRecorder.
	 */
	private Drawable[] recordDrawables;
	private VoiceRecorder voiceRecorder;
	/**
	 * denyWords and warnWords come from the downloaded JSON file. badWords and wornWords are
	 * built-in lists that are used only when the matching file list is missing or empty.
	 */
	private ArrayList<String> denyWords;
	private ArrayList<String> warnWords;
	private ArrayList<String> badWords;
	private ArrayList<String> wornWords;

	private View noticeParent;	
	/**
	 * Target file for the camera capture. The REQUEST_CAMERA_PICTURE result sends it only if the
	 * camera actually wrote it.
	 */
	private File cameraImageFile;

	private ClipboardManager clipboard;

	private static int unusedFlag = 0;
	private NewMessageReceiver newMessageReceiver;

	/**
	 * Marks the message named by "msgid" as read by the peer. It is registered with priority 5,
	 * and abortBroadcast stops the ordered broadcast from reaching lower-priority receivers.
	 */
	private BroadcastReceiver ackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
			}
			// Aborting happens after the flag is set, so the refresh below already shows the read
			// state.
			abortBroadcast();
			messageList.requestLayout();
			chatAdapter.refresh();
		}
	};
	private boolean[] unusedFlags;
	private boolean unusedState = false;
	private ChartNoticeAdapter noticeAdapter;
	private int noticeHeight;
	private boolean noticeReady = false;
	private com.torbero.kandongman.views.LoadingDialog loadingDialog;
	// 回话实体类
	private ChatSession chatSession;

	private ChatOwner chatOwner;
	private ProgressBar loadMoreProgress;

	EMGroup group = null;
	
	/**
	 * Cleared when a history page comes back short or empty, which stops further loads for the
	 * life of the screen.
	 */
	private boolean hasMoreHistory = true; // 是否有更多的聊天记录
	private final int PAGE_SIZE = 20; // 分页插入聊天记录时每一页的大小
	/**
	 * Created in initChatData. It is held only while the talk button is pressed, and onPause
	 * releases it if it is still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private ArrayList<String> questionList;

	/**
	 * When logged in, initViews must run before initChatData, because initChatData and setupTitle
	 * use messageList, noticeBadge and other views found there. When logged out, the app state is
	 * cleared, LoginActivity is opened and the screen finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_chat);
		if (EMChat.getInstance().isLoggedIn()) {

			instance = this;
			screenWidth = DisplayUtil.getScreenWidth(instance);
			loadingDialog = new com.torbero.kandongman.views.LoadingDialog(this,
					R.style.loading_dialog);
			initViews();			
			refreshReceiver = new RefreshReceiver();
			IntentFilter filter = new IntentFilter("MyReceiver_Action");
			registerReceiver(refreshReceiver, filter);
			// sessionPrefs must exist before any send, because post_active reads it on every group
			// send.
			sessionPrefs = instance.getSharedPreferences("kdmp_session_new_day",
					MODE_PRIVATE); // 当天只更新一次
			initChatData();
		} else {
			DongManApplication.getInstance().logout(null);
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		// The back button is wired in both branches, so it also exists on the logged-out path
		// before the finish takes effect.
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	/**
	 * 初始化控件
	 */
	protected void initViews() {

		// Finds every view, wires the input-mode and emotion controls, prepares the recorder and
		// loads the word filters. It runs before chat data exists, so toChatUsername is still null
		// here and is read only later, inside listeners.
		addMoreEmotionsButton = (ImageView) findViewById(R.id.add_more_emotions);
		addMoreEmotionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatActivity.this, MoreEmotions.class);
				startActivity(intent);
			}
		});

		// 底部表情
		emotionsFrame = (FrameLayout) findViewById(R.id.fl_emotions_list);
		emotionsList = (LinearLayout) findViewById(R.id.ll_emotions_list);
		emotionLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		inflater = LayoutInflater.from(this);
		emotionsView = inflater.inflate(R.layout.chat_emotions_viewpager,
				null);
		emotionsPager = (ViewPager) emotionsView.findViewById(R.id.pager_list);
		// 对ViewPager设置监听
		emotionsPager.setOnPageChangeListener(this);
		pointsContainer = (LinearLayout) emotionsView.findViewById(R.id.ll_points);
		emotionsPagerAdapter = new EmotionsPagerAdapter();
		emotionsPager.setAdapter(emotionsPagerAdapter);
		emotionsFrame.addView(emotionsView);

		recordingContainer = findViewById(R.id.recording_container);
		buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		emotionImageViews = new ArrayList<ImageView>();

		moreContainer = (LinearLayout) findViewById(R.id.more);
		emoticonsNormalButton = (ImageView) findViewById(R.id.iv_emoticons_normal);

		// On the first open this turns each local package folder into a tab and then shows the
		// built-in emoticon pages. emotionsLoaded becomes true only when at least one folder is
		// found; otherwise the next tap scans again.
		emoticonsNormalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreContainer.setVisibility(View.VISIBLE);
				if (!emotionsLoaded) {
					faceContainer.setVisibility(View.VISIBLE);
					List<String> local_emotins = listEmojiPackages();
					if (local_emotins != null && local_emotins.size() != 0) {
						for (int index = 0; index < local_emotins.size(); index++) {
							loadEmojiPackage(local_emotins.get(index));
						}

						emotionsLoaded = true;
					}
					loadEmojiPages();
				} else {
					faceContainer.setVisibility(View.VISIBLE);
				}
				recordingContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				hideKeyboard();
			}
		});

		// Goes back to the built-in emoticon pages. Every package tab is cleared to the normal
		// background, and only this button is shown as pressed.
		emojiButton = (ImageView) findViewById(R.id.expression_emoji);
		emojiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetEmojiTabs();
				loadEmojiPages();

				emojiButton
						.setBackgroundResource(R.drawable.grid_line_press);
			}
		});

		// Root folder whose subfolders are emotion packages. loadEmojiPackage and
		// search_selected_emotions match a subfolder by its name.
		emotionsBaseDir = FileUtil.getDefaultLocalDir("/DongMan/emotions/");
		emotionFolderNames = new ArrayList<String>();

		chatType = getIntent().getIntExtra("chatType", 1);

		// The check-in row is shown only for group chats.
		punchLayout = (LinearLayout) findViewById(R.id.layout_punch);
		if (chatType == 2) {
			punchLayout.setVisibility(View.VISIBLE);
		}
		atNames = new ArrayList<String>();
		atIds = new ArrayList<String>();

		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_linear);
		noticeBadge = (ImageView) findViewById(R.id.chart_notic);
		attachmentImage = (ImageView) findViewById(R.id.attachment_image);
		attachmentContent = (TextView) findViewById(R.id.attachment_content);
		attachmentClose = (ImageView) findViewById(R.id.attachment_close);
		attachmentClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.setVisibility(View.GONE);
			}
		});
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		messageList = (ListView) findViewById(R.id.list);
		inputEditText = (PasteEditText) findViewById(R.id.et_sendmessage);
		keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
		editTextLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
		voiceModeButton = findViewById(R.id.btn_set_mode_voice);
		sendButton = findViewById(R.id.btn_send);
		pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
		faceContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
		moreButton = (Button) findViewById(R.id.btn_more);
		moreLayout = findViewById(R.id.more);

		editTextLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);

		// The order matters: the index the recorder posts is used directly as an index into this
		// array.
		recordDrawables = new Drawable[] {
				this.getResources()
						.getDrawable(R.drawable.record_animate_01),
				this.getResources()
						.getDrawable(R.drawable.record_animate_02),
				this.getResources()
						.getDrawable(R.drawable.record_animate_03),
				this.getResources()
						.getDrawable(R.drawable.record_animate_04),
				this.getResources()
						.getDrawable(R.drawable.record_animate_05),
				this.getResources()
						.getDrawable(R.drawable.record_animate_06),
				this.getResources()
						.getDrawable(R.drawable.record_animate_07),
				this.getResources()
						.getDrawable(R.drawable.record_animate_08),
				this.getResources()
						.getDrawable(R.drawable.record_animate_09),
				this.getResources()
						.getDrawable(R.drawable.record_animate_10),
				this.getResources()
						.getDrawable(R.drawable.record_animate_11),
				this.getResources()
						.getDrawable(R.drawable.record_animate_12),
				this.getResources()
						.getDrawable(R.drawable.record_animate_13),
				this.getResources()
						.getDrawable(R.drawable.record_animate_14), };

		// 初始化录音管理类
		editTextLayout.requestFocus();
		// The recorder reports level updates through uiHandler, which swaps the microphone frame.
		voiceRecorder = new VoiceRecorder(uiHandler);
		pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());
		inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editTextLayout
							.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					editTextLayout
							.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});
		inputEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				keyboardModeButton.setVisibility(View.GONE);
				voiceModeButton.setVisibility(View.VISIBLE);
				editTextLayout
						.setBackgroundResource(R.drawable.input_bar_bg_active);
				recordingContainer.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});
		// 监听文字框
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					voiceModeButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					voiceModeButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}
				if (chatType == 2) {
					String temp = s.toString();
					if (temp.length() > 0) {
						if (temp.subSequence(temp.length() - 1, temp.length())
								.equals("@")
								&& inputEditText.getSelectionStart() == temp
										.length()) {
							Intent intent = new Intent();
							intent.setClass(ChatActivity.this,
									GroupMemberAt.class);
							intent.putExtra("group_id", toChatUsername);
							startActivityForResult(intent, REQUEST_AT_MEMBER);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		noticeParent = findViewById(R.id.notic_parent);
		noticeImage = (ImageView) findViewById(R.id.chart_notic);
		noticeImage.setOnClickListener(this);
		
		// The file lists load first, and the built-in lists are filled after them; the choice
		// between the two sets is made when the lists are read.
		loadBadWords();
		initWordLists();
	}

	/**
	 * Single chat takes the key from "userId" and the title from "nickname", and keeps "uId" as
	 * ownerUid for the adapter. Group chat takes "groupId" and "groupName" and shows the notice
	 * badge. It must run before the conversation is opened, since it sets toChatUsername.
	 */
	private void setupTitle() {
		if (chatType == 1) {
			findViewById(R.id.container_to_group).setVisibility(View.GONE);
			findViewById(R.id.container_remove).setVisibility(View.VISIBLE);
			ownerUid = getIntent().getStringExtra("uId");
			toChatUsername = getIntent().getStringExtra("userId");
			((TextView) findViewById(R.id.name)).setText(getIntent()
					.getStringExtra("nickname"));
		} else {
			noticeBadge.setVisibility(View.VISIBLE);
			toChatUsername = getIntent().getStringExtra("groupId");
			findViewById(R.id.container_to_group).setVisibility(View.VISIBLE);
			findViewById(R.id.container_remove).setVisibility(View.GONE);
			((TextView) findViewById(R.id.name)).setText(getIntent()
					.getStringExtra("groupName"));
		}
	}

	/**
	 * Keeps the keyboard hidden on entry, opens the conversation, clears its unread count and
	 * shows it scrolled to the newest message. It then registers the broadcast receivers and the
	 * group listener, and forwards a message if one was passed in the intent.
	 */
	private void initChatData() {
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The wake lock dims but keeps the screen on while a voice clip is being recorded.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

		setupTitle();
		try {
			// If this throws, the error is only printed, and chatAdapter stays null; onResume and
			// onDestroy check for that.
			conversation = EMChatManager.getInstance().getConversation(
					toChatUsername);
			conversation.resetUnsetMsgCount();
			chatAdapter = new MessageAdapter(this, toChatUsername,
					chatType, ownerUid);
			messageList.setAdapter(chatAdapter);
			messageList.setOnScrollListener(new HistoryScrollListener());
			int count = messageList.getCount();
			if (count > 0) {
				messageList.setSelection(count - 1);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Any touch on the list collapses the panels and the keyboard. Returning false lets the
		// list still scroll and handle clicks.
		messageList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideKeyboard();
				moreLayout.setVisibility(View.GONE);
				keyboardModeButton.setVisibility(View.GONE);
				voiceModeButton.setVisibility(View.VISIBLE);
				recordingContainer.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				return false;
			}
		});

		// 注册一个接收消息的BroadcastReceiver
		newMessageReceiver = new NewMessageReceiver();
		// Priority 5 lets this screen see new-message broadcasts ahead of lower-priority
		// receivers, which its abortBroadcast then cuts off.
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(5);
		registerReceiver(newMessageReceiver, intentFilter);
		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(5);
		registerReceiver(ackReceiver, ackMessageIntentFilter);

		// 注册群聊相关的listener
		groupChangeHandler = new GroupChangeHandler();
		EMGroupManager.getInstance().addGroupChangeListener(
				groupChangeHandler);
		
		// 注册一个送达回执消息的BroadcastReceiver
		IntentFilter deliveryAckMessageIntentFilter = new IntentFilter(
				EMChatManager.getInstance()
						.getDeliveryAckMessageBroadcastAction());
		deliveryAckMessageIntentFilter.setPriority(5);
		registerReceiver(deliveryAckReceiver, deliveryAckMessageIntentFilter);

		// An optional message id to re-send into this conversation on entry.
		String forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		if (forward_msg_id != null) {
			forwardMessage(forward_msg_id);
		}

	}

	/**
	 * Only text and image messages are forwarded; every other type is ignored. Text goes through
	 * sendText without the word filter. An image uses its local file, or the thumbnail path when
	 * that file no longer exists, and an image with no local path is skipped.
	 */
	protected void forwardMessage(String forward_msg_id) {
		final EMMessage forward_msg = EMChatManager.getInstance().getMessage(
				forward_msg_id);
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			String content = ((TextMessageBody) forward_msg.getBody()).getMessage();
			sendText(content);
			break;
		case IMAGE:
			// 发送图片时的转换 获取缩略图的路径
			String filePath = ((ImageMessageBody) forward_msg.getBody()).getLocalUrl();
			if (filePath != null) {
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = com.torbero.chat.Utils.ThumbnailUtils.getThumbnailImagePath(filePath);
				}
				sendImage(filePath);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Same flow as ackReceiver, but it sets isDelivered. It aborts the ordered broadcast first, so
	 * lower-priority receivers never see delivery acks.
	 */
	private BroadcastReceiver deliveryAckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isDelivered = true;
				}
			}
			messageList.requestLayout();
			chatAdapter.refresh();
		}
	};

	/**
	 * The checks below are separate ifs, not one chain, so a single result can match more than one
	 * block. For example, a result of 7 finishes the screen, and if it is also RESULT_OK the later
	 * block still runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The member picker returns its choice with RESULT_CANCELED and a User2 "at_member" extra.
		// The name is added after the typed "@", and the id and name are stored as a pair for
		// sendText.
		if (data != null && requestCode == REQUEST_AT_MEMBER
				&& resultCode == RESULT_CANCELED) {
			User2 user = (User2) data.getExtras()
					.get("at_member");
			inputEditText.setText(inputEditText.getText().toString()
					+ user.getName());
			inputEditText.setSelection(inputEditText.getText().toString()
					.length());
			atIds.add(user.getHx_username());
			atNames.add(user.getName());
			hasAtMembers = true;
		}
		// The video search screen answers with result 1001. The preview is a tenth of the screen
		// wide and 7/5 as tall; on a 1080 px screen that is 108 x 151 px.
		if (requestCode == REQUEST_CREATE_VIDEO && resultCode == 1001) {
			inputEditText.setHint("请输入你想说的话哦");
			attachmentLayout.setVisibility(View.VISIBLE);
			videoContent = data.getExtras().getString("video_content");
			videoName = data.getExtras().getString("video_name");
			videoPic = data.getExtras().getString("video_pic");
			videoId = data.getExtras().getString("id");

			attachmentContent.setText(videoName);
			ViewGroup.LayoutParams params = attachmentImage.getLayoutParams();
			params.width = screenWidth / 10;
			params.height = params.width * 7 / 5;
			attachmentImage.setLayoutParams(params);
			attachmentImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(videoPic, attachmentImage);
		}
		if (resultCode == RESULT_FINISH) {
			setResult(RESULT_OK);
			finish();
			
		} else if (requestCode == MESSAGE_MENU_REQUEST) {
			switch (resultCode) {
			case RESULT_COPY:
				// Image messages copy the prefix plus their local path. Any other message is cast
				// to a text body, so the menu is expected to offer copy only for text and images.
				EMMessage copyMsg = chatAdapter.getItem(data
						.getIntExtra("position", -1));
				if (copyMsg.getType() == EMMessage.Type.IMAGE) {
					ImageMessageBody imageBody = (ImageMessageBody) copyMsg
							.getBody();
					clipboard.setText(IMAGE_PREFIX + imageBody.getLocalUrl());
				} else {
					clipboard.setText(((TextMessageBody) copyMsg.getBody())
							.getMessage());
				}

				break;
			case RESULT_DELETE:
				// The message is removed by id, and the list then selects the slot just above its
				// old position.
				EMMessage deleteMsg = chatAdapter.getItem(data.getIntExtra(
						"position", -1));
				conversation.removeMessage(deleteMsg.getMsgId());
				messageList.requestLayout();
				chatAdapter.refresh();
				messageList.setSelection(data.getIntExtra("position",
						chatAdapter.getCount()) - 1);
				break;
			case RESULT_AT_MEMBER:
				EMMessage atMsg = chatAdapter.getItem(data.getIntExtra(
						"position", -1));
				// A mention from the message menu uses the sender of the message at that position
				// as the id, and the "nickname" extra as the name.
				inputEditText.setText(inputEditText.getText().toString() + "@"
						+ data.getStringExtra("nickname"));
				inputEditText.setSelection(inputEditText.getText().toString()
						.length());
				atIds.add(atMsg.getFrom());
				atNames.add(data.getStringExtra("nickname"));
				hasAtMembers = true;
				break;
			default:
				break;
			}
		}
		if (resultCode == RESULT_OK) {
			if (data != null)
				pendingPosition = data.getIntExtra("position", pendingPosition);
			// Request codes share values: MESSAGE_MENU_REQUEST equals REQUEST_CODE_3, and
			// REQUEST_RESEND_TEXT/VOICE equal REQUEST_CODE_5/6. A new code must not reuse one of
			// these values.
			if (requestCode == REQUEST_DELETE_CHAT) {
				// 清空会话
				EMChatManager.getInstance().clearConversation(toChatUsername);
				// In group chat, the stored image links of this group are deleted too. The
				// Runnable is run directly, so the delete finishes on the UI thread before the
				// list refresh.
				if (chatType == 2) {
					Runnable runne = new Runnable() {
						@Override
						public void run() {
							MessageImageDao imageModel = new MessageImageDao(instance);
							imageModel.delete(toChatUsername);
						}
					};
					runne.run();
				}

				messageList.requestLayout();
				chatAdapter.refresh();

			} else if (requestCode == REQUEST_CAMERA_PICTURE) { // 发送照片
				// The file was chosen in selectPicFromCamera. A cancelled or failed capture leaves
				// it missing, and then nothing is sent.
				if (cameraImageFile != null && cameraImageFile.exists()) {
					sendImage(cameraImageFile.getAbsolutePath());
				}
			} else if (requestCode == REQUEST_CODE_23) {
			} else if (requestCode == REQUEST_LOCAL_PICTURE) { // 从图库选择照片
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendImageFromUri(selectedImage);
					}
				}
			} else if (requestCode == REQUEST_RESEND_TEXT) {
				// All the resend codes (5, 6, 7, 8, 10, 14) resend the same message, the one at
				// the static pendingPosition, taken from the "position" the confirming screen
				// hands back.
				resendPendingMessage();
			} else if (requestCode == REQUEST_RESEND_VOICE) {
				resendPendingMessage();
			} else if (requestCode == REQUEST_RESEND_IMAGE) {
				resendPendingMessage();
			} else if (requestCode == REQUEST_RESEND_LOCATION) {
				resendPendingMessage();
			} else if (requestCode == REQUEST_RESEND_VIDEO) {
				resendPendingMessage();
			} else if (requestCode == REQUEST_RESEND_FILE) {
				resendPendingMessage();
			} else if (requestCode == REQUEST_PASTE) {
				// Only clipboard text that begins with IMAGE_PREFIX is handled here; it is sent as
				// an image from the path that follows the prefix.
				if (!TextUtils.isEmpty(clipboard.getText())) {
					String pasteText = clipboard.getText().toString();
					if (pasteText.startsWith(IMAGE_PREFIX)) {
						sendImage(pasteText.replace(IMAGE_PREFIX, ""));
					}
				}
			} else {
				// Any other OK result refreshes the list and reports RESULT_OK to the caller, but
				// only when the conversation has messages. Group details (REQUEST_GROUP_DETAIL) also
				// refresh an empty conversation.
				if (conversation.getMsgCount() > 0) {
					messageList.requestLayout();
					chatAdapter.refresh();
					setResult(RESULT_OK);
				} else if (requestCode == REQUEST_GROUP_DETAIL) {
					messageList.requestLayout();
					chatAdapter.refresh();
				}
			}
		}
	}


	int expressionPageSize = 0; // 表情每页显示大小

	/**
	 * Dispatches the bottom-bar and title buttons by view id. Check-in, notice and question taps
	 * also log an analytics event.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_send) {// 点击发送按钮(发文字和表情)
			String s = inputEditText.getText().toString();
			// The file's deny list takes over whenever it has at least one entry; otherwise the
			// built-in badWords are used. Text that contains any listed word is blocked.
			if (denyWords != null && denyWords.size() != 0) {
				// A deny-list hit shows a sensitive-word toast and keeps the text in the input
				// box, because sendText, which clears it, is not called.
				boolean is_also_bad = containsAnyWord(denyWords, s);
				if (is_also_bad == true) {
					unnamed.ToastUtil
							.makeText(this, "您发送的信息包含敏感词", Toast.LENGTH_SHORT)
							.show();
				} else {
					sendText(s);
				}
			} else {
				boolean is_bad = containsAnyWord(badWords, s);
				if (is_bad == true) {
					unnamed.ToastUtil
							.makeText(this, "您发送的信息包含敏感词", Toast.LENGTH_SHORT)
							.show();
				} else {
					sendText(s);
				}
			}
		} else if (id == R.id.btn_take_pic) {
			// 照相获取图片
			selectPicFromCamera();
		} else if (id == R.id.btn_add_picture) {
			selectPicFromLocal(); // 点击图片图标
		} else if (id == R.id.iv_emoticons_normal) { // 点击显示表情框
		} else if (id == R.id.btn_create_group) { // 创建群组
			Intent intent = new Intent(this, NewGroupActivity.class);
			intent.putExtra("from_chat", true);
			startActivityForResult(intent, REQUEST_CREATE_GROUP);
		} else if (id == R.id.btn_create_video) { // 搜索视频
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("from_chat", true);
			startActivityForResult(intent, REQUEST_CREATE_VIDEO);
		} else if (id == R.id.btn_punch) { // 打卡
			// The analytics event counts taps, not check-ins that succeed.
			can_punch();
			StatService.onEvent(this, "chat_detail_card", "V聊天界面打卡次数", 1);
		} else if (id == R.id.chart_notic) { // 公告下拉
			showNotice();
			StatService.onEvent(this, "chat_detail_notice", "V聊天界面公告下拉次数", 1);
		} else if (id == R.id.btn_ask) { // 问答
			askQuestion();
			StatService.onEvent(this, "chat_detail_ask", "V聊天界面真心话次数", 1);
		}
	}

	/** True when text holds any non-empty entry of words; GroupChat and SingleChat filter with it too. */
	static boolean containsAnyWord(List<String> words, String text) {
		// Empty entries are skipped, because String.contains("") is true for every text. For
		// example, with words ["", "abc"], "xabcx" returns true through "abc" and "x" returns
		// false.
		for (String word : words) {
			if (!TextUtils.isEmpty(word) && text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 打卡
	 */
	public void can_punch() { // 发送群打卡
		// Asks the server to record a check-in for this user in this group. When the "flag" field
		// is "1", the returned content and picture are posted as a card message; otherwise the
		// server's "msg" is shown. A JSON error is only printed.
		if (NetworkUtil.dataConnected(ChatActivity.this)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams re = new RequestParams();
			re.put("hx_group", toChatUsername);
			re.put("uid", DongManApplication.currentUser.getUid());
			client.get(AppConstants2.GROUP_CARD_API_URL, re, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.getString("flag").equals("1")) {
							sendCardMessage(json.getString("content"),
									json.getString("pic")); // 向群组中发打卡消息
						} else {
							unnamed.ToastUtil
									.makeText(
											ChatActivity.this,
											json.getString("msg"),
											Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			unnamed.ToastUtil.makeText(
					ChatActivity.this,
					getResources().getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The card is an empty text message whose data lives in attributes: the sender uid, type "1",
	 * the picture and the content. The chat type is set to GroupChat after the check as well, so a
	 * card is always sent as a group message; the check only adds the activity report.
	 */
	private void sendCardMessage(String card_conent, String pic) {
		final EMMessage message = EMMessage.createSendMessage(Type.TXT);
		if (chatType == 2) {
			message.setChatType(ChatType.GroupChat);
			post_active();
		}
		TextMessageBody txtBody = new TextMessageBody("");
		message.setChatType(ChatType.GroupChat);
		message.addBody(txtBody);
		message.setAttribute("chatGroupAttachmentSysMsgId", DongManApplication.currentUser
				.getUid());
		message.setAttribute("chatGroupAttachmentSysMsgType", "1");
		message.setAttribute("chatGroupAttachmentSysMsgImage", pic);
		message.setAttribute("chatGroupAttachmentSysMsgContent", card_conent);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);

		messageList.requestLayout();
		chatAdapter.refresh();
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);

	}

	/**
	 * 拍照获取图片
	 */
	public void selectPicFromCamera() {
		// Without external storage the camera is not started.
		if (!com.torbero.chat.Utils.ImageStorageUtil.isExitsSdcard()) {
			unnamed.ToastUtil
					.makeText(getApplicationContext(),
							"SD卡不存在，不能拍照",
							Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The name joins the user's chat id with the current time in milliseconds, for example id
		// + 1700000000000 + ".jpg". EXTRA_OUTPUT makes the camera write the full image to that
		// file instead of returning a thumbnail.
		cameraImageFile = new File(PathUtil.getInstance().getImagePath(),
				DongManApplication.currentUser.getHx_username()
						+ System.currentTimeMillis() + ".jpg");
		cameraImageFile.getParentFile().mkdirs();
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraImageFile)), REQUEST_CAMERA_PICTURE);
	}

	/**
	 * 从本地图库选择图片
	 */
	public void selectPicFromLocal() {
		Intent intent;
		// Below API 19 the picker uses ACTION_GET_CONTENT; from API 19 on it picks straight from
		// the external images store. Both return to REQUEST_LOCAL_PICTURE.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		}
		startActivityForResult(intent, REQUEST_LOCAL_PICTURE);

	}

	/**
	 * Sends a face from a local package as an empty text message with attributes that describe the
	 * image. Receivers draw it from those attributes, so every key matters. The page_size argument
	 * is the package's page type, so a "big" package (1) gets width and height "100", and any
	 * other gets "50".
	 */
	private void sendCustomFace(int type, String chatCustomFacePackageId,
			String chatCustomFaceId, String chatCustomFaceName,
			String chatCustomFaceImage, int page_size) {
		final EMMessage message = EMMessage.createSendMessage(Type.TXT);
		if (chatType == 2) {
			message.setChatType(ChatType.GroupChat);
			post_active();
		}

		String chatCustomFaceWidth = "50";
		String chatCustomFaceHeight = "50";

		if (page_size == CUSTOM_FACE_LARGE) {
			chatCustomFaceWidth = "100";
			chatCustomFaceHeight = "100";
		}

		TextMessageBody txtBody = new TextMessageBody("");

		// 设置消息body
		message.addBody(txtBody);
		message.setAttribute("chatCustomFacePackageId",
				chatCustomFacePackageId);
		message.setAttribute("chatCustomFaceId", chatCustomFaceId);
		// The gif flag is sent as a string: "1" for gif and "0" for png.
		message.setAttribute("chatCustomFaceIsGif", "" + type);
		message.setAttribute("chatCustomFaceImage", chatCustomFaceImage);
		message.setAttribute("chatCustomFaceName", chatCustomFaceName);
		message.setAttribute("chatCustomFaceWidth", chatCustomFaceWidth);
		message.setAttribute("chatCustomFaceHeight", chatCustomFaceHeight);
		message.setAttribute("chatCustomFacePackageId",
				chatCustomFacePackageId);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);

		messageList.requestLayout();
		chatAdapter.refresh();
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * 更新谈天室活跃值
	 */
	public void post_active() { // 发送群活跃度
		// Reports group activity at most once a day per group. The last reported day is kept under
		// "last_day_active_group" plus the group id. The day is stored before the request goes
		// out, so a failed request is not retried that day. With no connection nothing is stored,
		// and the next send tries again.
		if (NetworkUtil.dataConnected(ChatActivity.this)) {
			String last_day = sessionPrefs.getString(
					"last_day_active_group" + toChatUsername, "");
			String today = Md5Util.getDateFormat(new Date());
			if (!today.equals(last_day)) {
				Editor editor = sessionPrefs.edit();
				editor.putString("last_day_active_group" + toChatUsername,
						today);
				editor.commit();
				AsyncHttpClient client = new AsyncHttpClient();
				String temp_url = AppConstants2.ACTIVE_GROUP_API_URL + toChatUsername;
				client.get(temp_url, new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (response != null) {
							try {
								if (response.equals("")) {
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Set when a member is picked for an @-mention, and cleared after each send. It gates the
	 * mention scan in sendText.
	 */
	private boolean hasAtMembers = false;

	/**
	 * 发送文本消息
	 * 
	 * @param content
	 *            message content
	 */
	private void sendText(String content) { // 发送文本消息
		// Empty content is ignored. For the rest, the message is built, the optional video card
		// and the mention ids are attached, and the message is queued in the conversation. The
		// input, the mention lists, the card and the hint are then reset.
		if (content.length() > 0) {
			final EMMessage message = EMMessage.createSendMessage(Type.TXT);
			if (chatType == 2) {
				message.setChatType(ChatType.GroupChat);
				post_active();
			}
			TextMessageBody txtBody = new TextMessageBody(content);
			// 设置消息body
			message.addBody(txtBody);
			// The card is attached only while its preview row is visible, so closing the preview
			// drops it from the next message.
			if (attachmentLayout.isShown()) {

				message.setAttribute("attachmentImage", videoPic);
				// A null video description is replaced with "", but the "attachmentContent"
				// attribute is then left off the message.
				if (videoContent == null) {
					videoContent = "";
				} else {
					message.setAttribute("attachmentContent", videoContent);
				}
				message.setAttribute("attachmentTitle", videoName);
				message.setAttribute("attachmentId", videoId);
			}
			String send_at_id = "";
			// The text is split on "@", and each stored name found in a piece adds its id plus a
			// comma. For example, "hi @Ann @Bob ok" with names [Ann, Bob] and ids [a1, b2] gives
			// "a1,b2," and then "a1,b2". A name that appears in two pieces is added twice.
			if (hasAtMembers && inputEditText.getText().toString().contains("@")) {
				String temp[] = inputEditText.getText().toString()
						.split("@"); 
				for (int i = 0; i < temp.length; i++) {
					for (int j = 0; j < atNames.size(); j++) {
						if (temp[i].contains(atNames.get(j))) {
							send_at_id = send_at_id + atIds.get(j) + ",";
						}
					}
				}
				if (send_at_id.length() > 0
						&& send_at_id.substring(send_at_id.length() - 1,
								send_at_id.length()).equals(",")) {
					send_at_id = send_at_id
							.substring(0, send_at_id.length() - 1);
					message.setAttribute("attachment_at_id", send_at_id);
				}
			}

			message.setReceipt(toChatUsername);
			conversation.addMessage(message);

			messageList.requestLayout();
			chatAdapter.refresh();
			messageList.setSelection(messageList.getCount() - 1);
			inputEditText.setText("");
			atNames.clear();
			atIds.clear();
			hasAtMembers = false;
			attachmentLayout.setVisibility(View.GONE);
			setResult(RESULT_OK);
			inputEditText.setHint("");
		}
	}

	/**
	 * 发送语音消息
	 * 
	 * @param filePath
	 * @param fileName
	 * @param length
	 * @param isResend
	 */
	private void sendVoice(String filePath, String fileName, String length,
			boolean isResend) { // 发送声音消息
		// A missing recording file returns without a message. The length string must parse as an
		// int; a parse failure is caught and only printed.
		if (!(new File(filePath).exists())) {
			return;
		}
		try {

			final EMMessage message = EMMessage.createSendMessage(Type.VOICE);
			if (chatType == 2) {
				message.setChatType(ChatType.GroupChat);
				post_active();
			}
			message.setReceipt(toChatUsername);
			int len = Integer.parseInt(length);

			VoiceMessageBody body = new VoiceMessageBody(new File(filePath),
					len);
			message.addBody(body);

			conversation.addMessage(message);
			messageList.requestLayout();
			chatAdapter.refresh();
			messageList.setSelection(messageList.getCount() - 1);
			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送图片消息
	 * 
	 * @param filePath
	 */
	private void sendImage(String filePath) {
		// The file is not checked here, so callers check that it exists before calling.
		String to = toChatUsername;
		final EMMessage message = EMMessage.createSendMessage(Type.IMAGE);
		if (chatType == 2) {
			message.setChatType(ChatType.GroupChat);
			post_active();
		}
		message.setReceipt(to);
		ImageMessageBody body = new ImageMessageBody(new File(filePath));
		message.addBody(body);

		conversation.addMessage(message);
		chatAdapter.refresh();
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * 发送图片
	 * 
	 * @param selectedImage
	 */
	private void sendImageFromUri(Uri selectedImage) { // 图片地址
		// Resolves a picked image to a file path. A content Uri is looked up through the
		// MediaStore DATA column, and a missing row or column, or the text "null", shows an "image
		// not found" toast. When the resolver returns no cursor, the Uri path itself is used as
		// the file.
		Cursor cursor = getContentResolver().query(selectedImage, null, null,
				null, null);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = hasRow && columnIndex >= 0 ? cursor
					.getString(columnIndex) : null;
			cursor.close();
			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendImage(picturePath); // 调在相册选取图片发送
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this, "找不到图片",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;

			}
			sendImage(file.getAbsolutePath());
		}

	}

	/**
	 * Static, so it is shared by every instance of the screen. onActivityResult updates it from
	 * the "position" extra before a resend.
	 */
	static int pendingPosition;

	/**
	 * The message is looked up by its index in the conversation, not by id, so pendingPosition
	 * must be a valid index there. Its status goes back to CREATE, and the list then refreshes and
	 * scrolls to it.
	 */
	private void resendPendingMessage() {
		EMMessage msg = null;

		msg = conversation.getMessage(pendingPosition);
		msg.status = EMMessage.Status.CREATE;

		messageList.requestLayout();
		chatAdapter.refresh();
		messageList.setSelection(pendingPosition);
	}

	/**
	 * 显示语音图标按钮
	 * 
	 * @param view
	 */
	public void setModeVoice(View view) { // 点击语音
		// Switches the bar to hold-to-talk: the keyboard closes, the talk button and tool row
		// appear, the tapped voice button hides and the keyboard toggle takes its place.
		hideKeyboard();
		recordingContainer.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		keyboardModeButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.VISIBLE);
		pressToSpeakButton.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
		faceContainer.setVisibility(View.GONE);
	}

	/**
	 * 显示键盘图标
	 * 
	 * @param view
	 */
	public void setModeKeyboard(View view) {
		// Goes back to typing. The more button shows only when the input is empty; otherwise the
		// send button shows, matching the rule in the text watcher.
		recordingContainer.setVisibility(View.GONE);
		editTextLayout.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		voiceModeButton.setVisibility(View.VISIBLE);
		// edittext获得焦点
		inputEditText.requestFocus();
		pressToSpeakButton.setVisibility(View.GONE);
		if (TextUtils.isEmpty(inputEditText.getText())) {
			moreButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
		} else {
			moreButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 点击清空聊天记录
	 */
	public void emptyHistory(View view) {
		// Opens the confirmation screen. A RESULT_OK under REQUEST_DELETE_CHAT clears the
		// conversation in onActivityResult.
		Intent intent = new Intent(this, AlertDialog.class);
		intent.putExtra("titleIsCancel", true);
		intent.putExtra("msg", "是否清空所有聊天记录");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, REQUEST_DELETE_CHAT);
	}

	/**
	 * 点击进入群组详情
	 * 
	 * @param view
	 */
	public void toGroupDetails(View view) { // 转到群详情页面
		// On return, a RESULT_OK under REQUEST_GROUP_DETAIL refreshes the list even when the
		// conversation is empty.
		startActivityForResult(
				new Intent(this, GroupDetail.class).putExtra("group_id",
						toChatUsername).putExtra("from_chat_activity", true),
				REQUEST_GROUP_DETAIL);

	}

	/**
	 * 更多按钮点击事件
	 * 
	 * @param view
	 */
	public void more(View view) { // 更多按钮，附加信息
		// Works as a three-state toggle. From hidden it opens the tool row; with the face grid
		// open it swaps to the tool row; with the tool row open it closes the panel.
		if (moreLayout.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			moreLayout.setVisibility(View.VISIBLE);
			recordingContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
		} else {
			if (faceContainer.getVisibility() == View.VISIBLE) {
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.VISIBLE);
			} else {
				moreLayout.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 点击文字输入框
	 * 
	 * @param v
	 */
	public void editClick(View v) { // 点击输入
		// Jumps to the newest message and folds the panel away when it is open.
		messageList.setSelection(messageList.getCount() - 1);
		if (moreLayout.getVisibility() == View.VISIBLE) {
			moreLayout.setVisibility(View.GONE);
			emoticonsNormalButton.setVisibility(View.VISIBLE);
		}
	}

	private RefreshReceiver refreshReceiver;
	private GroupChangeHandler groupChangeHandler;
	private ImageView noticeBadge;
	private SharedPreferences sessionPrefs;
	/**
	 * Each recorder message carries a frame index in what. An index outside the 14 frames throws,
	 * and the catch keeps that from ending the recording.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				micImage.setImageDrawable(recordDrawables[msg.what]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * 覆盖手机返回键
	 */
	@Override
	public void onBackPressed() {
		
		// Back first closes an open panel, then leaves voice mode, and only then leaves the
		// screen. A screen opened from a notification also starts MainActivity with "menu_index"
		// 2.
		if (moreLayout.getVisibility() == View.VISIBLE) {
			moreLayout.setVisibility(View.GONE);
			emoticonsNormalButton.setVisibility(View.VISIBLE);
		} else if (recordingContainer.getVisibility() == View.VISIBLE) {
			keyboardModeButton.setVisibility(View.GONE);
			voiceModeButton.setVisibility(View.VISIBLE);
			recordingContainer.setVisibility(View.GONE);
			emoticonsNormalButton.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			if (getIntent().getBooleanExtra("from_notification", false)) {
				Intent intent = new Intent();
				intent.putExtra("menu_index", 2);
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}

	}

	/**
	 * The key is read the same way setupTitle reads it, so the comparison uses the same id.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 同一会话则保留当前页面，否则重新打开
		String username = intent.getIntExtra("chatType", 1) == 2 ? intent
				.getStringExtra("groupId") : intent.getStringExtra("userId");
		// Compares the "groupId" extra for group chats and the "userId" extra otherwise. A
		// different value closes this screen and opens a new one for the incoming intent.
		if (username != null && username.equals(toChatUsername)) {
			super.onNewIntent(intent);
		} else {
			finish();
			startActivity(intent);
		}
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// When the window's soft input mode is 0, this applies SOFT_INPUT_STATE_HIDDEN and then
		// writes 0 back into the attributes. Any other mode goes through onBackPressed.
		if (getWindow().getAttributes().softInputMode == 0) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getWindow().getAttributes().softInputMode = 0;
		} else {
			onBackPressed();
		}
	}

	/**
	 * Skipped when the window mode is SOFT_INPUT_STATE_HIDDEN. Otherwise it needs a focused view
	 * for the window token, and does nothing without one.
	 */
	public void hideKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 监听滚动事件
	 * 
	 */
	private class HistoryScrollListener implements OnScrollListener {
		/**
		 * When scrolling stops with the first row visible, the next PAGE_SIZE older messages
		 * before the adapter's first message are loaded, using the group query when chatType is
		 * not 1. The 300 ms sleep runs on the UI thread.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (view.getFirstVisiblePosition() == 0 && !isLoadingMore
						&& hasMoreHistory) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						if (chatType == 1) {
							messages = conversation
									.loadMoreMsgFromDB(chatAdapter.getItem(0)
											.getMsgId(), PAGE_SIZE);
						} else {
							messages = conversation.loadMoreGroupMsgFromDB(
									chatAdapter.getItem(0).getMsgId(),
									PAGE_SIZE);
						}
					} catch (Exception e1) {
						loadMoreProgress.setVisibility(View.GONE);
						return;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					if (messages.size() != 0) {
						messageList.requestLayout();
						chatAdapter.refresh();
						// The new rows go on top, so selecting index size - 1 keeps the view at
						// the newest loaded row, just above the old first message. With 20 loaded,
						// row 19 is selected.
						messageList.setSelection(messages.size() - 1);
						// A page shorter than PAGE_SIZE means the store has run out. For example,
						// 12 rows end paging; exactly 20 allow one more try, which may come back
						// empty.
						if (messages.size() != PAGE_SIZE) {
							hasMoreHistory = false;
						}
					} else {
						hasMoreHistory = false;
					}
					loadMoreProgress.setVisibility(View.GONE);
					isLoadingMore = false;
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * The receivers and the listener are removed in one try block. The first call that throws
	 * skips the ones after it, and the error is ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (chatAdapter != null)
			chatAdapter.remove_local();
		instance = null;
		try {
			EMGroupManager.getInstance().removeGroupChangeListener(
					groupChangeHandler);
			unregisterReceiver(newMessageReceiver);
			unregisterReceiver(ackReceiver);
			unregisterReceiver(deliveryAckReceiver);
			unregisterReceiver(refreshReceiver);
			deliveryAckReceiver = null;
			refreshReceiver = null;
			newMessageReceiver = null;
			ackReceiver = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes so that messages changed while the screen was hidden are shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (null != chatAdapter) {
			chatAdapter.refresh();
		}
		
	}

	/**
	 * Leaving the screen stops voice playback and discards an unfinished recording, so nothing is
	 * sent from a recording that was interrupted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock.isHeld())
			wakeLock.release();
		if (VoiceClickListener.isPlaying && VoiceClickListener.currentPlayListener != null) {
			VoiceClickListener.currentPlayListener.stopPlayVoice();
		}

		try {
			// 停止录音
			if (voiceRecorder.isRecording()) {
				voiceRecorder.discardRecording();
				recordingContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 按住说话listener
	 * 
	 */
	class VoiceTouchListener implements View.OnTouchListener {
		/**
		 * Press starts recording, dragging above the button's top edge (y < 0) offers cancel,
		 * release there discards, and release elsewhere sends. Any other action, such as a cancel,
		 * releases the wake lock and discards the recording.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 检测sd卡是否存在
				if (!com.torbero.chat.Utils.ImageStorageUtil.isExitsSdcard()) {
					unnamed.ToastUtil
							.makeText(ChatActivity.this,
									"发送语音需要sdcard支持！",
									Toast.LENGTH_SHORT)
							.show();
					// Returning false lets the button ignore the rest of this gesture.
					return false;
				}
				recordingHint.setVisibility(View.VISIBLE);
				try {
					v.setPressed(true);
					// The wake lock keeps the screen on while the button is held. It is released
					// on release, on cancel, on failure and in onPause.
					wakeLock.acquire();
					if (VoiceClickListener.isPlaying)
						VoiceClickListener.currentPlayListener.stopPlayVoice();
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, toChatUsername,
							getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.GONE);
					Toast.makeText(ChatActivity.this,
							R.string.recoding_fail, Toast.LENGTH_SHORT)
							.show();
					return false;
				}

				return true;
			case MotionEvent.ACTION_MOVE: {
				if (event.getY() < 0) {
					recordingHint.setText(getString(R.string.release_to_cancel));
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
				recordingHint.setVisibility(View.INVISIBLE);
				v.setPressed(false);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and send voice file
					try {
						// A positive length is sent as the voice duration. -1011 shows the
						// no-record-permission toast, and any other value the too-short toast.
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							sendVoice(voiceRecorder.getVoiceFilePath(),
									voiceRecorder
											.getVoiceFileName(toChatUsername),
									Integer.toString(length), false);
						} else if (length == -1011) {
							unnamed.ToastUtil.makeText(
									getApplicationContext(), "无录音权限",
									Toast.LENGTH_SHORT)
									.show();
						} else {
							unnamed.ToastUtil
									.makeText(getApplicationContext(),
											"录音时间太短",
											Toast.LENGTH_SHORT)
									.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						unnamed.ToastUtil.makeText(ChatActivity.this,
								"发送失败，请检测服务器是否连接",
								Toast.LENGTH_SHORT).show();
					}

				}
				return true;
			default:
				if (wakeLock.isHeld())
					wakeLock.release();
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}

				return false;
			}
		}
	}

	/**
	 * 获取表情
	 *
	 */
	class RefreshReceiver extends BroadcastReceiver {
		/**
		 * Handles "MyReceiver_Action" broadcasts from the emotion-package screens; the "emotions"
		 * extra is the package folder name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int tag = intent.getIntExtra("tag", 0);
			String action = intent.getAction();
			if ("MyReceiver_Action".equals(action)) {
				emotionsExtra = intent.getStringExtra("emotions");
				currentPackageName = emotionsExtra;
				
				// tag为1时移除表情包，否则添加表情包
				if (tag == 1) {
					removeEmojiPackage(currentPackageName);
				} else {
					loadEmojiPackage(emotionsExtra);
				}

				// The flag is set after any add or remove, so the next open of the face panel
				// skips the folder scan.
				emotionsLoaded = true;
			}
		}
	}

	/**
	 * Highlights the dot at selectItems and resets the others. dotImages is built by add_points
	 * only when a grid has more than one page.
	 */
	private void updateDots(int selectItems) {
		for (int i = 0; i < dotImages.length; i++) {
			if (i == selectItems) {
				dotImages[i].setBackgroundResource(R.drawable.dot);
			} else {
				dotImages[i]
						.setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

	
	/**
	 * The SDK may call these off the main thread, so each callback posts its work to the UI
	 * thread. Only events for this chat's group close the screen, and a disbanded group also shows
	 * a toast.
	 */
	class GroupChangeHandler extends GroupReomveListener {

		@Override
		public void onUserRemoved(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						finish();
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						unnamed.ToastUtil
								.makeText(
										ChatActivity.this,
										"当前团聊已被团长大人解散",
										Toast.LENGTH_LONG)
								.show();
						finish();
					}
				}
			});
		}
	}

	private LinearLayout punchLayout;

	private boolean emotionsLoaded = false;

	/**
	 * 接收到消息
	 */
	private class NewMessageReceiver extends BroadcastReceiver {
		/**
		 * Aborts every new-message broadcast it receives, including ones for other chats, so
		 * lower-priority receivers do not see them while this screen is open. Group messages are
		 * matched by their recipient (the group id), other messages by the sender.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String username = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);
			LogUtil.e("chattype", "---------" + message.getChatType()
					+ "-------------");
			String chatAttachmentImage = message.getStringAttribute(
					"attachmentImage", "");
			String attachmentContent = message.getStringAttribute(
					"attachmentContent", "");
			boolean hasContent = message.getBooleanAttribute("hasContent",
					false);
			String attachmentId = message.getStringAttribute(
					"attachmentId", "");
			String title = message.getStringAttribute("attachmentTitle", "");
			String chatCustomFacePackageId = message.getStringAttribute(
					"chatCustomFacePackageId", "");
			String chatCustomFaceId = message.getStringAttribute(
					"chatCustomFaceId", "");
			String chatCustomFaceImage = message.getStringAttribute(
					"chatCustomFaceImage", "");
			String chatCustomFaceName = message.getStringAttribute(
					"chatCustomFaceName", "");
			String chatCustomFaceWidth = message.getStringAttribute(
					"chatCustomFaceWidth", "");
			String chatCustomFaceHeight = message.getStringAttribute(
					"chatCustomFaceHeight", "");
			if (message.getChatType() == ChatType.GroupChat) {
				username = message.getTo();
			}
			if (username.equals(toChatUsername)) {
				messageList.requestLayout();
				chatAdapter.refresh();
				// Group image messages also store their remote URL in MessageImageDao under the
				// group id, which is the store that clearing a group chat empties.
				if (message.getChatType() == ChatType.GroupChat
						&& message.getType() == Type.IMAGE) {
					MessageImageDao imageModel = new MessageImageDao(ChatActivity.this);
					ImageMessageBody imgBody = (ImageMessageBody) message
							.getBody();
					GroupLink image = new GroupLink();
					image.setUrl(imgBody.getRemoteUrl());
					image.setGroupId(message.getTo());
					imageModel.updateOrInsert(image);
				}
			}

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	/**
	 * Keeps the dots under the face pager in step with the page shown.
	 */
	@Override
	public void onPageSelected(int arg0) {
		updateDots(arg0);
	}

	// 公告
	private void showNotice() {
		// Shows the loading dialog, then fetches this group's notices. With no connection it shows
		// a toast and dismisses the dialog. Each array entry becomes a GroupNotice that
		// showNoticeList turns into a page of the popup.
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		String temp_url = AppConstants2.CHAT_TOP_API_URL;
		loadingDialog.show();
		if (!NetworkUtil.dataConnected(this)) {
			unnamed.ToastUtil
					.makeText(this, getResources()
							.getString(R.string.no_network),
							Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		} else {
			RequestParams re = new RequestParams();
			re.put("hx_group", toChatUsername);
			asyncHttp.get(temp_url, re, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						JSONArray array = new JSONArray(response);
						if (array == null || "".equals(array)) {
							LayoutInflater lf = LayoutInflater
									.from(ChatActivity.this);
							View view3 = lf.inflate(
									R.layout.chart_notic_layout3, null);
							noticeViews = new ArrayList<View>();
							noticeViews.add(view3);
							LinearLayout linearlayout = (LinearLayout) noticeViews
									.get(0).findViewById(R.id.layout1);
							linearlayout.measure(0, 0);
							noticeHeight = linearlayout.getMeasuredHeight();
							noticeAdapter = new ChartNoticeAdapter();
							noticeAdapter.setData(noticeViews);
							noticeReady = true;
							loadingDialog.dismiss();
						} else {
							GroupNotice objGroup;
							noticeList = new ArrayList<Object>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								objGroup = new GroupNotice();
								objGroup.setId(obj.getString("id"));
								objGroup.setPic(obj.getString("pic"));
								objGroup.setTitle(obj.getString("title"));
								objGroup.setContent(obj.getString("content"));
								objGroup.setUpdate_time(obj
										.getString("update_time"));
								objGroup.setType(obj.getInt("type"));
								noticeList.add(objGroup);
							}
							showNoticeList(noticeList);
						}
					} catch (JSONException e) {
						// A malformed response only dismisses the dialog, and no popup is shown.
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * An empty list gives a single placeholder page. Otherwise each notice gets a page, labelled
	 * by type: 1 for a group notice, 2 for an album.
	 */
	private void showNoticeList(List<Object> objList) {
		LayoutInflater lf = LayoutInflater.from(ChatActivity.this);
		noticeViews = new ArrayList<View>();
		if (objList.size() == 0) {
			View view3 = lf.inflate(R.layout.chart_notic_layout3, null);
			noticeViews.add(view3);
		} else {
			for (int i = 0; i < objList.size(); i++) {
				GroupNotice group = (GroupNotice) objList.get(i);
				View view = lf.inflate(R.layout.chart_notic_layout2, null);
				groupPhotoTitle = (TextView) view.findViewById(R.id.group_photo_title);
				groupPhotoName = (TextView) view.findViewById(R.id.group_photo_name);
				groupContent = (TextView) view.findViewById(R.id.group_content);
				groupPhotoImage = (ImageView) view.findViewById(R.id.group_photo_image);
				groupPhotoTime = (TextView) view.findViewById(R.id.group_photo_time);
				int typ = group.getType();
				if (typ == 1) {
					groupPhotoTitle.setText("团公告");
				} else if (typ == 2) {
					groupPhotoTitle.setText("相册");
				}
				groupPhotoName.setText(group.getTitle());
				groupContent.setText(group.getContent());
				groupPhotoTime.setText(group.getUpdate_time());
				// An empty picture URL hides the image and keeps its space in the layout.
				if("".equals(group.getPic())) {
					groupPhotoImage.setVisibility(View.INVISIBLE);
				} else {
					ImageLoader.getInstance().displayImage(group.getPic(),
							groupPhotoImage);
				}
				noticeViews.add(view);
			}
		}
		LinearLayout linearlayout = (LinearLayout) noticeViews.get(0).findViewById(R.id.layout1);
		// measure(0, 0) measures without limits, so noticeHeight is the natural height of the
		// first page, which the popup uses for its size.
		linearlayout.measure(0, 0);
		noticeHeight = linearlayout.getMeasuredHeight();
		noticeAdapter = new ChartNoticeAdapter();
		noticeAdapter.setData(noticeViews);
		noticeReady = true;
		loadingDialog.dismiss();
		if (noticeReady) {
			noticePopup = new NoticePopupWindow(this, noticeViews, noticeAdapter, noticeHeight,objList);
			noticePopup.showAsDropDown(findViewById(R.id.top_bar), 0, 0);
		}
	}

	/**
	 * 问答
	 */
	private void askQuestion() { // 真心话
		// The question list is fetched once and kept in questionList for later taps; each tap
		// picks a random entry. An empty list makes nextInt(0) throw, which is caught, so null
		// comes back and nothing is sent.
		AsyncTask<Object, Integer, String> task = new AsyncTask<Object, Integer, String>() {
			Random random = new Random();

			@Override
			protected String doInBackground(Object[] params) {
				return loadQuestion(params);
			}

			@Override
			protected void onPostExecute(String result) {
				showQuestion(result);
			}

			protected String loadQuestion(Object... params) {
				String question = null;
				JSONArray list;
				try {
					if (null == questionList || questionList.size() == 0) {
						list = NetworkUtil.getJsonArray(
								AppConstants2.CHAT_QUESTION_API_URL, null, 5000);
						questionList = new ArrayList<String>();
						for (int i = 0; i < list.length(); i++) {
							questionList.add(list.getString(i));
						}
					}
					question = questionList.get(random.nextInt(questionList
							.size()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return question;
			}

			protected void showQuestion(String result) {
				if (result != null && !result.equals("")) {
					// The question is sent as ordinary text, wrapped in a header line and a reply
					// prompt.
					sendText("[真心话问答]\n" + result + "\n>>我先来回答");
				}
			}
		};
		task.execute();
	}

	/**
	 * Reads the word file as one JSON object with "deny" and "warn" arrays. If "deny" is missing,
	 * denyWords stays an empty list and the send filter falls back to badWords. If "warn" is
	 * missing, the same happens for the warning list.
	 */
	private void loadBadWords() {
		String dir_offline = "";
		dir_offline = FileUtil.getDefaultLocalDir("/DongMan/badwords/");
		String str_json_bad_words = FileUtil
				.getLocalString(new File(dir_offline + "liulian_bad_words.json"));
		try {
			JSONObject json = null;

			if (str_json_bad_words != null) {
				json = new JSONObject(str_json_bad_words);
			}
			if (json != null) {
				denyWords = new ArrayList<String>();
				JSONArray array_deny = json.getJSONArray("deny");
				if (array_deny != null) {
					if (array_deny.length() != 0) {
						for (int i = 0; i < array_deny.length(); i++) {
							denyWords.add(array_deny.getString(i));
						}
					}
				}
				warnWords = new ArrayList<String>();
				JSONArray array_warn = json.getJSONArray("warn");
				if (array_warn != null) {
					if (array_warn.length() != 0) {
						for (int i = 0; i < array_warn.length(); i++) {
							warnWords.add(array_warn.getString(i));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ListView getListView() {
		return messageList;
	}

	/**
	 * Returns the file's warning words when there are any, and the built-in list otherwise.
	 */
	public List<String> getWarningList() {
		if (warnWords != null && warnWords.size() != 0) {
			return warnWords;
		} else {
			return wornWords;
		}
	}

	/**
	 * Fills the two built-in fallback lists: badWords for the send filter and wornWords for
	 * getWarningList.
	 */
	private void initWordLists() {
		badWords = new ArrayList<String>();
		String[] bad_words_array = { "法轮功", "法轮大法", "赵紫阳", "新疆叛", "习近平",
				"我搞台独", "我的西域", "\u74ee\u5b89", "\u6eab\u5bb6\u5bf6", "温影帝", "围攻上海", "万人骚动", "死要见毛",
				"死法分布", "司法黑", "售手枪", "售五四", "售信用", "售冒名", "售麻醉", "售猎枪",
				"守所死法", "手木仓", "士康事件", "十七大幕", "十类人不", "十大谎", "十八等",
				"狮子旗", "烧公安局", "煽动群众", "煽动不明", "杀指南", "\u4e09\u5511", "群体性事",
				"群起抗暴", "情聊天室", "\u6e05\u7d14\u58c6", "枪决女犯", "拟涛哥", "民九亿商", "明慧网",
				"媒体封锁", "每周一死", "\u87c6\u53eb\u4e13\u5bb6", "轮手枪", "轮功", "龙湾事件", "六月联盟",
				"六四事", "六合彩", "领土拿", "两会又三", "两会代", "炼大法", "\u806f\u7e6b\u96fb",
				"利他林", "丽媛离", "力月西", "力骗中央", "理做帐报", "理证件",
				"理是影帝", "李洪志", "康跳楼", "康没有不", "\u780d\u4f24\u513f", "\u780d\u6740\u5e7c",
				"九评共", "九龙论坛", "警方包庇", "警察的幌", "江贼民", "疆獨",
				"江系人", "江太上", "江胡内斗", "激情炮", "还看锦涛", "华国锋",
				"胡耀邦", "胡适眼", "\u80e1\u9326\u6fe4", "胡江内斗", "胡紧套", "红色恐怖",
				"紅色恐", "海访民", "國內美", "国一九五七", "\u56fd\u5bb6\u5993", "共王储",
				"公安网监", "搞媛交", "高就在政", "府包庇", "佛同修", "封锁消",
				"法院给废", "法一轮", "法轮", "法伦功", "法轮佛", "法车仑" };
		for (int i = 0; i < bad_words_array.length; i++) {
			badWords.add(bad_words_array[i]);
		}
		wornWords = new ArrayList<String>();
		String[] worn_words_array = { "阿扁推翻", "\u963f\u5bbe", "阿賓", "挨了一炮", "爱液横流",
				"安街逆", "安局办公楼", "安局豪华", "安门事", "安眠藥", "案的准确", "八九民",
				"八九学", "八九政治", "把病人整", "\u628a\u9093\u5c0f\u5e73", "把学生整", "罢工门",
				"白黄牙签", "败培训", "办本科", "办理本科", "办理各种", "办理票据",
				"办理文凭", "办理真实", "办理证书", "办理资格", "办文凭", "\u529e\u6014",
				"办证", "半刺刀", "辦毕业", "辦證", "谤罪获刑", "\u78c5\u89e3\u7801\u5668", "\u78c5\u9065\u63a7\u5668",
				"宝在甘肃修", "保过答案", "报复执法", "爆发骚", "北省委门",
				"被打死", "\u88ab\u6307\u6284\u88ad", "被中共", "本公司担", "本无码", "变牌绝",
				"\u8fa9\u8bcd\u4e0e\u68a6", "冰毒", "冰火毒", "冰火佳", "冰火九重", "冰火漫",
				"冰淫传", "冰在火上", "波推龙", "博彩娱", "博会暂停", "博园区伪",
				"不查都", "不查全", "不思四化", "布卖淫女", "部忙组阁", "部是这样",
				"才知道只生", "财众科技", "采花堂", "踩踏事", "\u82cd\u5c71\u5170", "\u82cd\u8747\u6c34",
				"藏春阁", "藏獨", "\u64cd\u4e86\u5ac2", "\u64cd\u5ac2\u5b50", "策没有不", "插屁屁", "察象蚂",
				"拆迁灭", "车牌隐", "\u6210\u4eba\u7535", "成人聊", "成人片", "\u6210\u4eba\u89c6", "\u6210\u4eba\u56fe",
				"成人文", "成人小", "城管灭", "惩公安", "惩贪难", "冲凉死", "抽着大中",
				"抽着芙蓉", "出成绩付", "出售发票", "出售军", "穿透仪器", "春水横溢",
				"\u7eaf\u5ea6\u767d", "\u7eaf\u5ea6\u9ec4", "次通过考" };
		for (int i = 0; i < worn_words_array.length; i++) {
			wornWords.add(worn_words_array[i]);
		}

	}

	/**
	 * Builds one grid page of text emoticons, at most 12 per page. With 30 entries there are 3
	 * pages: page 0 is 0 to 12, page 1 is 12 to 24, and the last page is 24 to 30.
	 */
	private View createEmojiPage(int current_page, List<String> list) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.yanwenzi_grid, null);
		GridView grid_view = (GridView) view
				.findViewById(R.id.gridView1);
		grid_view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final ExpressionGridAdapter newExpressAdapter = new ExpressionGridAdapter(
				this);
		grid_view.setAdapter(newExpressAdapter);


		int total_page = (list.size() - 1) / 12 + 1;
		if (current_page < total_page - 1) {
			newExpressAdapter.setData(list.subList(current_page * 12,
					(current_page + 1) * 12));
		} else {
			newExpressAdapter.setData(list.subList(current_page * 12,
					list.size()));
		}
		grid_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A tap appends the emoticon text to the input and moves the cursor to the end.
				String wenzi = newExpressAdapter.getData().get(
						position);
				if (!inputEditText.getText().toString()
						.equals("")) {
					inputEditText
							.setText(inputEditText.getText().toString()
									+ wenzi);
				} else {
					inputEditText.setText(wenzi);
				}
				inputEditText.setSelection(inputEditText.getText().toString()
						.length());
			}
		});
		return view;
	}

	public List<String> getYanWenZi() {
		List<String> reslist = new ArrayList<String>();
		for (int i = 0; i < AppConstants.EMOTICONS.length; i++) {
			reslist.add(AppConstants.EMOTICONS[i]);
		}
		return reslist;
	}

	/**
	 * Builds every emoticon page and swaps them into the pager. Dots are added only for more than
	 * one page. Setting the adapter again sends the pager back to its first page.
	 */
	private void loadEmojiPages() {
		List<View> views_0 = new ArrayList<View>();
		List<String> yanWenZi_list = getYanWenZi();
		int total_page = (yanWenZi_list.size() - 1) / 12 + 1;
		for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
			views_0.add(createEmojiPage(cur_page_anim, yanWenZi_list));
		}
		pointsContainer.removeAllViews();
		if(total_page>1){
			add_points(total_page, pointsContainer);
		}
		emotionsPager.setAdapter(emotionsPagerAdapter);
		emotionsPagerAdapter.setData(views_0, emotionPaths, 1);
	}

	/**
	 * Clears the pressed background on every package tab.
	 */
	private void resetEmojiTabs() {
		int childCount = emotionsList.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childAt = emotionsList.getChildAt(index);
			if (childAt != null) {
				childAt.setBackgroundResource(R.drawable.grid_line);
			}
		}
	}

	/**
	 * Removes the tabs tagged with this package. index-- re-checks the slot that the next tab
	 * shifted into. childCount is not updated after a removal, and getChildAt returns null past
	 * the end, which the null check skips.
	 */
	private void removeEmojiPackage(String package_name) {
		resetEmojiTabs();

		int childCount = emotionsList.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childAt = emotionsList.getChildAt(index);
			if (childAt != null) {
				String tag = (String) childAt.getTag();
				if (package_name.equals(tag)) {
					emotionsList.removeView(childAt);

					if (index >= 0) {
						// After removing tab index, the tab before it becomes the selected one and
						// its faces are loaded. When the removed tab was first, the built-in
						// emoticons are shown instead.
						childAt = emotionsList.getChildAt(index - 1);
						if (childAt != null) {
							search_selected_emotions((String)childAt.getTag());
							childAt.setBackgroundResource(R.drawable.grid_line_press);
							emojiButton
									.setBackgroundResource(R.drawable.grid_line);
						}

						if (index == 0) {
							resetEmojiTabs();
							loadEmojiPages();

							emojiButton
									.setBackgroundResource(R.drawable.grid_line_press);
						}
					}
					index--;
				}
			}
		}
		// 加载默认
		if (childCount == 1) {
			resetEmojiTabs();
			loadEmojiPages();

			emojiButton
					.setBackgroundResource(R.drawable.grid_line_press);
		}

	}

	/**
	 * Scans the emotion root for the folder named path. Each file whose name contains "big" or
	 * "small" becomes a tab icon an eighth of the screen wide and tall, tagged with the package
	 * name. A null path or a null entry ends the scan early.
	 */
	private void loadEmojiPackage(String path) {
		File file = new File(emotionsBaseDir);
		File file_list[] = file.listFiles();
		for (File f : file_list) {
			if (path == null || f == null) {
				return;
			}
			if (file.exists() && file.isDirectory() && path.equals(f.getName())) {
				File file_image_list[] = f.listFiles();
				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();
				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];
					try {
						String newFileName = new String(
								file_image.getName().getBytes(), "UTF-8");
						if (newFileName.contains(BIG_TAG) || newFileName.contains(SMALL_TAG)) {
							ImageView iv_bottom_emotion = new ImageView(this);
							Bitmap decodeFile = BitmapFactory
									.decodeFile(file_image.getAbsolutePath());

							iv_bottom_emotion.setImageBitmap(decodeFile);

							int screen_width = DisplayUtil
									.getScreenWidth(this);
							emotionLayoutParams.width = screen_width / 8;
							emotionLayoutParams.height = screen_width / 8;

							iv_bottom_emotion
									.setLayoutParams(emotionLayoutParams);
							iv_bottom_emotion
									.setBackgroundResource(R.drawable.grid_line);
							iv_bottom_emotion.setTag(path);

							emotionImageViews.add(iv_bottom_emotion);

							iv_bottom_emotion.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// A tab tap presses every tab of the same package, resets the
									// rest, and loads that package's faces into the pager.
									selectedEmotionPath = (String) iv_bottom_emotion
											.getTag();

									emojiButton
											.setBackgroundResource(R.drawable.grid_line);

									for (ImageView iv : emotionImageViews) {
										if (selectedEmotionPath.equals(iv
												.getTag())) {
											iv.setBackgroundResource(R.drawable.grid_line_press);
										} else {
											iv.setBackgroundResource(R.drawable.grid_line);
										}
									}

									search_selected_emotions((String)iv_bottom_emotion.getTag());
								}
							});

							emotionsList.addView(iv_bottom_emotion);
							emotionsView.setTag(currentPackageName);
							
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Adds the name of every subfolder of the emotion root to emotionFolderNames and returns that
	 * same list, so a second call adds the names again.
	 */
	private List<String> listEmojiPackages() {
		String emotions_base_path = FileUtil
				.getDefaultLocalDir("/DongMan/emotions/");
		File file = new File(emotions_base_path);
		File file_list[] = file.listFiles();
		for (File f : file_list) {
			emotionFolderNames.add(f.getName());
		}
		return emotionFolderNames;
	}

	private List<String> emotionPaths;
	private List<String> emotionNames;
	private static final String BIG_TAG = "big";
	private static final String SMALL_TAG = "small";


	/**
	 * Loads the faces of the package folder named path into the pager. The name of the first file
	 * decides gif or png for the whole package. Files named with "big" or "small" set the page
	 * type and are not shown as faces; every other file is a face whose name is the text after its
	 * last "#".
	 */
	public void search_selected_emotions(String path) {
		int express_type = EXPRESSION_TYPE_PNG;
		
		File file = new File(emotionsBaseDir);
		File file_list[] = file.listFiles();
		for (File f : file_list) {
			if (path == null) {
				return;
			}
			if (file.exists() && file.isDirectory()
					&& path.equals(f.getName())) {
				File file_image_list[] = f.listFiles();
				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();
				int type_size = 0;
				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];
					if (j == 0) {
						if (file_image.getName().contains("gif")) {
							express_type = EXPRESSION_TYPE_GIF;
						} else {
							express_type = EXPRESSION_TYPE_PNG;
						}
					}
					try {
						String newFileName = new String(
								file_image.getName().getBytes(), "UTF-8");
						if (newFileName.contains(BIG_TAG)) {
							type_size = 1;
						} else if (newFileName.contains(SMALL_TAG)) {
							type_size = SMALL_PAGE_TYPE;
						} else {
							emotionPaths.add(file_image.getAbsolutePath());
							String split[] = newFileName.split("#");
							emotionNames.add(split[split.length - 1]);
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}

				int total_page = 0;
				if (type_size == 1) {

					// Big packages use 10 faces per page, all others 20. For example, 25 small
					// faces give (25 - 1) / 20 + 1 = 2 pages.
					total_page = (emotionPaths.size() - 1) / 10 + 1;
				} else {

					total_page = (emotionPaths.size() - 1) / 20 + 1;
				}
				final List<View> views_0 = new ArrayList<View>();

				for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
					final View view_0 = init_grid_viewpager_data(
							emotionPaths, emotionNames, cur_page_anim,
							type_size, path, express_type);
					views_0.add(view_0);
				}
				pointsContainer.removeAllViews();
				if(total_page>1){
					add_points(total_page, pointsContainer);
				}
			
				emotionsPager.setAdapter(emotionsPagerAdapter);
				emotionsPagerAdapter.setData(views_0, emotionPaths,
						type_size);
				
			}

		}

	}

	/**
	 * Serves whole prebuilt page views. getItemPosition always returns POSITION_NONE, so every
	 * setData rebuilds all pages instead of keeping stale ones.
	 */
	class EmotionsPagerAdapter extends PagerAdapter{
		private List<View> pagerViews;
		SparseArray<View> viewCache = new SparseArray<View>();
		public EmotionsPagerAdapter() {
			
		}
		
		public void setData(List<View> pager_list, List<String> images_path_list, int type_size) {
			pagerViews = pager_list;
			notifyDataSetChanged();
		}
		
		private int refreshCount;
		@Override
		public void notifyDataSetChanged() {
			for(int i=0;i<viewCache.size();i++) {
				int key = viewCache.keyAt(i);
				View view = viewCache.get(key);				
			}
			
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return pagerViews == null ? 0 : pagerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The modulo maps any position back into the current list.
			View view = pagerViews.get(position % pagerViews.size());
			((ViewPager) container).addView(view, 0);
			viewCache.put(position, view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
			viewCache.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			if (refreshCount > 0) {
				refreshCount--;
			}
			return POSITION_NONE;
		}
		
	}

	
	/**
	 * Creates one dot per page with 10 px side margins, selects the first one and centres the row.
	 * dotImages is replaced, so updateDots always works on the latest grid.
	 */
	public void add_points(int total_number, View container) {
		dotImages = new ImageView[total_number];
		Map<Integer, View> map = new HashMap<Integer, View>();
		for (int i = 0; i < dotImages.length; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.setMargins(10, 0, 10, 0);
			imageView.setTag(currentPackageName);
			imageView.setLayoutParams(layout);
		
			dotImages[i] = imageView;
			if (i == 0) {
				// 默认选中第一个圆点
				dotImages[i].setBackgroundResource(R.drawable.dot);
			} else {
				dotImages[i].setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) container).setGravity(Gravity.CENTER);
			((LinearLayout) container).addView(imageView);
		}
	}

	/**
	 * Builds one grid page of package faces, 10 per page for big packages and 20 for small ones,
	 * recording the size in expressionPageSize. Path and name slices use the same bounds, so
	 * position n of each refers to the same face.
	 */
	public View init_grid_viewpager_data(List<String> images_path_list,
			List<String> iamges_name_list, int current_page, final int type_size,
			final String package_id, final int type) {
		View view_0 = LayoutInflater.from(this).inflate(
				R.layout.express_grid, null);
		GridView grid_view_0 = (GridView) view_0
				.findViewById(R.id.gridView1);
		grid_view_0.setSelector(new ColorDrawable(Color.TRANSPARENT));
		EmotionGridAdapter grid_adapter = new EmotionGridAdapter(this);
		grid_view_0.setAdapter(grid_adapter);

		int total_page = 0;
		if (type_size == 1) {

			total_page = (images_path_list.size() - 1) / 10 + 1;
			expressionPageSize = 10;
		} else if (type_size == SMALL_PAGE_TYPE) {
			total_page = (images_path_list.size() - 1) / 20 + 1;
			expressionPageSize = 20;
		}

		List<String> current_page_path;
		List<String> current_page_name;
		if (current_page < total_page - 1) {
			current_page_path = images_path_list.subList(expressionPageSize
					* current_page, (current_page + 1) * expressionPageSize);
			current_page_name = iamges_name_list.subList(expressionPageSize
					* current_page, (current_page + 1) * expressionPageSize);
		} else {
			current_page_path = images_path_list.subList(expressionPageSize
					* current_page, images_path_list.size());
			current_page_name = iamges_name_list.subList(expressionPageSize
					* current_page, images_path_list.size());
		}

		grid_adapter.setData(current_page_path, current_page_name, type_size);
		final List<String> pagePaths = current_page_path;
		final List<String> pageNames = current_page_name;
		grid_view_0.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The face id is the file name up to the first "#", cut at its first dot. For
				// example ".../pkg/012#smile.png" gives "012#smile.png", then "012#smile", then
				// "012".
				String file_local_path = pagePaths.get(position);
				String[] path_list = file_local_path.split("/");
				file_local_path = path_list[path_list.length - 1];
				String[] current_id = file_local_path.split("#")[0].split("\\.");
				String temp_type = "";
				if (type == EXPRESSION_TYPE_GIF) {
					temp_type = ".gif";
				} else {
					temp_type = ".png";
				}

				// The sent image URL is built from the package id, the face id and the extension
				// chosen by the package type, so receivers fetch the remote copy, not the local
				// file.
				sendCustomFace(
						type,
						package_id,
						current_id[0],
						pageNames.get(position),
						"http://cdn.torbero.cn/manhua/emotion/" + package_id
								+ "/" + current_id[0] + temp_type, type_size);

			}
		});
		return view_0;
	}
}
