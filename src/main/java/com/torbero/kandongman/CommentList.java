/*
 * Shows comments on one media item on two ViewPager pages: newest at position 0 and hottest at
 * position 1, starting on hottest. The comment type and media id come from the intent or saved
 * state, and TabPagerAdapter passes them with uid to each fragment. The comment button sends users
 * who are not logged in to ConfirmDialogActivity, and on confirm on to LoginActivity. Logged-in
 * users with a connection go to CommentSend, and its result reloads the newest page. The static
 * instance, set in initViews, serves as the page listener and context, and initdata fetches the
 * list only to record its total in commentCount.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.PagedList;
import com.torbero.kandongman.fragment.CommentHotFragment;
import com.torbero.kandongman.fragment.CommentNewFragment;

import unnamed.AppConstants2;
import unnamed.DongManApiClient;
import unnamed.NetworkUtil;

/**
 * 评论列表的Activity
 */
public class CommentList extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    protected static final String TAG = "CommentActivity";

    /**
     * Assigned in initViews, so it refers to the most recently created CommentList.
     */
    public static CommentList instance = null;

    public static int REQUEST_NEW = 11;


    public static int REQUEST_HOT = 12;

    /**
     * Used for ConfirmDialogActivity; its confirm result leads to LoginActivity.
     */
    public static int REQUEST_LOGIN_CONFIRM = 13;

    /**
     * Used for CommentSend; any result for it reloads newFragment.
     */
    public static int REQUEST_SEND_COMMENT = 14;

    //评论类型和媒体ID
    private String commentType, mediaId;
    private ImageView backButton;//返回键按钮
    private TextView commentButton;//发表评论

    //评论列表的两个标签
    private TextView newTab, hotTab;
    private ViewPager viewPager;//显示热评还是最新评论
    private TabPagerAdapter pagerAdapter;
    private CommentNewFragment newFragment;
    /**
     * Stays empty when no user is logged in, and is read only once in onCreate.
     */
    public String uid = "";//用户ID
    private int commentCount = 0;
    private String filter = "";
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.refresh");

        if (savedInstanceState == null) {
            commentType = getIntent().getStringExtra("comment_type");
            mediaId = getIntent().getStringExtra("id");
        } else {

            commentType = savedInstanceState.getString("comment_type");
            mediaId = savedInstanceState.getString("id");
            // After recreation the FragmentManager re-attaches pages under the
            // FragmentPagerAdapter tag android:switcher:<pager id>:<position>. Looking up position
            // 0 restores newFragment, so getItem reuses it and onActivityResult can reload it.
            newFragment = (CommentNewFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.comment_detail + ":0");
        }

        uid = DongManApplication.currentUser == null ? "" : DongManApplication.currentUser.getUid();
        initViews();

        // The page listener is registered in initViews, so moving from 0 to 1 fires onPageSelected
        // and styles the hot tab.
        viewPager.setCurrentItem(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("comment_type", commentType);
        outState.putString("id", mediaId);
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        instance = this;

        newTab = (TextView) findViewById(R.id.tab_new);
        hotTab = (TextView) findViewById(R.id.tab_hot);
        newTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);

            }
        });
        hotTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);

            }
        });

        commentButton = (TextView) findViewById(R.id.comment);

        viewPager = (ViewPager) findViewById(R.id.comment_detail);
        // instance was just set to this activity, which implements the page listener.
        viewPager.setOnPageChangeListener(instance);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Converts 4 dp to pixels, e.g. 8 px at a density of 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        backButton = (ImageView) findViewById(R.id.bt_back);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 发表评论前验证是否登录
                if (DongManApplication.currentUser == null) {
                    confirmLogin();
                } else {
                    // Without a connection the tap does nothing.
                    if (NetworkUtil.dataConnected(CommentList.instance)) {
                        Intent intent = new Intent();
                        intent.setClass(instance, CommentSend.class);
                        intent.putExtra("mid", mediaId);
                        intent.putExtra("comment_type", commentType);
                        // Started for a result so onActivityResult can refresh the newest list
                        // afterwards.
                        startActivityForResult(intent, REQUEST_SEND_COMMENT);
                    }
                }
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOGIN_CONFIRM && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);

        } else if (requestCode == REQUEST_SEND_COMMENT && newFragment != null) {
            newFragment.reloadData();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Puts commentCount as a string under comment_size with RESULT_CANCELED.
     */
    private void returnCommentSize() {
        Intent intent = new Intent();
        intent.putExtra("comment_size", String.valueOf(commentCount));
        setResult(Activity.RESULT_CANCELED, intent);

    }

    /**
     * Fetches the comment list in the background only when connected, and keeps just its total
     * through showTotal.
     */
    public void initdata() {
        if (NetworkUtil.dataConnected(this)) {
            AsyncTask<String, Void, PagedList> task = new AsyncTask<String, Void, PagedList>() {

                @Override
                protected PagedList doInBackground(String... values) {
                    DongManApiClient parse = new DongManApiClient(CommentList.this);
                    PagedList comment_list = parse.get_List_Comment(AppConstants2.COMMENT_LIST_API_URL, uid,
                            filter, commentType, mediaId, "");

                    return comment_list;

                }

                @Override
                protected void onPostExecute(PagedList comment_list) {
                    showTotal(comment_list);

                }

            };
            task.execute();

        }

    }

    private void showTotal(PagedList comment_list) {
        if (comment_list != null) {
            // getTotal must be a decimal string, because Integer.parseInt throws on anything else.
            commentCount = Integer.parseInt(comment_list.getTotal());

        }

    }

    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, REQUEST_LOGIN_CONFIRM);

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {


    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int location) {
        // Highlights the selected tab and clears the other; background resource 0 removes the
        // slide_inner drawable.
        currentPage = location;
        if (location == 0) {
            newTab.setTextColor(getResources().getColor(R.color.tab_selected));
            newTab.setBackgroundResource(R.drawable.slide_inner);
            hotTab.setTextColor(getResources().getColor(R.color.tab_unselected));
            hotTab.setBackgroundResource(0);

        } else {
            hotTab.setTextColor(getResources().getColor(R.color.tab_selected));
            hotTab.setBackgroundResource(R.drawable.slide_inner);
            newTab.setTextColor(getResources().getColor(R.color.tab_unselected));
            newTab.setBackgroundResource(0);

        }

    }


    /**
     * Always two pages: page 0 holds CommentNewFragment and page 1 holds CommentHotFragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private int count = 2;
        private Fragment[] fragments = new Fragment[count];


        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Page 0 reuses newFragment when it is already set, such as one restored after
                // recreation, so no second instance is created.
                if (newFragment == null) {
                    newFragment = new CommentNewFragment(uid, mediaId, commentType);

                    fragments[position] = newFragment;
                }
            } else {
                // The hot fragment is created once per adapter and cached in fragments.
                if (fragments[position] == null) {
                    fragments[position] = new CommentHotFragment(uid, mediaId, commentType);
                }


            }
            return fragments[position];

        }
    }


}
