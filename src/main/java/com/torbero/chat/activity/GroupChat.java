/*
 * Runs a group conversation screen on top of the Easemob chat SDK, hosted by a GroupManageActivity
 * that supplies the group id, chat type, notification flag and an optional message to forward.
 * Setup inflates the input bar, opens the conversation with a first page of history from the local
 * store, and binds it to a ChatMessageAdapter; while resumed the fragment receives new-message and
 * acknowledgement events and refreshes the list. Text, image, voice, custom-face and card messages
 * are built as EMMessage objects, added to the conversation and shown by refreshing the adapter,
 * and most sends also report to stats and daily-activity endpoints. A second panel pages kaomoji
 * or downloaded emotion packages through a ViewPager with dot indicators. Shared fields tie the
 * flows together: the mute flag is reread before sends, and @-mention lists filled by picker
 * results are consumed by the next text send.
 */
package com.torbero.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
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
import com.torbero.chat.adapter.ChatMessageAdapter;
import com.torbero.chat.adapter.EmotionGridAdapter;
import com.torbero.chat.adapter.ExpressionGridAdapter;
import com.torbero.chat.adapter.VoiceClickListener;
import com.torbero.chat.widget.PasteEditText;
import com.torbero.entity.GroupLink;
import com.torbero.entity.User2;
import com.torbero.kandongman.AddSeriesActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.BackHandledFragment;
import com.torbero.kandongman.group.GroupMemberAt;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.BaseHelper;
import unnamed.ChatHelper;
import unnamed.DisplayUtil;
import unnamed.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.Md5Util;
import unnamed.MessageImageDao;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * Fragment for one group conversation; it also listens to emotion-pager page changes to move the
 * dot indicator, and to SDK notifier events to refresh the message list.
 */
public class GroupChat extends BackHandledFragment implements ViewPager.OnPageChangeListener, EMEventListener {
	protected static final String LOG_TAG = "ChatActivity";
	/**
	 * Value returned by the host activity's getChatType() for group chats; it enables the punch
	 * bar, @-mention handling and the group flag on outgoing messages.
	 */
	private static final int GROUP_CHAT_TYPE = 2;
	/**
	 * These three codes share the values 5, 6 and 7 with REQUEST_RESEND_TEXT, REQUEST_RESEND_VIDEO
	 * and REQUEST_RESEND_LOCATION, so onActivityResult treats both names of each pair the same
	 * way.
	 */
	public static final int REQUEST_RESEND_IMAGE = 5;
	public static final int REQUEST_RESEND_VOICE = 6;
	public static final int REQUEST_RESEND_FILE = 7;
	/**
	 * Request code for the GroupMemberAt picker, which the text watcher opens when '@' is typed at
	 * the end of the input.
	 */
	public static final int REQUEST_AT_MEMBER = 30;
	/**
	 * Result code from the message menu that asks to mention the sender of the chosen message.
	 */
	public static final int RESULT_AT_MEMBER = 31;
	public static final int MENU_COPY_RESULT = 1;
	public static final int MENU_DELETE_RESULT = 2;
	public static final int MENU_DELETE = 3;
	/**
	 * 重发消息的request
	 */
	public static final int REQUEST_RESEND_TEXT = 5;
	public static final int REQUEST_RESEND_VIDEO = 6;
	public static final int REQUEST_RESEND_LOCATION = 7;
	public static final int REQUEST_RESEND_OTHER = 8;
	public static final int REQUEST_SEND_LOCATION = 9;
	public static final int REQUEST_RESEND_CONTACT = 10;
	public static final int REQUEST_PASTE = 11;
	public static final int REQUEST_COPY = 12;
	public static final int REQUEST_FORWARD = 13;
	public static final int REQUEST_RESEND_STICKER = 14;
	public static final int REQUEST_PICK_CONTACT = 15;
	public static final int REQUEST_SELECT_FILE = 16;
	public static final int REQUEST_DETAIL = 17;
	public static final int REQUEST_CAMERA = 18;
	public static final int REQUEST_GALLERY = 19;
	/**
	 * Number of messages pulled from the local database when the conversation first opens with
	 * fewer than this many in memory.
	 */
	public static final int PAGE_SIZE = 20;
	public static final int REQUEST_REFRESH = 21;
	public static final int REQUEST_PICK_COLOR = 23;
	public static final int REQUEST_PICK_FONT = 24;
	public static final int REQUEST_PICK_STYLE = 25;
	public static final int REQUEST_CREATE_VIDEO = 26;
	public static final int REQUEST_SELECT_SERIES = 27;
	/**
	 * Request code under which the message menu is opened; its result code picks copy, delete or
	 * mention, using RESULT_MENU_COPY, RESULT_MENU_DELETE and RESULT_AT_MEMBER.
	 */
	public static final int MENU_ACTION_MENU = 3;
	public static final int MENU_ACTION_RESEND = 4;
	public static final int RESULT_MENU_COPY = 1;
	public static final int RESULT_MENU_DELETE = 2;
	
	/**
	 * Face type sent in the chatCustomFaceIsGif attribute; search_selected_emotions chooses GIF
	 * when the first file of a package has "gif" in its name.
	 */
	private static int EXPRESSION_TYPE_GIF = 1;
	private static int EXPRESSION_TYPE_PNG = 0;
	/**
	 * Compared with a package's type_size; value 1 marks a package of large faces, which are sent
	 * at 100x100 instead of 50x50.
	 */
	private static int EMOTION_SIZE_LARGE = 1;
	/**
	 * Marks clipboard text as an image path. Copying an image message stores this prefix plus the
	 * local file path, and a paste result strips the prefix and sends that file.
	 */
	public static final String IMAGE_PASTE_PREFIX = "EASEMOBIMG";
	
	/**
	 * Static, so it is shared by every instance. It is updated from the "position" extra of any
	 * RESULT_OK result and read by resendMessage to find the message to send again.
	 */
	static int lastResendPosition;
	private View rootView;
	private RelativeLayout inputBarLayout;
	private ImageView micImage;
	private View recordingContainer;
	private TextView recordingHint;
	private ListView messageList;
	private ProgressBar loadMoreProgress;
	private View keyboardButton;
	private View voiceButton;
	private Button moreButton;
	private PasteEditText inputEditText;
	private View sendButton;
	private View takePicButton;
	private View createVideoButton;
	private View addPictureButton;
	private LinearLayout buttonContainer;
	private ImageView emoticonButton;
	private LinearLayout attachmentLayout;
	private ImageView attachmentImage;
	private TextView attachmentContent;
	private ImageView attachmentCloseButton;

	private View morePanel;
	private List<ImageView> emotionIcons = null;
	private ImageView emojiButton;
	private View pressToSpeakButton;
	private LinearLayout moreLayout;
	private LinearLayout faceContainer;
	private FrameLayout emotionsFrame;
	private LinearLayout emotionsListLayout;
	private ImageView[] pointImages;
	private LinearLayout pointsLayout;
	private View emotionsPagerView;
	private ViewPager emotionPager;
	private EmotionPagerAdapter emotionPagerAdapter;
	private LayoutInflater layoutInflater;
	private LinearLayout.LayoutParams emotionLayoutParams;
	private Drawable[] recordAnimDrawables;
	/**
	 * Chat type taken from the host activity in initViews; only GROUP_CHAT_TYPE turns on the
	 * group-specific behaviour.
	 */
	private int chatType;
	private EMConversation conversation;
	private ClipboardManager clipboardManager;
	private InputMethodManager inputMethodManager;
	private String toChatUsername;
	private VoiceRecorder voiceRecorder;

	private ChatMessageAdapter chatAdapter;
	private File cameraImageFile;
	private EmotionBroadcastReceiver emotionReceiver;
	private String emotionsDir;
	private List<String> emotionPaths;
	private List<String> emotionNames;
	/**
	 * Package named by the last emotion broadcast; it is also used as the tag of the pager view
	 * and of each indicator dot.
	 */
	private String currentEmotionPackage;
	/**
	 * Package whose icon was tapped last; icons whose tag equals it are drawn pressed.
	 */
	private String selectedEmotionPackage;
	private int screenWidth;
	/**
	 * Batch size used when scrolling to the top loads older messages; a batch smaller than this
	 * means no more history.
	 */
	private final int pageSize = 20;

	private WakeLock wakeLock;
	/**
	 * Set while an older-message batch is loading, so that a second idle event at the top does not
	 * start another load.
	 */
	private boolean loadingMore;
	/**
	 * Turns false once a load returns fewer than pageSize messages, after which reaching the top
	 * loads nothing.
	 */
	private boolean hasMoreMessages = true;
	private ImageView addEmotionButton;
	/**
	 * Turns true once at least one package icon has been loaded, so later taps on the emoticon
	 * button only show the panel.
	 */
	private boolean emotionsLoaded;
	private Activity activity;
	private String emotionPackageName;
	private View backButton;
	private RelativeLayout topBar;
	private SharedPreferences sessionPrefs;
	/**
	 * Read from forbiddenGroupPrefs under the group id before each mute-checked send; true blocks
	 * the send with a toast.
	 */
	private boolean isMuted;
	private SharedPreferences forbiddenGroupPrefs;

	private SharedPreferences settingsPrefs;
	/**
	 * Static flag set by ChatScrollListener while the list is being dragged or flung; new-message
	 * events skip the refresh while it is true so the list does not jump under the finger.
	 */
	private static boolean isScrolling = false;

	/**
	 * Receives messages from the VoiceRecorder built in initViews; msg.what selects one of the 14
	 * microphone frames, indexes 0 to 13, and an index out of range is caught and logged.
	 */
	private Handler voiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				micImage.setImageDrawable(recordAnimDrawables[msg.what]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Names of package folders found on disk, filled by listEmotionPackages.
	 */
	private List<String> downloadedPackages;
	private GroupChangeListener2 groupChangeListener;

	EMGroup group = null;
	/**
	 * Parallel to atUserIds: the name at index j belongs to the id at the same index. Both fill as
	 * mentions are picked and are cleared after a text send.
	 */
	private List<String> atUserNames = null;
	private List<String> atUserIds = null;
	/**
	 * True once a mention has been picked; sendTextMessage checks it before scanning the text for
	 * names.
	 */
	private boolean hasAtMembers = false;
	private LinearLayout punchLayout;
	/**
	 * Substrings in a package's file names that mark its icon image: "big" for a large-face
	 * package, "small" for a small-face one.
	 */
	private String bigImageMark = "big";
	private String smallImageMark = "small";

	/**
	 * Questions fetched once by askQuestion and reused for later picks; it is refetched only while
	 * null or empty.
	 */
	private ArrayList<String> questionList;
	private boolean fromNotification = false;
    /**
     * Deny and warn lists read from the local JSON file by loadBadWords; either stays null when
     * the file or its key is missing.
     */
    private ArrayList<String> denyWords;
    private ArrayList<String> warnWords;
	/**
	 * Built-in lists from initBadWordLists, used when the loaded lists are absent or empty.
	 */
	private ArrayList<String> badWords; // 屏蔽关键词
	private ArrayList<String> wornWords; // 提示关键词
	private String videoName;
	private String videoId;
	private String videoContent;
	private String videoPic;
	/**
	 * Faces per grid page of the package being built; set by init_grid_viewpager_data to 10 for
	 * large faces or 20 for small ones.
	 */
	int emotionPageSize = 0;

	/**
	 * Inflates and wires the view only on the first call; later calls return the same rootView
	 * after detaching it from its old parent, since a View can have only one parent. When the SDK
	 * session is not logged in, the app logs out, opens LoginActivity and finishes the host. The
	 * emotion receiver is registered only on the first inflation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.chat_activity_chat, container,
					false);
			if (EMChat.getInstance().isLoggedIn()) {
				screenWidth = DisplayUtil.getScreenWidth(activity);
				initViews();
				emotionReceiver = new EmotionBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter(
						"MyReceiver_Action");
				activity.registerReceiver(emotionReceiver, intentFilter);
				sessionPrefs = activity.getSharedPreferences("kdmp_session_new_day", Context.MODE_PRIVATE);
				forbiddenGroupPrefs =  activity.getSharedPreferences("kdmp_forbbiden_group", Context.MODE_PRIVATE);
				settingsPrefs = activity.getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
				initChat();
			} else {
				DongManApplication.getInstance().logout(null);
				Intent intent = new Intent();
				intent.setClass(activity, LoginActivity.class);
				startActivity(intent);
				activity.finish();
			}
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	/**
	 * Looks up every view of the chat layout, hooks up click, touch, focus and text listeners,
	 * sets up the emotion pager and the voice recorder, then loads both keyword lists. The host
	 * activity must be a GroupManageActivity, because the chat type is read from it by cast.
	 */
	@SuppressLint("InlinedApi")
	protected void initViews() {
		backButton = (ImageView) rootView.findViewById(R.id.bt_back);
		backButton.setOnClickListener(clickListener);
		topBar = (RelativeLayout) rootView.findViewById(R.id.top_bar);
		topBar.setVisibility(View.GONE);
		addEmotionButton = (ImageView) rootView
				.findViewById(R.id.add_more_emotions);
		addEmotionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreEmotions.class);
				startActivity(intent);
			}
		});
		emotionsFrame = (FrameLayout) rootView
				.findViewById(R.id.fl_emotions_list);
		emotionsListLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_emotions_list);
		emotionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutInflater = LayoutInflater.from(activity);
		emotionsPagerView = layoutInflater.inflate(
				R.layout.chat_emotions_viewpager, null);
		emotionPager = (ViewPager) emotionsPagerView
				.findViewById(R.id.pager_list);
		emotionPager.setOnPageChangeListener(this);
		pointsLayout = (LinearLayout) emotionsPagerView
				.findViewById(R.id.ll_points);
		emotionPagerAdapter = new EmotionPagerAdapter();
		emotionPager.setAdapter(emotionPagerAdapter);
		emotionsFrame.addView(emotionsPagerView);
		recordingContainer = rootView.findViewById(R.id.recording_container);
		buttonContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_btn_container);
		emotionIcons = new ArrayList<ImageView>();
		moreLayout = (LinearLayout) rootView.findViewById(R.id.more);
		emoticonButton = (ImageView) rootView
				.findViewById(R.id.iv_emoticons_normal);
		emoticonButton.setOnClickListener(new OnClickListener() {
			// On the first tap, every package folder found on disk is loaded into the icon strip;
			// emotionsLoaded is set only when at least one exists, so with none the scan runs
			// again on later taps. The kaomoji pages are shown first in either case.
			@Override
			public void onClick(View v) {
				moreLayout.setVisibility(View.VISIBLE);
				if (!emotionsLoaded) {
					faceContainer.setVisibility(View.VISIBLE);
					List<String> local_emotins = listEmotionPackages();
					if (local_emotins != null && local_emotins.size() != 0) {
						for (int index = 0; index < local_emotins.size(); index++) {
							loadEmotionPackage(local_emotins.get(index));
						}
						emotionsLoaded = true;
					}
					loadEmotionPages();
				} else {
					faceContainer.setVisibility(View.VISIBLE);
				}
				recordingContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				hideKeyboard();
			}
		});
		emojiButton = (ImageView) rootView.findViewById(R.id.expression_emoji);
		emojiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the highlight of every package icon and shows the kaomoji pages, marking
				// this button as the active tab.
				clearEmotionSelection();
				loadEmotionPages();
				emojiButton
						.setBackgroundResource(R.drawable.grid_line_press);
			}
		});
		emotionsDir = FileUtil
				.getDefaultLocalDir("/DongMan/emotions/");
		downloadedPackages = new ArrayList<String>();
		chatType = ((GroupManageActivity)activity).getChatType();
		punchLayout = (LinearLayout) rootView.findViewById(R.id.layout_punch);
		// The punch-card bar is shown only for group chats.
		if (chatType == GROUP_CHAT_TYPE) {
			punchLayout.setVisibility(View.VISIBLE);
		}
		atUserNames = new ArrayList<String>();
		atUserIds = new ArrayList<String>();
		attachmentLayout = (LinearLayout) rootView
				.findViewById(R.id.attachment_linear);
		attachmentImage = (ImageView) rootView
				.findViewById(R.id.attachment_image);
		attachmentContent = (TextView) rootView
				.findViewById(R.id.attachment_content);
		attachmentCloseButton = (ImageView) rootView
				.findViewById(R.id.attachment_close);
		attachmentCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.setVisibility(View.GONE);
			}
		});

		micImage = (ImageView) rootView.findViewById(R.id.mic_image);
		recordingHint = (TextView) rootView.findViewById(R.id.recording_hint);
		messageList = (ListView) rootView.findViewById(R.id.list);
		inputEditText = ((PasteEditText) rootView
				.findViewById(R.id.et_sendmessage));
		inputEditText.setOnClickListener(clickListener);
		keyboardButton = rootView
				.findViewById(R.id.btn_set_mode_keyboard);
		keyboardButton.setOnClickListener(clickListener);
		inputBarLayout = (RelativeLayout) rootView
				.findViewById(R.id.edittext_layout);
		voiceButton = rootView.findViewById(R.id.btn_set_mode_voice);
		voiceButton.setOnClickListener(clickListener);
		sendButton = rootView.findViewById(R.id.btn_send);
		takePicButton = rootView.findViewById(R.id.btn_take_pic);
		addPictureButton = rootView.findViewById(R.id.btn_add_picture);
		createVideoButton = rootView.findViewById(R.id.btn_create_video);
		punchButton = rootView.findViewById(R.id.btn_punch);
		askButton = rootView.findViewById(R.id.btn_ask);
		askButton.setOnClickListener(clickListener);
		punchButton.setOnClickListener(clickListener);
		createVideoButton.setOnClickListener(clickListener);
		addPictureButton.setOnClickListener(clickListener);
		takePicButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
		pressToSpeakButton = rootView.findViewById(R.id.btn_press_to_speak);
			faceContainer = (LinearLayout) rootView
					.findViewById(R.id.ll_face_container);
		loadMoreProgress = (ProgressBar) rootView
				.findViewById(R.id.pb_load_more);
		moreButton = (Button) rootView.findViewById(R.id.btn_more);
		moreButton.setOnClickListener(clickListener);
		morePanel = rootView.findViewById(R.id.more);
		inputBarLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
		recordAnimDrawables = new Drawable[] {
				getResources().getDrawable(
						R.drawable.record_animate_01),
				getResources().getDrawable(
						R.drawable.record_animate_02),
				getResources().getDrawable(
						R.drawable.record_animate_03),
				getResources().getDrawable(
						R.drawable.record_animate_04),
				getResources().getDrawable(
						R.drawable.record_animate_05),
				getResources().getDrawable(
						R.drawable.record_animate_06),
				getResources().getDrawable(
						R.drawable.record_animate_07),
				getResources().getDrawable(
						R.drawable.record_animate_08),
				getResources().getDrawable(
						R.drawable.record_animate_09),
				getResources().getDrawable(
						R.drawable.record_animate_10),
				getResources().getDrawable(
						R.drawable.record_animate_11),
				getResources().getDrawable(
						R.drawable.record_animate_12),
				getResources().getDrawable(
						R.drawable.record_animate_13),
				getResources().getDrawable(
						R.drawable.record_animate_14) };
		inputBarLayout.requestFocus();
		// The recorder reports the microphone level through voiceHandler, which swaps the
		// animation frame.
		voiceRecorder = new VoiceRecorder(voiceHandler);
		pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());
		inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputBarLayout
							.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					inputBarLayout
							.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});
		// Tapping the input switches to keyboard mode and hides the recording, more, face and
		// button panels so only the text field and keyboard remain.
		inputEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				keyboardButton.setVisibility(View.GONE);
				voiceButton.setVisibility(View.VISIBLE);
				inputBarLayout
						.setBackgroundResource(R.drawable.input_bar_bg_active);
				recordingContainer.setVisibility(View.GONE);
				morePanel.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});
		inputEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A non-empty input shows the send button in place of the voice button; clearing
				// it swaps them back.
				if (!TextUtils.isEmpty(s)) {
					voiceButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					voiceButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}
				if (chatType == GROUP_CHAT_TYPE) {
					String temp = s.toString();
					// The member picker opens only when the last character is '@' and the cursor
					// sits right after it. Typing "hi @" opens it; pasting "a@b" does not, since
					// the last character is 'b'.
					if (temp.length() > 0
							&& temp.subSequence(temp.length() - 1,
									temp.length()).equals("@")
							&& inputEditText.getSelectionStart() == temp.length()) {
						Intent intent = new Intent();
						intent.setClass(activity, GroupMemberAt.class);
						intent.putExtra("group_id", toChatUsername);
						startActivityForResult(intent, REQUEST_AT_MEMBER);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The loaded lists come first; the built-in ones are always filled as well, since the send
		// and warning paths fall back to them.
		loadBadWords();
		initBadWordLists();
	}

	/**
	 * Reads the group id and notification flag from the host activity; it must run before the
	 * conversation is opened in initChat.
	 */
	private void loadChatArguments() {
		toChatUsername = ((GroupManageActivity) activity)
				.getToChatUsername();
		fromNotification = ((GroupManageActivity) activity)
				.getFromNotification();
	}

	/**
	 * Gets the system services, builds the wake lock that voice recording uses, opens the
	 * conversation for the group and attaches the adapter. It also registers the group change
	 * listener and forwards a message when the host supplies one. Any exception while opening the
	 * conversation is only logged, which leaves chatAdapter null.
	 */
	private void initChat() {
		clipboardManager = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		loadChatArguments();
		try {
			conversation = EMChatManager.getInstance().getConversation(
					toChatUsername);
			// Clears the unread count, since the conversation is now on screen.
			conversation.resetUnsetMsgCount();
			List<EMMessage> msgs = conversation.getAllMessages();
			int msgCount = msgs != null ? msgs.size() : 0;
			int allMsgCount = conversation.getAllMsgCount();
			// History is pulled from the database only when memory holds fewer than the stored
			// total and fewer than PAGE_SIZE. With 3 in memory and 50 stored, 20 more are loaded
			// before the oldest in-memory message; with no message in memory, msgId is null.
			if (msgCount < allMsgCount && msgCount < PAGE_SIZE) {
				String msgId = null;
				if (msgs != null && msgs.size() > 0) {
					msgId = msgs.get(0).getMsgId();
				}
				conversation.loadMoreGroupMsgFromDB(msgId, PAGE_SIZE);
			}
				chatAdapter = new ChatMessageAdapter(this, toChatUsername,
						chatType);
			messageList.setAdapter(chatAdapter);
			messageList.setOnScrollListener(new ChatScrollListener());
			chatAdapter.refreshSelectLast();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Touching the list hides the keyboard and collapses every input panel; returning false
		// lets the list still scroll.
		messageList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				morePanel.setVisibility(View.GONE);
				keyboardButton.setVisibility(View.GONE);
				voiceButton.setVisibility(View.VISIBLE);
				recordingContainer.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				return false;
			}
		});
		// Ends the screen when the user leaves the group or the group is dissolved; onDestroy
		// removes the listener again.
		groupChangeListener = new GroupChangeListener2();
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		String forward_msg_id = ((GroupManageActivity) activity).getForwardMsgId();
		if (forward_msg_id != null) {
			forwardMessage(forward_msg_id);
		}
	}
	
	/**
	 * Handles SDK notifier events; onResume registers only new-message, delivery-ack and read-ack
	 * events. A group image message is recorded in MessageImageDao with its remote URL and group
	 * id whichever group it targets. The list refresh and the tone apply only when the message is
	 * addressed to this group, and the refresh is skipped while the list is scrolling.
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();
			String username = message.getTo();
			Log.e("chattype", "---------" + message.getChatType()
					+ "-------------");
			String attachmentImage = message.getStringAttribute(
					"attachmentImage", "");
			String attachmentContent = message.getStringAttribute(
					"attachmentContent", "");
			boolean hasContent = message.getBooleanAttribute("hasContent",
					false);
			String attachmentId = message.getStringAttribute("attachmentId", "");
			String attachmentTitle = message.getStringAttribute("attachmentTitle", "");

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
			if (message.getChatType() == ChatType.GroupChat
					&& message.getType() == Type.IMAGE) {
				MessageImageDao imageModel = new MessageImageDao(activity);
				ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
				GroupLink image = new GroupLink();
				image.setUrl(imgBody.getRemoteUrl());
				image.setGroupId(message.getTo());
				imageModel.updateOrInsert(image);
			}
			if (username.equals(getToChatUsername())) {
				if (!isScrolling){
					refreshMessages();
				}
				// Sound and vibration are on by default and can be switched off per group under
				// "message_sound_" plus the group id.
				if (settingsPrefs.getBoolean("message_sound_" + toChatUsername, true)) {
					BaseHelper.getInstance().getNotifier().viberateAndPlayTone(message);
				}
			}
			break;
		case EventDeliveryAck:
			EMMessage data = (EMMessage) event.getData();
			refreshMessages();
			break;
		case EventReadAck:
			data = (EMMessage) event.getData();
			refreshMessages();
			break;
		case EventOfflineMessage:
			refreshMessages();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs the adapter refresh on the UI thread, so it can be called from SDK callbacks.
	 */
	private void refreshSelectLast() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatAdapter.refreshSelectLast();
			}
		});
	}

	private void refreshMessages() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				chatAdapter.refresh();
			}
		});
	}

	/**
	 * 获取listview
	 */
	public ListView getListView() {
		return messageList;
	}

	/**
	 * 转发消息
	 */
	protected void forwardMessage(String forward_msg_id) {
		// Forwards a stored message by sending its content again as a new message from this user,
		// so the mute check of the send methods applies. Text is resent as text. An image uses its
		// local file, or the thumbnail path when that file no longer exists. Other types are
		// ignored.
		EMMessage forward_msg = EMChatManager.getInstance().getMessage(
				forward_msg_id);
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			String content = ((TextMessageBody) forward_msg.getBody())
					.getMessage();
			sendTextMessage(content);
			break;
		case IMAGE:
			String filePath = ((ImageMessageBody) forward_msg.getBody())
					.getLocalUrl();
			if (filePath != null) {
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = com.torbero.chat.Utils.ThumbnailUtils.getThumbnailImagePath(filePath);
				}
				sendImageFile(filePath);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles results from the member picker, the video picker, the message menu, the camera, the
	 * gallery, resend prompts and paste. Several independent checks run in order, so one result
	 * can match more than one branch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The member picker answers with result code RESULT_CANCELED and a "at_member" extra. Only the name
			// is appended, because the typed '@' that opened the picker is already in the text.
			if (requestCode == REQUEST_AT_MEMBER && resultCode == Activity.RESULT_CANCELED) {
				User2 user = (User2) data.getExtras().get(
						"at_member");
				inputEditText.setText(inputEditText.getText().toString()
						+ user.getName());
				inputEditText.setSelection(inputEditText.getText().toString()
						.length());

				atUserIds.add(user.getHx_username());
				atUserNames.add(user.getName());
				hasAtMembers = true;
			}
		}
		// The video picker answers with result code 1001 and name, content, picture and id extras;
		// they are kept in the video fields and attached to the next text send while the
		// attachment bar stays visible.
		if(requestCode == REQUEST_CREATE_VIDEO && resultCode == 1001){
			inputEditText.setHint("请输入你想说的话哦");
			attachmentLayout.setVisibility(View.VISIBLE);
			videoContent = data.getExtras().getString("video_content");
			videoName = data.getExtras().getString("video_name");
			videoPic = data.getExtras().getString("video_pic");
			videoId = data.getExtras().getString("id");
			attachmentContent.setText(videoName);
			ViewGroup.LayoutParams params = attachmentImage.getLayoutParams();
			// The thumbnail is a tenth of the screen wide with a 5:7 aspect. On a 720-pixel screen
			// it becomes 72 wide and 72*7/5 = 100 high, the division truncating 100.8.
			params.width = screenWidth/10;
			params.height = params.width*7/5;
			attachmentImage.setLayoutParams(params);
			attachmentImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(videoPic,
					attachmentImage);
		}
		// Result code 7 from any request finishes the host with RESULT_OK.
		if (resultCode == 7) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			return;
		}
		if (requestCode == MENU_ACTION_MENU) {
			if (resultCode == RESULT_MENU_COPY) {
				// The menu passes the message's list position as the "position" extra.
				EMMessage copyMsg = chatAdapter.getItem(data
						.getIntExtra("position", -1));
				if (copyMsg.getType() == Type.IMAGE) {
					ImageMessageBody imageBody = (ImageMessageBody) copyMsg
							.getBody();
					// Image messages are copied as the prefix plus their local path, so a later
					// paste can send the file again.
					clipboardManager.setText(IMAGE_PASTE_PREFIX
							+ imageBody.getLocalUrl());
				} else {
					clipboardManager.setText(((TextMessageBody) copyMsg.getBody())
							.getMessage());
				}
			} else if (resultCode == RESULT_MENU_DELETE) { // delete message
				EMMessage deleteMsg = chatAdapter.getItem(data
						.getIntExtra("position", -1));
				conversation.removeMessage(deleteMsg.getMsgId());
				// Deleting keeps the list near the removed row by seeking to the position before
				// it.
				chatAdapter.refreshSeekTo(data.getIntExtra("position",
						chatAdapter.getCount()) - 1);
			} else if (resultCode == RESULT_AT_MEMBER) {
				EMMessage atMsg = chatAdapter.getItem(data
						.getIntExtra("position", -1));
				// Mentioning from the menu appends '@' and the nickname, and records the message
				// sender as the id to notify.
				inputEditText.setText(inputEditText.getText().toString() + "@"
						+ data.getStringExtra("nickname"));
				inputEditText.setSelection(inputEditText.getText().toString()
						.length());

				atUserIds.add(atMsg.getFrom());
				atUserNames.add(data.getStringExtra("nickname"));
				hasAtMembers = true;
			}
		}
		if (activity.RESULT_OK == resultCode) {
			if (data != null)
				lastResendPosition = data.getIntExtra("position", lastResendPosition);
			// Request code 2 with RESULT_OK clears the whole conversation; in a group it also
			// deletes the saved image links for this group.
			if (requestCode == RESULT_MENU_DELETE) { // delete all messages
				EMChatManager.getInstance().clearConversation(toChatUsername);
				if (chatType == GROUP_CHAT_TYPE) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							MessageImageDao imageModel = new MessageImageDao(
									activity);
							imageModel.delete(toChatUsername);
						}
					};
					// The Runnable is run directly, so the DAO delete happens on the calling
					// thread before the refresh.
					r.run();
				}
				chatAdapter.refresh();
			} else if (requestCode == REQUEST_CAMERA) {
				// The camera writes into cameraImageFile, chosen in selectPicFromCamera; the photo
				// is sent only when that file exists.
				if (cameraImageFile != null && cameraImageFile.exists()) {
					sendImageFile(cameraImageFile.getAbsolutePath());
				}
			} else if (requestCode == REQUEST_PICK_COLOR) {
			} else if (requestCode == REQUEST_GALLERY) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendImageFromUri(selectedImage);
					}
				}
			} else if (requestCode == REQUEST_RESEND_TEXT) {
				resendMessage();
			} else if (requestCode == REQUEST_RESEND_VIDEO) {
				resendMessage();
			} else if (requestCode == REQUEST_RESEND_LOCATION) {
				resendMessage();
			} else if (requestCode == REQUEST_RESEND_OTHER) {
				resendMessage();
			} else if (requestCode == REQUEST_RESEND_STICKER) {
				resendMessage();
			} else if (requestCode == REQUEST_RESEND_CONTACT) {
				resendMessage();
			} else if (requestCode == REQUEST_PASTE) {
				if (!TextUtils.isEmpty(clipboardManager.getText())) {
					String pasteText = clipboardManager.getText().toString();
					if (pasteText.startsWith(IMAGE_PASTE_PREFIX)) {
						sendImageFile(pasteText
								.replace(IMAGE_PASTE_PREFIX, ""));
					}
				}
			} else {
				// For any other request, an OK result with messages present refreshes the list and
				// reports RESULT_OK to the host's caller.
				if (conversation.getMsgCount() > 0) {
					chatAdapter.refresh();
					activity.setResult(activity.RESULT_OK);
				} else if (requestCode == REQUEST_REFRESH) {
					chatAdapter.refresh();
				}
			}
		}
	}

	/**
	 * Asks the group-card endpoint with the group id and user id whether a punch card may be sent.
	 * Flag "1" sends a card built from the returned content and picture; otherwise the returned
	 * message is shown as a toast. With no data connection only a toast is shown.
	 */
	public void can_punch() {
		if (NetworkUtil.dataConnected(activity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams re = new RequestParams();
			re.put("hx_group", toChatUsername);
			re.put("uid", DongManApplication.currentUser.getUid());
			client.get(AppConstants2.GROUP_CARD_API_URL, re,
					new TextResponseHandler() {
						@Override
						public void onSuccess(String arg0) {
							try {
								JSONObject json = new JSONObject(arg0);
								if (json.getString("flag").equals("1")) {
									sendCardMessage(json.getString("content"),
											json.getString("pic"));
								} else {
									ToastUtil
											.makeText(activity,
													json.getString("msg"), Toast.LENGTH_LONG)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});

		} else {
			ToastUtil.makeText(activity,
					getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Builds a card message: an empty text body whose attributes carry the user id, type "1", the
	 * picture and the content. It has no mute check and no stats call, and it is always marked as
	 * a group message.
	 */
	private void sendCardMessage(String card_conent, String pic) {
		EMMessage message = EMMessage.createSendMessage(Type.TXT);
		if (chatType == GROUP_CHAT_TYPE) {
			message.setChatType(ChatType.GroupChat);
			post_active();
		}
		TextMessageBody txtBody = new TextMessageBody("");
		message.setChatType(ChatType.GroupChat);
		message.addBody(txtBody);
		message.setAttribute("chatGroupAttachmentSysMsgId",
				DongManApplication.currentUser.getUid());
		message.setAttribute("chatGroupAttachmentSysMsgType", "1");
		message.setAttribute("chatGroupAttachmentSysMsgImage", pic);
		message.setAttribute("chatGroupAttachmentSysMsgContent", card_conent);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		chatAdapter.refreshSelectLast();
		messageList.setSelection(messageList.getCount() - 1);
		activity.setResult(activity.RESULT_OK);

	}

	/**
	 * The photo is named by the current user's chat name plus the current time in milliseconds,
	 * with ".jpg", inside the SDK image path. Parent folders are created first so the camera app
	 * can write there.
	 */
	public void selectPicFromCamera() {
		if (!com.torbero.chat.Utils.ImageStorageUtil.isExitsSdcard()) {
			ToastUtil.makeText(activity, "SD卡不存在，不能拍照",
					Toast.LENGTH_SHORT).show();
			return;
		}

		cameraImageFile = new File(
				PathUtil.getInstance().getImagePath(),
				DongManApplication.currentUser.getHx_username()
						+ System.currentTimeMillis() + ".jpg");
		cameraImageFile.getParentFile().mkdirs();
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraImageFile)),
				REQUEST_CAMERA);
	}

	/**
	 * Below API 19 a generic image content picker is used; from API 19 the media-store image
	 * picker is used. Both report under REQUEST_GALLERY.
	 */
	public void selectPicFromLocal() {
		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * 发送表情类型消息
	 */
	private void sendCustomFace(int type, String chatCustomFacePackageId,
			String chatCustomFaceId, String chatCustomFaceName,
			String chatCustomFaceImage, int page_size) {
		// Sends a custom face as an empty text body with attributes naming the package, face id,
		// type, image URL, display name and size. Size is 50x50, or 100x100 when page_size is
		// EMOTION_SIZE_LARGE. Stats get ext like
		// "chatCustomFaceIsGif|1;chatCustomFacePackageId|p7".
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		EMMessage message = EMMessage.createSendMessage(Type.TXT);
		if (chatType == GROUP_CHAT_TYPE) {
			message.setChatType(ChatType.GroupChat);
			post_active();
		}
		String chatCustomFaceWidth = "50", chatCustomFaceHeight = "50";
		if (page_size == EMOTION_SIZE_LARGE) {
			chatCustomFaceWidth = "100";
			chatCustomFaceHeight = "100";
		}
		TextMessageBody txtBody = new TextMessageBody("");
		message.addBody(txtBody);
		message.setAttribute("chatCustomFacePackageId", chatCustomFacePackageId);
		message.setAttribute("chatCustomFaceId", chatCustomFaceId);
		message.setAttribute("chatCustomFaceIsGif", type + "");
		message.setAttribute("chatCustomFaceImage", chatCustomFaceImage);
		message.setAttribute("chatCustomFaceName", chatCustomFaceName);
		message.setAttribute("chatCustomFaceWidth", chatCustomFaceWidth);
		message.setAttribute("chatCustomFaceHeight", chatCustomFaceHeight);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		chatAdapter.refreshSelectLast();
		activity.setResult(activity.RESULT_OK);

		stat_send_msg(DongManApplication.currentUser.getHx_username(),
				toChatUsername,
				"",
				"chatCustomFaceIsGif|" + type + ";chatCustomFacePackageId|"
						+ chatCustomFacePackageId);
	}

	/**
	 * Reports group activity at most once a day per group. The date from Md5Util.getDateFormat is
	 * compared with the one saved under "last_day_active_group" plus the group id. The new date is
	 * saved before the request starts, so a failed request is not retried that day.
	 */
	public void post_active() {
		if (NetworkUtil.dataConnected(activity)) {
			String last_day = sessionPrefs.getString("last_day_active_group" + toChatUsername, "");
			String today = Md5Util.getDateFormat(new Date());
			if (!today.equals(last_day)) {
				SharedPreferences.Editor editor = sessionPrefs.edit();
				editor.putString("last_day_active_group" + toChatUsername,
						today);
				editor.commit();
				AsyncHttpClient client = new AsyncHttpClient();
				String temp_url = AppConstants2.ACTIVE_GROUP_API_URL
						+ toChatUsername;
				client.get(temp_url, new TextResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						try {
							if (arg0 != null) {
								if (arg0.equals("")) {

								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * 发送文本消息
	 * 
	 * @param content
	 *            message content
	 */
	private void sendTextMessage(String content) {
		// Sends the input as a text message. Empty content returns silently after the mute check.
		// When the attachment bar is visible, the video fields go out as attributes and into the
		// stats ext. Picked mentions go out as comma-separated ids in "attachment_at_id". After a
		// send, the input, mention lists, flag and attachment bar are reset.
		String stat_msg = content;
		String attribute_msg = "";
		// The mute flag is read from preferences before each send, here and in the image, voice,
		// face and resend paths.
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(Type.TXT);
			if (chatType == GROUP_CHAT_TYPE) {
				message.setChatType(ChatType.GroupChat);
				post_active();
			}
			TextMessageBody txtBody = new TextMessageBody(content);
			message.addBody(txtBody);
			if (attachmentLayout.isShown()) {
				message.setAttribute("attachmentImage", videoPic);
				attribute_msg+="attachmentImage|"+videoPic;
				if(videoContent==null)
				videoContent="";
				else{
				message.setAttribute("attachmentContent", videoContent);
				}
				attribute_msg+=";attachmentContent|"+videoContent ;
				message.setAttribute("attachmentTitle", videoName);
				attribute_msg+=";attachmentTitle|"+videoName;
				message.setAttribute("attachmentId", videoId);
				attribute_msg+=";attachmentId|"+videoId;
			}
			String send_at_id = "";
			if (chatType == GROUP_CHAT_TYPE && hasAtMembers
					&& inputEditText.getText().toString().contains("@")) {
				// Each piece after splitting on '@' is checked against every picked name. With
				// "@Ann hi @Bob", names [Ann, Bob] and ids [a1, b2], the pieces "", "Ann hi ",
				// "Bob" give "a1,b2,", and the trailing comma is stripped. A name found in two
				// pieces adds its id twice.
				String[] temp = inputEditText.getText().toString().split("@");
				for (int i = 0; i < temp.length; i++) {
					for (int j = 0; j < atUserNames.size(); j++) {
						if (temp[i].contains(atUserNames.get(j))) {
							send_at_id += atUserIds.get(j) + ",";
						}
					}
				}
				if (temp.length > 0 && send_at_id.length() > 0
						&& send_at_id.substring(send_at_id.length() - 1, send_at_id.length())
								.equals(",")) {
					send_at_id = send_at_id.substring(0,
							send_at_id.length() - 1);
					message.setAttribute("attachment_at_id", send_at_id);
				}
			}
			message.setReceipt(toChatUsername);
			conversation.addMessage(message);

			if (chatAdapter != null) {
				chatAdapter.refreshSelectLast();
			}
			inputEditText.setText("");
			atUserNames.clear();
			atUserIds.clear();
			hasAtMembers = false;
			attachmentLayout.setVisibility(View.GONE);
			activity.setResult(activity.RESULT_OK);
			inputEditText.setHint("");
			stat_send_msg(DongManApplication.currentUser.getHx_username(),
					toChatUsername, stat_msg, attribute_msg);
		}
	}

	/**
	 * Sends a stats GET with sender, receiver, text and ext only when data is connected; the
	 * response is ignored. A null sender is sent as an empty string.
	 */
	public void stat_send_msg(String hx_from, String hx_to, String msg, String attribute) {
		if (NetworkUtil.dataConnected(activity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			String temp_url = AppConstants2.CHAT_MESSAGE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("hx_from", hx_from == null ? "" : hx_from);
			rp.put("hx_to", hx_to);
			rp.put("msg", msg);
			rp.put("ext", attribute);
			client.get(temp_url, rp, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					
				}
			});
		}
	}

	/**
	 * 发送语音
	 * 
	 * @param filePath
	 * @param fileName
	 * @param length
	 * @param isResend
	 */
	private void sendVoiceFile(String filePath, String fileName,
			String length, boolean isResend) {
		// Sends a recorded voice file as a voice message whose length comes from the decimal
		// string length. A missing file returns silently; a parse or SDK failure is only logged.
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			EMMessage message = EMMessage.createSendMessage(Type.VOICE);
			if (chatType == GROUP_CHAT_TYPE) {
				message.setChatType(ChatType.GroupChat);
				post_active();
			}
			message.setReceipt(toChatUsername);
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath),
					len);
			message.addBody(body);
			conversation.addMessage(message);
			chatAdapter.refreshSelectLast();
			activity.setResult(activity.RESULT_OK);
			stat_send_msg(DongManApplication.currentUser.getHx_username(),
					toChatUsername, "", "voice|1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送图片
	 * 
	 * @param filePath
	 */
	private void sendImageFile(String filePath) {
		// Sends a local image file; the message is always marked as group chat and always reports
		// group activity, whatever chatType holds.
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		String to = toChatUsername;
		EMMessage message = EMMessage.createSendMessage(Type.IMAGE);
		message.setChatType(ChatType.GroupChat);
		post_active();
		message.setReceipt(to);
		ImageMessageBody body = new ImageMessageBody(new File(filePath));
		message.addBody(body);
		conversation.addMessage(message);
		chatAdapter.refreshSelectLast();
		activity.setResult(activity.RESULT_OK);
		stat_send_msg(DongManApplication.currentUser.getHx_username(),
				toChatUsername, "", "image|1");
	}

	/**
	 * 发送图片
	 * 
	 * @param selectedImage
	 */
	private void sendImageFromUri(Uri selectedImage) {
		// Resolves a gallery URI to a file path through the "_data" column. A null path or the
		// text "null" counts as not found. When the query gives no cursor, the URI's own path is
		// tried as a file.
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		Cursor cursor = activity.getContentResolver().query(selectedImage,
				null, null, null, null);
		if (cursor != null) {
			String picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("_data");
				if (columnIndex != -1) {
					picturePath = cursor.getString(columnIndex); // 获取照片路径
				}
			}
			cursor.close();

			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast
						.makeText(activity, "找不到图片", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendImageFile(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast
						.makeText(activity, "找不到图片", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendImageFile(file.getAbsolutePath());
		}
	}

	/**
	 * 重发消息
	 */
	private void resendMessage() {
		// Sets the message at lastResendPosition back to the CREATE status and refreshes the list
		// at that position. It is mute-checked like the other sends.
		isMuted = forbiddenGroupPrefs.getBoolean(toChatUsername, false);
		if (isMuted) {
			Toast toast = ToastUtil.makeText(activity, "你已被群主禁言", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		EMMessage msg = conversation.getMessage(lastResendPosition);
		msg.status = EMMessage.Status.CREATE;
		chatAdapter.refreshSeekTo(lastResendPosition);
	}

	/**
	 * Unregisters the emotion receiver and clears the field; a failure, such as a receiver that is
	 * not registered, is only logged.
	 */
	public void unregist() {
		try {
			if (activity != null) {
				activity.unregisterReceiver(emotionReceiver);
				emotionReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the adapter release its local state and removes the group change listener added in
	 * initChat.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatAdapter != null){
			chatAdapter.remove_local();
		}
		try {
			EMGroupManager.getInstance().removeGroupChangeListener(
					groupChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs with onResume: the event listener and the ChatHelper activity entry are removed
	 * whenever the screen stops.
	 */
	@Override
	public void onStop() {
		Log.i(LOG_TAG, "onStop");
		EMChatManager.getInstance().unregisterEventListener(this);
		ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
		sdkHelper.popActivity(activity);
		super.onStop();
	}

	/**
	 * Refreshes the list, records the host activity in ChatHelper and registers for new-message,
	 * delivery-ack and read-ack events; onStop undoes the last two.
	 */
	@Override
	public void onResume() {
		Log.i(LOG_TAG, "onResume");
		super.onResume();
		if (chatAdapter != null) {
			chatAdapter.refresh();
		}
		ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
		sdkHelper.pushActivity(activity);
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventDeliveryAck,
						EMNotifierEvent.Event.EventReadAck });
	}

	/**
	 * Releases the recording wake lock, stops any voice playback and discards an unfinished
	 * recording; recorder errors are ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (VoiceClickListener.isPlaying
				&& VoiceClickListener.currentPlayListener != null) {
			VoiceClickListener.currentPlayListener.stopPlayVoice();
		}
		try {
			if (voiceRecorder.isRecording()) {
				voiceRecorder.discardRecording();
				recordingContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard() {
		// Hides the keyboard through the focused view's window token unless the window's soft
		// input mode equals SOFT_INPUT_STATE_HIDDEN; in that case the call falls through to
		// onBackPressed.
		if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (activity.getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(activity
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			onBackPressed();
		}
	}

	/**
	 * Collapses the more panel first, then the recording panel. Only when neither is open does it
	 * finish the host, and it opens MainActivity first when the chat was opened from a
	 * notification. It always reports the back press as handled.
	 */
	@Override
	public boolean onBackPressed() {
		if (morePanel.getVisibility() == View.VISIBLE) {
			morePanel.setVisibility(View.GONE);
			emoticonButton.setVisibility(View.VISIBLE);
		} else if (recordingContainer.getVisibility() == View.VISIBLE) {
			keyboardButton.setVisibility(View.GONE);
			voiceButton.setVisibility(View.VISIBLE);
			recordingContainer.setVisibility(View.GONE);
			emoticonButton.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		} else {
			if (fromNotification) {
				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				startActivity(intent);
			}
			activity.finish();
		}
		return true;
	}

	/**
	 * 按住说话按钮的触摸监听
	 */
	class VoiceTouchListener implements OnTouchListener {
		/**
		 * Press-to-talk button. A press starts recording and returns true so move and release
		 * events keep arriving. Moving above the button's top edge, y below 0, arms cancel.
		 * Release then discards or sends.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!com.torbero.chat.Utils.ImageStorageUtil
						.isExitsSdcard()) {
					ToastUtil.makeText(activity, "发送语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
					return false;
				}
				recordingHint.setVisibility(View.VISIBLE);
				try {
					v.setPressed(true);
					// The wake lock keeps the screen on while recording. It is released on release
					// of the button, on cancel, on failure and in onPause.
					wakeLock.acquire();
					if (VoiceClickListener.isPlaying) {
						VoiceClickListener.currentPlayListener.stopPlayVoice();
					}
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, toChatUsername,
							activity);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.GONE);
					Toast.makeText(activity, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (event.getY() < 0) {
					recordingHint.setText(getString(R.string.release_to_cancel));
				} else {
					recordingHint
							.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			case MotionEvent.ACTION_UP:
				recordingHint.setVisibility(View.INVISIBLE);
				v.setPressed(false);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (event.getY() < 0) {
					voiceRecorder.discardRecording();
				} else {
					try {
						int length = voiceRecorder.stopRecoding();
						// A positive value is the length used for the voice message; -1011 is
						// shown as missing record permission, and any other value as too short.
						if (length > 0) {
							sendVoiceFile(voiceRecorder.getVoiceFilePath(),
									voiceRecorder
											.getVoiceFileName(toChatUsername),
									Integer.toString(length), false);
						} else if (length == -1011) {
							ToastUtil.makeText(activity, "无录音权限",
									Toast.LENGTH_SHORT).show();
						} else {
							ToastUtil.makeText(activity, "录音时间太短",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.makeText(activity,
								"发送失败，请检测服务器是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			// Other actions, such as a cancelled gesture, release the wake lock and throw the
			// recording away.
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
	 * GroupListener 群变动监听
	 */

	class GroupChangeListener2 extends GroupReomveListener {

		/**
		 * Both callbacks run on the UI thread and finish the screen only when the event concerns
		 * this group; dissolution also shows a toast.
		 */
		@Override
		public void onUserRemoved(final String groupId, final String groupName) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						activity.finish();
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(final String groupId, final String groupName) {
			// 群被解散
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						ToastUtil.makeText(activity, "当前团聊已被团长大人解散", Toast.LENGTH_LONG).show();
						activity.finish();
					}
				}
			});
		}

	}

	/**
	 * Loads older history when scrolling stops with the first row visible. The batch of pageSize
	 * messages before the oldest shown message is loaded, then the list seeks to the last new row
	 * so the old top stays in view. A batch of 20 keeps loading possible, 7 ends it, and an
	 * exception only aborts this attempt.
	 */
	private class ChatScrollListener implements OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				if (view.getFirstVisiblePosition() == 0 && !loadingMore
						&& hasMoreMessages) {
					loadingMore = true;
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						String msgId = chatAdapter.getItem(0).getMsgId();
						messages = conversation.loadMoreGroupMsgFromDB(msgId,
								pageSize);
					} catch (Exception e1) {
						loadMoreProgress.setVisibility(View.GONE);
						loadingMore = false;
						break;
					}
					try {
						// The 300 ms pause runs on the UI thread while the progress bar is shown.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					if (messages.size() != 0) {
						if (messages.size() > 0) {
							chatAdapter.refreshSeekTo(messages.size() - 1);
						}

						if (messages.size() != pageSize) {
							hasMoreMessages = false;
						}
					} else {
						hasMoreMessages = false;
					}
					loadMoreProgress.setVisibility(View.GONE);
					loadingMore = false;
				}
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				isScrolling = true;
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * Click handler shared by the back, more, input, mode, send, picture, camera, video, ask and
	 * punch buttons; it routes on the view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.bt_back:
				// When the soft input mode is unspecified, the first press only switches the
				// window to hidden; otherwise it acts as back.
				if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
					activity.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
				}
				else {
					onBackPressed();
				}
				break;

			case R.id.btn_more:
				// Closed: open the panel with the buttons. Open with faces: switch to buttons.
				// Open with buttons: close it.
				if (morePanel.getVisibility() == View.GONE) {
					hideKeyboard();
					morePanel.setVisibility(View.VISIBLE);
					recordingContainer.setVisibility(View.GONE);
					buttonContainer.setVisibility(View.VISIBLE);
					faceContainer.setVisibility(View.GONE);
				} else {
					if (faceContainer.getVisibility() == View.VISIBLE) {
						faceContainer.setVisibility(View.GONE);
						buttonContainer.setVisibility(View.VISIBLE);
						
					} else {
						morePanel.setVisibility(View.GONE);
					}
				}
				break;
			// 点击输入框
			case R.id.et_sendmessage:
				messageList.setSelection(messageList.getCount() - 1);
				if (morePanel.getVisibility() == View.VISIBLE) {
					morePanel.setVisibility(View.GONE);
					emoticonButton.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btn_set_mode_voice:
				hideKeyboard();
				// Voice mode shows the press-to-talk button and swaps this button for the keyboard
				// button.
				recordingContainer.setVisibility(View.VISIBLE);
				morePanel.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				keyboardButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				pressToSpeakButton.setVisibility(View.VISIBLE);
				buttonContainer.setVisibility(View.VISIBLE);
				faceContainer.setVisibility(View.GONE);
				break;
			case R.id.btn_set_mode_keyboard:
				recordingContainer.setVisibility(View.GONE);
				inputBarLayout.setVisibility(View.VISIBLE);
				morePanel.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				voiceButton.setVisibility(View.VISIBLE);
				inputEditText.requestFocus();
				pressToSpeakButton.setVisibility(View.GONE);
				// Back in keyboard mode, the more button shows for an empty input and the send
				// button for any text.
				if (TextUtils.isEmpty(inputEditText.getText())) {
					moreButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				} else {
					moreButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btn_send:
				String s = inputEditText.getText().toString();
				if (s != null) {
					// The warn lists are not consulted here; only getWarningList exposes them.
					if (denyWords != null&& denyWords.size() != 0) {
						// A message is blocked when it contains any entry. The
						// loaded deny list is used when it exists and is non-empty; otherwise the
						// built-in list is used.
						boolean is_also_bad = ChatActivity.containsAnyWord(denyWords, s);
						if (is_also_bad) {
							ToastUtil.makeText(activity, "您发送的信息包含敏感词", Toast.LENGTH_SHORT).show();
							break;
						}
							sendTextMessage(inputEditText.getText().toString());
				}else {
					boolean is_bad = ChatActivity.containsAnyWord(badWords, s);
					if (is_bad) {
						ToastUtil.makeText(activity, "您发送的信息包含敏感词", Toast.LENGTH_SHORT).show();
						break;
					}
						sendTextMessage(inputEditText.getText().toString());
					}
				}

				break;
			case R.id.btn_add_picture:
				selectPicFromLocal();
				break;
			case R.id.btn_take_pic:
				selectPicFromCamera();
				break;
			case R.id.btn_create_video:
				// AddSeriesActivity is opened with "from_chat" set; its 1001 result fills the
				// attachment bar.
				Intent intent = new Intent(activity, AddSeriesActivity.class);
				intent.putExtra("from_chat", true);
				startActivityForResult(intent, REQUEST_CREATE_VIDEO);
				break;
			case R.id.btn_ask:
				// Each tap is also counted as a Baidu statistics event.
				askQuestion();
				StatService.onEvent(activity, "chat_detail_ask", "V聊天界面真心话次数", 1);
				break;
			case R.id.btn_punch:
				can_punch();
				StatService.onEvent(activity, "chat_detail_card", "V聊天界面打卡次数", 1);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Buttons for the punch card and the question feature, routed through clickListener.
	 */
	private View punchButton;
	private View askButton;

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Moves the active dot to the selected emotion page.
		updatePointIndicator(arg0);
	}

	/**
	 * 表情分页的适配器
	 */
	class EmotionPagerAdapter extends PagerAdapter {
		/**
		 * Pages are whole views built ahead of time and swapped in through setData.
		 * getItemPosition always returns POSITION_NONE, so each setData makes the pager drop and
		 * rebuild every page.
		 */
		private List<View> pages;
		private int pendingRefreshes;
		SparseArray<View> activeViews = new SparseArray<View>();

		public EmotionPagerAdapter() {
		}

		public void setData(List<View> pager_list,
				List<String> images_path_list, int type_size) {
			// Only the view list is kept; the path list and size type are not stored.
			this.pages = pager_list;
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			for (int index = 0; index < activeViews.size(); index++) {
				int key = activeViews.keyAt(index);
				View view = activeViews.get(key);
			}
			super.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The position is taken modulo the page count; activeViews tracks the views currently
			// attached.
			View view = pages.get(position % pages.size());
			((ViewPager) container).addView(view, 0);
			activeViews.put(position, view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
			activeViews.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			if (pendingRefreshes > 0) {
				pendingRefreshes--;
			}
			return POSITION_NONE;
		}
	}

	/**
	 * 表情包变动的广播接收
	 */
	class EmotionBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Reacts to "MyReceiver_Action" broadcasts that name an emotion package in the "emotions"
		 * extra. A tag of 1 removes that package's icon; any other value loads it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int tag = intent.getIntExtra("tag", 0);
			String action = intent.getAction();
			if ("MyReceiver_Action".equals(action)) {
				emotionPackageName = intent.getStringExtra("emotions");
				currentEmotionPackage = emotionPackageName;
				if (tag == 1) {
					removeEmotionPackage(currentEmotionPackage);
				} else {
					loadEmotionPackage(emotionPackageName);
					
				}
				emotionsLoaded = true;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Fetches the question list on a background thread on first use, with a 5000 ms timeout, and
	 * picks one at random. The post step sends it as a text message with a fixed header and
	 * footer. A failed fetch or empty list yields null and sends nothing.
	 */
	private void askQuestion() {
		new AsyncTask<Object,String,String>() {
			Random random = new Random();
			@Override
			protected String doInBackground(Object... params) {
				String question = null;
				JSONArray list;
				try {
					if (questionList==null||questionList.size() == 0) {
						list = NetworkUtil.getJsonArray(AppConstants2.CHAT_QUESTION_API_URL, null, 5000);
						questionList = new ArrayList<String>();
						for (int i=0;i<list.length();i++) {
							questionList.add(list.getString(i));
						}
					}
					question = questionList.get(random.nextInt(questionList.size()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return question;
			}
			@Override
			protected void onPostExecute(String result) {
				if (result != null && !result.equals("")) {
					sendTextMessage("[真心话问答]\n" + result + "\n>>我先来回答");
				}			}
		}.execute();
	}
	/**
	 * Reads "dongman_bad_words.json" from the local badwords folder. The file must hold an object
	 * with "deny" and "warn" arrays. A missing file leaves both lists null. A missing "warn" key
	 * throws after the deny list is filled, which leaves warnWords null.
	 */
	private void loadBadWords() {
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/badwords/"); // 先读取本地
		String str_json_bad_words = FileUtil
				.getLocalString(new File(dir_offline + "dongman_bad_words.json"));
		try{
			if (str_json_bad_words != null) {
				JSONObject json = new JSONObject(str_json_bad_words);
			if (json != null) {
					denyWords = new ArrayList<String>();						
					JSONArray array_deny = json.getJSONArray("deny");
					if (array_deny != null && array_deny.length() != 0){
						for (int i = 0; i< array_deny.length();i++){
							denyWords.add(array_deny.getString(i));
						}
					}
					warnWords = new ArrayList<String>();						
					JSONArray array_warn = json.getJSONArray("warn");
					if (array_warn != null && array_warn.length() != 0){
						for (int i = 0; i< array_warn.length();i++){
							warnWords.add(array_warn.getString(i));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gives the loaded warn list when present and non-empty, else the built-in one.
	 */
	public List<String> getWarningList() {
		if (warnWords == null || warnWords.size() == 0) {
			return wornWords;
		} else {
			return warnWords;
		}
	}
	/**
	 * Fills the two built-in lists: badWords blocks a send, and wornWords is the fallback warn
	 * list.
	 */
	private void initBadWordLists() {
		badWords = new ArrayList<String>();
		String[] bad_words_array = {
			"法轮功", "法轮大法", "赵紫阳", "新疆叛", "习近平", "我搞台独", "我的西域", "瓮安", "溫家寶",
			"温影帝", "围攻上海", "万人骚动", "死要见毛", "死法分布", "司法黑", "售手枪", "售五四", "售信用",
			"售冒名", "售麻醉", "售猎枪", "守所死法", "手木仓", "士康事件", "十七大幕", "十类人不", "十大谎",
			"十八等", "狮子旗", "烧公安局", "煽动群众", "煽动不明", "杀指南", "三唑", "群体性事", "群起抗暴",
			"情聊天室", "清純壆", "枪决女犯", "拟涛哥", "民九亿商", "明慧网", "媒体封锁", "每周一死",
			"蟆叫专家", "轮手枪", "轮功", "龙湾事件", "六月联盟", "六四事", "六合彩", "领土拿", "两会又三",
			"两会代", "炼大法", "聯繫電", "利他林", "丽媛离", "力月西", "力骗中央", "理做帐报", "理证件",
			"理是影帝", "李洪志", "康跳楼", "康没有不", "砍伤儿", "砍杀幼", "九评共", "九龙论坛",
			"警方包庇", "警察的幌", "江贼民", "疆獨", "江系人", "江太上", "江胡内斗", "激情炮", "还看锦涛",
			"华国锋", "胡耀邦", "胡适眼", "胡錦濤", "胡江内斗", "胡紧套", "红色恐怖", "紅色恐", "海访民",
			"國內美", "国一九五七", "国家妓", "共王储", "公安网监", "搞媛交", "高就在政", "府包庇",
			"佛同修", "封锁消", "法院给废", "法一轮", "法轮", "法伦功", "法轮佛", "法车仑", };
		for (int i = 0; i < bad_words_array.length; i++) {
			badWords.add(bad_words_array[i]);
		}

		wornWords = new ArrayList<String>();
		String[] worn_words_array = { "阿扁推翻", "阿宾", "阿賓", "挨了一炮", "爱液横流", "安街逆", "安局办公楼",
				"安局豪华", "安门事", "安眠藥", "案的准确", "八九民", "八九学", "八九政治", "把病人整",
				"把邓小平", "把学生整", "罢工门", "白黄牙签", "败培训", "办本科", "办理本科", "办理各种",
				"办理票据", "办理文凭", "办理真实", "办理证书", "办理资格", "办文凭", "办怔", "办证",
				"半刺刀", "辦毕业", "辦證", "谤罪获刑", "磅解码器", "磅遥控器", "宝在甘肃修", "保过答案",
				"报复执法", "爆发骚", "北省委门", "被打死", "被指抄袭", "被中共", "本公司担", "本无码",
				"变牌绝", "辩词与梦", "冰毒", "冰火毒", "冰火佳", "冰火九重", "冰火漫", "冰淫传",
				"冰在火上", "波推龙", "博彩娱", "博会暂停", "博园区伪", "不查都", "不查全", "不思四化",
				"布卖淫女", "部忙组阁", "部是这样", "才知道只生", "财众科技", "采花堂", "踩踏事", "苍山兰",
				"苍蝇水", "藏春阁", "藏獨", "操了嫂", "操嫂子", "策没有不", "插屁屁", "察象蚂", "拆迁灭",
				"车牌隐", "成人电", "成人聊", "成人片", "成人视", "成人图", "成人文", "成人小", "城管灭",
				"惩公安", "惩贪难", "冲凉死", "抽着大中", "抽着芙蓉", "出成绩付", "出售发票", "出售军",
				"穿透仪器", "春水横溢", "纯度白", "纯度黄", "次通过考" };

		for (int i = 0; i < worn_words_array.length; i++) {
			wornWords.add(worn_words_array[i]);
		}

	}

	/**
	 * Draws the selected dot as active and every other as normal.
	 */
	private void updatePointIndicator(int selectItems) {
		for (int i = 0; i < pointImages.length; i++) {
			if (i == selectItems) {
				pointImages[i].setBackgroundResource(R.drawable.dot);
			} else {
				pointImages[i].setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

	/**
	 * Builds one grid page of kaomoji, 12 per page. With 30 entries there are (30-1)/12+1 = 3
	 * pages: indexes 0-11, 12-23 and 24-29, the last page taking the remainder.
	 */
	private View createEmotionPage(int current_page, List<String> list) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.yanwenzi_grid, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ExpressionGridAdapter new_express_adapter = new ExpressionGridAdapter(
				activity);
		grid.setAdapter(new_express_adapter);
		int total_page = (list.size() - 1) / 12 + 1;
		if (current_page < total_page - 1) {
			new_express_adapter.setData(list.subList(current_page * 12,
					(current_page + 1) * 12));
		} else {
			new_express_adapter.setData(list.subList(current_page * 12,
					list.size()));
		}

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A tapped kaomoji is appended to the input and the cursor moves to the end.
				String wenzi = new_express_adapter.getData().get(
						position);
				if (!inputEditText.getText().toString().equals("")) {
					inputEditText.setText(inputEditText.getText().toString()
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

	/**
	 * Returns a fresh list copied from AppConstants.EMOTICONS.
	 */
	public List<String> getYanWenZi() {
		List<String> reslist = new ArrayList<String>();
		for (int i = 0; i < AppConstants.EMOTICONS.length; i++) {
			reslist.add(AppConstants.EMOTICONS[i]);
		}
		return reslist;
	}

	/**
	 * Shows the kaomoji pages: builds every page, adds indicator dots only when there is more than
	 * one page and jumps to the first page.
	 */
	private void loadEmotionPages() {

		List<View> views_0 = new ArrayList<View>();
		List<String> yanWenZi_list = getYanWenZi();
		int total_page = (yanWenZi_list.size() - 1) / 12 + 1;
		for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
			views_0.add(createEmotionPage(cur_page_anim, yanWenZi_list));
		}
		pointsLayout.removeAllViews();
		if (total_page > 1) {
			add_points(total_page, pointsLayout);
		}

		if (emotionPagerAdapter != null && emotionPager != null) {
			emotionPagerAdapter.setData(views_0, emotionPaths, 1);
			emotionPager.setCurrentItem(0);
		}
	}

	/**
	 * Resets the background of every icon in the package strip to the unselected drawable.
	 */
	private void clearEmotionSelection() {
		int childCount = emotionsListLayout.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childAt = emotionsListLayout.getChildAt(index);
			if (childAt != null) {
				childAt.setBackgroundResource(R.drawable.grid_line);
			}
		}
	}

	/**
	 * Removes the icon tagged with the package name. The icon just before it, index - 1, becomes
	 * the selection and its faces are shown. When the removed icon was first, or was the only one,
	 * the kaomoji tab is selected instead.
	 */
	private void removeEmotionPackage(String package_name) {
		clearEmotionSelection();
		int childCount = emotionsListLayout.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childAt = emotionsListLayout.getChildAt(index);
			if (childAt != null && package_name.equals(childAt.getTag())) {
				emotionsListLayout.removeView(childAt);
				if (index >= 0) {
					childAt = emotionsListLayout.getChildAt(index - 1);
					if (childAt != null) {
						search_selected_emotions((String) childAt.getTag());
						childAt.setBackgroundResource(R.drawable.grid_line_press);
						emojiButton.setBackgroundResource(R.drawable.grid_line);
					}
					if (index == 0) {
						clearEmotionSelection();
						loadEmotionPages();
						emojiButton
								.setBackgroundResource(R.drawable.grid_line_press);
					}
				}
			}
		}
		if (childCount == 1) {
			clearEmotionSelection();
			loadEmotionPages();
			emojiButton.setBackgroundResource(R.drawable.grid_line_press);
		}
	}

	/**
	 * 加载下载成功的表情包，在点击表情前显示到列表
	 * 
	 * @param path
	 *            表情包名称
	 */

	private void loadEmotionPackage(String path) {
		// Adds an icon for a package folder under emotionsDir. Any file whose name contains the
		// big or small mark becomes a strip icon a quarter of the screen width square divided by
		// two, i.e. screen width / 8, so 135 px on a 1080 screen. An icon is added only when none
		// with the same tag exists, and a folder with fewer than two files is deleted instead.
		if (path == null)
			return;
		String emotions_base_path = emotionsDir;
		File file = new File(emotions_base_path);
		File[] files = file.listFiles();
		for (File f : files) {
			if (path == null)
				return;
			if (f == null)
				return;
			if (!file.exists())
				return;
			if (!file.isDirectory())
				return;
			if (path.equals(f.getName())) {
				File[] file_image_list = f.listFiles();
				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();
				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];
					try {
						String newFileName = new String(file_image.getName().getBytes(), "UTF-8");
						if (newFileName.contains(bigImageMark) || newFileName.contains(smallImageMark)) {
							ImageView iv_bottom_emotion = new ImageView(activity);
							Bitmap decodeFile = BitmapFactory.decodeFile(file_image.getAbsolutePath());
							iv_bottom_emotion.setImageBitmap(decodeFile);
							int screen_width = DisplayUtil.getScreenWidth(activity);
							emotionLayoutParams.width = screen_width / 8;
							emotionLayoutParams.height = screen_width / 8;
							iv_bottom_emotion.setLayoutParams(emotionLayoutParams);
							iv_bottom_emotion.setBackgroundResource(R.drawable.grid_line);
							iv_bottom_emotion.setTag(path);
							emotionIcons.add(iv_bottom_emotion);
							iv_bottom_emotion.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tapping an icon highlights every icon with the same tag,
									// shows that package's faces and counts the tap as a
									// statistics event.
									selectedEmotionPackage = (String) iv_bottom_emotion.getTag();

									emojiButton
											.setBackgroundResource(R.drawable.grid_line);

									for (ImageView iv : emotionIcons) {
										if (selectedEmotionPackage.equals(iv.getTag())) {
											iv.setBackgroundResource(R.drawable.grid_line_press);
										} else {
											iv.setBackgroundResource(R.drawable.grid_line);
										}
									}
									search_selected_emotions((String) iv_bottom_emotion.getTag());
									StatService.onEvent(activity,
											"count_of_emotions_check",
											selectedEmotionPackage, 1);
								}
							});
							List<String> path_tag_list = new ArrayList<String>();
							for (int i = 0; i < emotionsListLayout.getChildCount(); i++) {
								path_tag_list.add((String) emotionsListLayout.getChildAt(i).getTag());
							}
							if (!path_tag_list.contains(path)) {
								File[] listFiles = f.listFiles();
								if (listFiles.length < 2) {
									FileUtil.deleteDownloadFiles(emotions_base_path
											+ File.separator + f.getName());
								} else {
									emotionsListLayout.addView(iv_bottom_emotion);
									emotionsPagerView.setTag(currentEmotionPackage);
								}
							}
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Collects the name of each subfolder of the local emotions folder into downloadedPackages;
	 * returns null when no base folder is available.
	 */
	private List<String> listEmotionPackages() {
		String emotions_base_path = FileUtil
				.getDefaultLocalDir("/DongMan/emotions/");
		if (emotions_base_path == null) {
			return null;
		}
		File file = new File(emotions_base_path);
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				downloadedPackages.add(f.getName());
			}
		}
		return downloadedPackages;
	}

	/**
	 * 点击选择表情的image view的事件，点击后下面显示表情 需要为传递点击图片的相应地址
	 * 
	 * @param path
	 *            表情包名称
	 */
	public void search_selected_emotions(String path) {

		// 下载路径，通过下载的图标点击获得表情包名称
		String emotions_base_path = emotionsDir;
		// Shows the faces of one package. Files with the big mark set type 1 (10 per page), the
		// small mark type 2 (20 per page), and every other file is a face whose name is the text
		// after the last '#'. From "12#smile.png" the name is "smile.png". 25 large faces make
		// (25-1)/10+1 = 3 pages.
		int express_type = EXPRESSION_TYPE_PNG;
		File file = new File(emotions_base_path);
		File[] files = file.listFiles();
		for (File f : files) {
			if (path == null)
				break;
			if (!file.exists())
				break;
			if (!file.isDirectory())
				break;
			if (path.equals(f.getName())) {
				File[] file_image_list = f.listFiles();
				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();
				int type_size = 0; // 只用于分为两类图标的chat表情,1代表大图
				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];
					if (j == 0 && file_image.getName().contains("gif")) {
						express_type = EXPRESSION_TYPE_GIF;
					}
					try {
						String newFileName = new String(file_image.getName().getBytes(), "UTF-8");
						if (newFileName.contains(bigImageMark)) {
							type_size = 1;
						} else if (newFileName.contains(smallImageMark)) {
							type_size = 2;
						} else {
							emotionPaths.add(file_image.getAbsolutePath());
							String[] split = newFileName.split("#");
							emotionNames.add(split[split.length - 1]);
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}

				// 填充表情包
				int total_page = 0;
				if (type_size == 1) { // 1代表大图
					total_page = (emotionPaths.size() - 1) / 10 + 1;
				} else {
					total_page = (emotionPaths.size() - 1) / 20 + 1;
				}

				List<View> views_0 = new ArrayList<View>();

				for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
					views_0.add(init_grid_viewpager_data(emotionPaths,
							emotionNames, cur_page_anim, type_size, path,
							express_type));
				}
				pointsLayout.removeAllViews();
				if (total_page > 1) {
					add_points(total_page, pointsLayout);
				}

				if (emotionPagerAdapter != null && emotionPager != null) {
					emotionPagerAdapter
							.setData(views_0, emotionPaths, type_size);
					emotionPager.setCurrentItem(0);
				}

			}
		}
	}
	
	/**
	 * Creates one dot per page inside the container with 10-pixel side margins, the first drawn
	 * active, and keeps them in pointImages for updatePointIndicator.
	 */
	public void add_points(int total_number, View container) {
		pointImages = new ImageView[total_number];
		for (int i = 0; i < pointImages.length; i++) {
			ImageView imageView = new ImageView(activity);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(10, 0, 10, 0);
			imageView.setTag(currentEmotionPackage);
			imageView.setLayoutParams(layout);
			pointImages[i] = imageView;
			if (i == 0) {
				pointImages[i].setBackgroundResource(R.drawable.dot);
			} else {
				pointImages[i].setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) container).setGravity(Gravity.CENTER);
			((ViewGroup) (container)).addView(imageView);
		}
	}

	/**
	 * Builds one grid page of package faces using 10 per page for type 1 and 20 for type 2. With
	 * 25 small faces, page 0 gets indexes 0-19 and page 1 gets 20-24. A tapped face is sent as a
	 * custom face whose image URL joins the package id, face id and ".gif" or ".png".
	 */
	public View init_grid_viewpager_data(List<String> images_path_list,
			List<String> iamges_name_list, int page_size_index, final int type_size, final String package_id,
			final int type) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.express_grid, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final EmotionGridAdapter grid_adapter = new EmotionGridAdapter(activity);
		grid.setAdapter(grid_adapter);
		int total_page = 0;
		if (type_size == 1) {
			total_page = (images_path_list.size() - 1) / 10 + 1;
			emotionPageSize = 10;
		} else if (type_size == 2) {
			total_page = (images_path_list.size() - 1) / 20 + 1;
			emotionPageSize = 20;
		}

		List<String> current_page_path;
		List<String> current_page_name;
		if (page_size_index < total_page - 1) {
			current_page_path = images_path_list.subList(emotionPageSize
					* page_size_index, (page_size_index + 1) * emotionPageSize);
			current_page_name = iamges_name_list.subList(emotionPageSize
					* page_size_index, (page_size_index + 1) * emotionPageSize);
		} else {
			current_page_path = images_path_list.subList(emotionPageSize
					* page_size_index, images_path_list.size());
			current_page_name = iamges_name_list.subList(emotionPageSize
					* page_size_index, images_path_list.size());
		}
		grid_adapter.setData(current_page_path, current_page_name, type_size);
		final List<String> pagePaths = current_page_path;
		final List<String> pageNames = current_page_name;

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The face id is the file name before '#' and before the first '.', so
				// "12#smile.png" gives "12". The display name comes from pageNames.
				String[] path_list = pagePaths.get(position).split("/");
				String[] current_id = path_list[path_list.length - 1]
						.split("#")[0].split("\\.");
				String temp_type;
				if (type == EXPRESSION_TYPE_GIF) {
					temp_type = ".gif";
				} else {
					temp_type = ".png";
				}
				sendCustomFace(
						type,
						package_id,
						current_id[0],
						pageNames.get(position),
						"http://cdn.emotion.example/manhua/emotion/" + package_id
								+ "/" + current_id[0] + temp_type, type_size);
			}
		});
		return view;
	}

}
