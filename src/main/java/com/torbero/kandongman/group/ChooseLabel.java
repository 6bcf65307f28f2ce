/*
 * Lets the user pick up to five labels for a chat group, either from grids or by typing them, and
 * then either returns them to the caller or passes them on to the group creation flow. onCreate
 * reads its settings from the launching intent or from saved state, wires three grids, and starts
 * get_Tips, an asynchronous fetch. When that fetch completes, it fills the tip grid and calls
 * isHas_Data to preselect labels for an edited group or for the my-info flow. Every click handler
 * reads and changes the one shared chosenLabels list, and keeps the selected flags of the tip and
 * hint labels in step with it. The create button then returns the list with result code 100, or
 * joins the names with commas and starts ApplySuccess.
 */
package com.torbero.kandongman.group;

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

import com.torbero.entity.GroupInfo;
import com.torbero.entity.Label;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.SelectableLabelAdapter;
import com.torbero.kandongman.views.UnScrollableGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.DongManApiClient;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class ChooseLabel extends BaseActivity {

	private UnScrollableGridView chooseGrid;
	private UnScrollableGridView hotGrid;
	private UnScrollableGridView chosenGrid;
	/**
	 * Filled by get_Tips from the server response and shown by chooseGrid; its selected flags mark
	 * the names that are also in chosenLabels.
	 */
	private ArrayList<Label> tipsLabels;
	/**
	 * The list that every handler adds to and removes from; chosenGrid shows it, so a click
	 * position in that grid indexes this list.
	 */
	private ArrayList<Label> chosenLabels;
	/**
	 * Hint labels for hotGrid: at most 12, taken from the server hint list or, when offline, from
	 * defaultLabels.
	 */
	private ArrayList<Label> hintLabels;
	private SelectableLabelAdapter chooseAdapter;
	private SelectableLabelAdapter chosenAdapter;
	private SelectableLabelAdapter hotAdapter;
	private LinearLayout selectLayout;

	/**
	 * True when an existing group is being edited; group is then read for its labels and its id,
	 * so it must be non-null.
	 */
	private boolean hasData = false;
	/**
	 * When true, the create button returns the chosen labels as a result instead of starting
	 * ApplySuccess.
	 */
	private boolean fromMyInfo=false;
	private String groupName;
	private String groupIntro;
	private String groupImage,groupIcon;
	private Button createButton;
	private TextView addGroupView;
	private TextView titleView;
	private AutoCompleteTextView searchText;
	private String[] searchHintList;
	ArrayAdapter<String> labelHintAdapter;
	private GroupInfo group;
	private boolean fromVideoDetail=false;
	private boolean fromChat;
	/**
	 * Put in front of the label string when fromVideoDetail is set; the intent value replaces this
	 * empty default.
	 */
	private String videoDetailName="";
	/**
	 * Offline fallback. All entries feed the autocomplete, and the first 12 fill hotGrid.
	 */
	private String[] defaultLabels ={"热血","爱睡觉","日语","强迫症","后宫控","狮子座","处女座"
			,"白羊座","金牛座","无聊","巨蟹座","追番狗","小清新","爱涂鸦","动漫","后宫","海贼王"
			,"萝莉控","二次元","腹黑","妹控","恋爱","东京喰种","银魂","耽美","百合","黑执事","傲娇",
			"血腥","东京食尸鬼","小说","萝莉","古风","声控","刀剑神域","卖肉","逗比","妖精的尾巴",
			"火影忍者","学生","病娇","柯南","90后","治愈","番茄酱","手机控","日漫","寄生兽",
			"LOL","海贼","EXO","追番","黑暗","暖男","萌萌哒"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_choose_label);
		// A null bundle means a fresh launch, so values come from the intent; otherwise they are
		// restored under the same keys that onSaveInstanceState writes.
		if(savedInstanceState==null) {

			groupName = getIntent().getStringExtra("groupName");
			groupIntro = getIntent().getStringExtra("groupIntro");
			groupImage=getIntent().getStringExtra("group_image");
			groupIcon=getIntent().getStringExtra("group_icon");
			hasData=getIntent().getBooleanExtra("has_data", false);
			fromMyInfo=getIntent().getBooleanExtra("from_myinfo", false);
			fromVideoDetail=getIntent().getBooleanExtra("from_video_detail", false);
			videoDetailName=getIntent().getStringExtra("from_video_detail_name");
			fromChat=getIntent().getBooleanExtra("from_chat", false);
			group= (GroupInfo) getIntent().getSerializableExtra("group");
			// Unchecked cast; null when the caller passed no labels, which is handled below.
			chosenLabels= (ArrayList<Label>) getIntent().getSerializableExtra("labels");
		} else {
			groupName=savedInstanceState.getString("groupName");
			groupIntro=savedInstanceState.getString("groupIntro");
			groupImage=savedInstanceState.getString("group_image");
			groupIcon=savedInstanceState.getString("group_icon");
			hasData=savedInstanceState.getBoolean("has_data", false);
			fromMyInfo=savedInstanceState.getBoolean("from_myinfo", false);
			fromVideoDetail=savedInstanceState.getBoolean("from_video_detail", false);
			videoDetailName=savedInstanceState.getString("from_video_detail_name");
			fromChat=savedInstanceState.getBoolean("from_chat", false);
			group= (GroupInfo) savedInstanceState.getSerializable("group");
			chosenLabels= (ArrayList<Label>) savedInstanceState.getSerializable("labels");
		}

		chooseGrid= (UnScrollableGridView) findViewById(R.id.grid_choose);
		hotGrid= (UnScrollableGridView) findViewById(R.id.grid_hot);
		chosenGrid= (UnScrollableGridView) findViewById(R.id.select_grid_chosen);

		selectLayout= (LinearLayout) findViewById(R.id.select_linear);
		createButton= (Button) findViewById(R.id.bt_create);
		addGroupView= (TextView) findViewById(R.id.add_group);
		searchText= (AutoCompleteTextView) findViewById(R.id.search_group_text);
		titleView= (TextView) findViewById(R.id.tv_title);

		chooseAdapter=new SelectableLabelAdapter(this);
		chooseGrid.setAdapter(chooseAdapter);
		hotAdapter=new SelectableLabelAdapter(this);
		hotGrid.setAdapter(hotAdapter);

		chosenAdapter=new SelectableLabelAdapter(this);
		chosenGrid.setAdapter(chosenAdapter);
		// Starts with the passed or saved labels, if any. The labels of an edited group are added
		// later, in isHas_Data.
		if(chosenLabels==null) {
			chosenLabels=new ArrayList<Label>();
		}
		chosenAdapter.setData(chosenLabels);
	    tipsLabels=new ArrayList<Label>();
		hintLabels=new ArrayList<Label>();
		// The request is asynchronous: tipsLabels is filled and isHas_Data runs in its callbacks,
		// after the listeners below are in place.
		get_Tips();

        chooseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The cap of five labels is checked before any addition from this grid, the hot
                // grid or the typed-label button.
                if(chosenLabels.size()>=5){

                    ToastUtil.makeText(ChooseLabel.this, "最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
                }
                else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(5, 0, 5, 0);

                    TextView tv_tips = (TextView) view.findViewById(R.id.tv_item_tips);
                    // Selection is read from the item's text color. Only an item still in the
                    // default color whose name is not yet chosen is added, so no label is added
                    // twice.
                    if (tv_tips.getCurrentTextColor() == getResources().getColor(R.color.tips_text_defale)
                            && !isSelect(chooseAdapter.getData().get(position).getName())) {
                        chosenLabels.add(chooseAdapter.getData().get(position));

                        // The position indexes tipsLabels because chooseAdapter was given that
                        // list; the flag keeps the item highlighted when the grid redraws it.
                        tipsLabels.get(position).setSelected(true);
                        chooseAdapter.setData(tipsLabels);

                        tv_tips.setTextColor(getResources().getColor(R.color.tips_text_select));
                        tv_tips.setBackgroundColor(getResources().getColor(R.color.tips_text_select_bg));
                    }

                    if (chosenLabels.size() != 0) {
                        selectLayout.setVisibility(View.VISIBLE);
                        chosenAdapter.setData(chosenLabels);
                    } else {
                        selectLayout.setVisibility(View.GONE);
                    }
                }
            }
        });


		hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                if(chosenLabels.size()>=5){

                    ToastUtil.makeText(ChooseLabel.this, "最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
                }
                else{
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(5, 0, 5, 0);
                    TextView tv_tips= (TextView) view.findViewById(R.id.tv_item_tips);
                    if(tv_tips.getCurrentTextColor()==getResources().getColor(R.color.tips_text_defale)
                            && !isSelect(hotAdapter.getData().get(position).getName())) {
                        chosenLabels.add(hotAdapter.getData().get(position));
                        // The same as for the choose grid, but indexing hintLabels, which backs
                        // hotAdapter.
                        hintLabels.get(position).setSelected(true);
                        hotAdapter.setData(hintLabels);
                        tv_tips.setTextColor(getResources().getColor(R.color.tips_text_select));
                        tv_tips.setBackgroundColor(getResources().getColor(R.color.tips_text_select_bg));
                    }

                    if(chosenLabels.size()!=0){
                        selectLayout.setVisibility(View.VISIBLE);
                        chosenAdapter.setData(chosenLabels);
                    }
                    else {
                        selectLayout.setVisibility(View.GONE);
                    }
                }
			}
		});
		chosenGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The name is read before the removal, so that the matching tip and hint labels
				// can be found and unselected. Only the first match in each list is cleared.
				String name=chosenLabels.get(position).getName();

				// chosenGrid displays chosenLabels, so the click position indexes this list
				// directly.
				chosenLabels.remove(position);
				chosenAdapter.notifyDataSetChanged();
				for (Label label_temp:tipsLabels
				) {
					if(label_temp.getName().equals(name)){
						label_temp.setSelected(false);
						chooseAdapter.notifyDataSetChanged();
						break;
					}
				}
				for (Label label_temp:hintLabels
						) {
					if(label_temp.getName().equals(name)){
						label_temp.setSelected(false);
						hotAdapter.notifyDataSetChanged();
						break;
					}
				}
				if(chosenLabels.size()!=0){
					selectLayout.setVisibility(View.VISIBLE);
				}
				else {
					selectLayout.setVisibility(View.GONE);
				}


			}

		});
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In the my-info flow, the label list goes back to the caller with result code
				// 100, and no group data is sent.
				if(fromMyInfo){
					Intent intent=new Intent();
					intent.putExtra("labels",chosenLabels);
					setResult(100,intent);
					finish();
				}else{
					StringBuilder sb_tips=new StringBuilder();
					// The video name and each label end with a comma. For example, name "X" with
					// labels A and B gives "X,A,B,".
					if(fromVideoDetail) {
						sb_tips.append(videoDetailName+",");
					}
					for (Label label:chosenLabels
							) {
						sb_tips.append(label.getName()+",");
					}
					// The string is empty only when there is no video name and no label is chosen.
					// In that case a toast asks for a label and the screen stays open.
					if(!sb_tips.toString().equals("")){
						Intent intent=new Intent();
						intent.putExtra("groupName", groupName);
						intent.putExtra("groupIntro", groupIntro);
						intent.putExtra("group_icon", groupIcon);
						intent.putExtra("group_image", groupImage);
						intent.putExtra("groupLabel", sb_tips.toString());
						intent.putExtra("from_chat", fromChat);
						intent.putExtra("has_data", hasData);
						// The group id is sent only when editing, because group is only expected
						// when hasData is set.
						if(hasData){
							intent.putExtra("group_id",group.getGroup_id());
						}
						intent.setClass(ChooseLabel.this,ApplySuccess.class);
						startActivity(intent);
						finish();
						// Closes the earlier group form by class name through AppManager; a lookup
						// failure is only printed, and the new screen still opens.
						try {
							AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.group.NewGroupActivity"));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(ChooseLabel.this, "请选择标签", Toast.LENGTH_LONG).show();
					}
				}

			}
		});
		addGroupView.setOnClickListener(new View.OnClickListener() {


			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				if(chosenLabels.size()>=5){
					ToastUtil.makeText(ChooseLabel.this, "最多只能选择5个标签哦！", Toast.LENGTH_LONG).show();
				}
				else{

					// The chosen panel is shown before the typed label is added, so a first label
					// typed into an empty list becomes visible.
					if(selectLayout.getVisibility()==View.GONE){
						selectLayout.setVisibility(View.VISIBLE);
					}
					// Input that is blank after trimming adds nothing, but the field is still
					// cleared below.
					String add_tips=searchText.getText().toString().trim();
					if(!add_tips.equals("")){
						if(isSelect(add_tips)){
							Toast.makeText(ChooseLabel.this, "已有标签，请输入其他标签", Toast.LENGTH_LONG).show();

						}else{
							Label label=new Label();
							label.setName(add_tips);
							// Typed labels are put at the front of the list, while grid picks are
							// appended at the end.
							chosenLabels.add(0,label);
							chosenAdapter.setData(chosenLabels);
						}
					}
					searchText.setText("");
				}
			}
		});

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}});
//加载标签提示列表
		if(NetworkUtil.dataConnected(this)){
			// Posting to a Handler created on this thread runs the block after onCreate returns,
			// on the same thread.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					DongManApiClient parse = new DongManApiClient(ChooseLabel.this);
					String[] list = parse.getSearchLabelHintList();
					if (list != null && list.length > 0) {
						searchHintList = list;
						labelHintAdapter=new ArrayAdapter<String>(ChooseLabel.this,
								R.layout.list_search_history_item, searchHintList);
						searchText.setAdapter(labelHintAdapter);
						// At most 12 hints become grid labels, while the full list feeds the
						// autocomplete. For example, a 20-name list gives 12 hot labels and 20
						// suggestions.
						for (int i=0;i<12 && i<list.length;i++) {
							Label label = new Label();
							label.setName(list[i]);
							hintLabels.add(label);
						}
						chooseAdapter.setData(tipsLabels);
					}
				}
			});
		}else{
			labelHintAdapter=new ArrayAdapter<String>(ChooseLabel.this,
					R.layout.list_search_history_item,defaultLabels);
			searchText.setAdapter(labelHintAdapter);
			// The offline branch fills hotAdapter at once; the loop reads the first 12 entries of
			// defaultLabels.
			for (int i=0;i<12;i++) {
				Label label = new Label();
				label.setName(defaultLabels[i]);
				hintLabels.add(label);
			}
			hotAdapter.setData(hintLabels);
		}



	}

	/**
	 * Writes every value that onCreate restores, under the same keys, including the current
	 * chosenLabels, so picks survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("groupName",groupName);
		outState.putString("groupIntro",groupIntro);
		outState.putString("group_image",groupImage);
		outState.putString("group_icon",groupIcon);
		outState.putBoolean("has_data", hasData);
		outState.putBoolean("from_myinfo",fromMyInfo);
		outState.putBoolean("from_video_detail",fromVideoDetail);
		outState.putString("from_video_detail_name",videoDetailName);
		outState.putBoolean("from_chat",fromChat);
		outState.putSerializable("group",group);
		outState.putSerializable("labels",chosenLabels);
	}

	/**
	 * Called from get_Tips's onFinish, so tipsLabels already holds whatever was fetched. When
	 * editing, it merges the group's labels into chosenLabels, skipping names already there; for
	 * example, chosen [A] plus group labels [A, B] gives [A, B]. It then flags the matching tips
	 * and hints as selected. In the my-info flow, it flags every chosen label, shows or hides the
	 * panel by list size, and flags the matching tips. Flags are only ever set here, never
	 * cleared.
	 */
	public void isHas_Data(){
		if(hasData){
			titleView.setText("修改标签");
			createButton.setText("完成");
			selectLayout.setVisibility(View.VISIBLE);
			String[] strs_label=group.getStr_label();
			for (int i = 0; i < strs_label.length; i++) {
				if(isSelect(strs_label[i])){
					continue;
				}
				Label label=new Label();
				label.setName(strs_label[i]);
				chosenLabels.add(label);
			}
			chosenAdapter.setData(chosenLabels);
			// Compares each tip with each chosen name; cost grows with the product of the two list
			// sizes.
			for(int i=0;i<tipsLabels.size();i++){
				for(int j=0;j<chosenLabels.size();j++){
					if(chosenLabels.get(j).getName().equals(tipsLabels.get(i).getName())){
						tipsLabels.get(i).setSelected(true);
					}
				}
			}
			for(int i=0;i<hintLabels.size();i++){
				for(int j=0;j<chosenLabels.size();j++){
					if(chosenLabels.get(j).getName().equals(hintLabels.get(i).getName())){
						hintLabels.get(i).setSelected(true);
					}
				}
			}
			chooseAdapter.setData(tipsLabels);
		}
		if(fromMyInfo){
			for(Label label:chosenLabels){
				label.setSelected(true);
			}
			if(chosenLabels.size()==0){
				selectLayout.setVisibility(View.GONE);
			}
			else{
				selectLayout.setVisibility(View.VISIBLE);
			}
			chosenAdapter.setData(chosenLabels);
			createButton.setText("确  定");
			// The same name matching as in the edit branch, applied here to tipsLabels only.
			for(int i=0;i<tipsLabels.size();i++){		for(int j=0;j<chosenLabels.size();j++){
				if(chosenLabels.get(j).getName().equals(tipsLabels.get(i).getName())){
					tipsLabels.get(i).setSelected(true);
				}
			}
			}
			chooseAdapter.setData(tipsLabels);
		}
	}

	/**
	 * Exact, case-sensitive comparison by name against each chosen label, stopping at the first
	 * match; label must be non-null, as equals is called on it.
	 */
	public boolean isSelect(String label){
		String name;
		for(int i=0;i<chosenLabels.size();i++){
			name=chosenLabels.get(i).getName();
			if(label.equals(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a GET request to the group tips URL. The body is parsed as a JSON array of objects,
	 * whose "list" field holds an array of names. For example, [{"list":["A","B"]},{"list":["C"]}]
	 * adds the tips A, B and C in that order. If an entry has no "list", optString gives an empty
	 * string and the JSONArray parse throws; the exception is caught, parsing stops, and the tips
	 * added so far are kept.
	 */
	public void get_Tips(){
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		asyncHttp.get(AppConstants2.GROUP_TIPS_API_URL, new TextResponseHandler(){
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONArray array_tips=new JSONArray(content);
					if(array_tips.length()>0){
						for (int i=0;i<array_tips.length();i++) {
							JSONObject tips_json_object=array_tips.getJSONObject(i);
							JSONArray array_tip=new JSONArray(tips_json_object.optString("list"));
							for(int j=0;j<array_tip.length();j++){
								Label label=new Label();
								label.setName(array_tip.getString(j));
								label.setSelected(false);
								tipsLabels.add(label);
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
				hotAdapter.setData(hintLabels);
				chooseAdapter.setData(tipsLabels);
				isHas_Data();
			}

		});
	}



 }
