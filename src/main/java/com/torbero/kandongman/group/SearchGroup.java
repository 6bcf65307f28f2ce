/*
 * Shows the chat groups a server search returns for a keyword given in the launching Intent, and
 * lets the user open a group or start creating one. onCreate restores the launch values from the
 * Intent or from saved state, then calls initview to bind views, build the popup and show the
 * loading dialog. It then calls load_search_result, which fills the shared groups list and hands
 * it to the adapter. Item taps and the create button both send logged-out users to confirmLogin,
 * whose answer returns through onActivityResult. The create button calls has_right_to_create,
 * whose server answer either opens NewGroupActivity or fills and shows the popup.
 */
package com.torbero.kandongman.group;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupAdapter;
import com.torbero.kandongman.views.UnScrollableGridView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class SearchGroup extends BaseActivity {
    private TextView createGroupButton;
    private ImageView backButton;
    private LinearLayout mainFrame,emptyHint;
    private List<GroupInfo> groups;
    private GroupAdapter groupAdapter;

    private UnScrollableGridView recommendGrid;
    private UnScrollableGridView myGroupGrid;

    private ListView resultList;

    private TextView popupIntro,popupYesButton,popupNoButton;

    private PopupWindow popupWindow;

    private LoadingDialog loadingDialog;
    private RelativeLayout titleLayout;
    private TextView emptyHintText;

    private boolean hasLabel=false;

    private int pageIndex=0;

    /**
     * When true, initview leaves the title bar at its layout visibility, the back key always
     * finishes, and a permitted create passes this flag and fromVideoDetailName on to
     * NewGroupActivity.
     */
    private boolean fromVideoDetail=false;

    /**
     * Sent as the "word" search parameter; it is kept in saved state so a recreated screen repeats
     * the same search.
     */
    private String keyWord="";
    private String fromVideoDetailName="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_search_group);

        // On first launch the values come from the Intent extras; after recreation they come from
        // the Bundle written by onSaveInstanceState under the same keys.
        if (savedInstanceState==null){
            hasLabel=getIntent().getBooleanExtra("has_label", false);
            fromVideoDetail=getIntent().getBooleanExtra("from_video_detail",false);
            keyWord=getIntent().getStringExtra("key_word");
            fromVideoDetailName=getIntent().getStringExtra("from_video_detail_name");
        }else{
            hasLabel=savedInstanceState.getBoolean("has_label",false);
            fromVideoDetail=savedInstanceState.getBoolean("from_video_detail",false);
            keyWord=savedInstanceState.getString("key_word");
            fromVideoDetailName=savedInstanceState.getString("from_video_detail_name");
        }

		// Must run before the search below, because load_search_result calls loadingDialog.show()
		// and its handler writes to resultList, emptyHint and groupAdapter, all created in
		// initview.
		initview();

        // Without a data connection no request is made; the dialog closes and a toast is shown.
        if(NetworkUtil.dataConnected(this)) {

            // The search is always sent with type 1.
            load_search_result(keyWord, 1);
        }else{
            loadingDialog.dismiss();
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
	}


    /**
     * Writes the four launch values under the same keys onCreate reads back in its restore branch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("has_label",hasLabel);
        outState.putBoolean("from_video_detail",fromVideoDetail);
        outState.putString("key_word", keyWord);
        outState.putString("from_video_detail_name",fromVideoDetailName);
    }

    /**
     * Sends one GET to the group search endpoint with a fixed limit of 20 appended to the URL,
     * plus the word, the type and the application's stored coordinates. The reply is read as a
     * JSON array of group objects; each becomes a GroupInfo in groups, which the item click
     * handler later indexes by list position.
     */
    public void load_search_result(String k,int search_type){
        loadingDialog.show();
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams re = new RequestParams();

        re.put("word", k);
        re.put("type",search_type+"");
        // Latitude is sent as location_x and longitude as location_y.
        re.put("location_x", DongManApplication.latitude);
        re.put("location_y", DongManApplication.longitude);

        asyncHttp.get(AppConstants2.GROUP_SEARCH_API_URL+"&limit=20",re, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try{
                    // A new list is created before parsing; a null or empty response leaves it
                    // empty and changes no views.
                    groups = new ArrayList<GroupInfo>();
                    if(response!=null&&!response.equals("")){

                        JSONArray new_arr = new JSONArray(response);
                        for(int i=0;i<new_arr.length();i++){
                            GroupInfo group_info = new GroupInfo();

                            // These nine fields use getString, so a missing key throws
                            // JSONException, which the catch below only logs; the views stay
                            // unchanged for that response because setData runs only after the
                            // loop. The last three fields use opt calls and fall back to false or
                            // an empty string.
                            group_info.setGroup_id(new_arr.getJSONObject(i).getString("id"));
                            group_info.setName(new_arr.getJSONObject(i).getString("name"));
                            group_info.setDesc(new_arr.getJSONObject(i).getString("desc"));
                            group_info.setTotal(new_arr.getJSONObject(i).getString("total"));
                            group_info.setCur_num(new_arr.getJSONObject(i).getString("cur_num"));
                            group_info.setLevel(new_arr.getJSONObject(i).getString("level"));
                            group_info.setIcon(new_arr.getJSONObject(i).getString("icon"));
                            group_info.setHx_id(new_arr.getJSONObject(i).getString("hx_id"));
                            group_info.setSuperscript(new_arr.getJSONObject(i).getString("superscript"));
                            group_info.setIs_in_group(new_arr.getJSONObject(i).optBoolean("is_member"));
                            group_info.setCity(new_arr.getJSONObject(i).optString("city"));
                            group_info.setDistance(new_arr.getJSONObject(i).optString("distance"));
                            groups.add(group_info);
                        }
                        // A valid but empty array hides the list and shows the empty hint with its
                        // fixed message; otherwise the list is shown and the adapter gets the new
                        // data.
                        if(groups.size()==0){
                            resultList.setVisibility(View.GONE);
                            emptyHint.setVisibility(View.VISIBLE);
                            emptyHintText.setText("该动画居然还没有组织\n快去建立团招募大家吧\n点击右上角创建团");


                        }else{
                            resultList.setVisibility(View.VISIBLE);
                            emptyHint.setVisibility(View.GONE);
                            groupAdapter.setData(groups);
                        }
                    }
                }catch (JSONException e){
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
     * Binds the views, builds the confirmation popup from its own layout, creates and shows the
     * loading dialog, and installs every click listener. It reads fromVideoDetail, so the launch
     * values must be set before it is called.
     */
    public void initview(){
        titleLayout=(RelativeLayout)findViewById(R.id.layout_title);
        if (!fromVideoDetail){
            titleLayout.setVisibility(View.VISIBLE);
        }
        mainFrame=(LinearLayout)findViewById(R.id.main_frame);

        View view=LayoutInflater.from(this).inflate(R.layout.acitivity_popup_window, null);
        popupIntro=(TextView)view.findViewById(R.id.intro);
        popupYesButton=(TextView)view.findViewById(R.id.yes);
        popupNoButton=(TextView)view.findViewById(R.id.no);

        // The popup is created non-focusable and then made focusable; a background drawable
        // together with outside-touchable lets a tap outside close it.
        popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Shown here already, before onCreate checks the network; onCreate dismisses it again when
        // there is no connection.
        loadingDialog=new LoadingDialog(this,R.style.loading_dialog);
        loadingDialog.show();
        emptyHint=(LinearLayout)findViewById(R.id.null_hint);
        emptyHintText=(TextView)findViewById(R.id.show_hint);
        resultList = (ListView)findViewById(R.id.search_group_result_list);
        createGroupButton=(TextView)findViewById(R.id.create_group);
        backButton=(ImageView) findViewById(R.id.bt_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        groupAdapter=new GroupAdapter(this);
        resultList.setAdapter(groupAdapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Logged-out users get the login confirmation; with no data connection the tap
                // does nothing.
                if (DongManApplication.currentUser==null){
                    confirmLogin();
                }else {
                    if(NetworkUtil.dataConnected(SearchGroup.this)) {

                        // Position i indexes groups directly, relying on the adapter showing that
                        // same list in the same order.
                        GroupInfo group_info = groups.get(i);

                        Intent intent = new Intent();
                        // The management screen opens only for a member whose group has an hx_id
                        // other than "0"; for example, is_member true with hx_id "0" opens
                        // GroupDetailNotIn with the group id and name.
                        if (group_info.isIs_in_group() && !group_info.getHx_id().equals("0")) {
                            if (DongManApplication.currentUser == null) {
                                confirmLogin();
                                return;
                            } else {
                                intent.setClass(SearchGroup.this, GroupManageActivity.class);
                                intent.putExtra("from_group_fragment", true);
                                intent.putExtra("our_group_id", group_info.getGroup_id());
                                intent.putExtra("hx_group_id", group_info.getHx_id());
                            }
                        } else {
                            intent.setClass(SearchGroup.this, GroupDetailNotIn.class);
                            intent.putExtra("our_group_id", group_info.getGroup_id());
                            intent.putExtra("title", group_info.getName());
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DongManApplication.currentUser==null){
                    confirmLogin();
                }else {
                    // The dialog shown here is closed by has_right_to_create's handlers.
                    loadingDialog.show();
                    has_right_to_create();
                }
            }
        });

        popupYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                // The action is picked by comparing the button's current text with the two labels
                // has_right_to_create sets, so these literals must match those exactly; any other
                // text does nothing. The first label opens MyGroup with the user's uid; the second
                // opens the profile screen with flag 2, or login when no user is set.
                if (popupYesButton.getText().toString().equals("查看团")){
                    intent.setClass(SearchGroup.this, MyGroup.class);
                    intent.putExtra("uid", DongManApplication.currentUser.getUid());
                    startActivity(intent);
                }else if (popupYesButton.getText().toString().equals("编辑资料")){
                    if (DongManApplication.currentUser==null){
                        intent.setClass(SearchGroup.this, LoginActivity.class);
                        startActivityForResult(intent, 0);
                    }else {
                        intent.setClass(SearchGroup.this, PersonalActivity.class);
                        intent.putExtra("uid", DongManApplication.currentUser.getUid());
                        intent.putExtra("flag",2);
                        intent.putExtra("user_title", DongManApplication.currentUser.getName());
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });

        popupNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button only closes the popup.
                popupWindow.dismiss();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closing the popup here keeps it from still being open when the user comes back from
        // MyGroup, PersonalActivity or LoginActivity.
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    /**
     * Asks the server whether the current user may create a group, with the uid appended to the
     * check URL; it reads currentUser, so callers must first make sure a user is logged in. The
     * reply object carries flag and, when refused, why.
     */
    public void has_right_to_create(){
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        asyncHttp.get(AppConstants2.CHECK_CREATE_GROUP_API_URL+DongManApplication.currentUser.getUid(), new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try{
                    if(response!=null&&!response.equals("")){
                        JSONObject json=new JSONObject(response);
                        // Flag "1" opens NewGroupActivity, adding the video-detail flag and name
                        // only when this screen was opened from video detail.
                        if (json.getString("flag").equals("1")){

                            Intent intent=new Intent();
                            if (fromVideoDetail){
                                intent.putExtra("from_video_detail",fromVideoDetail);
                                intent.putExtra("from_video_detail_name",fromVideoDetailName);
                            }
                            intent.setClass(SearchGroup.this, NewGroupActivity.class);
                            startActivity(intent);

                        }else if (json.getString("flag").equals("0")){

                            // For flag "0" the popup is toggled, closed if already showing and
                            // otherwise centred over mainFrame. Its texts then come from why: "1"
                            // sets the edit-profile label and "2" sets the view-groups label that
                            // the yes button's handler compares against. Any other why keeps the
                            // previous texts.
                            if (popupWindow.isShowing()){
                                popupWindow.dismiss();
                            }else{
                                popupWindow.showAtLocation(mainFrame, Gravity.CENTER, 0, 0);
                            }
                            if (json.getString("why").equals("1")){
                                popupYesButton.setText("编辑资料");
                                popupNoButton.setText("取消");
                                popupIntro.setText("您的资料完整度需要达到80%才能创建团哦~ ");
                            }else if (json.getString("why").equals("2")){
                                popupYesButton.setText("查看团");
                                popupNoButton.setText("取消");
                                popupIntro.setText("您创建的团太多了，最多创建5个哦~  ");
                            }
                        }
                        loadingDialog.dismiss();
                    }
                }catch (JSONException e){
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
     * Opens ConfirmDialogActivity with the prompt texts as extras and waits for its result under
     * loginRequestCode, which onActivityResult checks.
     */
    public void confirmLogin(){
        Intent intent=new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm","您还没有登录哦~请先登录…");
        intent.putExtra("title","登录提示");
        intent.putExtra("commit","立即登录");
        intent.putExtra("cancel","我再看看");
        startActivityForResult(intent, loginRequestCode);
    }
    /**
     * Request code 134 links the confirmation dialog's result to the check in onActivityResult.
     */
    public static int loginRequestCode=134;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CONFIRM for this request opens the login screen; any other result leaves
        // the user here.
        if (requestCode==loginRequestCode&&resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
            Intent intent=new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from video detail, back always finishes. Otherwise the first press hides a
        // visible result list and a later press finishes the activity.
        if (fromVideoDetail){
            super.onBackPressed();
            finish();
        }else {
            if (resultList.getVisibility()==View.VISIBLE){
                resultList.setVisibility(View.GONE);
            }else {
                finish();
            }
        }
    }
}
