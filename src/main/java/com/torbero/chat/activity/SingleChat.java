/*
 * Runs one chat screen. It reads the peer id from the launching intent or from saved state, loads
 * that conversation from the chat SDK, and lets the user send text, voice, image, custom sticker,
 * check-in card and random-question messages; each one is appended to the conversation and shown
 * by refreshing the MessageAdapter. Typed text first goes through a phrase filter, whose lists
 * come from a downloaded JSON file or from built-in fallbacks. The input panels are switched by
 * toggling view visibility. Results from child screens all come back through onActivityResult,
 * while onResume and onStop register and unregister the SDK listener that refreshes the list on
 * incoming events.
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
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.easemob.chat.EMContactManager;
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
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.torbero.chat.Utils.ImageStorageUtil;
import com.torbero.chat.Utils.ThumbnailUtils;
import com.torbero.chat.adapter.EmotionGridAdapter;
import com.torbero.chat.adapter.ExpressionGridAdapter;
import com.torbero.chat.adapter.MessageAdapter;
import com.torbero.chat.adapter.VoiceClickListener;
import com.torbero.chat.widget.PasteEditText;
import com.torbero.entity.GroupLink;
import com.torbero.entity.User2;
import com.torbero.kandongman.AddSeriesActivity;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ReportActivity;
import com.torbero.kandongman.group.GroupMemberAt;
import com.torbero.kandongman.group.NewGroupActivity;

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
 * 聊天页面
 *
 */
public class SingleChat extends BaseActivity implements OnPageChangeListener,
		OnClickListener, EMEventListener, MessageAdapter.ChatHost {

	/**
	 * Request codes for startActivityForResult and result codes read in onActivityResult. Several
	 * values appear twice (1, 2, 3, 5, 6 and 7), so onActivityResult, which matches on the number,
	 * handles both constants that share a value in the same branch.
	 */
	public static final int REQUEST_MESSAGE_ACTION = 3;
	public static final int REQUEST_MESSAGE_RESEND = 4;

	public static final int REQUEST_RESEND_TEXT = 5;
	public static final int REQUEST_RESEND_VOICE = 6;
	public static final int REQUEST_RESEND_IMAGE = 7;
	
	/**
	 * RESULT_AT_MEMBER is a result code from the message-action screen that adds a mention.
	 * REQUEST_SELECT_MEMBER launches the group member picker when '@' is typed.
	 */
	public static final int RESULT_AT_MEMBER = 31;
	public static final int REQUEST_SELECT_MEMBER = 30;
	
	protected static final String TAG = "ChatActivity";
	public static final int REQUEST_VIEW_OTHER = 1;
	public static final int REQUEST_DELETE_CHAT = 2;
	/**
	 * Prefix put before an image's local path when the image is copied to the clipboard. The
	 * REQUEST_PASTE branch removes it to recover the path, so the prefix followed by "/a/b.jpg"
	 * gives "/a/b.jpg".
	 */
	public static final String EMOTION_IMAGE_PREFIX = "EASEMOBIMG";
	public static final int REQUEST_CHAT_DETAIL = 3;
	public static final int REQUEST_FIVE_ACTION = 5;
	public static final int REQUEST_SIX_ACTION = 6;
	public static final int RESULT_CLOSE_CHAT = 7;
	public static final int REQUEST_RESEND_LOCATION = 8;
	public static final int REQUEST_LOCATION = 9;
	public static final int REQUEST_RESEND_FILE = 10;
	public static final int REQUEST_PASTE = 11;
	public static final int REQUEST_CHAT_FILE = 12;
	public static final int REQUEST_CHAT_SETTINGS = 13;
	public static final int REQUEST_RESEND_VIDEO = 14;
	public static final int REQUEST_MEDIA = 15;
	
	public static final int REQUEST_PUNCH = 16;
	public static final int REQUEST_CARD = 17;
	
	public static final int REQUEST_CAMERA_PICTURE = 18;
	public static final int REQUEST_LOCAL_PICTURE = 19;
	public static final int REQUEST_SYNC = 20;
	public static final int REQUEST_REFRESH_LIST = 21;
	public static final int REQUEST_EXTRA = 23;
	public static final int REQUEST_FAVORITE = 24;
	public static final int REQUEST_SHARE = 25;
	public static final int REQUEST_CREATE_VIDEO = 26;
	public static final int REQUEST_CREATE_GROUP = 27;
	
	public static final int REQUEST_VIEW_IMAGE = 1;
	public static final int REQUEST_FORWARD = 2;

	/**
	 * chatType is compared with CHAT_TYPE_GROUP (2) to turn on group-only behaviour: the group
	 * chat type on outgoing messages, the daily activity ping, the check-in layout and '@'
	 * mentions. The field starts at 1.
	 */
	private static final int CHAT_TYPE_GROUP = 2;
	/**
	 * Sticker package kinds. search_selected_emotions picks the GIF kind when the first listed
	 * file name contains "gif", and the kind's value is sent as the chatCustomFaceIsGif attribute.
	 */
	private static  int EMOTION_TYPE_GIF = 1;
	private static  int EMOTION_TYPE_STATIC = 0;

	/**
	 * Compared with the size kind passed to sendCustomFaceMessage. Kind 1 (the package has a "big"
	 * marker file) sends a 100 by 100 size; any other kind sends 50 by 50.
	 */
	private static  int LARGE_FACE_SIZE= 1;
	
	private int chatType = 1;
	
	/**
	 * Position of the message picked in a message-action screen, taken from the "position" extra
	 * of an OK result. resetMessageStatus uses it to find the message to reset. Because it is
	 * static, every instance of this screen shares it.
	 */
	static int lastMessagePosition;

	/**
	 * recordingContainer, faceContainer, buttonContainer and moreContainer are the panels below
	 * the input field. The mode methods and the touch handlers show some of them and hide the
	 * rest.
	 */
	private View recordingContainer;
	private ImageView micImage;
	private TextView recordingHint;
	private ListView messageList;
	private PasteEditText inputEditText;
	private View btnSetModeKeyboard;
	private View btnSetModeVoice;
	private View btnSend;
	private View btnPressToSpeak;
	private LinearLayout faceContainer;
	private LinearLayout buttonContainer;
	private View moreContainer;

	private ClipboardManager clipboardManager;
	private InputMethodManager inputMethodManager;

	/**
	 * SDK conversation with toChatUsername. Every send method appends to it and then refreshes
	 * chatAdapter.
	 */
	private EMConversation conversation;
	private String toChatUsername;
	private VoiceRecorder voiceRecorder;
	private MessageAdapter chatAdapter;
	/**
	 * Output file handed to the camera intent. It is kept in a field because the
	 * REQUEST_CAMERA_PICTURE result is sent from this file rather than from anything in the result
	 * intent.
	 */
	private File cameraImageFile;
	private RelativeLayout editLayout;
	private ProgressBar loadMoreProgress;
	/**
	 * History paging state. isLoadingMore blocks overlapping loads, pageSize (20) is both the
	 * initial batch and the batch per scroll, and hasMoreHistory turns false once a batch comes
	 * back short.
	 */
	private boolean isLoadingMore;
	private final int pageSize = 20;
	private boolean hasMoreHistory = true;
	private Button btnMore;
	private ImageView attachmentImage;
	private TextView attachmentContent;
	private ImageView attachmentClose;
	/**
	 * Attachment bar state. It is filled from the AddSeriesActivity result and copied into message
	 * attributes by sendTextMessage while the bar is visible.
	 */
	private LinearLayout attachmentLayout;
	private String attachmentPicUrl;
	private String attachmentId;

	/**
	 * Created in initConversation. RecordTouchListener acquires it, and onPause releases it if it
	 * is still held.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Cache of question strings. askRandomQuestion fetches them on first use and reuses them while
	 * the list is non-empty.
	 */
	private ArrayList<String> randomQuestions;
	
	private TextView titleText;
	
	private Drawable[] recordAnimDrawables;
	/**
	 * Receives messages from VoiceRecorder, which gets this handler in initViews, and shows the
	 * frame whose index is msg.what. The index must lie in 0..13 for the 14 frames; an
	 * out-of-range index throws, and the exception is only logged.
	 */
	private Handler uiHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				micImage.setImageDrawable(recordAnimDrawables[msg.what]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	private GroupChangeListener2 groupChangeListener;

	/**
	 * dayPrefs remembers, per group, the last day post_active pinged the server. settingsPrefs
	 * holds the "message_sound_all" switch that onEvent reads.
	 */
	private SharedPreferences dayPrefs;
	private SharedPreferences settingsPrefs;
	
	private LinearLayout punchLayout;
	
	EMGroup group=null;
	
	/**
	 * Phrase lists. denyWords and warnWords come from the downloaded JSON. badWords and
	 * warnWordsFallback are the built-in lists, used when the downloaded ones are null or empty.
	 */
	private ArrayList<String> denyWords;
	private ArrayList<String> warnWords;
	private ArrayList<String> badWords;
	private ArrayList<String> warnWordsFallback;
	
	private ImageView backButton ;
	
	/**
	 * Views of the overflow manage panel (block, report, clear history, cancel).
	 * isManagePanelShown mirrors its visibility so that onKeyDown can close it on back.
	 */
	private LinearLayout manageLayout;
	private View viewDismiss;  
	private TextView shieldText; // 屏蔽
	private TextView reportText;  // 举报
	private TextView clearChatText;  // 清空聊天记录
	private TextView cancelText;  // 取消
	private boolean isManagePanelShown = false;
	private ImageView moreButton;
	
	/**
	 * A second InputMethodManager reference. Only the manage panel uses it, to test for and hide
	 * the keyboard; hideKeyboard uses inputMethodManager.
	 */
	private InputMethodManager inputManager;
	
	private String nickname;
	
	/**
	 * On a fresh launch the peer id, nickname, own user id and notification flag come from the
	 * intent extras; after recreation the same four values come from the keys written in
	 * onSaveInstanceState. Views, the sticker broadcast receiver, preferences and the conversation
	 * are set up only when the SDK reports a logged-in session. Otherwise the app logs out and
	 * opens LoginActivity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_chat);
		inputManager =(InputMethodManager) getSystemService(SingleChat.INPUT_METHOD_SERVICE);
		
		if (savedInstanceState == null) {
			toChatUsername = getIntent().getStringExtra("hx_user_id");
			nickname = getIntent().getStringExtra("nickname");
			ourUserId = getIntent().getStringExtra("our_user_id");
			fromNotification = getIntent().getBooleanExtra("from_notification", false);
			
			if (toChatUsername == null) {
				finish();
			}
		} else {
			toChatUsername = savedInstanceState.getString("toChatUsername");
			nickname = savedInstanceState.getString("nickname");
			ourUserId = savedInstanceState.getString("uId");
			fromNotification = savedInstanceState.getBoolean("from_notification");
		}

		if (EMChat.getInstance().isLoggedIn()) {
			// screenWidth later sizes the attachment thumbnail in onActivityResult.
			screenWidth=DisplayUtil.getScreenWidth(this);
			initViews();

			//注册表情发来的广播
			messageReceiver = new EmotionReceiver();
			IntentFilter filter = new IntentFilter("MyReceiver_Action");
			registerReceiver(messageReceiver, filter);
			
			dayPrefs = getSharedPreferences(
					"kdmp_session_new_day", Activity.MODE_PRIVATE);
			
			// initConversation attaches the adapter to messageList, which initViews looks up, so
			// initViews must run first.
			initConversation();

			settingsPrefs = getSharedPreferences("preferences_setting",
					MODE_PRIVATE);
		}else{


			DongManApplication.getInstance().logout(null);
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();


	
		}
	}
	
	/**
	 * These keys must match the ones read in the else branch of onCreate. Note that ourUserId is
	 * stored as "uId".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("toChatUsername", toChatUsername);
		outState.putString("nickname", nickname);
		outState.putString("uId", ourUserId);
		outState.putBoolean("from_notification", fromNotification);
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	/**
	 * Binds every view and listener, and must run before initConversation. The sticker pager view
	 * is inflated once and added to the sticker frame; later page sets are swapped in through
	 * emotionPagerAdapter.setData. The method ends by loading both phrase lists.
	 */
	@SuppressLint("InlinedApi")
	protected void initViews() {
		
		manageLayout = (LinearLayout) findViewById(R.id.ll_manage);
		viewDismiss = findViewById(R.id.view_dimiss);
		shieldText = (TextView) findViewById(R.id.shield);
		reportText = (TextView) findViewById(R.id.report);
		clearChatText = (TextView) findViewById(R.id.clear_chat_histoy);
		cancelText = (TextView) findViewById(R.id.cancle);
		moreButton = (ImageView) findViewById(R.id.container_more);
		
		// manageClickListener is a field initializer, so it already exists when initViews runs.
		viewDismiss.setOnClickListener(manageClickListener);
		
		shieldText.setOnClickListener(manageClickListener);
		reportText.setOnClickListener(manageClickListener);
		
		cancelText.setOnClickListener(manageClickListener);
		moreButton.setOnClickListener(manageClickListener);
		
		titleText = (TextView) findViewById(R.id.name);
		titleText.setText(nickname);

		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});

		addEmotionsButton = (ImageView) findViewById(R.id.add_more_emotions);
		
		addEmotionsButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();  
				 intent.setClass(SingleChat.this, MoreEmotions.class);  
				 startActivity(intent);  
			}
		});
		
		emotionsFrame = (FrameLayout) findViewById(R.id.fl_emotions_list);

		emotionsList = (LinearLayout) findViewById(R.id.ll_emotions_list);

		emotionLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutInflater = LayoutInflater.from(this);

		emotionsView = layoutInflater.inflate(
				R.layout.chat_emotions_viewpager, null);

		emotionPager = (ViewPager) emotionsView
				.findViewById(R.id.pager_list);

		emotionPager.setOnPageChangeListener(this);

		pointsContainer = (LinearLayout) emotionsView
				.findViewById(R.id.ll_points);

		emotionPagerAdapter = new EmotionPagerAdapter();

		emotionPager.setAdapter(emotionPagerAdapter);
		
		emotionsFrame.addView(emotionsView);

		recordingContainer = findViewById(R.id.recording_container);
		buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		emotionViews = new ArrayList<ImageView>();

		moreLayout = (LinearLayout) findViewById(R.id.more);

		emoticonsNormal = (ImageView) findViewById(R.id.iv_emoticons_normal);

		// Until emotionsLoaded is true, each tap rescans the sticker folder, adds preview icons
		// for the packages found and shows the text emoticon pages. emotionsLoaded becomes true
		// only when at least one package exists, so with no packages the scan repeats on every
		// tap. Later taps only show the panel with whatever pages were last loaded.
		emoticonsNormal.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				moreLayout.setVisibility(View.VISIBLE);
				
				if(!emotionsLoaded){
					faceContainer.setVisibility(View.VISIBLE);

					List<String> local_emotins = listEmotionPackages();

					if (local_emotins == null
							|| local_emotins.size() == 0) {

					} else {
						for (int index = 0; index < local_emotins
								.size(); index++) {
	
							loadEmotionPackage(local_emotins.get(index));
						}
						emotionsLoaded = true;
					}

					showTextEmotions();
				}else{
					faceContainer.setVisibility(View.VISIBLE);
				}

				recordingContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				
				hideKeyboard();

			}
		});
		expressionEmoji = (ImageView) findViewById(R.id.expression_emoji);

		// Switches the pager back to text emoticons, clears the highlight on every package icon
		// and highlights this tab.
		expressionEmoji.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				clearEmotionSelection();
				showTextEmotions();
				expressionEmoji.setBackgroundResource(R.drawable.grid_line_press);
			}
		});
		// Root folder that holds one sub-folder per sticker package. loadEmotionPackage and
		// search_selected_emotions both list it.
		emotionsDir = FileUtil
				.getDefaultLocalDir("/DongMan/emotions/");
		
		packageNames = new ArrayList<String>();		
		
		punchLayout = (LinearLayout) findViewById(R.id.layout_punch);
		if(chatType==CHAT_TYPE_GROUP){
			punchLayout.setVisibility(View.VISIBLE);
		}
		
		// atNames and atIds are parallel lists: entry j of each belongs to the same mentioned
		// member, and sendTextMessage relies on that pairing when it builds the mention ids.
		atNames = new ArrayList<String>();
		atIds = new ArrayList<String>();
		
		attachmentLayout = (LinearLayout)findViewById(R.id.attachment_linear);
		attachmentImage = (ImageView)findViewById(R.id.attachment_image);
		attachmentContent = (TextView)findViewById(R.id.attachment_content);
		attachmentClose = (ImageView) findViewById(R.id.attachment_close);
	
		
		// Hiding the bar is enough to drop the attachment, because sendTextMessage adds attachment
		// attributes only while the bar is shown.
		attachmentClose.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				attachmentLayout.setVisibility(View.GONE);	
			}		
		});
		
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		messageList = (ListView) findViewById(R.id.list);
		inputEditText = (PasteEditText) findViewById(R.id.et_sendmessage);
		btnSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
		editLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
		btnSetModeVoice = findViewById(R.id.btn_set_mode_voice);
		btnSend = findViewById(R.id.btn_send);
		btnPressToSpeak = findViewById(R.id.btn_press_to_speak);
		faceContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
		btnMore = (Button) findViewById(R.id.btn_more);
		moreContainer = findViewById(R.id.more);
		
		editLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);

		// 动画资源文件,用于录制语音时
		recordAnimDrawables =new	Drawable[] {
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
						R.drawable.record_animate_14),
				
				
				};
		

		editLayout.requestFocus();
		// VoiceRecorder gets uiHandler, so its updates drive the microphone animation frames
		// defined above.
		voiceRecorder = new VoiceRecorder(uiHandler);
		btnPressToSpeak.setOnTouchListener(new RecordTouchListener());
		
		inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	editLayout.setBackgroundResource(R.drawable.input_bar_bg_active);
		        } else {
		        	editLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
		        }

		    }
		});
		
		inputEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSetModeKeyboard.setVisibility(View.GONE);
				btnSetModeVoice.setVisibility(View.VISIBLE);
				editLayout.setBackgroundResource(R.drawable.input_bar_bg_active);
				recordingContainer.setVisibility(View.GONE);
				moreContainer.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});

		// The send button replaces the voice-mode button whenever the field holds text.
		inputEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					btnSetModeVoice.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				} else {
					btnSetModeVoice.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.GONE);
				}
				
				// In group mode, typing '@' as the last character with the cursor at the end opens
				// the member picker. Its result appends the chosen name, so the text no longer
				// ends in '@' and the picker does not reopen. For example, "hi @" with the cursor
				// at 4 opens it, but "a@b" does not.
				if(chatType == CHAT_TYPE_GROUP){
					String temp = s.toString();
					if(temp.length()> 0){
						if(temp.subSequence(temp.length()-1, temp.length()).equals("@") && inputEditText.getSelectionStart()==temp.length()){
							Intent intent = new Intent();
							intent.setClass(SingleChat.this, GroupMemberAt.class);
							intent.putExtra("group_id", toChatUsername);
							startActivityForResult(intent, REQUEST_SELECT_MEMBER);
						}	
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		loadBadWordsJson();
		initBadWordLists();
		
	}

	/**
	 * Reads dongman_bad_words.json from the local badwords folder and expects an object with
	 * "deny" and "warn" string arrays. If the file is missing, both lists stay null. If "deny" is
	 * absent, getJSONArray throws after denyWords was created empty, so the built-in list stays in
	 * force. A missing "warn" likewise leaves warnWords empty, and getWarningList falls back.
	 */
	private void loadBadWordsJson(){
		String dir_offline=FileUtil.getDefaultLocalDir("/DongMan/badwords/");
		String str_json_bad_words=FileUtil.getLocalString(new File(dir_offline+"dongman_bad_words.json"));		
		JSONObject json=null;
		try {
			if(str_json_bad_words!=null){
				json=new JSONObject(str_json_bad_words);
			}
			
			if(json!=null){
				
				denyWords = new ArrayList<String>();
				JSONArray array_deny = json.getJSONArray("deny");
				if(array_deny!=null && array_deny.length()!=0){
					for(int i=0;i<array_deny.length();i++){
						denyWords.add(array_deny.getString(i));
					}
				}
				
				warnWords = new ArrayList<String>();		
				JSONArray array_warn = json.getJSONArray("warn");
				if(array_warn!=null && array_warn.length()!=0){
					for(int i=0;i<array_warn.length();i++){
						warnWords.add(array_warn.getString(i));
					}
				}
									
			}			
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the downloaded warn list when it has at least one entry, and the built-in fallback
	 * otherwise. The fallback exists only after initBadWordLists has run inside initViews.
	 */
	public List<String> getWarningList(){
		if(warnWords==null || warnWords.size()==0){
			return warnWordsFallback;
		}else{
			return warnWords;		
		}
		
	}

	
	/**
	 * Fills the two built-in phrase lists from literal arrays, copying entries in order. badWords
	 * blocks sending when the downloaded deny list is empty, and warnWordsFallback backs
	 * getWarningList.
	 */
	private void initBadWordLists(){
		badWords = new ArrayList<String>();
		String[] bad_words_array={
			"法轮功",
			"法轮大法",
			"赵紫阳",
			"新疆叛",
			"习近平",
			"我搞台独",
			"我的西域",
			"\u74ee\u5b89",
			"\u6eab\u5bb6\u5bf6",
			"温影帝",
			"围攻上海",
			"\u4e07\u4eba\u9a9a\u52a8",
			"死要见毛",
			"死法分布",
			"司法黑",
			"售手枪",
			"售五四",
			"售信用",
			"售冒名",
			"售麻醉",
			"售猎枪",
			"守所死法",
			"手木仓",
			"士康事件",
			"十七大幕",
			"十类人不",
			"十大谎",
			"十八等",
			"狮子旗",
			"烧公安局",
			"煽动群众",
			"煽动不明",
			"杀指南",
			"三唑",
			"群体性事",
			"群起抗暴",
			"情聊天室",
			"\u6e05\u7d14\u58c6",
			"枪决女犯",
			"拟涛哥",
			"民九亿商",
			"明慧网",
			"媒体封锁",
			"每周一死",
			"\u87c6\u53eb\u4e13\u5bb6",
			"轮手枪",
			"轮功",
			"龙湾事件",
			"六月联盟",
			"六四事",
			"六合彩",
			"领土拿",
			"两会又三",
			"两会代",
			"炼大法",
			"\u806f\u7e6b\u96fb",
			"利他林",
			"丽媛离",
			"力月西",
			"\u529b\u9a97\u4e2d\u592e",
			"理做帐报",
			"理证件",
			"理是影帝",
			"李洪志",
			"康跳楼",
			"康没有不",
			"砍伤儿",
			"砍杀幼",
			"九评共",
			"九龙论坛",
			"警方包庇",
			"警察的幌",
			"江贼民",
			"疆獨",
			"江系人",
			"江太上",
			"江胡内斗",
			"激情炮",
			"还看锦涛",
			"华国锋",
			"胡耀邦",
			"胡适眼",
			"\u80e1\u9326\u6fe4",
			"胡江内斗",
			"胡紧套",
			"红色恐怖",
			"紅色恐",
			"海访民",
			"國內美",
			"国一九五七",
			"\u56fd\u5bb6\u5993",
			"\u5171\u738b\u50a8",
			"公安网监",
			"搞媛交",
			"高就在政",
			"府包庇",
			"佛同修",
			"封锁消",
			"法院给废",
			"法一轮",
			"法轮",
			"法伦功",
			"法轮佛",
			"法车仑"
			
		};
		for(int i=0;i<bad_words_array.length;i++){
			badWords.add(bad_words_array[i]);
		}
		
		warnWordsFallback = new ArrayList<String>();
		
		String[] worn_words_array={
				"阿扁推翻",
				"阿宾",
				"阿賓",
				"挨了一炮",
				"爱液横流",
				"安街逆",
				"安局办公楼",
				"安局豪华",
				"安门事",
				"安眠藥",
				"案的准确",
				"八九民",
				"八九学",
				"八九政治",
				"把病人整",
				"把邓小平",
				"把学生整",
				"罢工门",
				"白黄牙签",
				"败培训",
				"办本科",
				"办理本科",
				"办理各种",
				"办理票据",
				"办理文凭",
				"办理真实",
				"办理证书",
				"办理资格",
				"办文凭",
				"\u529e\u6014",
				"办证",
				"半刺刀",
				"辦毕业",
				"辦證",
				"谤罪获刑",
				"磅解码器",
				"磅遥控器",
				"宝在甘肃修",
				"保过答案",
				"报复执法",
				"爆发骚",
				"北省委门",
				"被打死",
				"被指抄袭",
				"被中共",
				"本公司担",
				"本无码",
				"变牌绝",
				"辩词与梦",
				"冰毒",
				"冰火毒",
				"冰火佳",
				"冰火九重",
				"冰火漫",
				"冰淫传",
				"冰在火上",
				"波推龙",
				"博彩娱",
				"博会暂停",
				"博园区伪",
				"不查都",
				"不查全",
				"不思四化",
				"布卖淫女",
				"部忙组阁",
				"部是这样",
				"才知道只生",
				"财众科技",
				"采花堂",
				"踩踏事",
				"苍山兰",
				"苍蝇水",
				"藏春阁",
				"藏獨",
				"\u64cd\u4e86\u5ac2",
				"\u64cd\u5ac2\u5b50",
				"策没有不",
				"插屁屁",
				"察象蚂",
				"拆迁灭",
				"车牌隐",
				"成人电",
				"成人聊",
				"成人片",
				"成人视",
				"成人图",
				"成人文",
				"成人小",
				"城管灭",
				"惩公安",
				"惩贪难",
				"冲凉死",
				"抽着大中",
				"抽着芙蓉",
				"出成绩付",
				"出售发票",
				"出售军",
				"穿透仪器",
				"春水横溢",
				"纯度白",
				"纯度黄",
				"次通过考"
		};
		for(int i=0;i<worn_words_array.length;i++){
			warnWordsFallback.add(worn_words_array[i]);
		}
		
		
		
	}

	/**
	 * One handler for the overflow button and the panel's items. Opening the panel first relabels
	 * the block item from the current block list. If the keyboard is up, the first tap only hides
	 * it and clears focus; the panel opens on the next tap.
	 */
	View.OnClickListener manageClickListener = new OnClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.container_more:
				if(isInBlackList()){
					shieldText.setText("取消屏蔽");
				}else{
					shieldText.setText("屏蔽");
				}
				if(inputManager.isActive(inputEditText)){
	            	inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
	            	inputEditText.clearFocus();
	            }else{
	            	 manageLayout.setVisibility(View.VISIBLE);
	            	isManagePanelShown = true;
	            }
				break;
			case R.id.view_dimiss:
				manageLayout.setVisibility(View.GONE);
				isManagePanelShown = false;
				break;
			// Block acts as a toggle on the peer: the peer is removed if already listed and added
			// otherwise. If the SDK throws, the error is logged and no toast is shown.
			case R.id.shield:
				manageLayout.setVisibility(View.GONE);
				isManagePanelShown = false;
				if(isInBlackList()){
					//移出黑名单列表
					try {
						EMContactManager.getInstance().deleteUserFromBlackList(toChatUsername);
						ToastUtil.makeText(SingleChat.this, "取消屏蔽成功", Toast.LENGTH_LONG).show();
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				
				}else{
					//移入黑名单列表
					try {
						EMContactManager.getInstance().addUserToBlackList(toChatUsername,false);
						ToastUtil.makeText(SingleChat.this, "屏蔽成功", Toast.LENGTH_LONG).show();
					} catch (EaseMobException e) {
						e.printStackTrace();
					}	
				}
				break;
			case R.id.report:
				manageLayout.setVisibility(View.GONE);
				isManagePanelShown = false;
				reportUser();
				break;
			case R.id.cancle:
				manageLayout.setVisibility(View.GONE);
				isManagePanelShown = false;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Any failure while reading the SDK block list counts as not blocked.
	 */
	private boolean isInBlackList(){
		try {
			List<String> black_list = EMContactManager.getInstance().getBlackListUsernames();
			if(black_list!=null && black_list.contains(toChatUsername)){
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Sets the keyboard to stay hidden on entry, creates the recording wake lock, then opens the
	 * conversation and tops it up from the database before attaching the adapter. An SDK exception
	 * in that block is only logged and can leave chatAdapter null, which onResume checks for.
	 * Finally the method hooks list touches and registers the group change listener.
	 */
	private void initConversation(){
		clipboardManager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

		try{
			conversation = EMChatManager.getInstance().getConversation(toChatUsername);
			conversation.resetUnsetMsgCount();
			
			int msgCount = 0;
			List<EMMessage> msgs = conversation.getAllMessages();
			if(msgs!=null){
				msgCount = msgs.size();;
			}
			// Loads one page from the database only when memory holds fewer messages than the
			// stored total and also fewer than pageSize. For example, with 3 in memory and 50
			// stored, 20 messages older than the first in-memory one are requested. With nothing
			// in memory, msgId stays null.
			if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
				String msgId = null;
				if (msgs != null && msgs.size() > 0) {
					msgId = msgs.get(0).getMsgId();
				}
				conversation.loadMoreMsgFromDB(msgId, pageSize);
			}

			chatAdapter = new MessageAdapter(SingleChat.this, toChatUsername,
					chatType, ourUserId);
			messageList.setAdapter(chatAdapter);
			messageList.setOnScrollListener(new HistoryScrollListener());
			chatAdapter.refreshSelectLast();
		}catch(Exception e){
			e.printStackTrace();
		}	
	
		// Touching the list collapses every input panel and the keyboard. Returning false lets the
		// list still scroll and handle clicks.
		messageList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				moreContainer.setVisibility(View.GONE);
				btnSetModeKeyboard.setVisibility(View.GONE);
				btnSetModeVoice.setVisibility(View.VISIBLE);
				recordingContainer.setVisibility(View.GONE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				return false;
			}
		});
		
		// onDestroy removes this listener. It closes the screen when the peer id names a group the
		// user was removed from or that was dissolved.
		groupChangeListener = new GroupChangeListener2();
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		
		
	}

	/**
	 * Re-sends a stored message, looked up by id, as a new outgoing one. Text is re-sent by its
	 * content, and images by their local path, falling back to the thumbnail path when the full
	 * file is gone. Other types, and images with no local path, send nothing.
	 */
	protected void forwardMessage(String forward_msg_id) {
		EMMessage forward_msg = EMChatManager.getInstance().getMessage(
				forward_msg_id);
		Type type = forward_msg.getType();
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
					filePath = ThumbnailUtils.getThumbnailImagePath(filePath);
				}
				sendImageMessage(filePath);
			}

			break;
		default:
			break;
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Accepts a picked member only with result code RESULT_CANCELED. The name goes right after the '@' the
		// user typed, and the id and name pairs are kept in the same order for the lookup at send
		// time.
		if(data!=null && requestCode==REQUEST_SELECT_MEMBER && resultCode==RESULT_CANCELED){
			// 选择@用户后回来 解析一下，记录@人
			User2 user = (User2) data.getExtras().get("at_member");
			
			inputEditText.setText(inputEditText.getText().toString()+user.getName());
			inputEditText.setSelection(inputEditText.getText().toString().length());
			atIds.add(user.getHx_username());
			atNames.add(user.getName());
			hasAtMembers = true;
		}
		//选漫画回来
		if(requestCode==REQUEST_CREATE_VIDEO && resultCode==1001){
			inputEditText.setHint("请输入你想说的话哦");
			attachmentLayout.setVisibility(View.VISIBLE);
			attachmentText = data.getExtras().getString("video_content");
			attachmentTitle = data.getExtras().getString("video_name");
			attachmentPicUrl = data.getExtras().getString("video_pic");
			attachmentId = data.getExtras().getString("id");
			//将选择的漫画内容显示到发送填写框上
			attachmentContent.setText(attachmentTitle);
			ViewGroup.LayoutParams params=attachmentImage.getLayoutParams();
			params.width=screenWidth/10;
			params.height=params.width*7/5;
			attachmentImage.setLayoutParams(params);
			attachmentImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(attachmentPicUrl, attachmentImage);
		}		
		// A close-chat result ends this screen and passes RESULT_OK up; none of the handling below
		// runs for it.
		if (resultCode == RESULT_CLOSE_CHAT) {
			setResult(RESULT_OK);
			finish();
		} else {

			// REQUEST_MESSAGE_ACTION and REQUEST_CHAT_DETAIL share the value 3, so both arrive
			// here. A missing "position" extra gives -1.
			if (requestCode == REQUEST_MESSAGE_ACTION) {
				switch (resultCode) {
				// Copy stores an image as EMOTION_IMAGE_PREFIX plus its local path, so that a
				// later REQUEST_PASTE result can send it again. Any other message is copied as its
				// text body.
				case 1:
					EMMessage copyMsg = chatAdapter.getItem(data
							.getIntExtra("position", -1));
					if (copyMsg.getType() == EMMessage.Type.IMAGE) {
						ImageMessageBody imageBody = (ImageMessageBody) copyMsg
								.getBody();
						clipboardManager.setText(EMOTION_IMAGE_PREFIX
								+ imageBody.getLocalUrl());
					} else {
						clipboardManager.setText(((TextMessageBody) copyMsg
								.getBody()).getMessage());
					}
					break;
				case 2:// 删除消息
					EMMessage deleteMsg = chatAdapter.getItem(data
							.getIntExtra("position", -1));

					// After the removal, the list scrolls to the row just above the deleted one;
					// for example, position 5 selects row 4. The item count is used only when the
					// extra is absent.
					conversation.removeMessage(deleteMsg.getMsgId());

					messageList.requestLayout();
					chatAdapter.refresh();
					messageList.setSelection(data.getIntExtra("position",
							chatAdapter.getCount()) - 1);

					break;
				case RESULT_AT_MEMBER:// @ 某人
					EMMessage atMsg = chatAdapter.getItem(data
							.getIntExtra("position", -1));
					inputEditText.setText(inputEditText.getText().toString()+"@"+data.getStringExtra("nickname"));
					inputEditText.setSelection(inputEditText.getText().toString().length());
					// The mention uses the sender id of the chosen message, added in the same
					// order as the nickname so that the two lists stay paired.
					atIds.add(atMsg.getFrom());
					atNames.add(data.getStringExtra("nickname"));
					hasAtMembers = true;
					break;	
				default:
					break;
				}
			}
			// Every OK result that carries a position updates lastMessagePosition before the
			// resend branches below read it.
			if (resultCode == RESULT_OK) {
				if (data != null)
					lastMessagePosition = data.getIntExtra("position", lastMessagePosition);
				// Clearing asks the SDK to wipe the conversation. In group mode the stored image
				// links for the group are deleted too; run() is called directly, so that deletion
				// happens on the current thread.
				if (requestCode == REQUEST_DELETE_CHAT) {
					EMChatManager.getInstance().clearConversation(
							toChatUsername);

					// 群聊 清空图片list
					if (chatType == CHAT_TYPE_GROUP) {
						new Runnable() {
							public void run() {
								MessageImageDao imageModel = new MessageImageDao(SingleChat.this);
								imageModel.delete(toChatUsername);
							}
						}.run();
					}

					messageList.requestLayout();
					chatAdapter.refresh();
				} else if (requestCode == REQUEST_CAMERA_PICTURE) { // 发送照片
					// The camera result is sent from the file chosen in selectPicFromCamera, and
					// only if that file exists.
					if (cameraImageFile != null && cameraImageFile.exists())
						sendImageMessage(cameraImageFile.getAbsolutePath());
				} else if (requestCode == REQUEST_EXTRA) {
				} else if (requestCode == REQUEST_LOCAL_PICTURE) { // 发送本地图片
					if (data != null) {
						Uri selectedImage = data.getData();
						if (selectedImage != null) {
							sendPickedImage(selectedImage);
						}
					}
				} else if (requestCode == REQUEST_RESEND_TEXT) {
					// Every resend result resets the message at lastMessagePosition and redraws
					// the list.
					resetMessageStatus();
				} else if (requestCode == REQUEST_RESEND_VOICE) {
					resetMessageStatus();
				} else if (requestCode == REQUEST_RESEND_IMAGE) {
					resetMessageStatus();
				} else if (requestCode == REQUEST_RESEND_LOCATION) {
					resetMessageStatus();
				} else if (requestCode == REQUEST_RESEND_VIDEO
						|| requestCode == REQUEST_RESEND_FILE) {
					resetMessageStatus();
				} else if (requestCode == REQUEST_PASTE) {
					// Paste sends only when the clipboard text starts with EMOTION_IMAGE_PREFIX;
					// replace removes every occurrence of the prefix to get the path.
					if (!TextUtils.isEmpty(clipboardManager.getText())) {
						String pasteText = clipboardManager.getText()
								.toString();
						if (pasteText.startsWith(EMOTION_IMAGE_PREFIX)) {
							sendImageMessage(pasteText.replace(
									EMOTION_IMAGE_PREFIX, ""));
						}
					}
				} else if (conversation.getMsgCount() > 0) {
					messageList.requestLayout();
					chatAdapter.refresh();
					setResult(RESULT_OK);

				} else if (requestCode == REQUEST_REFRESH_LIST) {
					messageList.requestLayout();
					chatAdapter.refresh();
				}
			}
		}
	}
	
	/**
	 * Dispatches on the view id: send, camera, gallery, create group, pick a series attachment,
	 * check-in and random question. The last two also log one count each to the statistics
	 * service.
	 */
	public void onClick(View view) {
		
		int id = view.getId();
		if(id==R.id.btn_send){
			
			String s = inputEditText.getText().toString();

			// A message is blocked when it contains any list entry. The downloaded deny list
			// replaces the built-in badWords only
			// when it holds at least one entry; if it is null or empty, the built-in list is used.
			if(denyWords==null || denyWords.size()==0){
				boolean is_bad = ChatActivity.containsAnyWord(badWords, s);
				if(is_bad){
					ToastUtil.makeText(this, "您发送的信息包含敏感词", Toast.LENGTH_SHORT).show();
				}else{
					sendTextMessage(s);
				}	
			}else{
				boolean is_also_bad =ChatActivity.containsAnyWord(denyWords, s);
				if(is_also_bad){
					ToastUtil.makeText(this, "您发送的信息包含敏感词", Toast.LENGTH_SHORT).show();
				}else{
					sendTextMessage(s);
				}	
			}

			
		}else if (id==R.id.btn_take_pic){
			selectPicFromCamera();
		}else if(id==R.id.btn_add_picture){
			selectPicFromLocal();
		}else if(id==R.id.iv_emoticons_normal){
			
		}else if(id==R.id.btn_create_group){
			Intent intent = new Intent(this, NewGroupActivity.class);
			intent.putExtra("from_chat", true);
			startActivityForResult(intent, REQUEST_CREATE_GROUP);		
		}else if(id==R.id.btn_create_video){
			Intent intent = new Intent(this, AddSeriesActivity.class);
			intent.putExtra("from_chat", true);
			startActivityForResult(intent, REQUEST_CREATE_VIDEO);	
		}else if(id==R.id.btn_punch){
			can_punch();
			StatService.onEvent(this, "chat_detail_card", "V聊天界面打卡次数", 1);
		}else if(id==R.id.btn_ask){
			askRandomQuestion();
			StatService.onEvent(this, "chat_detail_ask", "V聊天界面真心话次数", 1);
		}
	}
	

	/**
	 * Asks the check-in API whether the current user may check in to this group. Flag "1" sends a
	 * card built from the returned content and pic; any other flag shows the returned msg. Without
	 * a data connection only a toast appears, and a malformed response is only logged.
	 */
	public void can_punch(){
		if (NetworkUtil.dataConnected(this)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("hx_group", toChatUsername);
			params.put("uid", DongManApplication.currentUser.getUid());
			client.get(AppConstants2.GROUP_CARD_API_URL, params, new TextResponseHandler() {
							@Override
							public void onSuccess(String response) {
								
								try {
									JSONObject json = new JSONObject(response);
									if(json.getString("flag").equals("1")){
										sendCardMessage(
												json.getString("content"),
												json.getString("pic"));
									}else{
										 ToastUtil.makeText(SingleChat.this, json.getString("msg"),Toast.LENGTH_LONG).show(); 
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}			
						});		
		} else{
			ToastUtil.makeText(this, getResources().getString(R.string.no_network),Toast.LENGTH_LONG).show();		
		}
	}
	
	/**
	 * 发送打卡信息
	 */
	private void sendCardMessage(String card_conent,String pic) {
		EMMessage message = EMMessage
				.createSendMessage(Type.TXT);
		if (chatType == CHAT_TYPE_GROUP){
			message.setChatType(ChatType.GroupChat);
			post_active();
		}
		
		TextMessageBody txtBody = new TextMessageBody("");
		message.setChatType(ChatType.GroupChat);
		message.addBody(txtBody);
		
		message.setAttribute("chatGroupAttachmentSysMsgId",
				DongManApplication.currentUser.getUid());
		message.setAttribute("chatGroupAttachmentSysMsgType",
				"1");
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
	 * 照相获取图片
	 */
	public void selectPicFromCamera() {
		if (!ImageStorageUtil.isExitsSdcard()) {
			ToastUtil.makeText(this, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		cameraImageFile = new File(PathUtil.getInstance().getImagePath(),
				DongManApplication.currentUser.getHx_username()
						+ System.currentTimeMillis() + ".jpg");
		cameraImageFile.getParentFile().mkdirs();
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraImageFile)),
				REQUEST_CAMERA_PICTURE);
	}

	/**
	 * select local image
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
		startActivityForResult(intent, REQUEST_LOCAL_PICTURE);

	}

	/**
	 * 发送自定义表情
	 */
	private void sendCustomFaceMessage(int type,
			String chatCustomFacePackageId, String chatCustomFaceId,
			String ChatCustomFaceName, String ChatCustomFaceImage, int page_size) {
		EMMessage message = EMMessage
				.createSendMessage(Type.TXT);
		if (chatType == CHAT_TYPE_GROUP){
			message.setChatType(ChatType.GroupChat);
			post_active();
		}

		String chatCustomFaceWidth = "50";
		String chatCustomFaceHeight = "50";

		if (page_size == LARGE_FACE_SIZE) {
			chatCustomFaceWidth = "100";
			chatCustomFaceHeight = "100";
		}

		TextMessageBody txtBody = new TextMessageBody("");
		message.addBody(txtBody);
		message.setAttribute("chatCustomFacePackageId",
				chatCustomFacePackageId);
		message.setAttribute("chatCustomFaceId", chatCustomFaceId);

		message.setAttribute("chatCustomFaceIsGif",
				type + "");
		message.setAttribute("chatCustomFaceImage", ChatCustomFaceImage);
		message.setAttribute("chatCustomFaceName", ChatCustomFaceName);
		message.setAttribute("chatCustomFaceWidth", chatCustomFaceWidth);
		message.setAttribute("chatCustomFaceHeight", chatCustomFaceHeight);
		message.setAttribute("chatCustomFacePackageId", chatCustomFacePackageId);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		messageList.requestLayout();
		chatAdapter.refresh();
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * Sends at most one activity ping per group per day. The day string from Md5Util.getDateFormat
	 * is saved under "last_day_active_group" plus the group id before the request goes out, so a
	 * failed request is not retried that day. The ping is skipped without a data connection, and
	 * the response is ignored.
	 */
	public void post_active() {
		if (NetworkUtil.dataConnected(this)) {
			String last_day = dayPrefs.getString(
					"last_day_active_group" + toChatUsername, "");
			String today = Md5Util.getDateFormat(new Date());

			if (!today.equals(last_day)) {
				SharedPreferences.Editor editor = dayPrefs.edit();
				editor.putString("last_day_active_group" + toChatUsername,
						today);
				editor.commit();

				AsyncHttpClient client = new AsyncHttpClient();

				String temp_url = AppConstants2.ACTIVE_GROUP_API_URL
						+ toChatUsername;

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
	 * 发送文本消息
	 * 
	 * @param content
	 *            message content
	 */
	private void sendTextMessage(String content) {
		if (content.length() > 0) {
			EMMessage message = EMMessage
					.createSendMessage(Type.TXT);
			if (chatType == CHAT_TYPE_GROUP){
				message.setChatType(ChatType.GroupChat);
				post_active();
			}
			TextMessageBody txtBody = new TextMessageBody(content);
			message.addBody(txtBody);
			if(attachmentLayout.isShown()){
				message.setAttribute("attachmentImage", attachmentPicUrl);
				if(attachmentText == null){
					attachmentText = "";
				}else{
					message.setAttribute("attachmentContent", attachmentText);
				}
				message.setAttribute("attachmentTitle", attachmentTitle);
				message.setAttribute("attachmentId", attachmentId);
			}
			
			String send_at_id = "";
			
			// Mention ids: the text is split on '@', each piece is matched against every picked
			// name, and the member's id plus a comma is appended per match; the trailing comma is
			// then cut. For example, "hi @Ann @Bob" with names [Ann, Bob] and ids [a1, b1] splits
			// into "hi ", "Ann " and "Bob", giving attachment_at_id "a1,b1".
			if(chatType == CHAT_TYPE_GROUP && hasAtMembers && inputEditText.getText().toString().contains("@")){
				String[] temp =inputEditText.getText().toString().split("@");
				for(int i= 0;i<temp.length;i++){
					for(int j= 0 ;j<atNames.size();j++){
						if(temp[i].contains(atNames.get(j))){
							send_at_id=send_at_id + atIds.get(j)+",";
						}
					}
				}
				if(temp.length>0 && send_at_id.length()>0 && send_at_id.substring(send_at_id.length()-1,send_at_id.length()).equals(",")){
					send_at_id=send_at_id.substring(0,send_at_id.length()-1);
					message.setAttribute("attachment_at_id", send_at_id);
				}
			}
			
			message.setReceipt(toChatUsername);
			conversation.addMessage(message);
			messageList.requestLayout();
			chatAdapter.refresh();
			messageList.setSelection(messageList.getCount() - 1);
			inputEditText.setText("");
			attachmentLayout.setVisibility(View.GONE);
			setResult(RESULT_OK);
			inputEditText.setHint("");
		}
	}

	/**
	 * 发送语音文件
	 * 
	 * @param filePath
	 */
	private void sendVoiceMessage(String filePath, String fileName,
			String length, boolean isResend) {
		if (!(new File(filePath).exists())) {
			return;
		}

		try {
			final EMMessage message = EMMessage
					.createSendMessage(Type.VOICE);
			if (chatType == CHAT_TYPE_GROUP){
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
	 * 发送图片
	 * 
	 * @param filePath
	 */
	private void sendImageMessage(String filePath) {
		String to = toChatUsername;
		EMMessage message = EMMessage
				.createSendMessage(Type.IMAGE);
		if (chatType == CHAT_TYPE_GROUP){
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
	 * Resolves a picked Uri to a file path. When the content resolver returns a cursor, the path
	 * comes from the DATA column of the first row; otherwise the Uri's own path is treated as a
	 * file. A missing row or column, a null path, the literal string "null" or a missing file
	 * shows a centred not-found toast.
	 */
	private void sendPickedImage(Uri selectedImage) {
		Cursor cursor = getContentResolver().query(selectedImage, null, null,
				null, null);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = hasRow && columnIndex >= 0 ? cursor
					.getString(columnIndex) : null;
			cursor.close();
			if (picturePath != null && !picturePath.equals("null")) {
				sendImageMessage(picturePath);
			} else {

				Toast toast = Toast.makeText(this, "找不到图片",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {

				Toast toast = Toast.makeText(this, "找不到图片",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				return;
			}
			sendImageMessage(file.getAbsolutePath());
		}
	}

	/**
	 * 处理不成功的消息
	 */
	private void resetMessageStatus() {
		EMMessage msg = conversation
				.getMessage(lastMessagePosition);
		msg.status = EMMessage.Status.CREATE;

		messageList.requestLayout();
		chatAdapter.refresh();
		messageList.setSelection(lastMessagePosition);

	}

	/**
	 * 设置语音模式
	 * 
	 * @param view
	 */
	public void setModeVoice(View view) {
		hideKeyboard();

		recordingContainer.setVisibility(View.VISIBLE);
		moreContainer.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		btnSetModeKeyboard.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);
		btnMore.setVisibility(View.VISIBLE);
		btnPressToSpeak.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
		faceContainer.setVisibility(View.GONE);
	}

	/**
	 * 设置键盘输入模式模式
	 * 
	 * @param view
	 */
	public void setModeKeyboard(View view) {
		recordingContainer.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		moreContainer.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		btnSetModeVoice.setVisibility(View.VISIBLE);
		inputEditText.requestFocus();
		btnPressToSpeak.setVisibility(View.GONE);
		if (TextUtils.isEmpty(inputEditText.getText())) {
			btnMore.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.GONE);
		} else {
			btnMore.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Asks for confirmation in AlertDialog. An OK result comes back as REQUEST_DELETE_CHAT, and
	 * onActivityResult then clears the conversation.
	 */
	public void emptyHistory(View view) {
		startActivityForResult((new Intent(this, AlertDialog.class).putExtra(
				"titleIsCancel", true).putExtra("msg", "是否清空所有聊天记录")
				.putExtra("cancel", true)), REQUEST_DELETE_CHAT);
		manageLayout.setVisibility(View.GONE);
		isManagePanelShown = false;
	}

	/**
	 * 显示或隐藏图标按钮页
	 * 
	 * @param view
	 */
	public void more(View view) {
		if (moreContainer.getVisibility() == View.GONE) {
			hideKeyboard();
			moreContainer.setVisibility(View.VISIBLE);
			recordingContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
		} else {
			if (faceContainer.getVisibility() == View.VISIBLE) {

				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.VISIBLE);
			} else {
				moreContainer.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 文本框获取焦点
	 * 
	 * @param v
	 */
	public void editClick(View v) {
		messageList.setSelection(messageList.getCount() - 1);
		if (moreContainer.getVisibility() == View.VISIBLE) {
			moreContainer.setVisibility(View.GONE);
			emoticonsNormal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the group listener and unregisters the sticker receiver. The try covers the
	 * logged-out path of onCreate, where the receiver was never registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			EMGroupManager.getInstance().removeGroupChangeListener(
					groupChangeListener);
			unregisterReceiver(messageReceiver);
			messageReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	


	/**
	 * Undoes what onResume set up, so SDK events arriving while the screen is hidden do not reach
	 * onEvent.
	 */
	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		EMChatManager.getInstance().unregisterEventListener(this);
		ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
		sdkHelper.popActivity(this);
		super.onStop();

	}

	/**
	 * Refreshes the list, which is skipped when initConversation left chatAdapter null. It then
	 * enters the helper's activity stack and subscribes to new messages and to delivery and read
	 * acknowledgements.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (chatAdapter != null) {
			chatAdapter.refresh();
		}
		ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
		sdkHelper.pushActivity(this);
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] {
						EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventDeliveryAck,
						EMNotifierEvent.Event.EventReadAck });
	}

	/**
	 * Leaving the screen releases the wake lock, stops any voice playback and discards an
	 * unfinished recording.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (VoiceClickListener.isPlayingVoice && VoiceClickListener.currentInstance != null) {// 停止语音播放
			VoiceClickListener.currentInstance.stopPlayVoice();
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
	 * Hold-to-talk. DOWN starts a recording; MOVE above the button's top edge (y < 0) switches the
	 * hint to release-to-cancel; UP sends or discards; any other action, such as cancel, discards.
	 * Returning true keeps the rest of the gesture coming here, while returning false on a failed
	 * DOWN stops it.
	 */
	class RecordTouchListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			boolean isRecord=false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!ImageStorageUtil.isExitsSdcard()) {
					ToastUtil.makeText(SingleChat.this, "发送语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
					return false;
				}
				recordingHint.setVisibility(View.VISIBLE);
				try {
					v.setPressed(true);
					// The dim-screen wake lock is held only while recording. It is released on UP,
					// on cancel, on failure, and in onPause.
					wakeLock.acquire();
					if (VoiceClickListener.isPlayingVoice)
						VoiceClickListener.currentInstance.stopPlayVoice();
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, toChatUsername,
							SingleChat.this);
					isRecord=true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.GONE);
					Toast.makeText(SingleChat.this, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
					return false;
				}

				break;
			case MotionEvent.ACTION_UP:
				isRecord = true;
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
						// stopRecoding returns the length: a positive value is sent, -1011 means
						// there is no record permission, and anything else counts as too short.
						// For example, a result of 3 is sent with length "3".
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							sendVoiceMessage(
									voiceRecorder.getVoiceFilePath(),
									voiceRecorder
											.getVoiceFileName(toChatUsername),
									Integer.toString(length), false);
						}else if(length==-1011){
							ToastUtil.makeText(SingleChat.this,
									"无录音权限", Toast.LENGTH_SHORT).show();
						} else {
							ToastUtil.makeText(SingleChat.this,
									"录音时间太短", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.makeText(SingleChat.this, "发送失败，请检测服务器是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getY() < 0) {
					recordingHint
							.setText(getString(R.string.release_to_cancel));

				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				isRecord = true;
				break;
			default:
				if (wakeLock.isHeld())
					wakeLock.release();
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}
			}
			return isRecord;
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard() {
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * With an unspecified soft input mode, this only requests hiding the keyboard and writes the
	 * unspecified value back. With any other mode, it runs onBackPressed.
	 */
	public void back(View view) {
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
		} else
			onBackPressed();
	}
	
	/**
	 * Back first closes the more panel, then the voice panel, restoring the keyboard-side buttons.
	 * Only when both are closed does it leave the screen, first opening MainActivity when the
	 * screen was launched from a notification.
	 */
	@Override
	public void onBackPressed() {
		if (moreContainer.getVisibility() == View.VISIBLE) {
			moreContainer.setVisibility(View.GONE);
			emoticonsNormal.setVisibility(View.VISIBLE);
		} else if (recordingContainer.getVisibility() == View.VISIBLE) {
			btnSetModeKeyboard.setVisibility(View.GONE);
			btnSetModeVoice.setVisibility(View.VISIBLE);
			recordingContainer.setVisibility(View.GONE);
			emoticonsNormal.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			if (fromNotification) {
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * currentPackageId holds the package named by the last sticker broadcast and is also set as a
	 * tag on dots and the pager view. selectedPackageId holds the package of the last tapped icon.
	 */
	private String currentPackageId;
	private String selectedPackageId;

	private List<String> emotionPaths;
	private List<String> emotionNames;

	private LinearLayout.LayoutParams emotionLayoutParams;
	private List<ImageView> emotionViews;

	private ImageView emoticonsNormal;
	private ViewPager emotionPager;
	private FrameLayout emotionsFrame;
	private LinearLayout emotionsList;
	private List<String> packageNames;
	private LinearLayout pointsContainer;

	private LayoutInflater layoutInflater;
	private View  emotionsView;
	
	private LinearLayout moreLayout;

	private EmotionPagerAdapter emotionPagerAdapter;

	private ImageView expressionEmoji;
	private ImageView addEmotionsButton;
	
	/**
	 * Page dots from the latest add_points call; updateDots highlights one of them by index.
	 */
	private ImageView[] dotViews;
	private String emotionPackage;
	private String emotionsDir;

	private List<String> atNames;
	private List<String> atIds;
	private String ourUserId;
	private boolean fromNotification;
	private boolean emotionsLoaded = false;
	private String attachmentText;
	private String attachmentTitle;
	private boolean hasAtMembers = false;
	
	/**
	 * File-name markers inside a package folder. A name containing "big" or "small" marks a
	 * preview or size file, not a sticker: "big" means 10 large stickers per page, and "small"
	 * means 20.
	 */
	private String largeSuffix = "big";
	private String smallSuffix = "small";
	private int screenWidth;

	// 当前表情分页每页的数量
	int emotionPageSize = 0;

	private EmotionReceiver messageReceiver;

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Keeps the dot row in step with the current pager page.
	 */
	@Override
	public void onPageSelected(int position) {
		updateDots(position);
	}

	/**
	 * Pager over a swappable list of page views. setData replaces the list and notifies the pager.
	 * getItemPosition always returns POSITION_NONE, so the pager drops every page and builds each
	 * one again from the new list instead of keeping stale views. viewCache maps pager positions
	 * to their current views.
	 */
	class EmotionPagerAdapter extends PagerAdapter {

		private List<View> pageViews;
		SparseArray<View> viewCache = new SparseArray<View>();

		public EmotionPagerAdapter() {

		}

		private int pendingRefreshCount=0;
		
		public void setData(List<View> pageViews,List<String> imagePaths,int typeSize) {
			this.pageViews = pageViews;

			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			for (int i = 0; i < viewCache.size(); i++) {
				int key = viewCache.keyAt(i);
				View view = viewCache.get(key);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pageViews == null ? 0 : pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is added at child index 0 and cached under its position. The modulo keeps
			// the index inside the list, since getCount equals its size.
			View view = pageViews.get(position % pageViews.size());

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

			if (pendingRefreshCount > 0) {				
				pendingRefreshCount--;
			}			
			return POSITION_NONE;
		}
	}

	/**
	 * Fetches the question list on a background thread only while the cache is empty, picks one at
	 * random and, back on the UI thread, sends it as text with a fixed header and closing prompt.
	 * Any failure, including an empty list making nextInt throw, yields null, and then nothing is
	 * sent.
	 */
	private void askRandomQuestion(){
		new AsyncTask<Object, Object, String>(){
			Random random=new Random();
			@Override
			protected String doInBackground(Object... params) {
				String question=null;
				try {

					if(randomQuestions==null || randomQuestions.size()==0){
		
						JSONArray list=NetworkUtil.getJsonArray(AppConstants2.CHAT_QUESTION_API_URL,null, 5000);
						randomQuestions = new ArrayList<String>();
						for(int i=0;i< list.length();i++){
							randomQuestions.add(list.getString(i));
						}
					}
					
					question = randomQuestions.get(random.nextInt(randomQuestions.size()));		 
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				return question;
			}
			protected void onPostExecute(String result) {
				sendQuestion(result);
			}
			
			protected void sendQuestion(String result){
				if(result!=null && ! result.equals("")){
					sendTextMessage("[真心话问答]\n"+result+"\n>>我先来回答");
				}
			}
		}.execute();
	}
	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes the manage panel first and finishes the screen otherwise. Other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (isManagePanelShown){
				manageLayout.setVisibility(View.GONE);
				isManagePanelShown = false;
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Opens the report screen with a User2 whose uid is ourUserId and whose other fields are left
	 * unset.
	 */
	private void reportUser(){
		User2 chat_user= new User2();
		chat_user.setUid(ourUserId);
		
		Intent intent = new Intent();
		intent.setClass(this, ReportActivity.class);
		intent.putExtra("user", chat_user);
		startActivity(intent);		
	}

	
	/**
	 * listview滑动监听listener
	 * 
	 */
	private class HistoryScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (view.getFirstVisiblePosition() == 0 && !isLoadingMore
						&& hasMoreHistory) {
					isLoadingMore = true;
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						messages = conversation.loadMoreMsgFromDB(
								chatAdapter.getItem(0).getMsgId(), pageSize);
					} catch (Exception e1) {
						loadMoreProgress.setVisibility(View.GONE);
						isLoadingMore = false;
						return;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}

					if (messages.size() != 0) {
						if (messages.size() > 0) {
							chatAdapter
									.refreshSeekTo(messages.size() - 1);
						}
						if (messages.size() != pageSize) {
							hasMoreHistory = false;
						}
					} else {
						hasMoreHistory = false;
					}
					loadMoreProgress.setVisibility(View.GONE);
					isLoadingMore = false;
				}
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
	 * Gives the dot at selectItems the active drawable and every other dot the normal one.
	 */
	private void updateDots(int selectItems) {
		for (int i = 0; i < dotViews.length; i++) {
			if (i == selectItems) {
				dotViews[i].setBackgroundResource(R.drawable.dot);
			} else {
				dotViews[i].setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

	
	/**
	 * Builds one grid page of 12 text emoticons. The page count is (n - 1) / 12 + 1 and the last
	 * page takes the remainder, so 25 emoticons give 3 pages holding 12, 12 and 1. A tap appends
	 * the emoticon to the input and moves the cursor to the end.
	 */
	private View createTextPage(final int current_page,
			final List<String> list) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.yanwenzi_grid, null);

		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		final ExpressionGridAdapter new_express_adapter = new ExpressionGridAdapter(
				this);
		grid.setAdapter(new_express_adapter);

		int total_page;
		total_page = (list.size() - 1) / 12 + 1;

		if (current_page < total_page - 1) {
			new_express_adapter.setData(list.subList(current_page * 12,
					(current_page + 1) * 12));
		} else {
			new_express_adapter.setData(list.subList(current_page * 12,
					list.size()));
		}

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String wenzi = new_express_adapter.getData().get(position);
				if (!inputEditText.getText().toString().equals(""))
					inputEditText.setText(inputEditText.getText().toString()
							+ wenzi);
				else
					inputEditText.setText(wenzi);

				inputEditText.setSelection(inputEditText.getText().toString().length());
			}
		});
		return view;
	}
	
	/**
	 * Copies AppConstants.EMOTICONS in order into a new list, so page slices never touch the
	 * constant array.
	 */
	public List<String> getYanWenZi() {
		List<String> reslist = new ArrayList<String>();
		for (int i = 0; i < AppConstants.EMOTICONS.length; i++) {
			reslist.add(AppConstants.EMOTICONS[i]);
		}
		return reslist;
	}

	/**
	 * Builds every text emoticon page, redraws the dots only when there is more than one page, and
	 * sets the adapter on the pager again before setData.
	 */
	private void showTextEmotions() {

		List<View> views_0 = new ArrayList<View>();
		List<String> yanWenZi_list = getYanWenZi();
		int total_page = (yanWenZi_list.size() - 1) / 12 + 1;
		for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
			views_0.add(createTextPage(cur_page_anim, yanWenZi_list));
		}

		pointsContainer.removeAllViews();
		
		if (total_page > 1) {
			add_points(total_page, pointsContainer);
		}

		emotionPager.setAdapter(emotionPagerAdapter);

		emotionPagerAdapter.setData(views_0,emotionPaths,1);

	}
	
	/**
	 * Gives every icon in the package bar the plain background, removing any highlight.
	 */
	private void clearEmotionSelection() {
		int childCount = emotionsList.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childAt = emotionsList.getChildAt(i);
			if (childAt != null) {
				childAt.setBackgroundResource(R.drawable.grid_line);
			}
		}

	}
	
	/**
	 * Removes the icon tagged package_name from the bar and selects a neighbour. The icon before
	 * it is highlighted and its stickers are loaded; when the removed icon was first, the text
	 * emoticons are shown. A bar that held only one icon also falls back to text emoticons.
	 */
	private void removeEmotionPackage(String package_name) {
		
		clearEmotionSelection();

		int childCount = emotionsList.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = emotionsList.getChildAt(i);
			if(childAt!=null && package_name.equals(childAt.getTag())){
				emotionsList.removeView(childAt);
				if (i >= 0) {
					View previousChild = emotionsList.getChildAt(i-1);
					if (previousChild != null) {

						search_selected_emotions((String) previousChild.getTag());
						previousChild.setBackgroundResource(R.drawable.grid_line_press);
						expressionEmoji.setBackgroundResource(R.drawable.grid_line);
					}
					if (i == 0) {
						clearEmotionSelection();
						showTextEmotions();
						expressionEmoji
								.setBackgroundResource(R.drawable.grid_line_press);
					}
				}
			}
		}

		if (childCount == 1) {
			clearEmotionSelection();
			showTextEmotions();
			expressionEmoji
					.setBackgroundResource(R.drawable.grid_line_press);
		}

	}
	
	/**
	 * Finds the sub-folder named path under emotionsDir. For each file whose name has a size
	 * marker, it makes a preview icon one eighth of the screen wide, for example 135 px on a 1080
	 * px screen, tagged with the package name. An icon joins the bar only if no child already
	 * carries that tag, so one package shows once; tapping it highlights it and loads its sticker
	 * pages.
	 */
	private void loadEmotionPackage(String path) {
		
		if (path == null) {
			return;
		}

		File file = new File(emotionsDir);
		File[] files = file.listFiles();
		for (File f : files) {
			if (path == null){
				return;
			}

			if (f == null){
				return;
			}

			if (!file.exists()){
				return;
			}

			if (!file.isDirectory()){
				return;
			}

			if (path.equals(f.getName())) {

				File[] file_image_list = f.listFiles();

				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();

				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];
					String newFileName;
					try {

						newFileName = new String(file_image.getName()
								.getBytes(), "UTF-8");
						//底部预览的图片，大的和小的看一种就可以了
						if (newFileName.contains(largeSuffix)
								|| newFileName.contains(smallSuffix)) {
							final ImageView iv_bottom_emotion = new ImageView(this);
							Bitmap decodeFile = BitmapFactory
									.decodeFile(file_image.getAbsolutePath());
							iv_bottom_emotion.setImageBitmap(decodeFile);
							int screen_width = DisplayUtil.getScreenWidth(this);

							// emotionLayoutParams is one object shared by every preview icon.
							emotionLayoutParams
									.width=screen_width / 8;
							emotionLayoutParams
								.height=screen_width / 8;

							iv_bottom_emotion.setLayoutParams(emotionLayoutParams);
							iv_bottom_emotion
									.setBackgroundResource(R.drawable.grid_line);
							iv_bottom_emotion.setTag(path);
							emotionViews.add(iv_bottom_emotion);
							iv_bottom_emotion
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											selectedPackageId = (String) iv_bottom_emotion
													.getTag();
											expressionEmoji
											.setBackgroundResource(R.drawable.grid_line);
											for (ImageView iv : emotionViews) {
												if (selectedPackageId.equals(iv
														.getTag())) {
													iv.setBackgroundResource(R.drawable.grid_line_press);

												} else {
													iv.setBackgroundResource(R.drawable.grid_line);
												}
											}
											search_selected_emotions((String) iv_bottom_emotion
													.getTag());
										}
									});

							List<String> path_tag_list = new ArrayList<String>();

							for (int i = 0; i < emotionsList.getChildCount(); i++) {
								path_tag_list.add((String) emotionsList.getChildAt(i)
										.getTag());
							}

							if (!path_tag_list.contains(path)) {
								emotionsList.addView(iv_bottom_emotion);

								emotionsView.setTag(currentPackageId);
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
	 * Adds the name of every sub-folder of the sticker folder to packageNames and returns that
	 * same list, whose entries accumulate across calls. It returns null only when FileUtil gives
	 * no folder path.
	 */
	private List<String> listEmotionPackages(){

		String emotions_base_path = FileUtil
				.getDefaultLocalDir("/DongMan/emotions/");

		if (emotions_base_path == null)
			return null;

		File file = new File(emotions_base_path);

		File[] files = file.listFiles();

		for (File f : files) {
			if (f.isDirectory()) {
				packageNames.add(f.getName());
			}
		}
		
		return packageNames;
		
	}
	
	/**
	 * Rebuilds the pager from the package folder named path. The first listed file decides GIF
	 * versus static. A "big" marker sets size kind 1 with 10 per page, and a "small" marker kind 2
	 * with 20. Every other file is a sticker named by the text after its last '#', so
	 * "07#wave.gif" is named "wave.gif". For example, 23 stickers of kind 2 give (23 - 1) / 20 + 1
	 * = 2 pages.
	 */
	public void search_selected_emotions(String path) {

		int express_type= EMOTION_TYPE_STATIC;
		int type_size = 0;
		int total_page;
		File file = new File(emotionsDir);

		File[] files = file.listFiles();

		for (File f : files) {

			if (path == null)
				break;

			if (!file.exists()) {

				break;
			}

			if (!file.isDirectory()) {

				break;
			}

			if (path.equals(f.getName())) {

				File[] file_image_list = f.listFiles();

				emotionPaths = new ArrayList<String>();
				emotionNames = new ArrayList<String>();
				
				type_size=0;

				for (int j = 0; j < file_image_list.length; j++) {
					File file_image = file_image_list[j];

					if(j==0){
						if (file_image.getName().contains("gif")) {
							express_type=EMOTION_TYPE_GIF;
						}

					}
										
					String newFileName;
					try {
						newFileName = new String(file_image.getName().getBytes(),"UTF-8");
						if (newFileName.contains(largeSuffix)) {
	
							type_size = 1;
						}else if(newFileName.contains(smallSuffix)){

							type_size = 2;
						}else {

							emotionPaths.add(file_image.getAbsolutePath());
							String[] split = newFileName.split("#");
							emotionNames.add(split[split.length-1]);

						}

					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

				}
				
				if (type_size == 1) {
					total_page = (emotionPaths.size() - 1) / 10 + 1;
				} else {
					total_page = (emotionPaths.size() - 1) / 20 + 1;
				}

				List<View> views_0 = new ArrayList<View>();
				for (int cur_page_anim = 0; cur_page_anim < total_page; cur_page_anim++) {
					views_0.add(init_grid_viewpager_data(emotionPaths,emotionNames,cur_page_anim,type_size,path,express_type));
				}

				pointsContainer.removeAllViews();
				
				if (total_page > 1) {
					add_points(total_page, pointsContainer);
				}

				emotionPager.setAdapter(emotionPagerAdapter);

				emotionPagerAdapter.setData(views_0,emotionPaths,type_size);
			}
		}
	}
	
	/**
	 * 添加底部的点
	 * 
	 * @param total_number
	 */
	public void add_points(int total_number, View container) {
		// Makes one dot per page with 10 px side margins, the first one highlighted, and centres
		// them in the container, which must be a LinearLayout.
		dotViews = new ImageView[total_number];
		for (int i = 0; i < dotViews.length; i++) {
			ImageView imageView = new ImageView(this);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(10, 0, 10, 0);
			imageView.setTag(currentPackageId);
			imageView.setLayoutParams(layout);
			dotViews[i] = imageView;
			if (i == 0) {
				dotViews[i].setBackgroundResource(R.drawable.dot);
			} else {
				dotViews[i].setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) container).setGravity(Gravity.CENTER);
			((ViewGroup) container).addView(imageView);
		}
	}
	
	/**
	 * Builds sticker grid page current_page. Kind 1 pages hold 10 and kind 2 pages hold 20, with
	 * the last page holding the rest. The path and name lists are sliced with the same bounds so
	 * they stay aligned, and emotionPageSize is written as a side effect.
	 */
	public View init_grid_viewpager_data(
			final List<String> images_path_list,
			final List<String> iamges_name_list, final int current_page,
			final int type_size,final String package_id,
			final int type
			) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.express_grid, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);

		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		final EmotionGridAdapter grid_adapter = new EmotionGridAdapter(
				this);

		grid.setAdapter(grid_adapter);

		// 分页返回数据 参数 当前是第几页 总数据源
		int total_page = 0;

		if (type_size == 1) {
			total_page = (images_path_list.size() - 1) / 10 + 1;

			emotionPageSize = 10;

		} else if (type_size == 2) {
			total_page = (images_path_list.size() - 1) / 20 + 1;

			emotionPageSize = 20;
		}

		final List<String> current_page_path;
		final List<String> current_page_name;
		if (current_page < total_page - 1) {
			current_page_path = images_path_list.subList(emotionPageSize
					* current_page, (current_page + 1) * emotionPageSize);

			current_page_name = iamges_name_list.subList(emotionPageSize
					* current_page, (current_page + 1) * emotionPageSize);

		} else {
			current_page_path = images_path_list.subList(emotionPageSize
					* current_page, images_path_list.size());

			current_page_name = iamges_name_list.subList(emotionPageSize
					* current_page, images_path_list.size());

		}
		
		grid_adapter.setData(current_page_path,current_page_name,type_size);

		// A tap takes the sticker id from the file name: the last path segment, then the text
		// before the first '#', then the text before the first '.'. For example,
		// "/x/pkg/07#wave.gif" gives id "07". The image URL joins the package id, that id and
		// ".gif" or ".png" according to the kind.
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String[] path_list = current_page_path.get(position).split("/");
				String[] current_id = path_list[path_list.length - 1].split(
						"#")[0].split("\\.");
				String temp_type;
				if(type==EMOTION_TYPE_GIF){
					temp_type = ".gif";
				}else{
					temp_type = ".png";
				}
				sendCustomFaceMessage(type, package_id, current_id[0], current_page_name.get(position),
						"http://cdn.chatapp.example/manhua/emotion/" + package_id + "/" + current_id[0]
								+ temp_type, type_size);
			}
		});
		return view;
	}
	
	
	
	/**
	 * Handles the "MyReceiver_Action" broadcast. The "emotions" extra names a package: tag 1
	 * removes its icon, and any other tag (default 0) loads it. Either way, emotionsLoaded becomes
	 * true, so the next open of the panel skips the folder scan.
	 */
	class EmotionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int tag = intent.getIntExtra("tag",0);		
			String action = intent.getAction();
			if ("MyReceiver_Action".equals(action)) {
		
				emotionPackage=intent.getStringExtra("emotions");
				currentPackageId=emotionPackage;
				
				if(tag==1){
					removeEmotionPackage(currentPackageId);		

				}else{
					loadEmotionPackage(emotionPackage);
				}
			
				emotionsLoaded = true;
			}
		}
	}

	/**
	 * Closes this screen when the SDK reports that the user was removed from, or the owner
	 * dissolved, the group whose id equals toChatUsername. The callbacks move to the UI thread
	 * before touching the activity.
	 */
	class GroupChangeListener2 extends GroupReomveListener {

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
			// 群被解散
			// 提示用户群被解散,
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						ToastUtil.makeText(SingleChat.this, "当前团聊已被团长大人解散",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});

		}
	}
	
	public ListView getListView() {
		return messageList;
	}

	/**
	 * SDK event callback registered in onResume. A new message refreshes the list only when its
	 * sender is the peer, and then also plays tone and vibration when "message_sound_all" is on
	 * (default true). Delivery acks, read acks and offline messages refresh the list whatever
	 * their sender.
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: {

			EMMessage message = (EMMessage) event.getData();

			String username = message.getFrom();

			Log.e("chattype", "---------" + message.getChatType()
					+ "-------------");
			String attachmentImage = message.getStringAttribute(
					"attachmentImage", "");
			String attachmentContent = message.getStringAttribute(
					"attachmentContent", "");
			boolean hasContent = message.getBooleanAttribute("hasContent", false);
			String attachmentId = message.getStringAttribute("attachmentId",
					"");
			String attachmentTitle = message.getStringAttribute(
					"attachmentTitle", "");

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

			if (username.equals(getToChatUsername())) {
				refreshMessageList();
			if (settingsPrefs.getBoolean("message_sound_all", true)) {
					BaseHelper.getInstance().getNotifier()
							.viberateAndPlayTone(message);
				}
			}
			break;
		}
		case EventDeliveryAck: {
			EMMessage data = (EMMessage) event.getData();
			refreshMessageList();
			break;
		}
		case EventReadAck: {
			EMMessage data = (EMMessage) event.getData();
			refreshMessageList();
			break;
		}
		case EventOfflineMessage:
			refreshMessageList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the refresh to the UI thread, so onEvent can call this from whatever thread the SDK
	 * uses.
	 */
	private void refreshMessageList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatAdapter.refresh();
			}
		});

	}

	/**
	 * Receiver for an ordered new-message broadcast. It aborts the broadcast so lower-priority
	 * receivers do not get it and looks the message up by "msgid". For the current peer it plays
	 * the alert and refreshes the list, and for group image messages it stores the remote URL with
	 * the group id.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			abortBroadcast();

			String username = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			// 来消息了
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);

			Log.e("chattype", "---------" + message.getChatType()
					+ "-------------");
			String attachmentImage = message.getStringAttribute(
					"attachmentImage", "");
			String attachmentContent = message.getStringAttribute(
					"attachmentContent", "");
			boolean hasContent = message.getBooleanAttribute("hasContent", false);
			String attachmentId = message.getStringAttribute("attachmentId",
					"");
			String attachmentTitle = message.getStringAttribute(
					"attachmentTitle", "");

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

			if (username.equals(toChatUsername)) {
				if (settingsPrefs.getBoolean("message_sound_all", true)) {
					BaseHelper.getInstance().getNotifier()
							.viberateAndPlayTone(message);
				}
				messageList.requestLayout();
				chatAdapter.refresh();
				if (message.getChatType() == ChatType.GroupChat
						&& message.getType() == Type.IMAGE) {
					MessageImageDao imageModel = new MessageImageDao(SingleChat.this);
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
}
