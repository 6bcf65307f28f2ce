/*
 * Runs a search screen for groups and users: a tab pair picks which of the two searches the box,
 * the suggestion list and both label grids start, and each search is an HTTP request whose JSON
 * fills a result list or an empty-result hint. onCreate reads intent extras, builds every view in
 * initview, then starts one request: a direct keyword search when a label was passed in, or a tips
 * request that fills a label grid. A shared loading dialog is shown before each request and closed
 * in its onFinish. Tapping a result, or the create button, needs a logged-in user and otherwise
 * routes through a confirm dialog to the login screen. The create button asks the server for
 * permission and either opens group creation or shows a popup whose confirm button is chosen by
 * its own text.
 */
package com.torbero.chat.activity.group;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MyInfo;
import com.torbero.kandongman.OtherPage;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.GroupEntity;
import com.qualelio.entity.Label;
import com.qualelio.entity.GroupMember;
import com.qualelio.view.UnScrollableGridView;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GroupListAdapter;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.loopj.android.http.RequestParams;
import unnamed.LabelGridAdapter2;
import unnamed.LabelUserAdapter;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;
import unnamed.CommentParser;

public class SearchGroup extends BaseActivity {
	private ScrollView hintScroll;
	ArrayAdapter<String> hintAdapter;
	/**
	 * Suggestions shown by the search box when the parser returned a non-empty list; stays null
	 * when offline, where defaultHints is used instead.
	 */
	private String[] hintLabels;
	private TextView createGroupText, popupIntro, popupConfirm, popupCancel,
			showHintText;
	private TextView searchButton,groupTabText,userTabText;
	private ImageView backButton,groupTabImage,userTabImage;
	private UnScrollableGridView hotLabelGrid, defaultLabelGrid;
	private AutoCompleteTextView searchInput;
	private ListView groupResultList, userResultList;
	private LabelGridAdapter2 hotLabelAdapter, defaultLabelAdapter;
	private LoadingDialog loadingDialog;
	private PopupWindow popupWindow;
	private LinearLayout mainFrame, nullHintLayout, showSearchLayout;
	private RelativeLayout searchLayout;
	/**
	 * Labels filled by get_Tips and shown in defaultLabelGrid; a tap there reads its name by grid
	 * position.
	 */
	private List<Label> tipLabels;
	/**
	 * First twelve hint names, shown in hotLabelGrid; a tap there reads its name by grid position.
	 */
	private List<Label> defaultLabels;
	/**
	 * Replaced only when a group search returns at least one row, so a tapped row position indexes
	 * the list last handed to groupResultAdapter.
	 */
	private List<GroupEntity> groupResults;
	/**
	 * Same rule as groupResults, for user search results and userResultList.
	 */
	private List<GroupMember> userResults;
	private GroupListAdapter groupResultAdapter;
	private LabelUserAdapter userResultAdapter;
	/**
	 * Set from the has_label extra; when true, onCreate runs a keyword search at once and the
	 * create button logs a different analytics event.
	 */
	private boolean hasLabel = false;
	private int searchType = 0;  //0=group , 1=user
	/**
	 * Set from the from_video_detail extra; it hides the search bar, makes back leave at once, and
	 * is forwarded to group creation.
	 */
	private boolean fromVideoDetail = false;
	/**
	 * Request code passed with the login confirm dialog and matched in onActivityResult.
	 */
	public static int REQUEST_LOGIN = 134;  
	// offline fallback for the search hints and hot labels
	private String[] defaultHints = { "热血", "爱睡觉", "日语", "强迫症", "后宫控", "狮子座",
			"处女座", "白羊座", "金牛座", "无聊", "巨蟹座", "追番狗", "小清新", "爱涂鸦", "动漫",
			"后宫", "海贼王", "萝莉控", "二次元", "腹黑", "妹控", "恋爱", "东京喵种", "银魂", "耽美",
			"百合", "黑执事", "傲娇", "血腥", "东京食尸鬼", "小说", "萝莉", "古风", "声控", "刀剑神域",
			"卖肉", "逗比", "妖精的尾巴", "火影忍者", "学生", "病娇", "柯南", "90后", "治愈", "番茄酱",
			"手机控", "日漫", "寄生兽", "LOL", "海贼", "EXO", "追番", "黑暗", "暖男", "萌萌哒" };
	/**
	 * Shared by the image and text of each tab, so either one selects that tab.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.search_group_img:
			case R.id.search_group_txt:
				searchType = 0;
				groupTabImage.setImageResource(R.drawable.img_search_selected);
				userTabImage.setImageResource(R.drawable.img_search_unselected);
				searchInput.setHint("请输入团号或团名称");
				// Switching tabs while results are showing returns to the hint area, so a list of
				// the other kind is never left on screen under the new tab.
				if (groupResultList.getVisibility() == View.VISIBLE || userResultList.getVisibility() == View.VISIBLE) {
					hintScroll.setVisibility(View.VISIBLE);
					groupResultList.setVisibility(View.GONE);
					userResultList.setVisibility(View.GONE);
				}
				break;
			case R.id.search_user_img:
			case R.id.search_user_txt:
				groupTabImage.setImageResource(R.drawable.img_search_unselected);
				userTabImage.setImageResource(R.drawable.img_search_selected);
				searchType = 1;
				searchInput.setHint("请输入用户昵称或ID");
				if (groupResultList.getVisibility() == View.VISIBLE || userResultList.getVisibility() == View.VISIBLE) {
					hintScroll.setVisibility(View.VISIBLE);
					groupResultList.setVisibility(View.GONE);
					userResultList.setVisibility(View.GONE);
				}
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_search_group);
		hasLabel = getIntent().getBooleanExtra("has_label", false);
		fromVideoDetail = getIntent().getBooleanExtra("from_video_detail", false);
		initview();
		if (hasLabel) {
			showSearchLayout.setVisibility(View.GONE);
			if (NetworkUtils.dataConnected(this)) {
				load_search_result(getIntent().getStringExtra("key_word"), 1);
			}
			else {
				loadingDialog.dismiss();
				ToastUtil
				.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		} else {
			if (NetworkUtils.dataConnected(this)) {
				get_Tips();
			}
			else {
				loadingDialog.dismiss();
				ToastUtil
				.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Searches users by nickname; the server reply is an object whose "list" field holds a JSON
	 * array of users.
	 */
	public void load_search_user(String nickname) {
		loadingDialog.show();
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("nickname", nickname);
		asyncHttp.get(ApiUrls.SEARCH_USER + "&limit=100", re, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					List<GroupMember> parsedUsers = new ArrayList<GroupMember>();
					// On a null or empty response, the results and every view keep their current
					// state.
					if (response != null && !response.equals("")) {
						JSONObject json = new JSONObject(response);
						// If "list" is missing, optString gives an empty string and the JSONArray
						// constructor throws, which is caught below with no view change.
						JSONArray json_users = new JSONArray(json.optString("list"));
						for (int i = 0; i < json_users.length(); i++) {
							GroupMember user = new GroupMember();
							JSONObject json_obj = json_users.getJSONObject(i);
							// optString yields an empty string for a missing key, so one
							// incomplete user does not drop the others.
							user.setUid(json_obj.optString("id"));
							user.setName(json_obj.optString("nickname"));
							user.setImage(json_obj.optString("head_pic"));
							user.setSex(json_obj.optString("sex"));
							user.setSign(json_obj.optString("sign"));
							user.setSuperscript(json_obj.optString("superscript"));
							parsedUsers.add(user);
						}
						// Zero users shows the empty-result hint and keeps userResults unchanged.
						if (parsedUsers.size() == 0) {
							hintScroll.setVisibility(View.GONE);
							groupResultList.setVisibility(View.GONE);
							nullHintLayout.setVisibility(View.VISIBLE);
							userResultList.setVisibility(View.GONE);
							showHintText.setText("没有搜到结果,请试试其他关键词");
						}  
						else {
							hintScroll.setVisibility(View.GONE);
							groupResultList.setVisibility(View.GONE);
							userResultList.setVisibility(View.VISIBLE);
							nullHintLayout.setVisibility(View.GONE);
							userResults = parsedUsers;
							userResultAdapter.setData(userResults);
						}
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows success and failure alike, so the dialog shown at the top of
				// this method closes in every case.
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Searches groups; search_type goes to the server as "type", with 0 from a typed search and 1
	 * from onCreate, the suggestion list and the label grids.
	 */
	public void load_search_result(String keyword, int search_type) {

		loadingDialog.show();
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("word", keyword);
		re.put("type", search_type + "");
		asyncHttp.get(ApiUrls.SEARCH_GROUP + "&limit=100", re, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					List<GroupEntity> parsedGroups = new ArrayList<GroupEntity>();
					if (response != null && !response.equals("")) {
						// This reply is a bare JSON array of group objects, unlike the user search
						// reply.
						JSONArray new_arr = new JSONArray(response);
						for (int i = 0; i < new_arr.length(); i++) {
							GroupEntity group_info = new GroupEntity();
							// getString throws when a key is missing, so one incomplete group
							// aborts the whole parse and leaves the screen as it was.
							group_info.setGroup_id(new_arr.getJSONObject(i).getString("id"));
							group_info.setName(new_arr.getJSONObject(i).getString("name"));
							group_info.setDesc(new_arr.getJSONObject(i).getString("desc"));
							group_info.setTotal(new_arr.getJSONObject(i).getString("total"));
							group_info.setCur_num(new_arr.getJSONObject(i).getString("cur_num"));
							group_info.setLevel(new_arr.getJSONObject(i).getString("level"));
							group_info.setIcon(new_arr.getJSONObject(i).getString("icon"));
							group_info.setHx_id(new_arr.getJSONObject(i).getString("hx_id"));
							group_info.setSuperscript(new_arr.getJSONObject(i).getString("superscript"));
							parsedGroups.add(group_info);
						}
						if (parsedGroups.size() == 0) {
							hintScroll.setVisibility(View.GONE);
							groupResultList.setVisibility(View.GONE);
							nullHintLayout.setVisibility(View.VISIBLE);
							userResultList.setVisibility(View.GONE);
							// The message is chosen from the intent extra, which holds the same
							// value as fromVideoDetail.
							if(getIntent().getBooleanExtra("from_video_detail", false))
								showHintText.setText("该动画居然还没有组织\n快去建立团招募大家吧\n点击右上角创建团");
							else
								showHintText.setText("没有搜到结果,请试试其他关键词");
						} else {
							hintScroll.setVisibility(View.GONE);
							groupResultList.setVisibility(View.VISIBLE);
							userResultList.setVisibility(View.GONE);
							nullHintLayout.setVisibility(View.GONE);
							groupResults = parsedGroups;
							groupResultAdapter.setData(groupResults);
						}
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Binds views and listeners, builds the popup and adapters, shows the loading dialog, and
	 * fills the suggestion list and hot labels; it reads fromVideoDetail, so onCreate must set
	 * that field first.
	 */
	public void initview() {
		searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
		if (!fromVideoDetail)
			searchLayout.setVisibility(View.VISIBLE);
		
		groupTabImage = (ImageView) findViewById(R.id.search_group_img);
		userTabImage = (ImageView) findViewById(R.id.search_user_img);
		groupTabText = (TextView) findViewById(R.id.search_group_txt);
		userTabText = (TextView) findViewById(R.id.search_user_txt);
		groupTabImage.setOnClickListener(tabClickListener);
		groupTabText.setOnClickListener(tabClickListener);
		userTabImage.setOnClickListener(tabClickListener);
		userTabText.setOnClickListener(tabClickListener);
		
		tipLabels = new ArrayList<Label>();
		defaultLabels = new ArrayList<Label>();
		mainFrame = (LinearLayout) findViewById(R.id.main_frame);
		// The popup layout is inflated once here; has_right_to_create rewrites its texts before
		// each showing.
		View view = LayoutInflater.from(this).inflate(R.layout.acitivity_popup_window, null);
		popupIntro = (TextView) view.findViewById(R.id.intro);
		popupConfirm = (TextView) view.findViewById(R.id.yes);
		popupCancel = (TextView) view.findViewById(R.id.no);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// PopupWindow only dismisses on outside touches when it has a background drawable, hence
		// the empty BitmapDrawable above.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		// The dialog shown here is closed by the onFinish of whichever request onCreate starts,
		// either get_Tips or load_search_result, or by onCreate itself when there is no connection.
		loadingDialog.show();

		nullHintLayout = (LinearLayout) findViewById(R.id.null_hint);
		showHintText = (TextView) findViewById(R.id.show_hint);
		showSearchLayout = (LinearLayout) findViewById(R.id.show_search);
		hintScroll = (ScrollView) findViewById(R.id.hint_search);
		groupResultList = (ListView) findViewById(R.id.search_group_result_list);
		userResultList = (ListView) findViewById(R.id.search_user_result_list);
		createGroupText = (TextView) findViewById(R.id.create_group);
		backButton = (ImageView) findViewById(R.id.bt_back);
		hotLabelGrid = (UnScrollableGridView) findViewById(R.id.gridView_hot);
		defaultLabelGrid = (UnScrollableGridView) findViewById(R.id.gridView_default);
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_group_text);
		searchInput.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Group search sends the box text, which the chosen suggestion has already filled
				// in, while user search sends the adapter item at the tapped position.
				if (searchType == 0)
					load_search_result(searchInput.getText().toString(), 1);
				else
					load_search_user(hintAdapter.getItem(arg2));
			}
		});
		searchButton = (TextView) findViewById(R.id.search_group);
		hotLabelAdapter = new LabelGridAdapter2(this);
		defaultLabelAdapter = new LabelGridAdapter2(this);
		hotLabelGrid.setAdapter(hotLabelAdapter);
		defaultLabelGrid.setAdapter(defaultLabelAdapter);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchGroup.this.finish();
			}
		});

		// This grid is backed by defaultLabels, so the tapped name is read from that list.
		hotLabelGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (searchType == 0) {
					StatService.onEvent(SearchGroup.this, "count_search_group_label", "V搜索群组页面点击标签次数", 1); 
					load_search_result(defaultLabels.get(arg2).getName(), 1);
				}
				else
					load_search_user(defaultLabels.get(arg2).getName());
			}
		});

		// This grid is backed by tipLabels; for group search an empty name is skipped, while user
		// search sends the name as is.
		defaultLabelGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (searchType == 0) {
					StatService.onEvent(SearchGroup.this, "count_search_group_label", "V搜索群组页面点击标签次数", 1); 
					String name = tipLabels.get(arg2).getName();
					if (name != null && name.length() != 0) {
						load_search_result(name, 1);
					}
				}
				else
					load_search_user(tipLabels.get(arg2).getName());
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank input, spaces only, shows a toast and sends nothing; the untrimmed text is
				// what gets sent otherwise.
				String temp = searchInput.getText().toString();
				
				if (searchType == 0) {
					if (temp.trim().equals("")) {
						ToastUtil.makeText(SearchGroup.this, "请输入团名称", Toast.LENGTH_LONG).show();
					} else {
						if (NetworkUtils.dataConnected(SearchGroup.this)) {
							load_search_result(temp, 0);
						} else {
							ToastUtil.makeText(SearchGroup.this, 
									getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					if (temp.trim().equals("")) {
						ToastUtil.makeText(SearchGroup.this, "请输入用户名称", Toast.LENGTH_LONG).show();
					} else {
						if (NetworkUtils.dataConnected(SearchGroup.this)) {
							load_search_user(temp);
						} else {
							ToastUtil.makeText(SearchGroup.this, 
									getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		groupResultAdapter = new GroupListAdapter(this);
		userResultAdapter = new LabelUserAdapter(this);
		groupResultList.setAdapter(groupResultAdapter);
		userResultList.setAdapter(userResultAdapter);
		// Needs a logged-in user; when offline the tap does nothing and shows no message.
		groupResultList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (VideoApplication.currentUser == null) {
					confirmLogin();
				} else {
					if (NetworkUtils.dataConnected(SearchGroup.this)) {
						Intent intent = new Intent(SearchGroup.this, GroupDetail.class);
						intent.putExtra("from_group_fragment", true);
						// The tapped position indexes groupResults, the same list last given to
						// groupResultAdapter.
						intent.putExtra("our_group_id", groupResults.get(arg2).getGroup_id());
						startActivity(intent);
					}
					
				}
			}
		});
		
		userResultList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (VideoApplication.currentUser == null) {
					confirmLogin();
				} else {
					if (NetworkUtils.dataConnected(SearchGroup.this)) {
						Intent intent = new Intent();
						// The user's id is passed to OtherPage as "uid".
						intent.putExtra("uid", userResults.get(arg2).getUid());
						intent.setClass(SearchGroup.this, OtherPage.class);
						startActivity(intent);
					}
				}
			}
		});

		createGroupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VideoApplication.currentUser == null) {
					confirmLogin();
				} else {
					// has_right_to_create reads the current user's uid, so it runs only past the
					// null check above.
					loadingDialog.show();
					has_right_to_create();
				}
				// The analytics event is logged on every tap, logged in or not.
				if (!hasLabel)
					StatService.onEvent(SearchGroup.this, "search_create_from_dicover", "V发现-搜索页面点击创建按钮", 1);
				else
					StatService.onEvent(SearchGroup.this, "search_create_from_detail", "V动画详情-搜索页面点击创建按钮", 1); 
			}
		});
		
		popupConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The target screen is picked by the confirm text that has_right_to_create set:
				// the "why" value 2 text opens MyGroup with the current uid, and the value 1 text
				// opens MyInfo as the user's own page.
				if(popupConfirm.getText().toString().equals("查看团")){
					intent.setClass(SearchGroup.this, MyGroup.class);
					intent.putExtra("uid", VideoApplication.currentUser.getUid());
				}else if(popupConfirm.getText().toString().equals("编辑资料")){
					intent.putExtra("is_myhome_page", true);
					intent.setClass(SearchGroup.this, MyInfo.class);
				}
				startActivity(intent);
			}
		});
		
		popupCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});

		if (NetworkUtils.dataConnected(this)) {
			// Posting to a main-thread Handler runs the parser after onCreate returns, not during
			// view setup.
			new Handler().post(new Runnable() {
	            @Override
	            public void run() {
	            	CommentParser parse = new CommentParser(SearchGroup.this);
	    			String [] list = parse.getSearchLabelHintList();
	    			
	    			// A null or empty parser result leaves the search box without suggestions and
	    			// the hot grid empty.
	    			if (list != null && list.length > 0) {
	    				hintLabels = list;
	    				hintAdapter = new ArrayAdapter<String>(SearchGroup.this, R.layout.list_search_history_item, hintLabels);
	    				searchInput.setAdapter(hintAdapter);
	    				// The hot grid gets the first twelve names of the list, in order.
	    				for (int i=0; i<12; i++) {
	    					Label label = new Label();
	    					label.setName(list[i]);
	    					defaultLabels.add(label);
	    				}
	    				hotLabelAdapter.setData(defaultLabels);
	    			}
	            }
	        });
		}
		else {
			// Offline, the built-in defaultHints array fills the suggestions and the hot grid the
			// same way.
			hintAdapter = new ArrayAdapter<String>(this, R.layout.list_search_history_item, defaultHints);
			searchInput.setAdapter(hintAdapter);
			for (int i=0; i<12; i++) {
				Label label = new Label();
				label.setName(defaultHints[i]);
				defaultLabels.add(label);
			}
			hotLabelAdapter.setData(defaultLabels);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes a popup left open when the user returns from MyGroup or MyInfo.
		if (popupWindow!=null&&popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Asks the server whether the current user may create a group; the reply holds "flag" and,
	 * when creation is refused, "why".
	 */
	public void has_right_to_create() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		asyncHttp.get(ApiUrls.CHECK_CREATE_GROUP_RIGHT + VideoApplication.currentUser.getUid(), new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					if (response != null && !response.equals("")) {
						JSONObject json = new JSONObject(response);
						// A flag of "1" opens NewGroupActivity, passing on the video name extra
						// only when this screen came from the video detail.
						if (json.getString("flag").equals("1")) {
							Intent intent = new Intent();
							if (fromVideoDetail) {
								intent.putExtra("from_video_detail", fromVideoDetail);
								intent.putExtra("from_video_detail_name", getIntent().getStringExtra("from_video_detail_name"));
							}
							intent.setClass(SearchGroup.this, NewGroupActivity.class);
							startActivity(intent);
						} else if (json.getString("flag").equals("0")) {
							// A flag of "0" toggles the popup, so a second refusal while it is
							// open closes it; its texts are still set below.
							if (popupWindow.isShowing()) { 
								popupWindow.dismiss();
							} else {
								popupWindow.showAtLocation(mainFrame, Gravity.CENTER, 0, 0); 
							}
							// why "1" sets the profile-completeness message and the edit-profile
							// button; why "2" sets the group-limit message and the view-groups
							// button; any other value keeps the previous texts.
							if (json.getString("why").equals("1")) {
								popupConfirm.setText("编辑资料");
								popupCancel.setText("取消");
								popupIntro.setText("您的资料完整度需要达到80%才能创建团哦~ ");
							} else if (json.getString("why").equals("2")) {
								popupConfirm.setText("查看团");
								popupCancel.setText("取消");
								popupIntro.setText("您创建的团太多了，最多创建5个哦~  ");
							}
						}
						// The create button's loading dialog is closed here and again in onFinish,
						// which also covers failures, empty responses and parse errors.
						loadingDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}

		});
	}

	/**
	 * Loads the tip labels once at start; each element of the reply array carries a "list" array
	 * of names, all appended in order to tipLabels.
	 */
	public void get_Tips() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		asyncHttp.get(ApiUrls.SEARCH_GROUP_TIPS, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					// A reply that is not a JSON array throws here, leaving tipLabels empty and
					// defaultLabelGrid unfilled.
					JSONArray array_tips = new JSONArray(response);
					if (array_tips.length() > 0) {
						for (int i = 0; i < array_tips.length(); i++) {
							JSONObject tips_json_object = array_tips.getJSONObject(i);
							JSONArray array_tip = new JSONArray(tips_json_object.optString("list"));
							for (int j = 0; j < array_tip.length(); j++) {
								Label label = new Label();
								label.setName(array_tip.getString(j));
								label.setSelected(false);
								tipLabels.add(label);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The grid is filled in onFinish, not onSuccess, so labels parsed before a later
				// JSON error still appear.
				if (tipLabels != null && tipLabels.size() > 0)
					defaultLabelAdapter.setData(tipLabels);
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Shows a confirm dialog for result; onActivityResult opens LoginActivity only when the user
	 * confirms.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code RESULT_CONFIRM from the confirm dialog opens the login screen. Any other result
		// leaves the user here.
		if(requestCode==REQUEST_LOGIN && resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			startActivity(i);
		}
	}
	@Override
	public void onBackPressed() {
		// Opened from video detail, back leaves at once; otherwise the first back from a result
		// list returns to the hints and the next one closes the screen.
		if (fromVideoDetail) {
			super.onBackPressed();
			finish();
		}
		else if (groupResultList.getVisibility() == View.VISIBLE || userResultList.getVisibility() == View.VISIBLE) {
			hintScroll.setVisibility(View.VISIBLE);
			groupResultList.setVisibility(View.GONE);
			userResultList.setVisibility(View.GONE);
		} else {
			finish();
		}
	}
	
}
