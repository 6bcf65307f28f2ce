/*
 * Lets the user pick people from two tabs, the accounts they follow and their fans, and sends one
 * invitation request to the server for everyone picked. Selections arrive through the public
 * setNumber, which keeps a running count, keeps the set of picked uids and updates the invite
 * button's label. Tapping that button joins the uids with commas and, when a data connection
 * exists, shows a loading dialog and sends a GET request. The request carries the current user,
 * the owner flag and the group id from the launching intent. A "flag" of "1" in the JSON reply
 * closes the screen, and the server's "msg" is shown in a toast either way.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseFragmentActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.fragment.FansFragment;
import com.qualelio.fragment.FollowFragment;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.PagerSlidingTabStrip;
import com.qualelio.view.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtils;
import com.loopj.android.http.RequestParams;
import unnamed.ScreenUtils;
import unnamed.TextResponseHandler;

public class InviteKdmpActivity extends BaseFragmentActivity {

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;
    private FansFragment fansFragment;
    private FollowFragment followFragment;
    private TabPagerAdapter pagerAdapter;
    /**
     * Maps each uid to itself, so it works as a set: the keys are unique, and the values are what
     * gets sent.
     */
    private Map<String,String> selectedUsers;

    private TextView inviteNumText;
    private LoadingDialog loadingDialog;
    /**
     * Kept alongside selectedUsers by setNumber; only this counter decides whether the invite
     * button sends anything.
     */
    private int  inviteCount = 0;
    private Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_invitekdmp);
        activity = this;


        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs_type);
        inviteNumText=(TextView)findViewById(R.id.invite_num);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        selectedUsers=new HashMap<String, String>();

        viewPager.setAdapter(pagerAdapter);
        // set viewpager page margin
        viewPager.setPageMargin(ScreenUtils.dip2px(activity, 4));
        // bind the tabs to the ViewPager
        tabStrip.setViewPager(viewPager,pageListener);
        findViewById(R.id.bt_back).setOnClickListener(clickListener);
        inviteNumText.setOnClickListener(clickListener);

        loadingDialog = new LoadingDialog(activity,R.style.loading_dialog);

    }


    /**
     * Two pages: position 0 is the follow list and 1 the fan list. Each fragment is created on
     * first request and cached in the activity's fields, so getItem returns the same instance
     * again.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] titles = { "关注","粉丝"};
        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }


        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (position ==0) {
                if (followFragment == null) {
                    followFragment = new FollowFragment();
                }
                f = followFragment;
            } else {
                if (fansFragment == null) {
                    fansFragment = new FansFragment();
                }
                f = fansFragment;
            }

            return f;

        }
    }


    private View.OnClickListener clickListener =new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back: //返回
                    finish();
                    break;
                case R.id.invite_num: //邀请
                    // With nothing selected, a toast is shown and no request is made.
                    if(inviteCount==0){
                        ToastUtil.makeText(activity, "没有邀请一个人哦", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // For example, picks "12" and "34" give "12,34," with a trailing comma; the
                    // order follows HashMap iteration, which is not defined.
                    String temp="";
                    Set<String> keys=selectedUsers.keySet();
                    for(String key:keys){
                        String value=selectedUsers.get(key);
                        temp+=value+",";
                    }

                    // The loading dialog is shown only when a request is actually sent. onFinish
                    // dismisses it.
                    if (NetworkUtils.dataConnected(activity)) {
                        loadingDialog.show();
                        invite_kdmp(temp);
                    } else {
                        ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    }

                    break;
            }
        }
    };
    /**
     * A true flag adds the uid and increments the count, and false removes it and decrements the
     * count. The button then reads "邀请(n)" with the new count.
     */
    public void setNumber(boolean flag,String uid){
        if(flag){
            inviteCount++;
            selectedUsers.put(uid,uid);
        }else{
            inviteCount--;
            selectedUsers.remove(uid);
        }
        inviteNumText.setText("邀请("+inviteCount+")");
    }

    private ViewPager.OnPageChangeListener pageListener=new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageSelected(int i) {
            // Only logs the page index; neither branch does anything.
            Log.i("test", "onPageSelected:" + i);
            switch (i) {
                case 0:
                    if(followFragment==null){
                    }
                    break;
                case 1:
                    if(fansFragment==null){
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    };

    /**
     * Sends the joined uid list to ApiUrls.inviteKdmp. The owner flag is read from the launching
     * intent and sent as "1" or "0". The group id comes from the "our_group_id" extra that
     * InvitationMembersActivity passes along.
     */
    public void  invite_kdmp(String invite_user){
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        boolean is_owner = false;
        //是群主
        if (getIntent().getBooleanExtra("is_owner", false)){
            is_owner=true;
        }
        int is_o =is_owner?1:0;

        RequestParams params = new RequestParams();
        params.put("uid", VideoApplication.currentUser.getUid());
        params.put ("username", VideoApplication.currentUser.getName());
        params.put("invited_user", invite_user);
        params.put("is_owner", is_o+"");
        params.put("group", getIntent().getStringExtra("our_group_id"));
        asyncHttp.get(ApiUrls.inviteKdmp, params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                //解析返回信息
                try {
                    // Dismissed before parsing so that the dialog is gone even if the JSON is
                    // malformed; onFinish dismisses it again and also covers the failure path.
                    loadingDialog.dismiss();
                    JSONObject json_flag = new JSONObject(content);
                    // Only "1" counts as success and closes the screen; any other flag leaves it
                    // open for another try. A missing key throws JSONException, which is only
                    // printed.
                    if (json_flag.getString("flag").equals("1")){
                        ToastUtil.makeText(activity,json_flag.getString("msg"), Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        ToastUtil.makeText(activity, json_flag.getString("msg"), Toast.LENGTH_SHORT).show();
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

}
