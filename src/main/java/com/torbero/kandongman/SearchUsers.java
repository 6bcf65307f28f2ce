/*
 * A user search screen. It shows tag labels in a swipeable grid of nine per page with dot
 * indicators, and recommended users four at a time with a button that rotates through them. It
 * also runs a keyword search whose results load page by page into a list. onCreate shows a loading
 * dialog, wires all listeners in initView, then starts InitTask. InitTask hands a map of labels
 * and users to mapHandler, which builds both the label pager and the recommendation row. Searches
 * run through SearchUsersTask, which reports each page to searchHandler. The cursor fields lastId
 * and haveNext carry state from one page request to the next.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.User2;
import com.torbero.entity.Label;
import com.torbero.entity.UserPage;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.InitTask;
import com.torbero.kandongman.adapter.LabelGridAdapter;
import com.torbero.kandongman.adapter.SearchUserAdapter;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import unnamed.SearchUsersTask;

public class SearchUsers extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * One slot per label page; null until the page is built, then cached so it is reused.
	 */
	private List<View> labelPages;
	private ViewPager labelPager;
	private ImageView[] dots;
	private ViewGroup dotContainer;
	private int labelPageCount = 0;
	private List<User2> userResults;
	private SearchUsersTask searchUsersTask;
	/**
	 * Paging cursor sent with each search request; reset to "" for a new query and replaced by
	 * each response's last id.
	 */
	private String lastId = "";
	private Map<String, List> resultMap;
	private List<Label> labels;
	private List<User2> users;
	private EditText searchInput;
	private TextView searchButton;
	private DropDownListView userList;
	private SearchUserAdapter userAdapter;
	private LoadingDialog loadingDialog;
	private LinearLayout emptyView;
	private InitTask initTask;
	/**
	 * Set only from the search box; the bottom listener reuses it so later pages belong to the
	 * same query.
	 */
	private String keyword = "";
	/**
	 * Number of recommended users loaded by InitTask, used as the bound for the rotation in the
	 * change button.
	 */
	private int userCount=0;
	/**
	 * Index of the first recommended user in the next batch the change button shows.
	 */
	private int userOffset=0;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_users);
		imageLoader = ImageLoader.getInstance();
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		// Stays up until initUsers finishes the recommendation row.
		loadingDialog.show();
		initView();
		initData();
	}

	public void initView() {
		userResults = new ArrayList<User2>();
		labelPages = new ArrayList<View>();
		dotContainer = (ViewGroup) findViewById(R.id.group_dots);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchInput = (EditText) findViewById(R.id.et_search_input);
		searchButton = (TextView) findViewById(R.id.tv_search);

		labelPager = (ViewPager) findViewById(R.id.label_pager_anim);
		userList = (DropDownListView) findViewById(R.id.list_search_user);
		emptyView = (LinearLayout) findViewById(R.id.linear_search_page);
		changeButton = (TextView) findViewById(R.id.tv_change);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyword = searchInput.getText().toString().trim();
				getRearchResult();
			}
		});
		// Pauses image loading while the list is dragged or flung, and resumes it when scrolling
		// stops.
		userList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					imageLoader.resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.pause();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		userAdapter = new SearchUserAdapter(this);
		userList.setAdapter(userAdapter);
		// Fires when the list reaches its bottom and requests the next page with the saved keyword
		// and lastId.
		userList.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.dataConnected(SearchUsers.this)) {
					// A zero haveNext from the last response means the server has no more pages,
					// so the footer is told to stop.
					if (haveNext == 0) {
						userList.setHasMore(false);
						userList.onBottomComplete();
					} else {
						// Cancels any running search task before a new one starts.
						if (searchUsersTask != null) {
							searchUsersTask.cancel(true);
						}
						searchUsersTask = new SearchUsersTask(SearchUsers.this, searchHandler, keyword, lastId);
						searchUsersTask.execute(new String[0]);
					}
				} else {
					userList.set_no_net_text();
					userList.onBottomComplete();
				}
			}
		});
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Positions map straight into userResults, the same list given to the adapter.
				intent.putExtra("uid", userResults.get(position).getUid());
				intent.setClass(SearchUsers.this,OtherPage.class);
				SearchUsers.this.startActivity(intent);

			}
		});
	}

	public void initData() {
		initTask = new InitTask(this, mapHandler);
		initTask.execute(new String[0]);

	}
	@SuppressLint("HandlerLeak")
	private Handler mapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The map is expected to have "list_label" and "list_users" entries; a null or empty
			// map leaves the label pager and recommendation row unbuilt.
			resultMap = (Map<String, List>) msg.obj;
			if (resultMap != null && !resultMap.isEmpty()) {
				labels = (List<Label>) resultMap.get("list_label");
				initLabel(labels);
				users = (List<User2>) resultMap.get("list_users");
				userCount = users.size();
				initUsers(users);
			}
		}
	};

	public void initLabel(List<Label> label_list) {
		if (label_list != null && label_list.size() > 0) {
			// Rounds up to pages of nine: 20 labels give (20 - 1) / 9 + 1 = 3 pages.
			labelPageCount = (label_list.size() - 1) / 9 + 1;
			for (int cur_page_anim = 0; cur_page_anim < labelPageCount; cur_page_anim++) {
				labelPages.add(null);
			}
			// Only the first page is built now; the rest are built on demand by
			// LabelPagerAdapter.instantiateItem.
			View page_anim_1 = createLabelPage(0, label_list);
			labelPages.set(0, page_anim_1);
			labelPager.setAdapter(new LabelPagerAdapter(label_list, labelPages));
			labelPager.setOnPageChangeListener(this);
			labelPager.setCurrentItem(0);

			dots = new ImageView[labelPageCount];
			// Each dot is 10 by 10 pixels with 10-pixel side margins; the first is drawn selected
			// to match setCurrentItem(0).
			LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(10, 10);
			parmas.leftMargin = 10;
			parmas.rightMargin = 10;
			for (int i = 0; i < dots.length; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(parmas);
				dots[i] = imageView;
				if (i == 0) {
					dots[i].setBackgroundResource(R.drawable.dot);
				} else {
					dots[i].setBackgroundResource(R.drawable.dot_normal);
				}
				dotContainer.addView(imageView);
			}
		}
	}
	private TextView changeButton;
	/**
	 * Fills the row with users 0 to 3 of the list and sets userOffset to 4, the start of the next
	 * batch.
	 */
	public void initUsers(final List<User2> recUser_list) {
		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup layout_user_fouse = (ViewGroup) findViewById(R.id.linear_taste);
		layout_user_fouse.removeAllViews();
		for (int i = 0; i < 4; i++) {
			final View item = inflater.inflate(R.layout.item_user, null);
			ImageView img = (ImageView) item.findViewById(R.id.item_img);
			ImageView gender = (ImageView) item.findViewById(R.id.item_gender);
			gender.setVisibility(View.VISIBLE);
			if (recUser_list.get(i).getSex()==1) {
				gender.setImageResource(R.drawable.user_man);
			} else {
				gender.setImageResource(R.drawable.user_woman);
			}
			ImageLoader.getInstance().displayImage(recUser_list.get(i).getImage(),img);
			item.setTag(recUser_list.get(i));
			item.setOnClickListener(userClickListener);
			RelativeLayout.LayoutParams params=new  RelativeLayout.LayoutParams(DisplayUtil.dip2px(this,80),DisplayUtil.dip2px(this,80));
			params.setMargins(DisplayUtil.dip2px(this,10),0,DisplayUtil.dip2px(this,10) ,10);
			item.setLayoutParams(params);
			layout_user_fouse.addView(item);
		}
		loadingDialog.dismiss();
		userOffset = 4;
		// Each click shows the next batch of up to four and wraps back to index 4 once a full
		// batch no longer fits. With 12 users, clicks show 4 to 7, then 8 to 11, then 4 to 7
		// again.
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((userOffset+4)>userCount){
					userOffset = 4;
				}
				changeData(recUser_list, inflater, layout_user_fouse, userOffset%userCount, Math.min(userOffset+4, userCount));
			}
		});
	}
	/**
	 * Shows users from index x up to, but not including, y. It reads gender from the users field
	 * and image and tag from recUser_list2, which initUsers passes as the same list.
	 */
	public void changeData(List<User2> recUser_list2,LayoutInflater inflater,ViewGroup layout_user_fouse, int x,int y) {
		layout_user_fouse.removeAllViews();
		
			for (int i = x; i < y; i++) {
				final View item = inflater.inflate(R.layout.item_user, null);
				ImageView img = (ImageView) item.findViewById(R.id.item_img);
				ImageView gender = (ImageView) item.findViewById(R.id.item_gender);
				gender.setVisibility(View.VISIBLE);
				if (users.get(i).getSex()==1) {
					gender.setImageResource(R.drawable.user_man);
				} else {
					gender.setImageResource(R.drawable.user_woman);
				}
				ImageLoader.getInstance().displayImage(recUser_list2.get(i).getImage(),img);
				item.setTag(recUser_list2.get(i));
				item.setOnClickListener(userClickListener);
				RelativeLayout.LayoutParams params=new  RelativeLayout.LayoutParams(DisplayUtil.dip2px(this,80),DisplayUtil.dip2px(this,80));
				params.setMargins(DisplayUtil.dip2px(this,10),0,DisplayUtil.dip2px(this,10) ,10);
				item.setLayoutParams(params);
				layout_user_fouse.addView(item);
			}
		// Saves y as the start of the next batch.
		if(y<=userCount){
			userOffset = y;
		}
	}
	/*
	 * 点击用户，打开其主页
	 */
	View.OnClickListener userClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User2 user = (User2) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("uid", user.getUid());
			intent.setClass(SearchUsers.this,OtherPage.class);
			SearchUsers.this.startActivity(intent);
		}
	};
	/**
	 * Server flag from the last search page; 0 stops further page loads.
	 */
	private int haveNext;

	private UserPage userPage;

	/**
	 * Starts a new search. It clears earlier results, resets the cursor and re-enables the list
	 * footer so the first page replaces, not extends, the old list.
	 */
	public void getRearchResult() {
		// An empty or blank-only keyword (already trimmed) only shows a prompt.
		if (!"".equals(keyword)) {
			userList.setHasMore(true);
			userResults.clear();
			lastId = "";

			loadingDialog.show();
			if (searchUsersTask != null) {
				searchUsersTask.cancel(true);
			}
			searchUsersTask = new SearchUsersTask(this, searchHandler, keyword, lastId);
			searchUsersTask.execute(new String[0]);
			
		} else {
			Toast.makeText(this, "请输入用户昵称", Toast.LENGTH_SHORT).show();
		}

	}
	/*
	 * hander处理返回的结果
	 */
	@SuppressLint("HandlerLeak")
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();
			userPage = (UserPage) msg.obj;
			// Any page with no users, including a later one, shows the empty view and hides the
			// list.
			if (userPage.getList_user().size() == 0) { // 没结果
				Toast.makeText(SearchUsers.this, "没有搜索结果哦", Toast.LENGTH_LONG).show();
				emptyView.setVisibility(View.VISIBLE);
				userList.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				userList.setVisibility(View.VISIBLE);
				lastId = userPage.getLast_id();
				haveNext = userPage.getHave_next();
				
				// The first page's list becomes the results list itself; later pages are appended
				// to it.
				if (userResults.size() == 0) {
					userResults = userPage.getList_user();
				} else {
					userResults.addAll(userPage.getList_user());
				}
				userAdapter.setData(userResults);
				userList.smoothScrollBy(50, 50);
				userList.onBottomComplete();
			}
			
		};
	};

	private View createLabelPage(int current_page, List<Label> list) {
		View view = LayoutInflater.from(this).inflate(R.layout.label_grid, null);
		GridView grid = (GridView) view.findViewById(R.id.gridView1);
		// Fully transparent, so no highlight is drawn on pressed cells.
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final LabelGridAdapter label_adapter = new LabelGridAdapter(this);
		grid.setAdapter(label_adapter);
		// The last page takes whatever remains: page 2 of 20 labels gets items 18 to 19, while
		// earlier pages get exactly nine.
		int total_page = (list.size() - 1) / 9 + 1;
		if (current_page < (total_page - 1)) {
			label_adapter.setData(list.subList(current_page * 9, (current_page + 1) * 9));
		} else {
			label_adapter.setData(list.subList(current_page * 9, list.size()));
		}

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Reads the label from the adapter's own data, so the position is relative to this
				// page's slice.
				intent.putExtra("label_name", label_adapter.getData().get(position).getName());
				intent.setClass(SearchUsers.this, LabelAttentionActivity.class);
				SearchUsers.this.startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dot index within range of the page count.
		selectDot(position % labelPageCount);
	}

	/**
	 * Serves the cached label pages to the ViewPager, building a page with createLabelPage the
	 * first time it is requested.
	 */
	public class LabelPagerAdapter extends PagerAdapter {

		public List<View> pages;
		public List<Label> labels;

		public LabelPagerAdapter(List<Label> list, List<View> listView) {
			labels = list;
			pages = listView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The modulo keeps the index within the list size; the page built next is stored back
			// at that slot.
			View view = pages.get(position % pages.size());
			if (view == null) {
				view = createLabelPage(position, labels);
				pages.set(position, view);
			}
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position % pages.size()));
		}
	}

	/**
	 * Marks only the dot at selectItems as selected and resets the rest, so leaving a page clears
	 * its dot.
	 */
	private void selectDot(int selectItems) {

		for (int i = 0; i < dots.length; i++) {
			if (i == selectItems) {
				dots[i].setBackgroundResource(R.drawable.dot);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

}
