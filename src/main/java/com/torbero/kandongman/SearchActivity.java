/*
 * Runs the search screen: a cloud of hot keywords paged in groups of eight, a search history list,
 * autocomplete hints, and a result list that loads more pages when the user reaches its bottom.
 * onCreate starts HotWordsTask. Its reply on hotHandler sets the three keyword lists and their
 * page counts. After that, taps, drags, the change button and the type radio group refill the
 * cloud from the page counter of the current searchType. Choosing a keyword, history row or hint,
 * or pressing search, goes through to_search, which resets paging and starts VideoSearchTask;
 * resultHandler then shows page one or appends later pages. When a search comes back empty, a
 * recommendation task loads videos or comics, from the network or a cached file, and the grid
 * shows them three at a time; opened with from_chat, a picked recommendation is returned to the
 * caller.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualelio.view.KeywordsFlow;
import com.torbero.entity.Cartoon;
import com.torbero.entity.HotSearchWords;
import com.torbero.kandongman.adapter.SearchResultAdapter;
import com.torbero.kandongman.adapter.SeriesGridAdapter;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import unnamed.DongManApiClient;
import unnamed.FileUtil;
import unnamed.HotWordsTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;
import unnamed.VideoSearchTask;

/**
 * Acts as the click listener for the back, search, search field, change, change-series and clear
 * views, and dispatches on view id in onClick.
 */
public class SearchActivity extends BaseActivity implements OnClickListener {
	private AutoCompleteTextView searchText;// 检索栏
	private String keyword;// 存入检索关键字
	private Button searchButton;
	private List<Cartoon> resultItems = new ArrayList<Cartoon>();// 结果列表
	private TextView titleText;
	private SearchResultAdapter resultAdapter;
	private InputMethodManager inputMethodManager;// 输入法
	private AlertDialog alertDialog;
	/**
	 * Page counts for the combined, comic and anim hot-word lists. hotHandler sets each to (size -
	 * 1) / pageSize + 1. They stay 0 until hot words arrive, which is what makes the feed methods
	 * return early.
	 */
	private int allPageCount = 0;
	private int cartoonPageCount;
	private int animPageCount;
	/**
	 * Page counters for the combined, anim and comic clouds. They only grow, and the feed methods
	 * wrap them with modulo. allPageIndex starts at 1, so the first fill of the combined list
	 * shows its first page. animPage and cartoonPage start at 0, which wraps to the last page if a
	 * fill happens before any increment.
	 */
	private int allPageIndex = 1;
	private int animPage;
	private int cartoonPage;
	/**
	 * Number of keywords in one page of the cloud.
	 */
	private int pageSize = 8;
	private List<String> hotAnim;
	private List<String> hotCartoon;
	private List<String> hotAll;

	public SeriesGridAdapter recAdapter = null;
	public GridView recGrid;

	/**
	 * key 关键字 currentPage 当前页 totalCount 总数 totalPages 总页数 searchType 0 : 全部 1 :
	 * 动画 2 : 漫画
	 */
	private int searchType = 1;// 1 为动画,0为全部
	/**
	 * Result page last requested. to_search resets it to 1, and the bottom listener raises it
	 * before each further request.
	 */
	private int currentPage = 1;
	private int totalCount = 0;
	/**
	 * Set from the count in the first reply; the bottom listener stops asking for pages once
	 * currentPage equals it.
	 */
	private int totalPages;
	private DropDownListView resultList;
	private LinearLayout searchArea;
	private KeywordsFlow keywordsFlow;// 随机关键字
	private ImageView backButton;
	private ImageView clearButton;
	private Button changeButton;
	private SharedPreferences prefs; // 历史数据存储
	private SharedPreferences.Editor prefsEditor;
	private ListView historyListView;
	private ArrayList<String> historyList; // 历史数据存储
	private String[] historyArray = null;
	private ArrayAdapter<String> historyAdapter;
	private RelativeLayout noResultLayout;
	private LoadingDialog loadingDialog;
	private Map<String, Object> responseMap;
	private ImageLoader imageLoader;
	private HotSearchWords hotData;
	ArrayAdapter<String> hintAdapter;
	/**
	 * Static, so hints fetched once outlive this activity and later instances reuse them without a
	 * new request.
	 */
	private static String[] searchHints;
	private TextView changeSerieText;
	private List<Cartoon> recommendList;
	/**
	 * Which group of three recommendations the grid shows; group n covers recommendList items 3n
	 * to 3n + 2.
	 */
	private int changeSerieIndex = 0;

	/**
	 * Autocomplete entries used until a non-empty hint list is fetched.
	 */
	private String[] defaultHints = { "火影忍者", "海贼王", "斗罗大陆", "航海王", "全职猎人", "死神",
			"名侦探柯南", "尸兄", "七龙珠", "银魂", "火影", "进击的巨人", "奥特曼", "黑子的篮球", "龙珠",
			"柯南", "网球王子", "妖精的尾巴", "国语", "亲吻姐姐", "犬夜叉", "夏目友人帐", "熊出没",
			"假面骑士", "神奇宝贝", "家庭教师", "缘之空", "刀剑神域", "秦时明月", "哆啦A梦", "赛尔号",
			"黑执事", "游戏王", "斗破苍穹", "魁拔", "天降之物", "猫和老鼠", "偷星九月天", "剧场版",
			"漆黑的子弹", "灌篮高手", "最终幻想", "蜡笔小新", "数码宝贝", "恋爱、亲吻、还是肉体", "小花仙",
			"阿衰", "约会大作战", "宠物小精灵", "未来日记", "纯情罗曼史", "虫师", "死亡笔记",
			"世界第一初恋", "我的", "侠岚", "大剑", "恋爱暴君", "魔笛", "伪恋", "少女", "乌龙院",
			"驱魔少年", "高达", "吸血鬼骑士", "我的狐仙女友", "十万个冷笑话", "物语", "七龙珠z",
			"鲁邦三世", "叛逆的鲁鲁修", "啦啦啦德玛西亚", "出包王女", "我叫坂本我最屌", "恶魔奶爸",
			"罪恶王冠", "我的妹妹不可能那么可爱", "守护甜心", "中国惊奇先生", "宫崎骏", "名侦探",
			"芭比", "魔法", "妄想学生会", "我被睡成了妹", "电影", "野良神", "会长是女仆大人", "龙珠改",
			"众神的恶作剧", "噬魂师", "三国", "幽游白书", "超兽武装", "东京暗鸦", "盗墓笔记",
			"爆笑校园", "零之使魔", "魔法禁书目录", "光之美少女", "最近我的妹妹有点怪", "鲁鲁修", "一骑当千",
			"撸时代", "野蛮哥哥无节操", "龙珠z", "学园默示录", "妖精的尾巴国语", "名侦探柯南剧场版",
			"未闻花名", "妹妹", "喜羊羊", "妄想", "全职", "日在校园", "东京食尸鬼", "日常", "耽美",
			"歌之王子殿下", "尸鬼", "飙速", "千与千寻", "游戏", "刀劍神域", "飙速宅男", "轻音少女",
			"美女", "铠甲勇士", "秋色之空", "青之驱魔师", "倒霉熊", "猎人",
			"我才不是因为你很可爱才喜欢上", "亲吻", "兔子帮", "百变小樱", "没有钱" };
	/**
	 * Receives VideoSearchTask replies, where msg.obj is a map holding a list of Cartoon under
	 * list and an Integer total under count. A null or empty resultItems, as left by to_search,
	 * marks the reply as page one: it replaces the list, closes the loading dialog and builds the
	 * result views. Any other reply is appended to the current adapter. A bad cast or a missing
	 * key goes to the catch, which only prints the trace.
	 */
	public Handler resultHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			responseMap = (Map<String, Object>) msg.obj;
			try {
				List<Cartoon> current_list = (List<Cartoon>) responseMap
						.get("list");

				if (resultItems == null || resultItems.size() == 0) {
					resultItems = current_list;
					loadingDialog.dismiss();
					resultList.setVisibility(View.VISIBLE);
					// showResults reads resultItems, so the assignment above has to come first.
					showResults();
					totalCount = (Integer) responseMap.get("count");
					// The search asks for 10 results a page (SEARCH_API_URL's limit), so a count of 31
					// gives (30 / 10) + 1 = 4 pages. A count of 0 gives 1 page.
					totalPages = (totalCount - 1) / 10 + 1;
				} else {
					resultItems.addAll(current_list);
					resultAdapter.refreshList(resultItems);
				}
				// Ends the bottom-loading state in both branches so a later scroll to the bottom
				// can request again. The scroll of 50 pixels over 50 ms moves newly appended rows
				// into view.
				resultList.onBottomComplete();
				resultList.smoothScrollBy(50, 50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Receives the HotSearchWords from HotWordsTask and closes the loading dialog whatever came
	 * back.
	 */
	public Handler hotHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hotData = (HotSearchWords) msg.obj;
			loadingDialog.dismiss();
			if (hotData != null) {
				hotAnim = hotData.getHot_anim();
				hotAll = hotData.getHot_all();
				hotCartoon = hotData.getHot_cartoon();
				// Rounds up with integer math: 20 words give (19 / 8) + 1 = 3 pages. An empty list
				// gives (-1 / 8) + 1 = 1 because Java division truncates toward zero, so the zero
				// guard in the feed methods does not fire and the feed just adds nothing.
				cartoonPageCount = (hotCartoon.size() - 1) / pageSize + 1;
				allPageCount = (hotAll.size() - 1) / pageSize + 1;
				animPageCount = (hotAnim.size() - 1) / pageSize + 1;
			}
			// Starts the cloud on a page of the combined list, whatever searchType holds at that
			// point.
			if (hotAnim != null) {
				initKeyWordsArea(hotAll);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		// 设置历史数据存储的SharedPreferences
		prefs = getSharedPreferences("SearchActivity", MODE_APPEND);
		prefsEditor = prefs.edit();
		// Has to run before the branch below, which uses changeButton and searchText looked up
		// there.
		initViews();// 初始化视图
		// 联网
		if (NetworkUtil.dataConnected(this)) {
			changeButton.setEnabled(true);
			loadingDialog.show();
			new HotWordsTask(this, hotHandler).execute();
		} else {
			// Offline, no hot words are requested, so the keyword lists stay null and the change
			// button is disabled.
			changeButton.setEnabled(false);
			ToastUtil.makeText(this,
					getResources().getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		}
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (searchHints != null && searchHints.length > 0) {
			hintAdapter = new ArrayAdapter<String>(this,
					R.layout.list_search_history_item, searchHints);
			searchText.setAdapter(hintAdapter);
		} else {
			// This default adapter is not set on the field here; afterTextChanged attaches
			// hintAdapter on the first edit.
			hintAdapter = new ArrayAdapter<String>(this,
					R.layout.list_search_history_item, defaultHints);
			if (NetworkUtil.dataConnected(this)) {
				// Fetches the hints off the main thread, then replaces the adapter on it, only when
				// a non-empty list comes back.
				new Thread(new Runnable() {
					@Override
					public void run() {
						DongManApiClient parse = new DongManApiClient(
								SearchActivity.this);
						final String[] list = parse.getSearchHintList();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (list != null && list.length > 0) {
									searchHints = list;
									hintAdapter = new ArrayAdapter<String>(
											SearchActivity.this,
											R.layout.list_search_history_item,
											searchHints);
									searchText.setAdapter(hintAdapter);
								}
							}
						});
					}
				}).start();
			}
		}
	}

	private void initViews() {
		// The detector drives gestureListener, which pages the cloud. It only gets events passed
		// on by the keywordsFlow touch listener below.
		gestureDetector = new GestureDetector(this, gestureListener);
		recGrid = (GridView) findViewById(R.id.change_recs);
		recGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Each recommendation either opens its detail screen, or, when the activity was
				// opened with from_chat, goes back to the caller with result code 1001 and the
				// activity closes. searchType 2 uses the comic id and CartoonDetailActivity. Any
				// other type uses the video id and VideoDetailActivity, and both pass source 2.
				if (NetworkUtil.dataConnected(SearchActivity.this)) {
					Cartoon serie = (Cartoon) recAdapter.getItem(position);
					Intent intent = new Intent();
					if (searchType == 2) {
						// The reply to the caller carries the same four keys in both branches;
						// only id differs, holding the cartoon id here and the video id below.
						if(getIntent().getBooleanExtra("from_chat", false)){
							Bundle bundle = new Bundle();
				        	bundle.putString("id",serie.getCartoon_id());//视频的序号
				        	bundle.putString("video_name",serie.getName());//视频的名字
				        	bundle.putString("video_content",serie.getIntro());//视频内容
				        	bundle.putString("video_pic",serie.getCover());//视频图片
				        	intent.putExtras(bundle);
				        	setResult(1001, intent);
							finish();
						}else{
							intent.putExtra("cartoon_id",
									serie.getCartoon_id());
							intent.putExtra("source", 2);
							intent.setClass(SearchActivity.this,
									CartoonDetailActivity.class);
							startActivity(intent);
						}
					} else {
						if(getIntent().getBooleanExtra("from_chat", false)){
							Bundle bundle = new Bundle();
				        	bundle.putString("id",serie.getVideo_id());//视频的序号
				        	bundle.putString("video_name",serie.getName());//视频的名字
				        	bundle.putString("video_content",serie.getIntro());//视频内容
				        	bundle.putString("video_pic",serie.getCover());//视频图片
				        	intent.putExtras(bundle);
				        	setResult(1001, intent);
							finish();
						}else{
							intent.putExtra("id", serie.getVideo_id());
							intent.putExtra("video_name", serie.getName());
							intent.putExtra("source", 2);
							intent.setClass(SearchActivity.this,
									VideoDetailActivity.class);
							startActivity(intent);
						}
					}
				} else {
					ToastUtil.makeText(
							SearchActivity.this,
							getResources()
									.getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		changeSerieText = (TextView) findViewById(R.id.change_serie);
		changeSerieText.setOnClickListener(this);
		// 初始化scroll优化工具
		imageLoader = ImageLoader.getInstance();

		resultList = (DropDownListView) findViewById(R.id.search_result_list);
		resultList.setDropDownStyle(false);
		// Runs when the user reaches the bottom of the results. Once currentPage equals
		// totalPages, it marks the list as having no more. Otherwise it raises currentPage before
		// passing it, so page 2 is the first page asked for here. Without a connection, it shows
		// the no-network text and ends the loading state.
		resultList.setOnBottomListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.dataConnected(SearchActivity.this)) {
					if (currentPage == totalPages) {
						resultList.setHasMore(false);
						resultList.onBottomComplete();
					} else {
						new VideoSearchTask(SearchActivity.this, resultHandler, keyword,
								++currentPage, searchType).execute();// 结果翻页
					}
				} else {
					resultList.set_no_net_text();
					resultList.onBottomComplete();
				}
			}
		});
		resultList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the results hides the history list. Returning false lets the list still
				// scroll and take clicks.
				historyListView.setVisibility(View.GONE);
				return false;
			}
		});

		resultList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Pauses image loading while the list is dragged or flung and resumes it when the
				// list comes to rest.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					imageLoader.resume();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.pause();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		titleText = (TextView) findViewById(R.id.search_title);

		noResultLayout = (RelativeLayout) findViewById(R.id.search_result_none);
		historyListView = (ListView) findViewById(R.id.list_search_history);

		searchArea = (LinearLayout) findViewById(R.id.search_area);
		searchText = (AutoCompleteTextView) findViewById(R.id.searchText);
		searchText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		searchButton = (Button) findViewById(R.id.to_search);
		changeButton = (Button) findViewById(R.id.have_a_change);
		backButton = (ImageView) findViewById(R.id.bt_back);
		clearButton = (ImageView) findViewById(R.id.search_clear);

		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		searchText.setOnClickListener(this);
		changeButton.setOnClickListener(this);

		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsArea);

		keywordsFlow.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Hides history and the keyboard, then passes the event to
							// gestureDetector, whose onDown and onScroll page the cloud. Returning
							// true consumes the event, so the view's own onTouchEvent does not
							// receive it.
							historyListView.setVisibility(View.GONE);
							inputMethodManager.hideSoftInputFromWindow(
									searchText.getWindowToken(), 0);
							gestureDetector.onTouchEvent(event);
							return true;
						}

					});

		keywordsFlow.setOnItemClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the tapped keyword into the field and puts the cursor after it before
				// searching. to_search reads the field, so setting the text is what carries the
				// keyword.
				keyword = ((TextView) v).getText().toString();
				searchText.setText(keyword);
				searchText.setSelection(keyword.length());
				StatService.onEvent(SearchActivity.this, "rec_words", keyword, 1);
				to_search();
			}

		});
		historyListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false after hiding the keyboard leaves scrolling and row clicks to the
				// list.
				inputMethodManager.hideSoftInputFromWindow(
						searchText.getWindowToken(), 0);
				return false;
			}
		});
		clearButton.setOnClickListener(this);
		// 设置History中条目的点击事件
		historyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last row acts as the clear-all entry and asks for confirmation; any other
				// row runs its text as a new search.
				if (position == historyList.size() - 1) {
					showConfirmDialog("确认:", "清除全部搜索记录？");

				} else {
					keyword = historyAdapter.getItem(position);
					searchText.setText(keyword);
					searchText.setSelection(historyAdapter
							.getItem(position).length());
					to_search();
				}
			}

		});
		// 设置搜索补全点击事件
		searchText.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// AutoCompleteTextView has already written the picked hint into the field, which
				// is what to_search reads.
				to_search();
			}
		});

		// 设置搜索栏监听事件
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reattaching hintAdapter on each non-empty edit picks up the adapter swapped in
				// after the hint fetch.
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
					// 显示补全内容

					searchText.setAdapter(hintAdapter);
					historyListView.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});

		RadioGroup choice_group = (RadioGroup) findViewById(R.id.search_choice);
		choice_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.choice_all:
							searchType = 0;
							StatService.onEvent(SearchActivity.this, "count_of_search_all", "搜索全部", 1);
							break;
						case R.id.choice_video:
							searchType = 1;
							StatService.onEvent(SearchActivity.this, "count_of_search_anim", "搜索动画", 1);
							break;
						case R.id.choice_cartoon:
							searchType = 2;
							StatService.onEvent(SearchActivity.this, "count_of_search_cartoon", "搜索漫画", 1);
							break;
						}

						// After recording the new type, an empty field or a visible cloud refills
						// the cloud from the new type's list at its current page. Otherwise the
						// entered text is searched again under the new type.
						keyword = searchText.getText().toString();
						if (keyword.equals("") || keywordsFlow.isShown()) {
							switch (searchType) {
							case 0:
								keywordsFlow.rubKeywords();
								feedAllKeywords(keywordsFlow, hotAll);
								keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
								break;
							case 1:
								keywordsFlow.rubKeywords();
								feedAnimKeywords(keywordsFlow, hotAnim);
								keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
								break;
							case 2:
								keywordsFlow.rubKeywords();
								feedCartoonKeywords(keywordsFlow, hotCartoon);
								keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
								break;
							}
						} else {
							to_search();
						}
					}

				});
	}

	private void showConfirmDialog(String title, String message) {
		// Cancels any open confirm dialog before building a new one, so only one exists. The
		// positive button, labelled 取消, just cancels; the negative one, labelled 删除, clears the
		// history.
		if (alertDialog != null) {
			alertDialog.cancel();
		}
		alertDialog = null;
		alertDialog = new AlertDialog.Builder(SearchActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				})
				.setNegativeButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePreference();// 删除搜索记录
					}
				}).create();
		alertDialog.show();
	}

	// 刷新历史记录
	private void refreshHistory(ArrayList<String> arrList) {
		// Copies the list into a new array and builds a fresh adapter over it that binds each
		// row's item_name view.
		historyArray = new String[arrList.size()];

		int arrList_length = arrList.size();

		for (int i = 0; i < arrList_length; i++) {
			historyArray[i] = arrList.get(i);
		}

		historyAdapter = new ArrayAdapter<String>(this,
				R.layout.list_search_history_item, R.id.item_name, historyArray);
		historyAdapter.notifyDataSetChanged();
	}

	public void deletePreference() {
		// Hides the list, replaces the in-memory history with an empty list and removes the stored
		// key; commit writes synchronously before returning.
		historyListView.setVisibility(View.GONE);
		historyList = new ArrayList<String>();
		refreshHistory(historyList);
		prefsEditor.remove("search_history_list");
		prefsEditor.commit();
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.searchText:
			keyword = searchText.getText().toString();
			StatService.onEvent(SearchActivity.this, "count_of_searchText", "搜索框点击次数", 1);
			break;
		case R.id.to_search:
			to_search();
			break;
		case R.id.have_a_change:
			// Advances the current type's page counter and refills the cloud, so each press shows
			// the next eight words and wraps to the first page after the last.
			switch (searchType) {
			case 0:
				allPageIndex++;
				keywordsFlow.rubKeywords();
				feedAllKeywords(keywordsFlow, hotAll);
				keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
				break;
			case 1:
				animPage++;
				keywordsFlow.rubKeywords();
				feedAnimKeywords(keywordsFlow, hotAnim);
				keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
				break;
			case 2:
				cartoonPage++;
				keywordsFlow.rubKeywords();
				feedCartoonKeywords(keywordsFlow, hotCartoon);
				keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
				break;
			default:
				break;
			}
			break;
		case R.id.change_serie:
			// There is nothing to rotate until a recommendation task has set both.
			if (recommendList == null || recAdapter == null) {
				break;
			}
			// Steps to the next full group of three and wraps to 0 when that group would pass the
			// end. With 7 items, index 1 shows items 3 to 5; index 2 fails the test because 9 > 7
			// and resets to 0. The Math.min bound keeps subList in range when fewer than three
			// items exist.
			changeSerieIndex++;
			if ((changeSerieIndex + 1) * 3 > recommendList.size()) {
				changeSerieIndex = 0;
			}
			recAdapter.setData(recommendList.subList(changeSerieIndex * 3,
					Math.min((changeSerieIndex + 1) * 3, recommendList.size())));
			break;
		case R.id.search_clear:
			// Clearing the text also fires afterTextChanged, which hides clearButton.
			searchText.setText("");
			historyListView.setVisibility(View.GONE);
			break;
		}
	}

	public void to_search() {
		// Resets state for a new query. A null resultItems makes resultHandler treat the next
		// reply as page one, and a null recAdapter makes a recommendation task build a new grid
		// adapter for the current searchType. The keyword is logged before the empty check, so an
		// empty query is counted too.
		recAdapter = null;
		resultList.setHasMore(true);
		resultItems = null;
		currentPage = 1;
		changeSerieIndex = 0;
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(),
				0);// 去掉键盘
		historyListView.setVisibility(View.GONE);
		searchArea.setVisibility(View.GONE);
		noResultLayout.setVisibility(View.GONE);
		keyword = searchText.getText().toString();
		StatService.onEvent(SearchActivity.this, "insert_words", keyword, 1);
		if (!keyword.equals("")) {
			titleText.setText(keyword);
			if (NetworkUtil.dataConnected(SearchActivity.this)) {
				loadingDialog.show();
				new VideoSearchTask(this, resultHandler, keyword, currentPage, searchType)
						.execute();// 开启搜索
			} else {
				ToastUtil.makeText(this,
						getResources().getString(R.string.no_network),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			ToastUtil.makeText(this, "请输入你要搜索的词", Toast.LENGTH_SHORT).show();
		}
	}

	private void showResults() {
		// With no results, it swaps to the no-result layout and loads recommendations: comics for
		// searchType 2, videos for any other type. Otherwise it builds a new adapter over
		// resultItems and passes along the from_chat flag.
		keywordsFlow.setVisibility(View.GONE);
		if (resultItems.size() == 0) {
			searchArea.setVisibility(View.GONE);
			noResultLayout.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
			if (searchType == 2) {
				new CartoonRecommendTask().execute();
			} else {
				new VideoRecommendTask().execute();
			}
		} else {
			resultAdapter = new SearchResultAdapter(resultItems, this, this.getIntent()
					.getBooleanExtra("from_chat", false));
			resultList.setAdapter(resultAdapter);
		}
	}

	private GestureDetector gestureDetector;
	/**
	 * Only onDown and onScroll act, and every callback returns false. onDown moves the current
	 * type's counter forward once per touch, before any onScroll of that gesture. onScroll can
	 * fire many times during one drag.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// A finger moving up (start Y greater than current Y) uses ANIMATION_OUT, and any other
			// drag uses ANIMATION_IN. Both branches refill the cloud from the page chosen in
			// onDown.
			if (e1.getY() > e2.getY()) {
				keywordsFlow.rubKeywords();
				switch (searchType) {
				case 0:
					feedAllKeywords(keywordsFlow, hotAll);
					break;
				case 1:
					feedAnimKeywords(keywordsFlow, hotAnim);
					break;
				case 2:
					feedCartoonKeywords(keywordsFlow, hotCartoon);
					break;
				}
				keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
			} else {
				keywordsFlow.rubKeywords();
				switch (searchType) {
				case 0:
					feedAllKeywords(keywordsFlow, hotAll);
					break;
				case 1:
					feedAnimKeywords(keywordsFlow, hotAnim);
					break;
				case 2:
					feedCartoonKeywords(keywordsFlow, hotCartoon);
					break;
				}
				keywordsFlow.go2Show(KeywordsFlow.ANIMATION_IN);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Runs on every touch of the cloud, including plain taps, so the page advances even
			// when no drag follows.
			switch (searchType) {
			case 0:
				allPageIndex++;
				break;
			case 1:
				animPage++;
				break;
			case 2:
				cartoonPage++;
				break;
			}
			return false;
		}
	};

	/**
	 * Fills the cloud from the given list at allPageIndex, which is 1 on the first call, and
	 * animates it in.
	 */
	public void initKeyWordsArea(List<String> list) {
		feedAllKeywords(keywordsFlow, list);
		keywordsFlow.go2Show(KeywordsFlow.ANIMATION_OUT);
	}

	/**
	 * Feeds one page of arr into the cloud. The counter is taken modulo the page count, and a
	 * remainder of 0 stands for the last page, so with 3 pages, counters 1, 2, 3 and 4 map to
	 * pages 1, 2, 3 and 1. Full pages take pageSize items starting at (page - 1) * pageSize. The
	 * last page runs to the end of arr, so with 20 words, page 3 takes items 16 to 19. arr has to
	 * be the list the page count was computed from.
	 */
	private void feedAnimKeywords(KeywordsFlow keywordsFlow, List<String> arr) {
		// A count of 0 means no hot words have arrived; returning here also keeps the modulo below
		// from dividing by zero.
		if (animPageCount == 0) {
			return;
		}
		int temp = animPage % animPageCount;
		if (temp == 0) {
			temp = animPageCount;
		}
		if (temp < animPageCount) {
			for (int i = (temp - 1) * pageSize; i < pageSize * temp; i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		} else {
			for (int i = (temp - 1) * pageSize; i < arr.size(); i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		}
	}

	/**
	 * Same paging as feedAnimKeywords, driven by cartoonPage and cartoonPageCount.
	 */
	private void feedCartoonKeywords(KeywordsFlow keywordsFlow, List<String> arr) {
		if (cartoonPageCount == 0) {
			return;
		}
		int temp = cartoonPage % cartoonPageCount;
		if (temp == 0) {
			temp = cartoonPageCount;
		}
		if (temp < cartoonPageCount) {
			for (int i = (temp - 1) * pageSize; i < pageSize * temp; i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		} else {
			for (int i = (temp - 1) * pageSize; i < arr.size(); i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		}
	}

	/**
	 * Same paging as feedAnimKeywords, driven by allPageIndex and allPageCount.
	 */
	private void feedAllKeywords(KeywordsFlow keywordsFlow, List<String> arr) {
		if (allPageCount == 0) {
			return;
		}
		int temp = allPageIndex % allPageCount;
		if (temp == 0) {
			temp = allPageCount;
		}
		if (temp < allPageCount) {
			for (int i = (temp - 1) * pageSize; i < pageSize * temp; i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		} else {
			for (int i = (temp - 1) * pageSize; i < arr.size(); i++) {
				keywordsFlow.feedKeyword(arr.get(i));
			}
		}
	}

	/**
	 * Loads the video recommendation JSON in doInBackground and parses it in onPostExecute, which
	 * runs on the UI thread and so may touch recGrid.
	 */
	class VideoRecommendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			return loadJson(url);
		}

		@Override
		protected void onPostExecute(String str_json) {
			parseJson(str_json);
		}

		protected String loadJson(String... url) {
			// Tries MAIN_TOP_API_URL first and saves the reply to main_top.json in the offline
			// directory when both are available. If offline, or if the request gives null, it
			// reads the saved file instead. It returns null when neither source yields text, and
			// exceptions are only printed.
			String str_json = null;
			try {
				String dir_offline = FileUtil
						.getDefaultLocalDir("/DongMan/offlineData/");
				File file_local = null;
				if (dir_offline != null) {
					file_local = new File(dir_offline + "main_top.json");
				}
				if (NetworkUtil.dataConnected(SearchActivity.this)) {
					str_json = NetworkUtil.getHttpString(AppConstants2.MAIN_TOP_API_URL, null,
							50000);
					if (str_json != null && file_local != null) {
						FileUtil.saveStringToLocal(str_json, file_local);
					}
				}
				if (str_json == null && file_local != null
						&& file_local.exists()) {
					str_json = FileUtil.getLocalString(file_local);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str_json;
		}

		protected void parseJson(String str_json) {
			// Expects rec to be an array of arrays and flattens every item, in order, into a new
			// recommendList. The adapter is created only when to_search has cleared it. The first
			// group of three matches the changeSerieIndex of 0 that to_search set. A missing
			// required key throws into the catch before the grid is updated.
			if (str_json != null) {
				try {
					JSONArray recs = new JSONObject(str_json)
							.getJSONArray("rec");
					recommendList = new ArrayList<Cartoon>();
					for (int i = 0; i < recs.length(); i++) {
						JSONArray rec = recs.getJSONArray(i);
						for (int j = 0; j < rec.length(); j++) {
							JSONObject rec_item = rec.getJSONObject(j);
							Cartoon series = new Cartoon();
							series.setVideo_id(rec_item.getString("video_id"));
							series.setName(rec_item.getString("name"));
							series.setScore(rec_item.getString("score"));
							series.setCover(rec_item.getString("cover"));
							series.setCur_num(rec_item.getInt("cur_num"));
							// is_over arrives as a string; only "1" counts as finished.
							series.setOver("1".equals(rec_item
									.getString("is_over")));
							series.setScore(rec_item.getString("score"));
							series.setIntro(rec_item.optString("intro"));
							series.setTotal_num(rec_item.getInt("total_num"));
							recommendList.add(series);
						}
					}
					if (recAdapter == null) {
						recAdapter = new SeriesGridAdapter(
								SearchActivity.this, searchType,
								DisplayUtil.getScreenWidth(SearchActivity.this));
					}
					// Shows the first group of three, or all when fewer.
					recAdapter.setData(recommendList.subList(0, Math.min(3, recommendList.size())));
					recGrid.setAdapter(recAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the same network-then-cache loading as VideoRecommendTask, from BOOK_RECOMMEND_API_URL
	 * cached as book_recomend.json, but the reply is a flat list array of comic entries.
	 */
	class CartoonRecommendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			return loadJson(url);
		}

		@Override
		protected void onPostExecute(String str_json) {
			parseJson(str_json);
		}

		protected String loadJson(String... url) {
			String str_json = null;
			try {
				String dir_offline = FileUtil
						.getDefaultLocalDir("/DongMan/offlineData/");
				File file_local = null;
				if (dir_offline != null) {
					file_local = new File(dir_offline + "book_recomend.json");
				}
				if (NetworkUtil.dataConnected(SearchActivity.this)) {
					str_json = NetworkUtil.getHttpString(AppConstants2.BOOK_RECOMMEND_API_URL, null,
							10000);
					if (str_json != null && file_local != null) {
						FileUtil.saveStringToLocal(str_json, file_local);
					}
				}
				if (str_json == null && file_local != null
						&& file_local.exists()) {
					str_json = FileUtil.getLocalString(file_local);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str_json;
		}

		protected void parseJson(String str_json) {
			// Every field is read with getString, so one entry missing a key stops the parse in
			// the catch and the grid is not updated. An empty list shows a failure toast and also
			// leaves the grid as it was.
			if (str_json != null) {
				JSONArray array;
				try {
					array = new JSONObject(str_json).getJSONArray("list");
					recommendList = new ArrayList<Cartoon>();
					for (int i = 0; i < array.length(); i++) {
						Cartoon series = new Cartoon();
						JSONObject json_cartoon = array.getJSONObject(i);
						series.setCartoon_id(json_cartoon.getString("id"));
						series.setName(json_cartoon.getString("name"));
						series.setCover(json_cartoon.getString("pic"));
						series.setIntro(json_cartoon.getString("intro"));
						series.setLastup(json_cartoon.getString("lastup"));
						series.setTips_time(json_cartoon
								.getString("tips_time"));
						series.setTips_content(json_cartoon
								.getString("tips_content"));
						// Only is_new equal to "1" marks the entry as new.
						series.setTips_is_new("1".equals(json_cartoon
								.getString("is_new")));
						recommendList.add(series);
					}
					if (recommendList.size() == 0) {
						ToastUtil.makeText(SearchActivity.this,
								"数据获取失败", Toast.LENGTH_SHORT).show();
					} else {
						if (recAdapter == null) {
							recAdapter = new SeriesGridAdapter(
									SearchActivity.this, searchType,
									DisplayUtil
											.getScreenWidth(SearchActivity.this));
						}
						recAdapter.setData(recommendList.subList(0, Math.min(3, recommendList.size())));
						recGrid.setAdapter(recAdapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
