/*
 * Shows a group's member list for management. Members are paged from the server twenty at a time
 * into a list whose header holds an owner block, a deputy block and a member block, and a keyword
 * search can swap in a second list. onCreate reads the group ids from the intent or from saved
 * state, builds the header and footer, and makes the first init_data call. Later pages come
 * through the same method when the last row becomes visible, using last_id as the cursor. Each
 * page response supplies the role flags (owner, deputy, full), which are passed on to the
 * adapters.
 */
package com.torbero.kandongman.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.GroupMemberAdapter2;
import com.torbero.chat.adapter.MemberManageAdapter;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.UnScrollableListView;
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

public class ManageGroupMember extends BaseActivity{
   /**
    * isFull starts from the intent but each page response replaces it; isSearching is true while
    * the search list is on screen and decides what back does.
    */
   private boolean isFull = false,isOwner = false,isDeputy = false,isSearching = false;
   /**
    * last_id is the paging cursor. When it is empty, the next request fetches the first page,
    * which also carries the deputies; each successful response replaces it.
    */
   private String groupId = "",group_name = "",our_group_id = "",last_id = "";
   /**
    * have_next is set from each page response and decides whether scrolling to the end loads more
    * or the footer shows its end message.
    */
   private boolean have_next = false;
   private LinearLayout layout_owner;
   private MemberManageAdapter memberAdapter;
   private GroupMemberAdapter2 deputyAdapter;
   private UnScrollableListView deputyList;
   private PullToRefreshListView mMemberList;
   private View footerView,headerView;
   private ArrayList<User2> members,deputys;
   private LoadingDialog loadingDialog;
   private RelativeLayout layout_deputy,layout_member;
   private  SharedPreferences preferences;
   private EditText searchText;
   private TextView searchButton;
   private ListView searchList;
   private InputMethodManager inputMethodManager;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.chatgroup_manage_member);
     // On recreation the saved state wins over the intent. Only these four values are saved, so
     // members and the cursor start empty again and the list reloads from the first page.
     if (savedInstanceState==null){
       groupId = getIntent().getStringExtra("groupId");
       isFull = getIntent().getBooleanExtra("is_full",false);
       group_name = getIntent().getStringExtra("group_name");
       our_group_id = getIntent().getStringExtra("our_group_id");
     }
     else {
      groupId = savedInstanceState.getString("groupId");
      isFull = savedInstanceState.getBoolean("is_full",false);
      group_name = savedInstanceState.getString("group_name");
      our_group_id = savedInstanceState.getString("our_group_id");
     }
      // init_data's onFinish dismisses this dialog, or init_data dismisses it at once when there
      // is no connection.
      loadingDialog=new LoadingDialog(this,R.style.loading_dialog);
      loadingDialog.show();
      members = new ArrayList<User2>();
      deputys = new ArrayList<User2>();
      mMemberList = (PullToRefreshListView)findViewById(R.id.members_list);
      headerView = LayoutInflater.from(ManageGroupMember.this).inflate(R.layout.header_member,null);
      layout_owner = (LinearLayout)headerView.findViewById(R.id.layout_owner);
      // Nothing here makes the owner block visible. The deputy block is shown only after the first
      // page, and only when the user owns the group and has deputies.
      layout_owner.setVisibility(View.GONE);
      deputyList = (UnScrollableListView)headerView.findViewById(R.id.member_deputys);
      deputyList.setSelector(new ColorDrawable(Color.TRANSPARENT));
      layout_deputy = (RelativeLayout)headerView.findViewById(R.id.layout_deputy);
      layout_deputy.setVisibility(View.GONE);
      layout_member = (RelativeLayout)headerView.findViewById(R.id.layout_member);
      mMemberList.getRefreshableView().addHeaderView(headerView);
      footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
      footerView.setVisibility(View.GONE);
      // The footer is added as a row that cannot be selected and starts hidden. Its visibility
      // also marks a page request in flight, which the last-item listener checks before starting
      // another.
      mMemberList.getRefreshableView().addFooterView(footerView,null,false);
      // The adapters are given groupId, while paging and search requests use our_group_id.
      memberAdapter = new MemberManageAdapter(ManageGroupMember.this,groupId);
      deputyAdapter = new GroupMemberAdapter2(ManageGroupMember.this,groupId);
      mMemberList.setAdapter(memberAdapter);
      deputyList.setAdapter(deputyAdapter);
      // last_id is still empty here, so this call fetches the first page together with the
      // deputies.
      init_data();
      // Pull gestures are turned off, so further pages load only through the last-item listener
      // below.
      mMemberList.setMode(PullToRefreshBase.Mode.DISABLED);
      mMemberList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
         @Override
         public void onLastItemVisible() {
           if (NetworkUtil.dataConnected(ManageGroupMember.this)){
                if (have_next){
                      // A visible footer means a page request is still running.
                      if (footerView.getVisibility()!=View.VISIBLE){
                        footerView.setVisibility(View.VISIBLE);
                        init_data();
                      }
                }else {
                  // When no request is started, this still resets the list's refresh state.
                  mMemberList.onRefreshComplete();
                }
           }
           else {
             mMemberList.onRefreshComplete();
           }
         }
      });

      findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           // Back works in three steps: an active keyboard is hidden first, then an open search is
           // closed, and only after that does the activity finish as cancelled.
           if (inputMethodManager.isActive(searchText)){
                 inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                 searchText.clearFocus();
           }
           else {
             if (isSearching){
                   mMemberList.setVisibility(View.VISIBLE);
                   searchList.setVisibility(View.GONE);
                   // The search list shares this adapter, so the full paged list has to be handed
                   // back to it.
                   memberAdapter.setData(members,isOwner,isFull,group_name,our_group_id);
                   isSearching = false;
             }else {
               setResult(RESULT_CANCELED);
               finish();
             }
           }
         }
      });
      preferences = getSharedPreferences("config", MODE_PRIVATE);
      inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      searchList = (ListView)findViewById(R.id.search_members_list);
      // Both lists use memberAdapter, so showing search results replaces what the paged list would
      // display.
      searchList.setAdapter(memberAdapter);
      searchText = (EditText)findViewById(R.id.group_members_search_text);
      searchButton = (TextView)findViewById(R.id.tv_search_members);
      searchButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String keyword = searchText.getText().toString().trim();
            // Because the text is trimmed, input made only of spaces counts as empty and just
            // shows a toast.
            if (keyword.equals("")||keyword == null){
                 ToastUtil.makeText(ManageGroupMember.this,"请输入要搜索团成员名称！",Toast.LENGTH_SHORT).show();
            }else {
              searchMembers(keyword);
            }
         }
      });
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);
     outState.putString("groupId", groupId);
     outState.putBoolean("is_full",isFull);
     outState.putString("group_name",group_name);
     outState.putString("our_group_id",our_group_id);
   }

   private void searchMembers(String keyword) {
     // The dialog is shown before the connection check; each branch, or onFinish, closes it.
     loadingDialog.show();
     if (!NetworkUtil.dataConnected(this)) {
         ToastUtil.makeText(this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
         loadingDialog.dismiss();
     }
     else {
       String url = AppConstants2.GROUP_USER_SEARCH_API_URL;
       RequestParams rp = new RequestParams();
       // The keyword and our_group_id go as query parameters, and the reply is expected to be a
       // JSON array of member objects.
       rp.put("search",keyword);
       rp.put("group", our_group_id);
       AsyncHttpClient asyncHttp = new AsyncHttpClient();
       asyncHttp.get(url, rp, new TextResponseHandler(){
         @Override
         public void onSuccess(String arg3){
           super.onSuccess(arg3);
          if (arg3!=null&&arg3.length()!=0){
            JSONArray array = null;
            try {
              array = new JSONArray(arg3);
              // An empty array leaves the paged list on screen with isSearching false and only
              // shows a not-found toast.
              if (array!=null&& array.length()!=0){
                 mMemberList.setVisibility(View.GONE);
                 searchList.setVisibility(View.VISIBLE);
                 isSearching = true;
                 User2 u_member = null;
                 List<User2> group_member_current_page = new ArrayList<User2>();
                 ArrayList<User2> group_member_search = new ArrayList<User2>();
                 for (int i = 0; i < array.length(); i++) {
                   JSONObject member_obkect = array.getJSONObject(i);
                   u_member = new User2();
                   u_member.setUid(member_obkect.optString("id"));
                   u_member.setName(member_obkect.optString("nickname"));
                   u_member.setImage(member_obkect.optString("head_pic"));
                   u_member.setSex(member_obkect.optString("sex"));
                   u_member.setHx_username(member_obkect.optString("nickname"));
                   u_member.setLast_speak_time(member_obkect.optString("last_time"));
                   u_member.setHx_username(member_obkect.optString("hx_username"));
                   u_member.setSuperscript(member_obkect.optString("superscript"));
                   u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
                   u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
                   u_member.setBe_forbidden(member_obkect.optBoolean("isBan"));
                   group_member_current_page.add(u_member);
                   group_member_search.add(u_member);
                 }
                 // Only the adapter's data is swapped; members stays untouched so leaving search
                 // can restore it.
                 memberAdapter.setData(group_member_search,isOwner,isFull,group_name,our_group_id);
                 loadingDialog.dismiss();
              }else {
                loadingDialog.dismiss();
                ToastUtil.makeText(ManageGroupMember.this,"您搜索的团成员不存在！",Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ToastUtil.makeText(ManageGroupMember.this,"搜索失败，请稍后重试！",Toast.LENGTH_SHORT).show();
            }
          }
         }

         @Override
         public void onFinish() {
           super.onFinish();
           // onFinish runs after both success and failure, so the dialog closes even when the
           // request itself fails.
           loadingDialog.dismiss();
         }
       });
     }
   }

   public void init_data() {
     if (NetworkUtil.dataConnected(this)){
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        // The cursor and a fixed page size of 20 go into the query string. The first call sends an
        // empty last_id; if that response returns last_id 57, the next call sends last_id=57.
        String url = AppConstants2.GROUP_USER_API_URL+our_group_id+"&uid="+ DongManApplication.currentUser.getUid()+"&last_id="+last_id+"&limit=20";
        asyncHttp.get(url, new TextResponseHandler(){
           @Override
           public void onSuccess(String arg3){
              super.onSuccess(arg3);
               try {
                 if (arg3!=null&&!arg3.equals("")){
                   // A new deputy list is made for every response, but only the first-page branch
                   // fills it and passes it to the adapter.
                   deputys = new ArrayList<User2>();
                   JSONObject json = new JSONObject(arg3);
                   if (json != null){
                     // getBoolean throws if a key is missing or not a boolean. The catch below
                     // then skips the rest of the update, leaving last_id unchanged.
                     isDeputy = json.getBoolean("is_deputy");
                     isFull = json.getBoolean("is_full");
                     isOwner = json.getBoolean("is_owner");
                     have_next = json.getBoolean("have_next");
                     // the first page also carries the deputy list
                     if (last_id.equals("")){
                       JSONArray array_deputy = json.getJSONArray("deputys");
                       JSONArray array_member = null;
                       User2 u_deputy ,u_member ;
                       for (int i = 0; i < array_deputy.length(); i++) {
                         JSONObject deputy_obkect = array_deputy.getJSONObject(i);
                         u_deputy = new User2();
                         u_deputy.setUid(deputy_obkect.optString("id"));
                         u_deputy.setName(deputy_obkect.optString("nickname"));
                         u_deputy.setImage(deputy_obkect.optString("head_pic"));
                         u_deputy.setSex(deputy_obkect.optString("sex"));
                         u_deputy.setHx_username(deputy_obkect.optString("nickname"));
                         u_deputy.setLast_speak_time(deputy_obkect.optString("last_time"));
                         u_deputy.setHx_username(deputy_obkect.optString("hx_username"));
                         u_deputy.setSuperscript(deputy_obkect.optString("superscript"));
                         u_deputy.setGroup_user_level(deputy_obkect.optString("user_level_group"));
                         u_deputy.setGroup_user_level_des(deputy_obkect.optString("user_level_group_tip"));
                         u_deputy.setBe_forbidden(deputy_obkect.optBoolean("isBan"));
                         deputys.add(u_deputy);
                       }
                       // The deputy adapter gets the owner flag but not isFull.
                       deputyAdapter.setData(deputys,isOwner,group_name,our_group_id);
                       if (deputys!=null&&deputys.size()!=0&&isOwner){
                            layout_deputy.setVisibility(View.VISIBLE);
                       }
                       array_member = json.getJSONArray("members");
                       for (int i = 0; i < array_member.length(); i++) {
                         JSONObject member_obkect = array_member.getJSONObject(i);
                         u_member = new User2();
                         u_member.setUid(member_obkect.optString("id"));
                         u_member.setName(member_obkect.optString("nickname"));
                         u_member.setImage(member_obkect.optString("head_pic"));
                         u_member.setSex(member_obkect.optString("sex"));
                         u_member.setHx_username(member_obkect.optString("nickname"));
                         u_member.setLast_speak_time(member_obkect.optString("last_time"));
                         u_member.setHx_username(member_obkect.optString("hx_username"));
                         u_member.setSuperscript(member_obkect.optString("superscript"));
                         u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
                         u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
                         u_member.setBe_forbidden(member_obkect.optBoolean("isBan"));
                         // The first page is added to members, which onCreate created empty.
                         members.add(u_member);
                       }
                       // The member block heading is shown only when the first page returned at
                       // least one member.
                       if (members!=null&&members.size()!=0){
                            layout_member.setVisibility(View.VISIBLE);
                       }else {
                            layout_member.setVisibility(View.GONE);
                       }


                     }else {
                       JSONArray array_member = json.getJSONArray("members");
                       User2 u_member = null;
                       List<User2> group_member_current_page = new ArrayList<User2>();
                       for (int i = 0; i < array_member.length(); i++) {
                         JSONObject member_obkect = array_member.getJSONObject(i);
                         u_member = new User2();
                         u_member.setUid(member_obkect.optString("id"));
                         u_member.setName(member_obkect.optString("nickname"));
                         u_member.setImage(member_obkect.optString("head_pic"));
                         u_member.setSex(member_obkect.optString("sex"));
                         u_member.setHx_username(member_obkect.optString("nickname"));
                         u_member.setLast_speak_time(member_obkect.optString("last_time"));
                         u_member.setHx_username(member_obkect.optString("hx_username"));
                         u_member.setSuperscript(member_obkect.optString("superscript"));
                         u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
                         u_member.setBe_forbidden(member_obkect.optBoolean("isBan"));
                         u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));

                         group_member_current_page.add(u_member);
                       }
                       // Later pages are parsed into their own list and then added to the end of
                       // the list already loaded.
                       members.addAll(group_member_current_page);
                     }
                     // The cursor is stored only after the whole page parsed, so a failed parse
                     // leads to the same page being requested again.
                     last_id = json.getString("last_id");
                     // The adapter always receives the whole list loaded so far, not just the new
                     // page.
                     memberAdapter.setData(members,isOwner,isFull,group_name,our_group_id);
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
              mMemberList.onRefreshComplete();
              // While more pages exist, the footer is hidden again so the next scroll to the end
              // can start a request. Once have_next is false, it keeps its current visibility but
              // shows the end text without the spinner. A footer made visible by a scroll that is
              // answered with have_next false therefore stays visible as the end marker.
              if (have_next){
                footerView.setVisibility(View.GONE);
              }
              else {
                footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("没有更多了~");
              }
            }
         });
     }
     else {
       // With no connection nothing is requested, so the dialog has to be closed here.
       ToastUtil.makeText(this,getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
       loadingDialog.dismiss();
     }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Hardware back closes an open search or finishes as cancelled, like the on-screen back button
    // minus its keyboard step. The method returns false for every key, back included.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
       if (isSearching){
             mMemberList.setVisibility(View.VISIBLE);
             searchList.setVisibility(View.GONE);
             memberAdapter.setData(members,isOwner,isFull,group_name,our_group_id);
             isSearching = false;
       }else {
         setResult(RESULT_CANCELED);
         finish();
       }
    }
    return false;
 }
}
