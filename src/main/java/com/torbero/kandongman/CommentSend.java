/*
 * Lets a logged-in user write a comment on one media item and submit it. The comment type and
 * media id come from intent extras and survive recreation through the saved-instance bundle.
 * initViews wires the two link labels, the 300-character counter and the send button. Sending
 * hands the trimmed text to PostCommentTask, whose Handler reply updates the user's comment count,
 * broadcasts and returns the new Comment, then closes the screen. initdata posts directly to the
 * comment API instead and maps the server's flag codes to toasts, and onPause hides the keyboard.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Comment;
import com.torbero.entity.User2;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.PostCommentTask;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class CommentSend extends BaseActivity {
	private EditText commentInput;

	/**
	 * Upper bound on comment length, used both for the remaining-count label and for trimming
	 * input in the text watcher.
	 */
	private int maxLength = 300;
	private String mediaId;
	private String commentType;
	/**
	 * Set to the running activity in initViews and used as the Context for toasts and as the
	 * target of finish() in the send callback; it keeps pointing at the most recently created
	 * instance.
	 */
	public static CommentSend instance = null;
	private TextView leftCountView;
	private TextView ruleView;
	private TextView siteLinkView;
	private InputMethodManager inputMethodManager;
	private TextView sendButton;
	/**
	 * Result code passed to setResult together with the broadcast intent once a comment comes
	 * back.
	 */
	public static final int RESULT_COMMENT_SENT = 111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_send);
		// A null bundle means a fresh launch, so the values come from the starting intent; after
		// recreation they come from what onSaveInstanceState stored under the same keys.
		if (savedInstanceState == null) {
			commentType = getIntent().getStringExtra("comment_type");
			mediaId = getIntent().getStringExtra("mid");
		} else {
			commentType = savedInstanceState.getString("comment_type");
			mediaId = savedInstanceState.getString("mid");
		}
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the comment's target so a recreated activity still posts to the same module and
		// media id.
		outState.putString("comment_type", commentType);
		outState.putString("mid", mediaId);
		super.onSaveInstanceState(outState);
	}
	
	

	protected void initViews() {
		instance = this;
		siteLinkView = (TextView) findViewById(R.id.kdmp_bar);
		siteLinkView.setText(Html.fromHtml("<u>猫团动漫吧</u>"));
		siteLinkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CommentSend.this, WebPageActivity.class);
				intent.putExtra("url", "http://tieba.baidu.com/f?ie=utf-8&kw=%E7%9C%8B%E5%8A%A8%E6%BC%AB%E5%A4%A7%E6%9C%AC%E8%90%A5");
				intent.putExtra("title", "猫团动漫吧");
				startActivity(intent);

			}
		});

		leftCountView = (TextView) findViewById(R.id.left_count);
		ruleView = (TextView) findViewById(R.id.comment_rule);
		ruleView.setText(Html.fromHtml("<u>查看规则详情</u>"));
		ruleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CommentSend.this, WebPageActivity.class);
				intent.putExtra("url", "http://comics.example/api/rules.html");
				intent.putExtra("title", "评论规则");
				startActivity(intent);

			}
		});

		sendButton = (TextView) findViewById(R.id.comment_send);
		commentInput = (EditText) findViewById(R.id.comment_content);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The screen opens with the soft keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		commentInput.addTextChangedListener(new TextWatcher() {
			private CharSequence previousText;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int i2, int count) {
				previousText = charSequence;
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Remaining count, e.g. 300 - 120 = 180; it is written before any trimming, so a
				// 301-character text briefly shows -1 until the trim below runs the watcher again.
				int number = maxLength - editable.length();
				leftCountView.setText("还可以输入" + number + "字");
				selectionStart = commentInput.getSelectionStart();
				selectionEnd = commentInput.getSelectionEnd();
				// previousText is the text handed to onTextChanged for this same edit, so its
				// length is the length after the change.
				if (previousText.length() > maxLength) {
					// Removes the character before the cursor: with 301 characters and the cursor
					// at 301 this deletes range 300..301, leaving 300. The edit and the setText
					// below run this watcher again, so the check repeats on the shortened text.
					editable.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					commentInput.setText(editable);
					commentInput.setSelection(tempSelection);
				}

			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting needs a current user; without one only a login hint is shown.
				if (DongManApplication.currentUser == null) {
					ToastUtil.makeText(instance, "您还没有登陆哦，快去登录吧！",
							Toast.LENGTH_SHORT).show();
				} else {

					String content = commentInput.getText().toString().trim();
					// The text is trimmed first, so input made only of spaces counts as empty and
					// nothing is sent.
					if ("".equals(content)) {

						Toast.makeText(CommentSend.instance, "请填写内容", Toast.LENGTH_SHORT).show();
						
					} else {

						// PostCommentTask does the upload and reports back through this Handler,
						// whose message object is the created Comment or null.
						new PostCommentTask(instance, commentType, mediaId, content, "", "", new Handler() {
							public void handleMessage(Message msg) {
								Comment comment = (Comment) msg.obj;
								if (comment != null) {
									// Raises the stored comment count of the user by one through
									// the application object.
									int temp = DongManApplication.currentUser.getComment_num() + 1;
									DongManApplication.getInstance().updateCommentNum(temp);
									Intent intent = new Intent();
									intent.setAction("action.refresh");
									intent.putExtra("comment", comment);
									// The same intent goes to receivers listening for
									// "action.refresh" and back to the caller as the result data.
									sendBroadcast(intent);
									setResult(RESULT_COMMENT_SENT, intent);
									StatService.onEvent(instance,
											"count_success_speak_replay", "成功评论数统计",
											1);
								}
								// The screen closes whether or not a comment came back.
								instance.finish();

							}
						}).execute();
					}
				}

			}
		});

	}

	private void hideKeyboard() {
		// Skips the call when the window mode already says hidden; a focused view is needed
		// because hiding takes its window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void showKeyboard() {
		// The task runs on the Timer's own thread after 500 ms and forces the keyboard for the
		// comment box only if the window is not already set to visible and some view has focus.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					if (getCurrentFocus() != null) {
						inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
					}
				}
			}
		}, 500);
	}

	/**
	 * Posts the comment straight to the comment API when a data connection exists, otherwise shows
	 * the no-network message. currentUser must be non-null, since its uid is read without a check.
	 */
	public void initdata() {
		if (NetworkUtil.dataConnected(instance)) {

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams re = new RequestParams();

			re.put("from_uid", DongManApplication.currentUser.getUid());
			re.put("module", commentType);
			re.put("mid", mediaId);
			// Unlike the send button path, the text here is sent untrimmed.
			re.put("content", commentInput.getText().toString());

			client.post(AppConstants2.COMMENT_API_URL, re, new TextResponseHandler() {

				@Override
				public void onSuccess(String arg0) {

					if (arg0 != null) {
						try {
							JSONObject json = new JSONObject(arg0);
							String flag = json.getString("flag");
							// Flag "1" means success: the success toast is shown first, then the
							// returned data object is parsed into a Comment with its author and,
							// when present, its addressee.
							if (flag.equals("1")) {
								ToastUtil.makeText(instance, "发布成功", Toast.LENGTH_SHORT).show();
								JSONObject json_data = json.getJSONObject("data");

								Comment comment_result = new Comment();
								comment_result.setContent(json_data.getString("content"));
								comment_result.setId(json_data.getString("id"));
								comment_result.setCreate_time(json_data.getString("create_time"));
								comment_result.setFrom_uid(json_data.getString("from_uid"));
								comment_result.setGood_num(json_data.getString("good_num"));
								comment_result.setReply_num(json_data.getString("reply_num"));
								comment_result.setTo_uid(json_data.getString("to_uid"));
								comment_result.setModule(json_data.getString("module"));

								User2 from_user = new User2();
								JSONObject json_from_user = json_data.getJSONObject("from_user");
								from_user.setUid(json_from_user.getString("uid"));
								from_user.setName(json_from_user.getString("nickname"));
								from_user.setImage(json_from_user.getString("head_pic"));
								comment_result.setFrom_user(from_user);
								User2 to_user = new User2();
								if (!json_data.getString("to_uid").equals("0")) { // to_uid为0时无to_user数据
									JSONObject json_to_user = json_data.getJSONObject("to_user");
									to_user.setUid(json_to_user.getString("uid"));
									to_user.setName(json_to_user.getString("nickname"));
									to_user.setImage(json_to_user.getString("head_pic"));
									comment_result.setTo_user(to_user);
								}

							} else if (flag.equals("2")) {
								// The other flags map to fixed messages: "2" sensitive words, "3"
								// too long, "4" under five characters, "-2" less than ten seconds
								// since the last comment.
								ToastUtil.makeText(instance, "发布失败，评论中含有敏感词", Toast.LENGTH_SHORT).show();
							} else if (flag.equals("3")) {
								ToastUtil.makeText(instance, "评论内容太长，不能提交", Toast.LENGTH_SHORT).show();
							} else if (flag.equals("4")) {
								ToastUtil.makeText(instance, "评论字数不能少于5个字", Toast.LENGTH_SHORT).show();
							} else if (flag.equals("-2")) {
								ToastUtil.makeText(instance, "两次评论之间时间间隔10秒", Toast.LENGTH_SHORT).show();
							} else {
								ToastUtil.makeText(instance, "", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// A reply that is not valid JSON or lacks a read key ends here and is
							// only logged, so parsing stops at the first missing field.
							e.printStackTrace();
						}

					}
				}
			});

		} else {
			ToastUtil.makeText(instance, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen leaves the foreground.
		hideKeyboard();
	}

}
