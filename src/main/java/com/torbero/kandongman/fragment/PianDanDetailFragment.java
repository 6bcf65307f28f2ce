/*
 * Shows one video sheet: a header with its name, description, cover, owner avatar and like count,
 * a horizontal strip of users who liked it, and a paged, pull-to-refresh list of its videos.
 * onCreateView builds the views in a fixed order, and its last step, initAdapters, fires the first
 * page request. loadVideoList pages with a server cursor: each response supplies last_id and
 * have_next, pull-to-refresh resets the cursor to "0", and reaching the last row asks for the next
 * page while have_next is true. toggleLike sends a like or unlike request and, on success, flips
 * the local liked flag and adjusts the shown count.
 */
package com.torbero.kandongman.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Cartoon;
import com.torbero.entity.Sheet;
import com.torbero.entity.User2;
import com.torbero.entity.SheetInfo;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoCollectionActivity;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.views.CircleImageView;
import com.torbero.kandongman.views.HorizontalListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PianDanDetailFragment extends BaseFragment implements View.OnClickListener {
    private Activity activity;
    private View headerView;
    private View footerView;
    private TextView addVideoView;
    private TextView shareView;
    private TextView collectionView;
    private TextView collectionMoreView;
    private TextView nameView;
    private TextView descriptionView;
    private HorizontalListView collectionList;
    private ImageView coverView;
    private CircleImageView ownerIconView;
    private AsyncHttpClient client;
    private PullToRefreshListView videoListView;

    private CommonAdapter<Cartoon> videoAdapter;
    private CommonAdapter<User2> likeUserAdapter;
    private LoadingDialog loadingDialog;
    private SheetInfo sheetInfo;

    /**
     * Sheet id sent as the id parameter on every request; the constructor and onCreateView
     * overwrite this starting value.
     */
    private String sheetId = "22";
    /**
     * Mode taken from the flag argument: 0 shows the add-video button, and any other value hides
     * it.
     */
    private int mode = 0;
    /**
     * Local like state, starting false; toggleLike uses it to choose the request flag and flips it
     * after each successful reply.
     */
    private boolean liked = false;
    private int likeCount = 0;
    /**
     * have_next from the latest page response; it decides whether reaching the last row loads more
     * or shows the all-loaded footer.
     */
    private boolean hasNext = false;
    /**
     * Paging cursor sent as last_id; "0" asks for the first page, and each successful response
     * replaces it with the server's last_id.
     */
    private String lastId = "0";
    private List<User2> likeUsers;
    private List<Cartoon> videoList;
    private Sheet sheet;

    /**
     * Used when the system recreates the fragment. onCreateView reads the mode and sheet id back
     * from the arguments.
     */
    public PianDanDetailFragment() {
    }

    /**
     * Puts mode and id into the arguments bundle as well as the fields, since onCreateView reads
     * them back from the bundle.
     */
    public PianDanDetailFragment(int flag, String id) {
        mode = flag;
        sheetId = id;
        Bundle args = new Bundle();
        args.putInt("flag", flag);
        args.putString("id", id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Arguments must be present here; the two-argument constructor is what puts flag and id
        // into them.
        mode = getArguments().getInt("flag");
        sheetId = getArguments().getString("id");
        View view = inflater.inflate(R.layout.fragment_piandandetail, null,
                false);
        // Order matters: initViews finds videoListView, which initHeader and initFooter attach to.
        // bindListeners needs shareView and collectionView from the header. initAdapters runs last
        // because it starts the first request, whose callback touches all of these views.
        initViews(view);
        initHeader();
        initFooter();
        bindListeners();
        initAdapters();
        return view;

    }

    private void initHeader() {
        headerView = LayoutInflater.from(activity).inflate(R.layout.header_piandandetail_videolist, null);
        nameView = (TextView) headerView.findViewById(R.id.tv_piandandetail_name);
        descriptionView = (TextView) headerView.findViewById(R.id.tv_piandandetail_description);
        collectionView = (TextView) headerView.findViewById(R.id.tv_piandandetail_collection);
        shareView = (TextView) headerView.findViewById(R.id.tv_piandandetail_share);
        coverView = (ImageView) headerView.findViewById(R.id.iv_piandandetail_cover);
        ownerIconView = (CircleImageView) headerView.findViewById(R.id.civ_piandandetail_pic);

        // Added before initAdapters calls setAdapter, since older ListView versions only accept
        // header views before an adapter is set.
        videoListView.getRefreshableView().addHeaderView(headerView);
    }

    private void initFooter() {
        footerView = LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
        // Stays hidden until the user reaches the last row or a response reports no further pages.
        footerView.setVisibility(View.GONE);
        videoListView.getRefreshableView().addFooterView(footerView);
    }

    private void initViews(View view) {
        addVideoView = (TextView) view.findViewById(R.id.tv_piandandetail_addvideo);
        collectionMoreView = (TextView) view.findViewById(R.id.tv_piandandetail_collection_more);
        videoListView = (PullToRefreshListView) view.findViewById(R.id.lv_piandandetail_video);
        collectionList = (HorizontalListView) view.findViewById(R.id.hlv_piandandetail_collection);

        if (mode == 0) {
            addVideoView.setVisibility(View.VISIBLE);
        } else {
            addVideoView.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        addVideoView.setOnClickListener(this);
        collectionMoreView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        collectionView.setOnClickListener(this);
        videoListView.setOnItemClickListener(videoItemClickListener);
        videoListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh resets the cursor to "0" so the next request asks for the first
                // page again, and drops the held videos so that page replaces them.
                if (NetworkUtil.dataConnected(activity)) {
                    lastId = "0";
                    videoList = null;
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    loadVideoList();
                } else {
                    videoListView.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                videoListView.onRefreshComplete();
            }
        });

        videoListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // With more pages left, the footer shows while loadVideoList fetches from the
                // current lastId. Otherwise the footer turns into the all-loaded message with its
                // spinner hidden.
                if (hasNext) {
                    footerView.setVisibility(View.VISIBLE);
                    loadVideoList();
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    videoListView.onRefreshComplete();
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                    ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                }
            }
        });

        collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            }
        });
    }

    private void initAdapters() {
        // Both lists start empty so the adapters have data before the first response arrives.
        videoList = new ArrayList<Cartoon>();
        likeUsers = new ArrayList<User2>();
        loadingDialog = new LoadingDialog(activity);
        videoAdapter = new CommonAdapter<Cartoon>(activity, videoList, R.layout.item_piandandetail_videolist) {
            @Override
            public void convert(CommonViewHolder mHolder, Cartoon item, int position) {
                mHolder.setImageUri(R.id.iv_item_piandandetail_videolist_pic, item.getCover());
                mHolder.setText(R.id.tv_item_piandandetail_videolist_name, item.getName());
                mHolder.setText(R.id.tv_item_piandandetail_videolist_score, item.getScore());
                mHolder.setText(R.id.tv_piandandetail_videolist_description, item.getIntro());
                mHolder.setText(R.id.tv_item_piandandetail_videolist_curnum, "更新至" + item.getCur_num() + "集");
            }
        };

        likeUserAdapter = new CommonAdapter<User2>(activity, likeUsers, R.layout.item_piandandetail_likeuser) {
            @Override
            public void convert(CommonViewHolder mHolder, User2 item, int position) {
                mHolder.setImageUri(R.id.civ_piandandetail_likeusericon, item.getImage());
            }
        };

        videoListView.setAdapter(videoAdapter);
        collectionList.setAdapter(likeUserAdapter);
        // First page request; lastId is still "0" at this point.
        loadVideoList();
    }

    private void updateHeader() {
        nameView.setText(sheet.getName());
        descriptionView.setText(sheet.getIntro());
        // likeCount is reseeded from the server's count on every page load, so toggleLike's local
        // changes restart from the latest server value. A non-numeric like_num makes parseInt
        // throw; the exception lands in onSuccess's catch, leaving name and description set but
        // the rest of the header unchanged.
        likeCount = Integer.parseInt(sheet.getLike_num());
        collectionView.setText(sheet.getLike_num());
        ImageLoader.getInstance().displayImage(sheet.getCover(), coverView);
        ImageLoader.getInstance().displayImage(sheet.getOwnerUser().getImage(), ownerIconView);
    }

    @Override
    public void onClick(View v) {
        // Only the more-collections link and the like counter are handled here. The link opens
        // VideoCollectionActivity with the sheet id as its id extra.
        switch (v.getId()) {
            case R.id.tv_piandandetail_collection_more:
                Intent intent = new Intent();
                intent.setClass(activity, VideoCollectionActivity.class);
                intent.putExtra("id", sheetId);
                activity.startActivity(intent);
                break;
            case R.id.tv_piandandetail_collection:
                toggleLike();
                break;
        }

    }

    private AdapterView.OnItemClickListener videoItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        }
    };

    private void loadVideoList() {
        // Each call builds a new client; the field only keeps the most recent one.
        client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", sheetId);
        params.put("last_id", lastId);
        // Asks for 10 videos per page. Example: the first call sends last_id=0. If the reply
        // carries last_id 37 and have_next true, the next scroll to the end sends last_id=37 and
        // appends that page.
        params.put("limit", "10");
        client.get(activity, AppConstants2.VIDEO_SHEET_INFO_API_URL, params,
                new TextResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Shows the loading dialog as the request starts; onFinish dismisses it.
                        loadingDialog.show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json != null && !"".equals(json)) {
                                // A flag of "0" marks a server-side error, whose msg is shown as a
                                // toast; any other flag is treated as data.
                                if ("0".equals(json.optString("flag"))) {
                                    ToastUtil.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
                                } else {
                                    hasNext = json.optBoolean("have_next");
                                    lastId = json.optString("last_id");
                                    sheetInfo = CommentParser.getVideoSheetInfo(json);
                                    if (sheetInfo != null) {
                                        // The liker list is replaced with each page rather than
                                        // accumulated, and the sheet is refreshed from every
                                        // response.
                                        likeUsers = sheetInfo.getLike_user();
                                        List<Cartoon> itemList = sheetInfo.getVideo_list();
                                        sheet = sheetInfo.getSheet();
                                        // A null or empty held list (first load, or after
                                        // pull-to-refresh set it to null) is replaced by the new
                                        // page. Otherwise the page is appended, so videos build up
                                        // in order of arrival.
                                        if (videoList == null || videoList.size() == 0) {
                                            videoList = itemList;
                                        } else {
                                            videoList.addAll(itemList);
                                        }
                                    }
                                    videoAdapter.setData(videoList);
                                    likeUserAdapter.setData(likeUsers);
                                    videoListView.onRefreshComplete();

                                    // hasNext true hides the footer until the last row is reached
                                    // again; false turns it into the all-loaded message with no
                                    // spinner.
                                    if (hasNext) {
                                        footerView.setVisibility(View.GONE);
                                    } else {
                                        footerView.setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                                    }
                                    // The header is refilled from the sheet in every response, not
                                    // only the first.
                                    updateHeader();
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or view exception is only printed; whatever state was set
                            // before it stays as it is.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        // Shows the failure text and ends any pull-to-refresh spinner. lastId and
                        // the lists stay unchanged, so the same page can be asked for again.
                        ToastUtil.makeText(activity, content,
                                Toast.LENGTH_SHORT).show();
                        videoListView.onRefreshComplete();
                    }
                });
    }

    private void toggleLike() {
        client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", sheetId);
        // Requires DongManApplication.currentUser to be set; its uid goes out as Luid.
        params.put("Luid", DongManApplication.currentUser.getUid());
        // flag 1 asks to like and 2 asks to unlike, chosen from the local liked state when the
        // request is sent. It is final so the callback sees the value that was actually sent.
        final String flag = liked ? "2" : "1";
        params.put("flag", flag);
        client.get(activity, AppConstants2.LIKE_SHEET_API_URL, params,
                new TextResponseHandler() {

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        ToastUtil.makeText(activity, content,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        try {
                            JSONObject json = new JSONObject(response);
                            if ("0".equals(json.optString("flag"))) {
                                ToastUtil.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Example: with likeCount 5 and not liked, flag 1 is sent; a
                                // successful reply sets liked true and shows 6. Sending 2 from 6
                                // then shows 5 again. The count changes only when the server flag
                                // is not "0".
                                if (flag == "1") {
                                    liked = !liked;
                                    collectionView.setText(String.valueOf(++likeCount));
                                } else {
                                    liked = !liked;
                                    collectionView.setText(String.valueOf(--likeCount));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
