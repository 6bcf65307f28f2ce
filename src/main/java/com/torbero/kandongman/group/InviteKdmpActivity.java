/*
 * Lets the user pick in-app users from two tabs, people they follow and their fans, and sends one
 * invite request for the whole selection. setNumber adds or removes a user id from the selection
 * and updates the count on the invite label. Tapping that label, when the count is above zero and
 * a data connection exists, joins the ids with commas and sends a GET to INVITE_API_URL with the
 * current user, the owner flag and the group id. A reply whose flag is "1" shows the server
 * message and closes the screen; any other flag only shows the message.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseFragmentActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.FansFragment;
import com.torbero.kandongman.fragment.IdolFragment;
import com.torbero.kandongman.views.DownloadStrib;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class InviteKdmpActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private DownloadStrib tabs;
    private InvitePagerAdapter pagerAdapter;
    private FansFragment fansFragment;
    private IdolFragment idolFragment;

    /**
     * Read from the intent or saved state and sent to the server as "1" or "0".
     */
    private boolean isOwner;
    private TextView inviteNumText;
    /**
     * Changes by one on every setNumber call, even when the id was already in the map or already
     * absent, while the map keeps each id once.
     */
    private int inviteCount = 0;
    private String groupId = ""; // 群号

    private Activity activity;
    /**
     * Used as a set of user ids; each entry maps a uid to itself, and only the values are sent.
     */
    private Map<String, String> invitedUsers;
    /**
     * Shown just before the request and dismissed in both onSuccess and onFinish.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_invitekdmp);
        activity = InviteKdmpActivity.this;
        if (null == savedInstanceState) {
            isOwner = getIntent().getBooleanExtra("is_owner", false);
            groupId = getIntent().getStringExtra("our_group_id");
        } else {
            isOwner = savedInstanceState.getBoolean("is_owner", false);
            groupId = savedInstanceState.getString("our_group_id");
        }
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        tabs = (DownloadStrib) findViewById(R.id.tabs_type);
        inviteNumText = (TextView) findViewById(R.id.invite_num);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new InvitePagerAdapter(getSupportFragmentManager());
        invitedUsers = new HashMap<String, String>();
        viewPager.setAdapter(pagerAdapter);
        // A 4dp gap between pages, converted to pixels for this screen's density.
        viewPager.setPageMargin(DisplayUtil.dip2px(activity, 4));
        // The tab strip is bound to the pager, and the page listener is passed to it along with
        // the pager.
        tabs.setViewPager(viewPager, pageListener);

        findViewById(R.id.bt_back).setOnClickListener(clickListener);
        inviteNumText.setOnClickListener(clickListener);
        loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_owner", isOwner);
        outState.putString("our_group_id", groupId);
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each page change is logged with its position.
            Log.i("test", "onPageSelected:" + position);
            switch (position) {
                case 0:
                    if (idolFragment == null) {
                    }
                    break;
                case 1:
                    if (fansFragment == null) {
                    }
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Two pages whose titles come from the array by position; getItem caches each fragment in an
     * activity field, so repeated calls return the same instance.
     */
    private class InvitePagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = { "关注", "粉丝" };

        private InvitePagerAdapter(FragmentManager fm) {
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
            // Position 0 is the followed-users tab; every other position returns the fans tab.
            if (position == 0) {
                if (idolFragment == null) {
                    idolFragment = new IdolFragment();
                }
                return idolFragment;
            } else {
                if (fansFragment == null) {
                    fansFragment = new FansFragment();
                }
                return fansFragment;

            }
        }
    }

    /**
     * flag true adds the uid to the selection and false removes it; the label then shows the new
     * count.
     */
    public void setNumber(boolean flag, String uid) {
        if (flag) {
            inviteCount++;
            invitedUsers.put(uid, uid);
        } else {
            inviteCount--;
            invitedUsers.remove(uid);
        }
        inviteNumText.setText("邀请(" + inviteCount + ")");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.invite_num:
                    // With a zero count nothing is sent and only a toast appears.
                    if (inviteCount == 0) {
                        ToastUtil.makeText(activity, "没有邀请一个人哦", Toast.LENGTH_SHORT).show();
                    } else {
                        // The ids are joined in HashMap order with a trailing comma, so
                        // {"12","34"} becomes "12,34," or "34,12,".
                        String invitedIds = "";
                        Set<String> keys = invitedUsers.keySet();
                        for (String key : keys) {
                            String value = invitedUsers.get(key);
                            invitedIds = invitedIds + value + ",";
                        }
                        // The request is sent only when a data connection exists. The loading
                        // dialog shown here is dismissed in onFinish.
                        if (NetworkUtil.dataConnected(activity)) {
                            loadingDialog.show();
                            invite_kdmp(invitedIds);
                        } else {
                            ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    };

    /** 邀请 */
    public void invite_kdmp(String invite_user) {
        // A new client is made for each invite.
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        int is_owner = 0;
        if (isOwner) {
            is_owner = 1;
        }

        RequestParams requestParams = new RequestParams();
        // Requires the application's current user to be set; its uid and name identify who sends
        // the invite.
        requestParams.put("uid", DongManApplication.currentUser.getUid());
        requestParams.put("username", DongManApplication.currentUser.getName());
        requestParams.put("invited_user", invite_user);
        requestParams.put("is_owner", is_owner + "");
        requestParams.put("group", groupId);
        // Sent as a GET with every field in the query string.
        asyncHttp.get(AppConstants2.INVITE_API_URL, requestParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        try {
                            // Dismissed before parsing so the dialog closes even if the reply is
                            // not valid JSON; onFinish dismisses it again.
                            loadingDialog.dismiss();
                            JSONObject json_flag = new JSONObject(response);
                            // Only the exact string "1" counts as success and closes the screen;
                            // otherwise the selection stays so the user can try again.
                            if (json_flag.getString("flag").equals("1")) {
                                ToastUtil.makeText(activity, json_flag.getString("msg"), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                ToastUtil.makeText(activity, json_flag.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only printed; the user sees no message.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success or failure, so the dialog closes in both cases.
                        loadingDialog.dismiss();
                    }
                });
    }
}
