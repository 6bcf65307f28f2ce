/*
 * Shows the videos of one channel in a list. The channel name and id come from the launching
 * intent or from saved state. initViews sets up a list with pulling turned off, a back button and
 * a retry button, and then initData loads the data. initData checks connectivity, sends a GET with
 * the channel id and order 1, turns each entry of the reply's list array into a VideoItem2, and
 * hands them to the adapter. Tapping a row opens VideoDetailActivity with that video's id. The
 * loading dialog is shown when initData starts and dismissed on every branch that follows.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.adapter.SearchAnimationAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 频道详情列表
 */
public class ChannelActivity extends BaseActivity {
    /**
     * Set to this in onCreate before initViews and initData use it.
     */
    private Activity activity;//当前类所在的Activity
    private PullToRefreshListView listView;// 自定义的下拉刷新和上拉加载更多的ListView

    private SearchAnimationAdapter adapter; // 自定义适配器
    private LoadingDialog loadingDialog;//加载时出现转转转的动画
    private List<VideoItem2> channelVideos;// 频道中的视频列表
    private TextView titleView;
    private LinearLayout noNetLayout;
    private String channelName;
    private String channelId;

    /**
     * Stays 1 here, so adapter.setData always receives page 1.
     */
    private int page = 1;//设置页码

    //动漫列表中单个点击事件
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent();
            // List positions are one higher than adapter indexes, so position 1 reads adapter item
            // 0.
            VideoItem2 video_item = (VideoItem2) adapter.getItem(position - 1); // 获得点击的那个item
            intent.setClass(activity, VideoDetailActivity.class);
            // Passes the value parsed from video_id in initData.
            intent.putExtra("id", video_item.getId());
            startActivity(intent);
        }
    };

    /*
    * 进入页面会调用该方法
    * 初始化页面的Views
    * 首先获取频道名称和Id，然后调用初始化数据方法
    * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        activity = this;
        loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);

        // Restores the channel on recreation from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            channelName = getIntent().getStringExtra("channelName");
            channelId = getIntent().getStringExtra("channelId");
        } else {
            channelName = savedInstanceState.getString("channelName");
            channelId = savedInstanceState.getString("channelId");
        }
        initViews();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("channelName", channelName);
        outState.putString("channelId", channelId);
        super.onSaveInstanceState(outState);
    }

    /*
    * 初始化页面中Views的相关设置
    * 设置ListView的Adapter，关闭下拉刷新，页面标题赋值，返回键点击，无网络时重试按钮点击事件
    * */
    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.group_channel_listview);
        adapter = new SearchAnimationAdapter(activity);
        listView.setAdapter(adapter);
        // DISABLED turns off both pull-to-refresh and pull-to-load-more, so the whole list comes
        // from one request.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnItemClickListener(itemClickListener);
        titleView = (TextView)findViewById(R.id.channelName);
        titleView.setText(channelName);
        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        noNetLayout = (LinearLayout)findViewById(R.id.layout_no_net);
        // The txt_clean view serves as retry and runs initData again.
        findViewById(R.id.txt_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initData();
            }
        });

    }

    //获取频道列表数据
    public void initData() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // With no connection it shows a toast and the no-network layout and sends no request.
        if(!NetworkUtil.dataConnected(activity)){
            if (activity != null) {
                ToastUtil.makeText(activity, "无法连接网络！", Toast.LENGTH_LONG).show();
                noNetLayout.setVisibility(View.VISIBLE);
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String temp_url = AppConstants2.LIST_BY_TYPE_API_URL;
            RequestParams rp = new RequestParams();
            //请求参数填写
            rp.put("order","1");
            rp.put("id",channelId);

            asyncHttp.get(temp_url,rp,new TextResponseHandler() {


                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        // Each failed check only dismisses the dialog. Only a non-empty list array
                        // updates the adapter and hides noNetLayout, so an empty reply leaves the
                        // screen as it was.
                        if(response!=null&&response.length()!=0){
                            JSONObject obj = new JSONObject(response);
                            if(obj!=null&&obj.length()>0){
                             // getJSONArray throws JSONException when list is missing, which the
                             // catch below handles.
                             JSONArray array = obj.getJSONArray("list");
                                if(array!=null&&array.length()>0){
                                    // A fresh list is built for each response before it is passed
                                    // to the adapter.
                                    channelVideos = new ArrayList<VideoItem2>();
                                    for(int i=0;i<array.length();i++){
                                        JSONObject array_obj = array.getJSONObject(i);
                                        // Null or empty entries are skipped. optString gives an
                                        // empty string for any missing key.
                                        if(array_obj!=null&&array_obj.length()>0){
                                            VideoItem2 item = new VideoItem2();

                                            item.setId(array_obj.optString("video_id"));
                                            item.setUpdate_time(array_obj.optString("update_time"));
                                            item.setName(array_obj.optString("name"));
                                            item.setCover(array_obj.optString("cover"));
                                            item.setScore(array_obj.optString("score"));
                                            item.setIsOver(array_obj.optString("is_over"));
                                            // The server's cur_num field is stored as the item's
                                            // update value.
                                            item.setUpdate(array_obj.optString("cur_num"));
                                            item.setArea(array_obj.optString("area"));
                                            item.setCategory(array_obj.optString("category"));
                                            item.setIntro(array_obj.optString("intro"));
                                            channelVideos.add(item);
                                        }
                                    }
                                    adapter.setData(channelVideos,page);
                                    noNetLayout.setVisibility(View.GONE);
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                }else{
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                }

                            }else{
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }else{
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    } catch (JSONException e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        e.printStackTrace();
                    }



                }
            });
        }
    }
}
