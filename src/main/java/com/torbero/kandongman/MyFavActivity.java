/*
 * Shows a favorites list of comics and videos sorted by the first letter of each name. The list is
 * either the current user's own favorites from the local store or another user's list passed in
 * the "list_fav" extra. For own favorites, reloadFavorites rebuilds the data on each onResume and
 * whenever a background sync reports back through syncHandler. It loads the store, flags entries
 * the application's recent list marks as updated, copies progress from the history DAOs, then
 * sorts. refreshView floats updated entries to the top and hands the list to the adapter, and an
 * edit mode lets the user select entries and delete them after a confirmation dialog.
 */
package com.torbero.kandongman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.chat.Utils.handle.CharacterParser;
import com.torbero.chat.Utils.handle.PinyinComparator;
import com.torbero.chat.Utils.handle.SideBar;
import com.torbero.entity.Cartoon;
import com.torbero.entity.ComicPage;
import com.torbero.entity.PlayHistory;
import com.torbero.kandongman.adapter.FavAdapter;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.HistoryDao;
import unnamed.FavoriteStore;
import unnamed.PlayHistoryDao;
import unnamed.SeriesSyncTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;

/**
 * 我的收藏
 * 
 */
public class MyFavActivity extends BaseActivity {

	private ListView favoriteListView;
	private LinearLayout tipLayout;
	private FavAdapter favoriteAdapter;
	private AlertDialog confirmDialog;

	private FavoriteStore favoriteDao;
	private HistoryDao bookHistoryDao;
	private PlayHistoryDao videoHistoryDao;

	private TextView editText, deleteText, titleText, selectAllText, tipText;
	private ImageView backButton;
	private LinearLayout bottomBar;

	private View bookLine, videoLine;

	private int currentTab;
	/**
	 * True when no list was passed in, meaning the screen shows, and may edit, the current user's
	 * own favorites.
	 */
	private boolean isOwnFavorites;

	private int colorSelected, colorUnselected;
	/**
	 * List received from the caller for another user's favorites; null for one's own. It is saved
	 * in onSaveInstanceState so recreation keeps the same mode.
	 */
	private ArrayList<Cartoon> passedFavorites;
	/**
	 * favorites holds the loaded entries; displayedSeries is the letter-sorted list that the
	 * adapter and item clicks index into.
	 */
	private ArrayList<Cartoon> favorites,displayedSeries;
	private CharacterParser characterParser;
	private SideBar sideBar;
	private PinyinComparator pinyinComparator;
	private TextView overlayText;
	/**
	 * 接收同步服务
	 */
	private Handler syncHandler = new Handler() {
		// Any message from the sync task triggers a full reload and redraw; the message content is
		// not read.
		public void handleMessage(Message msg) {
			reloadFavorites();
			refreshView();
		};
	};

	/**
	 * 重新加载收藏列表
	 */
	private void reloadFavorites() {
		// Order matters: update flags and history indices are set on the loaded objects before
		// they are sorted into displayedSeries.
		favorites = favoriteDao.list();
		markUpdatedSeries();
		attachHistoryIndex();
		buildSortedList();
	}

	/**
	 * 重新排序
	 */
	private void buildSortedList() {
		// A new list is built each time, holding the same Cartoon objects as favorites, so flags
		// set through either list are seen in both.
		displayedSeries = new ArrayList<Cartoon>();
		for(Cartoon s: favorites){
			displayedSeries.add(assignSortLetter(s));
		}
		Collections.sort(displayedSeries, pinyinComparator);
	}
	private Cartoon assignSortLetter(Cartoon s) {
		//汉字转换成拼音
		String pinyin = characterParser.getSelling(s.getName());
		// Example: a name whose pinyin begins with "o" gets "O", while a first character that is
		// not a Latin letter, such as a digit, gets "#". The letter is stored on the Cartoon for
		// the comparator and the side bar.
		String sortString = pinyin.substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			s.setSortLetters(sortString.toUpperCase());
		} else {
			s.setSortLetters("#");
		}
		return s;
	}
	/**
	 * 刷新页面列表显示
	 */
	private void refreshView() {
		//更新Tab显示状态
		currentTab = 0;
		videoLine.setVisibility(View.VISIBLE);
		bookLine.setVisibility(View.INVISIBLE);

		// An empty or missing list shows the tip worded for own or another user's favorites and
		// gives the adapter an empty list.
		if (displayedSeries == null
				|| displayedSeries.size() == 0) {
			tipText.setText(isOwnFavorites ? "您还没有收藏任何动画哦" : "Ta还没有收藏任何动画哦");
			tipLayout.setVisibility(View.VISIBLE);
			favoriteAdapter.setData(new ArrayList<Cartoon>());
		} else {
			tipLayout.setVisibility(View.GONE);
			//如有更新则置顶
			moveUpdatedToFront(displayedSeries);
			favoriteAdapter.setData(displayedSeries);
		}

		// Each refresh hides the delete bar, and the edit button shows only for one's own
		// non-empty favorites.
		bottomBar.setVisibility(View.GONE);		
		//显示编辑按钮
		if (isOwnFavorites && displayedSeries != null && displayedSeries.size() > 0) {
			editText.setVisibility(View.VISIBLE);
			editText.setText("编辑");
		} else {
			editText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Moves entries flagged as updated to the front by swapping, scanning from the end while t
	 * marks the first non-updated slot from the start; the scan stops once the two meet. Example
	 * with B and D updated: [A,B,C,D] becomes [D,B,C,A] by swapping D with A. At B, t passes D and
	 * B to reach 2, which is not below 1, so the loop ends. Letter order is not kept among swapped
	 * entries.
	 */
	private void moveUpdatedToFront(ArrayList<Cartoon> list) {
		int i = list.size() - 1;

		int t = 0;
		while(i > 0) {
			Cartoon s = list.get(i);
			if(s.isUpdated()) {
				while ((t < list.size()) && (list.get(t).isUpdated()))
					t++;
				if(i > t) { // swap list.get(t) with list.get(i)
					Cartoon tmp = list.get(t);
					list.set(t, list.get(i));
					list.set(i, tmp);
				}
				else break;
			}
			i--;
		}
	}

	private void resetTab() {
	}

	/**
	 * Only sets flags: a favorite is marked updated when any updated entry in the application's
	 * recent list has the same cartoon id or video id. Flags are cleared when the entry is opened.
	 */
	private void markUpdatedSeries() {
		if(DongManApplication.recentList != null) {
			for(Cartoon recent: DongManApplication.recentList) {
				if(!recent.isUpdated())
					continue;
				if(this.favorites == null)
					continue;
				for(Cartoon fav: this.favorites) {
					if((fav.getCartoon_id() != null && fav.getCartoon_id().equals(recent.getCartoon_id()))
							|| (fav.getVideo_id() != null && fav.getVideo_id().equals(recent.getVideo_id()))) {
						fav.setUpdated(true);
					}
				}
			}
		}
	}

	/**
	 * Entries with a cartoon id take their index from the book history; the rest are looked up by
	 * video id in the play history, where any exception is printed and that entry is left
	 * unchanged.
	 */
	private void attachHistoryIndex() {
		if (favorites == null)
			return;

		for (Cartoon item : favorites) {
			if (item.getCartoon_id() != null) {
				ComicPage history = this.bookHistoryDao.getByBookId(item.getCartoon_id());
				if (history != null) {
					item.setHistory_index(history.getHistory_index());
				}
			} else {
				try {
					PlayHistory history = this.videoHistoryDao.getBySeriesId(item.getVideo_id());
					if (history != null) {
						item.setHistory_index(history.getHistory_index());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);

		// init view
		colorSelected = getResources().getColor(R.color.tab_color_selected);
		colorUnselected = getResources().getColor(R.color.tab_color_unselected);

		tipText = (TextView) findViewById(R.id.txt_tip);
		tipLayout = (LinearLayout) findViewById(R.id.layout_tip);
		titleText = (TextView) findViewById(R.id.fav_title);

		videoLine = findViewById(R.id.line_video);
		bookLine = findViewById(R.id.line_book);

		favoriteDao = new FavoriteStore(this);
		videoHistoryDao = new PlayHistoryDao(this);
		bookHistoryDao = new HistoryDao(this);

		// 删除栏
		bottomBar = (LinearLayout) findViewById(R.id.show_bottom);

		// 收藏列表
		favoriteListView = (ListView) findViewById(R.id.fav_list);
		editText = (TextView) findViewById(R.id.bt_edit);
		editText.setOnClickListener(clickListener);

		backButton = (ImageView)findViewById(R.id.bt_back);
		backButton.setOnClickListener(clickListener);

		// 删除按钮
		deleteText = (TextView) findViewById(R.id.fav_delete);
		deleteText.setOnClickListener(clickListener);

		// 全选按钮
		selectAllText = (TextView) findViewById(R.id.fav_select_all);
		selectAllText.setOnClickListener(clickListener);

		// 恢复传递过来的数据
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			passedFavorites = (ArrayList<Cartoon>) intent
					.getSerializableExtra("list_fav");
		} else {
			passedFavorites = (ArrayList<Cartoon>) savedInstanceState
					.getSerializable("list_fav");
		}
		// No passed list means own favorites; an empty passed list still counts as another user's.
		isOwnFavorites = passedFavorites == null;

		// 初始化收藏列表
		favoriteAdapter = new FavAdapter(this);
		favoriteListView.setAdapter(favoriteAdapter);
		favoriteListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// In edit mode, a tap toggles the row's selection and mirrors it on the row's
				// checkbox instead of opening anything.
				if (favoriteAdapter.getEditable()) {
					boolean nowSelected = favoriteAdapter
							.selectAt(position);
					((CheckBox) view.findViewById(R.id.item_check))
							.setChecked(nowSelected);
				} else {

					if (NetworkUtil.dataConnected(MyFavActivity.this)) {

						Intent intent = new Intent();
							// The position indexes displayedSeries, the same list refreshView gave
							// the adapter; a cartoon id opens the comic detail screen, otherwise
							// the video id opens the video detail screen.
							Cartoon serie = displayedSeries.get(position);

							if (serie.getCartoon_id() != null) {
								intent.putExtra("cartoon_id", serie.getCartoon_id());
								intent.setClass(MyFavActivity.this,
										CartoonDetailActivity.class);
							} else {
								intent.putExtra("id", serie.getVideo_id());
								intent.setClass(MyFavActivity.this,
										VideoDetailActivity.class);
							}

							// update the local data if it has been updated
							if(serie.isUpdated()) {
								// update the database
								favoriteDao.updateOrInsert(serie);
								// remove from the recent update list
								for(Cartoon item: DongManApplication.recentList) {
									// Opening an updated entry saves it to the store and drops its
									// recent-list entry so it is not flagged again on the next
									// reload. The loop stops right after removing the first match,
									// since going on with a for-each over a standard collection
									// just changed can throw ConcurrentModificationException.
									if((item.getVideo_id() != null && item.getVideo_id().equals(serie.getVideo_id())) ||
											item.getCartoon_id() != null && item.getCartoon_id().equals(serie.getCartoon_id())) {
										DongManApplication.recentList.remove(item);
										break;
									}
								}
								// clear the update marks
								serie.setUpdated(false);
							}

						startActivity(intent);
						//百度统计收藏数据
						if(!isOwnFavorites){
							// Views of another user's favorites are reported to StatService with
							// the series name as the label.
							StatService.onEvent(MyFavActivity.this, "view_of_others_fav", serie.getName(), 1);
						}
					} else {
						ToastUtil.makeText(
								MyFavActivity.this,
								getResources().getString(
										R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		overlayText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(overlayText);

		// Own favorites sync with the server only when the application marks them changed, a
		// connection exists and a user is logged in; the task replies through syncHandler. Another
		// user's list is sorted directly and shown by refreshView in onResume.
		if (isOwnFavorites) {
			titleText.setText("我的收藏");
			editText.setVisibility(View.VISIBLE);
			// 自己的收藏. 进行一次同步
			if (DongManApplication.collectChanged
					&& NetworkUtil.dataConnected(this)
					&& DongManApplication.currentUser != null) {
				SeriesSyncTask sst = new SeriesSyncTask(this, syncHandler);
				sst.execute(DongManApplication.currentUser.getUid(),
						DongManApplication.currentUser.getAccesskey());
				Log.i("test", "同步收藏数据");
			}
		} else {
			editText.setVisibility(View.GONE);
			titleText.setText("Ta的收藏");
			favorites = passedFavorites;
			buildSortedList();
		}
		//设置侧边栏触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = favoriteAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					favoriteListView.setSelection(position);
				}

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("list_fav", passedFavorites);
	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				MyFavActivity.this.finish();
				break;
			case R.id.bt_edit:// 编辑按钮
			{
				// switchEditable returns the new mode. Entering edit mode resets the select-all
				// label and shows the delete bar; leaving it hides the bar.
				boolean editable = favoriteAdapter.switchEditable();

				editText.setText(editable ? "取消" : "编辑");
				if (editable) {
					selectAllText.setText("全选");
				}

				bottomBar.setVisibility(editable ? View.VISIBLE : View.GONE);
			}
			break;
			case R.id.fav_select_all: {// 全选按钮
				// The label offers the opposite of the new state.
				boolean allSelected = favoriteAdapter.switchAll();
				selectAllText.setText(allSelected ? "全不选" : "全选");
			}
			break;
			case R.id.fav_delete:
				// 删除按钮
				if (favoriteAdapter.getSelected().size() == 0) {
					ToastUtil.makeText(MyFavActivity.this, "请选择要删除的记录", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Deletion happens only from the dialog's button; this case then falls through to
				// default, which only breaks.
				showConfirmDialog("确认:", "确认删除？");
			default:
				break;
			}
		}
	};

	/**
	 * 删除选择的记录
	 */
	private void deleteSelected() {
		// Each selected entry is deleted from the store by its video id, or by its cartoon id when
		// it has no video id, and removed from displayedSeries; then the selection is cleared and
		// the edit button and delete bar reset.
		ArrayList<Cartoon> selectedItems = favoriteAdapter.getSelected();
		for (Cartoon selectItem : selectedItems) {
			String id = (selectItem.getVideo_id() == null ? selectItem
						.getCartoon_id()
						: selectItem.getVideo_id());
				favoriteDao.delete(id);
				displayedSeries.remove(selectItem);
		}
		favoriteAdapter.clearSelected();
		editText.setText("编辑");
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * 显示对话框
	 * 
	 * @param title
	 * @param contentText
	 */
	private void showConfirmDialog(String title, String contentText) {
		// Any earlier dialog is cancelled first so only one confirmation is up at a time. The
		// positive button, labelled cancel, closes it; the negative button, labelled delete, runs
		// deleteSelected.
		if (confirmDialog != null) {
			confirmDialog.cancel();
		}
		confirmDialog = null;
		confirmDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(contentText)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.cancel();
					}
				})
				.setNegativeButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSelected();
					}
				}).create();
		confirmDialog.show();
	}

	@Override
	protected void onResume() {
		// Own favorites are reloaded from the store on each resume so changes made on detail
		// screens show up; another user's list is shown as passed.
		super.onResume();
		if(isOwnFavorites) {
			this.reloadFavorites();
		}
		if (currentTab == 0) {
			this.refreshView();
		} else {
			this.resetTab();
		}
	}
}
