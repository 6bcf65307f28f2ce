/*
 * Shows popular sheets in a grid loaded page by page from HOT_SHEET_API_URL, ten per request, and
 * opens PianDanDetailActivity with the tapped sheet's id. onCreate sets up the views and
 * listeners, then setupAdapter shows the loading dialog, binds a CommonAdapter over sheetList and
 * requests the first page. Each successful response updates haveNext and lastId; the last-item
 * listener requests the next page only while haveNext is true and no request is pending. The
 * refresh listener resets the cursor to "0" before loading, although the grid's mode is set to
 * DISABLED after it is attached.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torbero.entity.Sheet;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class RecommondPiandanActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private TextView titleView;
	private PullToRefreshGridView gridView;
	private CommonAdapter<Sheet> sheetAdapter;
	/**
	 * Backing list for the adapter and for item clicks, which index it with the grid position.
	 */
	private List<Sheet> sheetList;
	private AsyncHttpClient httpClient;
	/**
	 * From have_next in the latest successful response; false until the first page arrives.
	 */
	private boolean haveNext = false;
	/**
	 * Cursor sent as last_id; "0" asks for the first page.
	 */
	private String lastId = "0";
	/**
	 * Set when loadSheets starts and cleared in onFinish.
	 */
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recmondpiandan);
		initViews();
		initListeners();
		setupAdapter();
	}

	private void initViews() {
		// 返回按钮
		backButton = (ImageView) findViewById(R.id.iv_navigation_back);
		// 标题
		titleView = (TextView) findViewById(R.id.tv_navigation_title);
		titleView.setText("片单热门");
		gridView = (PullToRefreshGridView) findViewById(R.id.rec_piandan_grid);
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		// 下拉刷新回调
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Resetting the cursor makes the next request ask for the first page again.
				lastId = "0";
				loadSheets();
			}
		});
		// 上拉加载更多回调
		gridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// A load starts when the last response reported another page and no request is
				// pending. Otherwise only the refresh state ends.
				if (haveNext) {
					if (!isLoading) {
						loadSheets();
					}
				} else {
					gridView.onRefreshComplete();
				}
			}
		});
		// 设置每个item
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The grid position indexes sheetList directly to find the sheet whose id is
				// passed on.
				startActivity(new Intent(RecommondPiandanActivity.this,
						PianDanDetailActivity.class).putExtra("sheet_id", sheetList.get(position).getId()));
				// 热门片单详情页热门按钮点击统计
				StatService.onEvent(RecommondPiandanActivity.this, "count_of_hot_sheet_check", "热门片单详情页热门按钮点击统计", 1);
			}
		});
	}

	private void setupAdapter() {
		showDialog(this);
		// The list is created before the adapter so that the adapter starts bound to an empty
		// list.
		sheetList = new ArrayList<Sheet>();
		sheetAdapter = new CommonAdapter<Sheet>(this, sheetList,
				R.layout.item_recommondpiandan) {

			@Override
			public void convert(CommonViewHolder mHolder, Sheet item, int position) {
				mHolder.setText(R.id.tv_item_recommondpiandan_name, item.getName());
				mHolder.setText(R.id.tv_item_recommondpiandan_collection,
						item.getLike_num());
				// The owner's image goes into the head view and the cover URL into the cover view.
				mHolder.setImageUri(R.id.civ_item_recommondpiandan_head, item.getOwnerUser().getImage());
				mHolder.setImageUri(R.id.riv_item_recommendpiandan_cover, item.getCover());
				RoundCornerImageView iv_cover = ((RoundCornerImageView) mHolder
						.getConvertView().findViewById(R.id.riv_item_recommendpiandan_cover));
				ImageView iv_coverbg =  ((ImageView) mHolder
						.getConvertView().findViewById(R.id.iv_item_recommondpiandan_coverbg));
				ImageLoader.getInstance().displayImage(item.getCover(), iv_cover);
				// These params objects are edited in place below, so the new sizes belong to this
				// row's views.
				FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) iv_cover.getLayoutParams();
				FrameLayout.LayoutParams coverbgParams = (FrameLayout.LayoutParams) iv_coverbg.getLayoutParams();
				// The cast requires the grid's layout params to be LinearLayout params.
				LinearLayout.LayoutParams gvParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
				// Side of the square cover background. For example, screenWidth 720 and
				// leftMargin 20 give (720 - 40) / 2.3 = 295.6, truncated to 295. The cover then
				// gets 285, ten pixels smaller on each axis.
				int pic_width = (int) ((AppConstants.screenWidth-gvParams.leftMargin*2)/2.3f);
				coverbgParams.height=pic_width;
				coverbgParams.width=pic_width;
				coverParams.width=pic_width-10;
				coverParams.height=pic_width-10;
			}
		};
		gridView.setAdapter(sheetAdapter);
		// Pulling is disabled after the refresh listener was attached.
		gridView.setMode(PullToRefreshBase.Mode.DISABLED);
		loadSheets();
	}

	private void loadSheets() {
		isLoading = true;
		// A new client is created per request.
		httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("last_id", lastId);
		// Page size is 10 sheets.
		params.put("limit", "10");
		httpClient.get(this, AppConstants2.HOT_SHEET_API_URL, params,
				new TextResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						ToastUtil
								.makeText(RecommondPiandanActivity.this, content,
										Toast.LENGTH_SHORT).show();
						// The toast shows the failure body; onFinish closes the dialog as well.
						dissMissDialog();
					}

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							if (jsonObject != null && !"".equals(jsonObject)) {
								// A missing have_next reads as false and stops paging; a missing
								// last_id becomes "".
								haveNext = jsonObject.optBoolean("have_next");
								lastId = jsonObject.optString("last_id");
								// getJSONArray throws when list is absent or not an array; the
								// catch then leaves sheetList and the adapter unchanged, while
								// haveNext and lastId keep the values just read.
								List<Sheet> list = CommentParser
										.getListSheet(jsonObject
												.getJSONArray("list"));
								// An empty sheetList is replaced by the parsed page; otherwise the
								// page is appended, so 10 plus 10 gives 20 sheets.
								if (sheetList == null || sheetList.size() == 0) {
									sheetList = list;
								} else {
									sheetList.addAll(list);
								}
								// The adapter is handed the accumulated list, which is a new
								// object when the first branch replaced it.
								sheetAdapter.setData(sheetList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// The only place isLoading is cleared, after success or failure.
						isLoading = false;
						dissMissDialog();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_navigation_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds nothing to the base behaviour; the paging fields are not saved here.
		super.onSaveInstanceState(outState);
	}
}
