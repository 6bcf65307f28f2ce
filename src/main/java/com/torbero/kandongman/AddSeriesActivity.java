/*
 * Screen that searches anime by keyword and either adds the chosen title to a video sheet or
 * returns it to a chat screen. A search-button tap trims the input and calls SetAnimationData,
 * which queries the search API, parses each entry of the JSON "list" array into a Cartoon, and
 * fills the list through a CommonAdapter. A tap on a result then either finishes with code 1001
 * and the title's details, when opened from chat, or posts it to the add-to-sheet API. The sheet
 * id and chat flag survive recreation through the saved state bundle.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;
import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.adapter.SearchAnimationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 添加动漫
 */
public class AddSeriesActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read only in findViews, where its value 1 causes a SearchAnimationAdapter to be attached
	 * before initAdapter replaces it.
	 */
	private int pageIndex = 1;
	private int pageNum = 1;
	private String lastId = "0";
	/**
	 * The string "1" means more pages exist. Anything else, including the initial "0", makes the
	 * footer show its all-loaded text.
	 */
	private String hasNext = "0";
	private String searchContent;// 搜索内容

	private PullToRefreshListView listView;

	private SearchAnimationAdapter seriesAdapter;// 搜索视频适配器
	private AsyncHttpClient httpClient;
	private List<VideoItem2> seriesList;
	private View footerView;

	private LinearLayout noNetLayout,
			noContentLayout,
			loadingLayout;

	private ImageView backButton, // 返回按钮
			clearButton;// 清除搜素输入框按钮
	private TextView searchButton;// 搜索按钮
	private EditText searchInput;// 搜索输入框
	private ListView resultListView;
	private CommonAdapter<Cartoon> itemAdapter;

	/**
	 * Backing list for itemAdapter. It is cleared and refilled on each search and indexed by the
	 * clicked row id.
	 */
	private List<Cartoon> seriesData;
	private int currentPage = 1;
	private String lastSearch = "";
	/**
	 * Target sheet for the add request, taken from the intent on first creation and from saved
	 * state after recreation.
	 */
	private String sheetId;
	/**
	 * When true, a tap returns the title to the caller instead of calling the add API.
	 */
	private boolean fromChat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addseries);
		// A null bundle means a fresh start, so the extras come from the launching intent. After
		// recreation, the values written in onSaveInstanceState are used instead.
		if (savedInstanceState == null) {
			sheetId = getIntent().getStringExtra("sheetId");
			fromChat = getIntent().getBooleanExtra("from_chat", false);
		} else {
			sheetId = savedInstanceState.getString("sheetId");
			fromChat = savedInstanceState.getBoolean("from_chat");
		}

		// Order matters: initAdapter calls listView.setAdapter, so findViews must assign listView
		// first or a NullPointerException follows.
		findViews();
		bindClicks();
		initAdapter();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sheetId", sheetId);
		outState.putBoolean("from_chat", fromChat);
		super.onSaveInstanceState(outState);
	}

	private void initAdapter() {
		seriesData = new ArrayList<Cartoon>();
		// Each row shows name, cover, latest episode and score; for example, cur_num 12 and score
		// 8.5 render as "更新到第12集" and "8.5分".
		itemAdapter = new CommonAdapter<Cartoon>(this, seriesData, R.layout.item_search_animation) {

			@Override
			public void convert(CommonViewHolder mHolder, Cartoon item, int position) {

				mHolder.setText(R.id.item_name, item.getName());
				mHolder.setImageUri(R.id.item_image, item.getCover());
				mHolder.setText(R.id.item_update, "更新到第" + item.getCur_num() + "集");
				mHolder.setText(R.id.item_score, item.getScore() + "分");
			}
		};
		// Replaces the SearchAnimationAdapter set in findViews, because onCreate runs initAdapter
		// after findViews.
		listView.setAdapter(itemAdapter);
	}

	private void bindClicks() {
		clearButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
	}

	private void findViews() {

		backButton = (ImageView) findViewById(R.id.iv_addseries_back);
		searchButton = (TextView) findViewById(R.id.iv_addseries_search);
		clearButton = (ImageView) findViewById(R.id.iv_addseries_delete);
		searchInput = (EditText) findViewById(R.id.et_addseries_content);

		// 无网络状态
		noNetLayout = (LinearLayout) findViewById(R.id.layout_no_net);

		// 暂无搜索内容
		noContentLayout = (LinearLayout) findViewById(R.id.layout_no_content);

		listView = (PullToRefreshListView) findViewById(R.id.group_search_listview);
		// Hidden until a search returns at least one parsed result.
		listView.setVisibility(View.GONE);
		if (1 == pageIndex) {
			seriesAdapter = new SearchAnimationAdapter(this);
			listView.setAdapter(seriesAdapter);
		}

		// The footer is added hidden and with isSelectable false, so it takes no item clicks; only
		// the last-item listener reveals it.
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		listView.getRefreshableView().addFooterView(footerView, null, false);

		// Pull gestures are turned off, so the end of the list is handled only by the last-item
		// callback below.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (NetworkUtil.dataConnected(AddSeriesActivity.this)) {
					if ("1".equals(hasNext)) {
						footerView.setVisibility(View.VISIBLE);
					} else {
						// With no next page, the footer shows only the all-loaded text and hides
						// its spinner.
						footerView.setVisibility(View.VISIBLE);
						listView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);

						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
					}
				} else {
					// Offline, this only ends any refresh state and leaves the footer as it was.
					listView.onRefreshComplete();
				}
			}
		});

		resultListView = (ListView) findViewById(R.id.search_listview);

	}

	/**
	 * 设置动漫数据
	 * 
	 * @param search_content
	 */
	public void SetAnimationData(final String search_content) {
		// The loading dialog is shown before the connectivity check, so both branches below must
		// dismiss it.
		showDialog(AddSeriesActivity.this);

		User2 currentUser = DongManApplication.currentUser;
		// Without a logged-in user, an empty Luid is sent rather than leaving the parameter out.
		String Luid = "";
		if (null != currentUser) {
			Luid = currentUser.getUid();
		}
		// Offline, the no-network panel replaces both the list and the no-content panel, and no
		// request is made.
		if (!NetworkUtil.dataConnected(AddSeriesActivity.this)) {
			Toast.makeText(AddSeriesActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			dissMissDialog();
			// loadingLayout is never looked up in this screen
			if (loadingLayout != null) {
				loadingLayout.setVisibility(View.GONE);
			}
			noContentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {

			// A new client is created for each search and earlier requests are not cancelled. Each
			// response that returns entries clears and refills the list, so the last one to arrive
			// is what shows.
			httpClient = new AsyncHttpClient();
			String temp_url = AppConstants2.SEARCH_MODULE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("word", search_content);
			rp.put("tab", "1");
			httpClient.get(temp_url, rp, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					boolean found = false;
					// found stays false for a null or empty body, an empty "list", or a
					// JSONException such as a missing "list" key; the block after the try then
					// shows the no-content state.
					if (null != arg0) {
						try {
							if (arg0.length() != 0) {
								JSONObject obj = new JSONObject(arg0);
								if (obj != null && obj.length() > 0) {
									JSONArray array = obj.getJSONArray("list");
									if (array != null && array.length() > 0) {
										seriesList = new ArrayList<VideoItem2>();
										// Old results are dropped here only when the new response
										// has at least one entry; otherwise the fallback below
										// clears them.
										seriesData.clear();

										for (int i = 0; i < array.length(); i++) {
											JSONObject array_obj = array.getJSONObject(i);
											// Empty objects are skipped, so seriesData can be
											// shorter than the array; five entries with one {}
											// give four rows.
											if (array_obj != null && array_obj.length() > 0) {
												Cartoon item = CommentParser.getSeries(array_obj);
												seriesData.add(item);
											}
										}

										found = true;
										noContentLayout.setVisibility(View.GONE);
										noNetLayout.setVisibility(View.GONE);
										listView.setVisibility(View.VISIBLE);
										// Hands the refilled list to the adapter; click handlers
										// later read titles from this same seriesData list.
										itemAdapter.setData(seriesData);
										dissMissDialog();
									}
								}
							}

						} catch (JSONException e) {
							dissMissDialog();
							e.printStackTrace();
						}
					}
					if (!found) {
						dissMissDialog();
						seriesData.clear();
						itemAdapter.setData(seriesData);
						listView.setVisibility(View.GONE);
						noNetLayout.setVisibility(View.GONE);
						noContentLayout.setVisibility(View.VISIBLE);
					}
				}
			});

		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

			if (fromChat) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Indexes seriesData by the row id, not the position, which relies on the
				// adapter's item id equalling the data index.
				bundle.putString("id", seriesData.get((int) id).getVideo_id());
				bundle.putString("video_name", seriesData.get((int) id).getName());
				bundle.putString("video_content", seriesData.get((int) id).getIntro());
				bundle.putString("video_pic", seriesData.get((int) id).getCover());
				intent.putExtras(bundle);
				// The chat caller receives result code 1001 with the title's video id, name, intro
				// and cover in the bundle.
				setResult(1001, intent);
				finish();
				return;
			}
			httpClient = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("sheet_id", sheetId);
			params.put("video_id", seriesData.get((int) id).getVideo_id());
			// The add request names the sheet, the chosen title's video id and the current user's
			// uid.
			params.put("Luid", DongManApplication.currentUser.getUid());
			httpClient.get(AddSeriesActivity.this, AppConstants2.ADD_TO_VIDEO_SHEET_API_URL, params,
					new TextResponseHandler() {
						@Override
						public void onSuccess(String s) {
							try {
								if (s != null && !s.equals("")) {
									JSONObject object = new JSONObject(s);
									// Flag "0" only shows the server message and keeps the screen
									// open. Flag "1" returns the Cartoon as the "data" extra with
									// RESULT_OK and closes. Any other flag does nothing.
									if ("0".equals(object.optString("flag"))) {
										ToastUtil
												.makeText(AddSeriesActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
									} else if ("1".equals(object.optString("flag"))) {
										Intent intent = new Intent();
										intent.putExtra("data", seriesData.get((int) id));
										setResult(RESULT_OK, intent);
										ToastUtil
												.makeText(AddSeriesActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							} catch (Exception e) {
								// Any exception while reading the reply, a JSON parse error
								// included, ends in a generic add-failed toast.
								e.printStackTrace();
								ToastUtil.makeText(AddSeriesActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_addseries_back:
			finish();
			break;
		case R.id.iv_addseries_search:
			// Input made only of whitespace trims to empty and is rejected with a toast, so no
			// request is sent.
			searchContent = searchInput.getText().toString().trim();
			if (null != searchContent && !"".equals(searchContent)) {
				Pattern p = Pattern.compile("[0-9]*");
				p.matcher(searchContent);
				SetAnimationData(searchContent);
			} else {
				ToastUtil.makeText(AddSeriesActivity.this, "请输入搜索内容!!!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.iv_addseries_delete:
			// Clearing the input box leaves the current results on screen.
			searchInput.setText("");
			break;
		}
	}

	/**
	 * Re-runs the search with the text last stored by the search button when a view with id
	 * txt_clean is clicked.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_clean:
				SetAnimationData(searchContent);
				break;
			default:
				break;
			}
		}
	};

}
