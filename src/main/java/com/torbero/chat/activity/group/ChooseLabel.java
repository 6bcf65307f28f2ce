/*
 * Lets the user pick labels for a chat group or a profile from three grids: fetched category
 * labels, hot labels and the current selection. onCreate wires the grids and starts an HTTP fetch
 * of category labels; when that request finishes, isHas_Data marks labels already attached to the
 * edited group or passed in by the caller. Hot labels come from a parsed hint list when a data
 * connection exists, and otherwise from the built-in defaultLabels array. Selection state lives in
 * the shared selectedLabels list plus each LabelEntity's selected flag; the create button either
 * returns the list as a result or forwards a comma-joined label string to ApplySuccess.
 */
package com.torbero.chat.activity.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.GroupEntity;
import com.qualelio.entity.LabelEntity;
import com.qualelio.view.UnScrollableGridView;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import unnamed.LabelAdapter;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;
import unnamed.CommentParser;

public class ChooseLabel extends BaseActivity {

	private TextView titleText;

	private UnScrollableGridView chooseGrid,selectedGrid,hotGrid;

	/**
	 * selectedLabels holds the picks in display order; chooseLabels and hotLabels back the two
	 * pickable grids, and their selected flags track membership in selectedLabels by name.
	 */
	private ArrayList<LabelEntity> selectedLabels,chooseLabels,hotLabels;
	
	private LabelAdapter chooseAdapter,selectedAdapter,hotAdapter;

	private LinearLayout selectedLayout;

	private Button createButton;

	private TextView addGroupText;

	private String groupName, groupIntro, groupImage, groupIcon;

	private AutoCompleteTextView searchInput;

	ArrayAdapter<String> searchAdapter;
	/**
	 * Autocomplete suggestions for the search box, filled only on the connected path.
	 */
	private String[] searchHints;

	private GroupEntity group;

	/**
	 * True when an existing group is being edited; its labels are preselected and its id is
	 * forwarded.
	 */
	private boolean hasData = false;

	/**
	 * True when opened from profile info; the chosen labels are then returned through setResult
	 * instead of starting ApplySuccess.
	 */
	private boolean fromMyInfo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_choose_label);

		groupName = getIntent().getStringExtra("groupName");
		groupIntro = getIntent().getStringExtra("groupIntro");
		groupImage = getIntent().getStringExtra("group_image");
		groupIcon = getIntent().getStringExtra("group_icon");
		hasData = getIntent().getBooleanExtra("has_data", false);
		fromMyInfo = getIntent().getBooleanExtra("from_myinfo", false);

		chooseGrid = (UnScrollableGridView) findViewById(R.id.grid_choose);
		hotGrid = (UnScrollableGridView) findViewById(R.id.grid_hot);
		selectedGrid = (UnScrollableGridView) findViewById(R.id.select_grid_chosen);
		selectedLayout = (LinearLayout) findViewById(R.id.select_linear);
		createButton = (Button) findViewById(R.id.bt_create);
		addGroupText = (TextView) findViewById(R.id.add_group);
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_group_text);

		titleText = (TextView) findViewById(R.id.tv_title);
		
		chooseAdapter = new LabelAdapter(this);
		chooseGrid.setAdapter(chooseAdapter);
		//hot
		hotAdapter = new LabelAdapter(this);
		hotGrid.setAdapter(hotAdapter);
		
		selectedAdapter = new LabelAdapter(this);
		selectedGrid.setAdapter(selectedAdapter);
		selectedLabels = new ArrayList<LabelEntity>();
		chooseLabels = new ArrayList<LabelEntity>();
		hotLabels = new ArrayList<LabelEntity>();
		// Started before the listeners are set, but the response arrives asynchronously, so
		// isHas_Data runs later from onFinish once chooseLabels is filled.
		get_Tips();
		chooseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The five-label cap is checked first; at five, a toast appears and the tap is
				// otherwise ignored.
				if (selectedLabels.size() >= 5) {
					ToastUtil.makeText(ChooseLabel.this,
							"最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(5, 0, 5, 0);
					TextView tv_tips = (TextView) view
							.findViewById(R.id.tv_item_tips);
					// only a label still in the default color can be selected
					if (tv_tips.getCurrentTextColor() == getResources().getColor(
							R.color.tips_text_defale)) {
						// The entity is taken from the adapter's data while the selected flag is
						// set on chooseLabels at the same index, so both rely on the adapter
						// showing chooseLabels in order.
						selectedLabels.add(chooseAdapter.getData().get(position));
						chooseLabels.get(position).setSelected(true);
						chooseAdapter.setData(chooseLabels);
						tv_tips.setTextColor(getResources().getColor(
								R.color.tips_text_select));
						tv_tips.setBackgroundColor(getResources().getColor(
								R.color.tips_text_select_bg));
					}
					if (selectedLabels.size() != 0) {
						selectedLayout.setVisibility(View.VISIBLE);
						selectedAdapter.setData(selectedLabels);
					} else
						selectedLayout.setVisibility(View.GONE);
				}

			}
		});
		hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectedLabels.size() >= 5) {
					ToastUtil.makeText(ChooseLabel.this,
							"最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(5, 0, 5, 0);
					TextView tv_tips = (TextView) view
							.findViewById(R.id.tv_item_tips);
					if (tv_tips.getCurrentTextColor() == getResources().getColor(
							R.color.tips_text_defale)) {
						// Mirrors the category grid: a hot label joins selectedLabels only while
						// its text still has the default color.
						selectedLabels.add(hotAdapter.getData().get(position));
						hotLabels.get(position).setSelected(true);
						hotAdapter.setData(hotLabels);
						tv_tips.setTextColor(getResources().getColor(
								R.color.tips_text_select));
						tv_tips.setBackgroundColor(getResources().getColor(
								R.color.tips_text_select_bg));
					}
					if (selectedLabels.size() != 0) {
						selectedLayout.setVisibility(View.VISIBLE);
						selectedAdapter.setData(selectedLabels);
					} else
						selectedLayout.setVisibility(View.GONE);
				}

			}
		});
		selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The name is kept before removal so the matching entry in each pickable list can
				// be unflagged; matching is by exact name, and only the first match per list is
				// cleared.
				String name = selectedLabels.get(position).getName();
				selectedLabels.remove(position);
				selectedAdapter.notifyDataSetChanged();
				for (LabelEntity label_temp : chooseLabels) {
					if (label_temp.getName().equals(name)) {
						label_temp.setSelected(false);
						chooseAdapter.notifyDataSetChanged();
						break;
					}
				}
				for (LabelEntity label_temp : hotLabels) {
					if (label_temp.getName().equals(name)) {
						label_temp.setSelected(false);
						hotAdapter.notifyDataSetChanged();
						break;
					}
				}
				// Hides the selection panel once the last label is removed.
				if (selectedLabels.size() != 0) {
					selectedLayout.setVisibility(View.VISIBLE);
				} else
					selectedLayout.setVisibility(View.GONE);
			}
		});
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Result code 100 carries the whole selectedLabels list back to the caller; no
				// emptiness check applies on this path.
				if (fromMyInfo) {
					Intent intent = new Intent();
					intent.putExtra("labels", selectedLabels);
					ChooseLabel.this.setResult(100, intent);
					ChooseLabel.this.finish();
				} else {
					// Builds a comma-terminated list, e.g. picks 'A' and 'B' give 'A,B,'; when
					// opened from a video detail, that video's name is put first.
					StringBuilder sb_tips = new StringBuilder();
					if(getIntent().getBooleanExtra("from_video_detail", false)){
						sb_tips.append(getIntent().getStringExtra("from_video_detail_name") + ",");
					}
					for (LabelEntity label : selectedLabels) {
						sb_tips.append(label.getName() + ",");
					}
					// An empty string means nothing was picked and no video name was prepended, so
					// a toast asks for a label instead.
					if (!sb_tips.toString().equals("")) {
						Intent intent = new Intent();
						intent.putExtra("groupName", groupName);
						intent.putExtra("groupIntro", groupIntro);
						intent.putExtra("group_icon", groupIcon);
						intent.putExtra("group_image", groupImage);
						intent.putExtra("groupLabel", sb_tips.toString());
						intent.putExtra("from_chat", getIntent().getBooleanExtra("from_chat", false));
						intent.putExtra("has_data", hasData);
						// group_id is read from the group extra only in edit mode, which requires
						// that extra to be present.
						if(hasData)
							intent.putExtra("group_id", ((GroupEntity) getIntent().getSerializableExtra("group")).getGroup_id());
						intent.setClass(ChooseLabel.this, ApplySuccess.class);
						startActivity(intent);
						finish();
						// After ApplySuccess starts, the group-creation screen is closed too; it
						// is looked up by class name, so a missing class is only logged.
						try {
							AppManager.getAppManager().finishActivity(
									Class.forName("com.torbero.chat.activity.group.NewGroupActivity"));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(ChooseLabel.this, "请选择标签", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		addGroupText.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {

				if (selectedLabels.size() >= 5) {
					ToastUtil.makeText(ChooseLabel.this,
							"最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
				} else {
					// The panel is shown even if the typed text turns out to be empty.
					if (selectedLayout.getVisibility() == View.GONE) {
						selectedLayout.setVisibility(View.VISIBLE);
					}
					String add_tips = searchInput.getText().toString().trim();
					if (!add_tips.equals("")) {
						// Custom labels go to the front of the selection and are rejected when
						// their trimmed text exactly matches a selected name; the input is cleared
						// either way.
						if (isSelect(add_tips)) {
							Toast.makeText(ChooseLabel.this, "已有标签，请输入其他标签", Toast.LENGTH_LONG).show();
						} else {
							LabelEntity label = new LabelEntity();
							label.setName(add_tips);
							selectedLabels.add(0, label);
							selectedAdapter.setData(selectedLabels);
						}
					}
					searchInput.setText("");
				}

			}
		});

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// When connected, hint labels from CommentParser feed the autocomplete box and the first
		// twelve become hot labels; when offline, defaultLabels plays both roles.
		if (NetworkUtils.dataConnected(ChooseLabel.this)) {
			// Posted to the main-thread queue, so the parse runs after onCreate returns.
			new Handler().post(new Runnable() {
				public void run() {
					CommentParser parse = new CommentParser(ChooseLabel.this);
					String[] list = parse.getSearchLabelHintList();
					if (list != null && list.length > 0) {
						searchHints = list;
						searchAdapter = new ArrayAdapter<String>(ChooseLabel.this,
								R.layout.list_search_history_item, searchHints);
						searchInput.setAdapter(searchAdapter);
						for(int i = 0;i < 12 && i < list.length;i ++){
							LabelEntity label = new LabelEntity();
							label.setName(list[i]);
							hotLabels.add(label);
						}
						chooseAdapter.setData(chooseLabels);
					}
				}
			});
		} else {
			searchAdapter = new ArrayAdapter<String>(this,
					R.layout.list_search_history_item, defaultLabels);
			searchInput.setAdapter(searchAdapter);
			// defaultLabels has more than twelve entries, so indexing the first twelve stays in
			// range.
			for(int i = 0;i < 12;i ++){
				LabelEntity label = new LabelEntity();
				label.setName(defaultLabels[i]);
				hotLabels.add(label);
			}
			hotAdapter.setData(hotLabels);
		}
	}

	

	/**
	 * Called from the fetch's onFinish, so chooseLabels is already loaded; labels are matched by
	 * name, and each match only sets the flag and never clears it.
	 */
	public void isHas_Data() {
		if (hasData) {
			titleText.setText("修改标签");
			createButton.setText("完成");
			group = (GroupEntity) getIntent().getSerializableExtra("group");
			selectedLayout.setVisibility(View.VISIBLE);
			// For example, a group with labels X and Y adds two entities to selectedLabels, after
			// which any category or hot label named X or Y is flagged.
			String[] strs_label = group.getStr_label();
			for (int i = 0; i < strs_label.length; i++) {
				LabelEntity label = new LabelEntity();
				label.setName(strs_label[i]);
				selectedLabels.add(label);
			}
			selectedAdapter.setData(selectedLabels);

			for (int i = 0; i < chooseLabels.size(); i++) {
				for (int j = 0; j < selectedLabels.size(); j++) {
					if (selectedLabels.get(j).getName()
							.equals(chooseLabels.get(i).getName())) {
						chooseLabels.get(i).setSelected(true);
					}
				}
			}
			
			for (int i = 0; i < hotLabels.size(); i++) {
				for (int j = 0; j < selectedLabels.size(); j++) {
					if (selectedLabels.get(j).getName()
							.equals(hotLabels.get(i).getName())) {
						hotLabels.get(i).setSelected(true);
					}
				}
			}

			chooseAdapter.setData(chooseLabels);
		}
		if (fromMyInfo) {
			// This replaces the selectedLabels reference with the caller's list, so every entry is
			// marked selected and the adapter is handed the new list.
			selectedLabels = (ArrayList<LabelEntity>) getIntent()
					.getSerializableExtra("labels");
			for (LabelEntity label : selectedLabels) {
				label.setSelected(true);
			}
			if (selectedLabels.size() == 0) {
				selectedLayout.setVisibility(View.GONE);
			} else
				selectedLayout.setVisibility(View.VISIBLE);
			selectedAdapter.setData(selectedLabels);
			createButton.setText("确  定");
			for (int i = 0; i < chooseLabels.size(); i++) {
				for (int j = 0; j < selectedLabels.size(); j++) {
					if (selectedLabels.get(j).getName()
							.equals(chooseLabels.get(i).getName())) {
						chooseLabels.get(i).setSelected(true);
					}
				}
			}
			chooseAdapter.setData(chooseLabels);
		}
	}

	/**
	 * Linear, case-sensitive exact match against each selected name; used to block duplicate
	 * custom labels.
	 */
	public boolean isSelect(String label) {
		for (int i = 0; i < selectedLabels.size(); i++) {
			String name = selectedLabels.get(i).getName();
			if (label.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Expects a JSON array of objects whose list field holds a JSON array of names; every name
	 * becomes an unselected category label appended to chooseLabels.
	 */
	public void get_Tips() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		asyncHttp.get(ApiUrls.TIPS_URL, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				JSONArray array_tips;
				try {
					array_tips = new JSONArray(arg0);
					if (array_tips.length() > 0) {

						for (int i = 0; i < array_tips.length(); i++) {
							JSONObject tips_json_object = array_tips
									.getJSONObject(i);
							// optString yields an empty string when list is absent, which the
							// JSONArray constructor rejects; the catch then ends parsing with the
							// earlier labels kept.
							JSONArray array_tip = new JSONArray(
									tips_json_object.optString("list"));
							for (int j = 0; j < array_tip.length(); j++) {
								LabelEntity label = new LabelEntity();
								label.setName(array_tip.getString(j));
								label.setSelected(false);
								chooseLabels.add(label);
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
				hotAdapter.setData(hotLabels);
				chooseAdapter.setData(chooseLabels);
				isHas_Data();
			}
		});
	}
	/**
	 * Built-in labels used when there is no data connection; they are assigned at construction, so
	 * they exist before onCreate reads them.
	 */
	private String[] defaultLabels = {"热血","爱睡觉","日语","强迫症","后宫控","狮子座","处女座","白羊座","金牛座","无聊",
			"巨蟹座","追番狗","小清新","爱涂鸦","动漫","后宫","海贼王","萝莉控","二次元","腹黑","妹控","恋爱","东京喰种",
			"银魂","耽美","百合","黑执事","傲娇","血腥","东京食尸鬼","小说","萝莉","古风","声控","刀剑神域",
			"卖肉","逗比","妖精的尾巴","火影忍者","学生","病娇","柯南","90后","治愈","番茄酱","手机控","日漫",
			"寄生兽","LOL","海贼","EXO","追番","黑暗","暖男","萌萌哒"};
}
