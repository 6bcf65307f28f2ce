/*
 * Shows a three-column grid of recommended works loaded page by page from REC_CONTENT_API_URL, and
 * opens a tapped entry's link in WebPageActivity. onCreate builds the views, attaches the
 * listeners, then shows the loading dialog and requests the first page with lastId "0". Each
 * successful response updates haveNext and lastId, and the last-item listener reads them to decide
 * whether to ask for the next page or announce that everything is loaded. isLoading is set when a
 * request starts and cleared in onFinish, so reaching the end while a request is pending does not
 * start a second one.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.adapter.RecGroupAdapter;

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
 * 作品推荐页面
 *
 */
public class RecContentActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshGridView gridView;
    private RecGroupAdapter adapter;
    private View footerView;
    private AsyncHttpClient httpClient;
    /**
     * Copied from the have_next field of the latest successful response; it stays false until the
     * first page arrives.
     */
    private boolean haveNext = false;
    /**
     * Paging cursor sent as last_id: "0" asks for the first page, and each successful response
     * replaces it with its own last_id.
     */
    private String lastId = "0";
    /**
     * Set by loadContent and cleared only in onFinish; the last-item listener checks it before
     * starting another request.
     */
    private boolean isLoading = false;
    /**
     * Backing list for the grid and for item clicks, which index it with the grid position; it
     * grows by one page per successful response.
     */
    private List<VideoItem2> contentList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acvitity_rec_content);
        initViews();
        initListeners();
        loadInitialData();
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        backButton = (ImageView)findViewById(R.id.iv_navigation_back);
        titleView = (TextView)findViewById(R.id.tv_navigation_title);
        gridView = (PullToRefreshGridView)findViewById(R.id.content_gridview);
        // Three items per row.
        gridView.getRefreshableView().setNumColumns(3);
        //设置数据源
        adapter = new RecGroupAdapter(this);
        gridView.setAdapter(adapter);
        //加载动画的脚布局
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        titleView.setText("作品推荐");
        // Pulling is turned off, so new pages arrive only through the last-item listener.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * 添加组件的监听类
     */
    private void initListeners() {
        //点击事件的监听
        backButton.setOnClickListener(this);
        //滚到列表最后一条
        gridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                //判断网络状态，
                if (NetworkUtil.dataConnected(RecContentActivity.this)){
                    //判断是否有下一页数据
                    if (haveNext) {
                        // More pages exist, but a request starts only if none is pending.
                        footerView.setVisibility(View.VISIBLE);
                        if (!isLoading) {
                            loadContent();
                        }
                    } else {
                        // No further pages: the progress indicator is hidden, and the footer text
                        // is set and then hidden as well, so the message reaches the user through
                        // the toast.
                        footerView.setVisibility(View.VISIBLE);
                        gridView.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
                        ToastUtil.makeText(RecContentActivity.this, "已加载全部~", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Without a data connection, nothing is requested and only the refresh state
                    // is ended.
                    gridView.onRefreshComplete();
                }
            }
        });
        //设置item的监听
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //点击item跳到各自的页面，这里实在webview中浏览的
                VideoItem2 video = contentList.get(i);
                // url stays empty for a null entry; otherwise it is the response's url field,
                // which onSuccess stored through setIntro.
                String url = "";
                if (video!=null){
                    url = video.getIntro();
                }
                Intent intent = new Intent();
                intent.setClass(RecContentActivity.this, WebPageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
    }

    /**
     * 显示刷新界面，加载列表数据
     */
    private void loadInitialData() {
        // Created before the first request so that the merge step in onSuccess sees an empty list
        // and adopts the first page as it is.
        contentList = new ArrayList<>();
        showDialog(this);
        loadContent();
    }

    /**
     * 加载作品推荐数据
     */
    private void loadContent() {
        isLoading = true;
        // A new client is created for each request.
        httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("last_id", lastId);
        // Page size is 15 entries per request.
        params.put("limit", "15");
        httpClient.get(this, AppConstants2.REC_CONTENT_API_URL, params, new TextResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // The toast shows whatever body came with the failure; onFinish also dismisses the
                // dialog afterwards.
                ToastUtil.makeText(RecContentActivity.this, content, Toast.LENGTH_SHORT).show();
                dissMissDialog();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                //解析JSON，生成作品列表
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    if (jsonObject != null && !"".equals(jsonObject)) {
                        // optBoolean gives false when have_next is missing, which ends paging;
                        // optString gives "" when last_id is missing, and that value is sent with
                        // the next request.
                        haveNext = jsonObject.optBoolean("have_next");
                        lastId = jsonObject.optString("last_id");
                        List<VideoItem2> list = new ArrayList<>();
                        JSONArray obj_array = jsonObject.optJSONArray("list");
                        // An absent or empty list leaves contentList and the adapter unchanged,
                        // although haveNext and lastId have already been updated.
                        if (obj_array != null && obj_array.length() > 0) {
                            for (int i = 0; i < obj_array.length(); i++) {
                                JSONObject obj_item = obj_array.optJSONObject(i);
                                // Null or empty objects in the array are skipped.
                                if (obj_item != null && obj_item.length() > 0) {
                                    VideoItem2 item=new VideoItem2();
                                    item.setId(obj_item.optString("id"));
                                    item.setName(obj_item.optString("name"));
                                    item.setCover(obj_item.optString("pic"));
                                    item.setIntro(obj_item.optString("url"));
                                    list.add(item);
                                }
                            }
                            //判读列表是否为空，如果为空直接赋值，否则直接添加
                            if (contentList== null || contentList.size() == 0) {
                                contentList= list;
                            } else {
                                contentList.addAll(list);
                            }
                            // The adapter receives the whole accumulated list each time, not only
                            // the new page.
                            adapter.setData(contentList, 1);
                        }
                    }
                } catch (Exception e) {
                    // A parse error is printed and otherwise ignored, so earlier pages stay shown;
                    // onFinish still runs and clears isLoading.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // This is the only place isLoading is cleared, on success and on failure alike.
                isLoading = false;
                dissMissDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {
        //页面组件的点击事件，如返回按钮
        switch (view.getId()){
            // The back button closes the page.
            case R.id.iv_navigation_back:
                finish();
                break;
            default:break;
        }
    }
}
