/*
 * Lists popular series loaded page by page from HOT_VIDEO_API_URL, nine per request, and opens
 * VideoDetailActivity with the tapped series' id. onCreate builds the views and listeners, then
 * shows the loading dialog and requests the first page with lastId "0". The last-item listener
 * shows a loading footer and calls loadVideos while the latest response reported have_next;
 * otherwise it tells the user that everything is loaded. loadVideos itself returns early while
 * isLoading is set, and onFinish clears the flag and hides the footer after every request.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.adapter.SearchAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 热门剧集推荐
 *
 */
public class RecVideoActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView listView;
    private SearchAnimationAdapter adapter;
    private View footerView;
    private AsyncHttpClient httpClient;
    /**
     * Copied from have_next in the latest successful response; false until the first page arrives.
     */
    private boolean haveNext = false;
    /**
     * Cursor sent as last_id; "0" requests the first page, and each successful response replaces
     * it.
     */
    private String lastId = "0";
    /**
     * Makes loadVideos ignore calls while a request is pending.
     */
    private boolean isLoading = false;
    /**
     * Entries shown in the list and looked up on item click; each successful page is appended to
     * it.
     */
    private List<VideoItem2> videoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_recvideo);
        initViews();
        initListeners();
        loadInitialData();
    }

    /**
     * 初始化控件，设置适配器等
     */
    private void initViews() {
        //找到自己的组件
        backButton = (ImageView)findViewById(R.id.iv_navigation_back);
        titleView = (TextView)findViewById(R.id.tv_navigation_title);
        listView = (PullToRefreshListView)findViewById(R.id.group_animation_listview);
        //设置适配器
        adapter = new SearchAnimationAdapter(this);
        listView.setAdapter(adapter);
        //ListView添加脚布局，用于显示加载动画
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        // Added as a non-selectable row below the items; it starts hidden and is shown while a
        // page loads.
        listView.getRefreshableView().addFooterView(footerView, null, false);
        titleView.setText("剧集热门");
        // Pulling is turned off; further pages come only from reaching the last item.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * 添加页面组件的监听事件
     */
    private void initListeners() {
        //设置点击事件的监听
        backButton.setOnClickListener(this);
        //添加页面滚动到底部的监听，用于加载更多数据时判断
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                //判断网络状态，无网络不能加载
                if (NetworkUtil.dataConnected(RecVideoActivity.this)){
                    //判断还是否有下一页数据，没有直接提示加载结束
                    if (haveNext) {
                        footerView.setVisibility(View.VISIBLE);
                        // loadVideos checks isLoading itself, so repeated end-of-list events while
                        // a request runs add no extra request.
                        loadVideos();
                    } else {
                        // End of data: the progress indicator and the footer text are both hidden,
                        // so the toast carries the message.
                        footerView.setVisibility(View.VISIBLE);
                        listView.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
                        ToastUtil.makeText(RecVideoActivity.this, "已加载全部~", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Without a data connection, only the refresh state is ended.
                    listView.onRefreshComplete();
                }
            }
        });

        //添加点击事件的监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is shifted by one before indexing videoList, so row position
                // 1 maps to the first entry.
                VideoItem2 videoitem = videoList.get(i - 1);
                // An empty id is passed when the entry is null.
                String video_id = "";
                if (videoitem!=null){
                    video_id = videoitem.getId();
                }
                Intent intent = new Intent();
                intent.setClass(RecVideoActivity.this, VideoDetailActivity.class);
                intent.putExtra("id", video_id);
                startActivity(intent);
                //点击统计
                StatService.onEvent(RecVideoActivity.this,"count_of_recomment_hot_check","热门推荐详情页点击",1);
            }
        });
    }

    /**
     * 显示加载框，加载列表数据
     */
    private void loadInitialData() {
        // Starts empty so the first page is adopted directly by the merge in onSuccess.
        videoList = new ArrayList<>();
        showDialog(this);
        loadVideos();
    }

    /**
     * 网络请求获取数据的数据
     */
    private void loadVideos() {
        // A second call during a pending request returns here without any effect.
        if (isLoading) {
            return;
        }
        isLoading = true;
        httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("last_id", lastId);
        // Page size is 9 entries.
        params.put("limit", "9");
        httpClient.get(this, AppConstants2.HOT_VIDEO_API_URL, params, new TextResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                ToastUtil.makeText(RecVideoActivity.this, content, Toast.LENGTH_SHORT).show();
                dissMissDialog();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                //解析JSON，生成剧集列表
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    if (jsonObject != null && !"".equals(jsonObject)) {
                        // A missing have_next reads as false and stops paging; a missing last_id
                        // becomes "".
                        haveNext = jsonObject.optBoolean("have_next");
                        lastId = jsonObject.optString("last_id");
                        List<VideoItem2> list = new ArrayList<>();
                        JSONArray obj_array = jsonObject.optJSONArray("list");
                        // With no list or an empty one, videoList and the adapter stay as they
                        // were.
                        if (obj_array != null && obj_array.length() > 0) {
                            for (int i = 0; i < obj_array.length(); i++) {
                                JSONObject obj_item = obj_array.optJSONObject(i);
                                if (obj_item != null && obj_item.length() > 0) {
                                    VideoItem2 item=new VideoItem2();
                                    item.setId(obj_item.optString("id"));
                                    item.setName(obj_item.optString("name"));
                                    item.setCover(obj_item.optString("pic"));
                                    // score and cur_num are stored as strings, through setScore
                                    // and setUpdate.
                                    item.setScore(obj_item.optString("score"));
                                    item.setUpdate(obj_item.optString("cur_num"));
                                    list.add(item);
                                }
                            }

                            //判读列表是否为空，如果为空直接赋值，否则直接添加
                            if (videoList== null || videoList.size() == 0) {
                                videoList= list;
                            } else {
                                videoList.addAll(list);
                            }
                            // The adapter is handed the whole accumulated list.
                            adapter.setData(videoList, 1);
                        }
                    }
                } catch (Exception e) {
                    // A malformed response is only printed; pages already shown remain, and
                    // onFinish still resets the loading state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dissMissDialog();
                isLoading = false;
                // Runs after success or failure, so the footer disappears once each request ends.
                footerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        //处理点击事件
        switch (view.getId()){
            case R.id.iv_navigation_back:
                finish();
                break;
            default:break;
        }
    }

}
