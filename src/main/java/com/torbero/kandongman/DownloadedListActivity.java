/*
 * Shows the cached videos or comic episodes of one series and lets the user open, add or delete
 * them. Series id, name and type come from the launching intent or saved state, and the adapter
 * reloads them on every onResume. A tap plays a video or opens a comic reader, or in edit mode
 * toggles that row's selection. Deletion goes through a confirm dialog, and leaving the screen
 * returns the size freed by the last deletion under "size_delete".
 */
package com.torbero.kandongman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.ComicPage;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.adapter.DownloadedAdapter2;

import java.util.List;

import unnamed.ToastUtil;
import unnamed.HistoryDao;

/**
 * 已缓存独立列表界面
 */
public class DownloadedListActivity extends BaseActivity {

	private ListView listView;
	private View backButton, addButton, bottomBar;
	private TextView editButton, titleText;
	private Button selectAllButton, deleteButton;

	private AlertDialog confirmDialog;

	private DownloadedAdapter2 adapter;

	private String seriesName,type,seriesId;
	/**
	 * Holds the size returned by the most recent deleteSelected; a second deletion replaces the
	 * value rather than adding to it.
	 */
	private long deletedSize = 0;

	/**
	 * 返回时带回已删除的缓存大小
	 */
	@Override
	public void onBackPressed() {
		// The result intent is set before super, which finishes the activity.
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloaded_list);

		listView = (ListView) findViewById(R.id.list_downloaded);
		backButton = findViewById(R.id.bt_back);
		editButton = (TextView) findViewById(R.id.bt_edit);
		titleText = (TextView) findViewById(R.id.txt_title);
		selectAllButton = (Button) findViewById(R.id.bt_selectAll);
		deleteButton = (Button) findViewById(R.id.bt_delete);
		bottomBar = findViewById(R.id.layout_bts);
		addButton = findViewById(R.id.layout_add);

		// After recreation the values come from onSaveInstanceState, not the intent.
		if(savedInstanceState==null){
			seriesId = getIntent().getStringExtra("seriesId");
			seriesName = getIntent().getStringExtra("seriesName");
			type = getIntent().getStringExtra("type");
		}else{
			seriesId = savedInstanceState.getString("seriesId");
			seriesName = savedInstanceState.getString("seriesName");
			type = savedInstanceState.getString("type");
		}

		titleText.setText(seriesName);

		
		// Empty until onResume calls setDownloadedData.
		adapter = new DownloadedAdapter2(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		
			// 点击条目的时候 缓存专辑的漫画和动漫 跳转的具体的方法不一样
			@Override
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// selectAt returns the row's new state, which the checkbox is set to so it matches
				// the adapter.
				if (adapter.isEditable()) {
					boolean selected = adapter.selectAt(position);
					((CheckBox) view.findViewById(R.id.checkbox))
							.setChecked(selected);
				} else {

					DownloadItem cache = adapter.getData().get(position);
					
					
					
					// Any item that is not a CachedVideo is treated as a BookEpisode.
					if(cache instanceof CachedVideo) {

					CachedVideo video = (CachedVideo) cache;
					Intent intent = new Intent();
					intent.putExtra("id", video.getId());
					intent.putExtra("vid", video.getVid());
					intent.putExtra("seriesId", video.getSeriesId());
					intent.putExtra("resource_type", 2);
					intent.putExtra("vname", video.getName());
					intent.putExtra("from", video.getVideo_from());
					// Passes the episode number taken from the name, or "1" when none is found.
					intent.putExtra("current_vid", getCurrentVid(video.getName()));
					intent.setClass(DownloadedListActivity.this,
							MediaPlayerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				
					}else{
						BookEpisode book=(BookEpisode)cache;
						Intent intent = new Intent();
						HistoryDao db_history=new HistoryDao(DownloadedListActivity.this);
						// The reader follows the orientation saved in reading history; with no
						// history the portrait reader opens.
						ComicPage history=db_history.getByBookId(book.getBook_id());
						// 漫画里面有横竖屏的切换 
						if(history!=null&&history.isScreen_landscape()){
							intent.setClass(DownloadedListActivity.this, ImageReaderActivity_landscape.class);
						}else{
							intent.setClass(DownloadedListActivity.this, ImageReaderActivity.class);
							
						}
						intent.putExtra("episode_id",book.getId());
						intent.putExtra("book_id", book.getBook_id());
						intent.putExtra("book_name", book.getBook_name());
						intent.putExtra("episode_name",book.getEpisode_name());
						startActivity(intent);
						
						
					}
				}
			}
		});

		listView.setAdapter(adapter);

		backButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		selectAllButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("seriesId", seriesId);
		outState.putString("seriesName", seriesName);
		outState.putString("type", type);
		super.onSaveInstanceState(outState);
	}


  //vname    当前集，取其中的vid
	public String getCurrentVid(String vname){
		// Returns the text between "第" and the next "集"; for example "第12集" gives "12". A name
		// without both characters, or a null name caught by the try, gives "1".
		String currentVid = "1";
		
		try {
			if (vname.contains("第") && vname.contains("集")) {
			
				currentVid = vname.split("第")[1].split("集")[0]; 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentVid;
	}
	

	private int getMaxId() {
		// Largest numeric item id, or 0 for an empty list; passed to the selection screen as
		// max_id.
		List<DownloadItem> list = adapter.getData();
		int max_id = 0;
		for (DownloadItem cache : list) {
			int id = Integer.parseInt(cache.getId());
			if (id > max_id) {
				max_id = id;
			}
		}
		return max_id;
	}

	@Override
	protected void onResume() {
		// Reloading on each resume picks up items added from the selection screen.
		if (adapter != null)
			adapter.setDownloadedData(seriesId, type);
		
		super.onResume();
	}

	private void toggleEditMode() {
		// The bottom bar shows only in edit mode and the add button only outside it.
		boolean editable = adapter.switchEditable();
		bottomBar.setVisibility(editable ? View.VISIBLE : View.GONE);
		addButton.setVisibility(!editable ? View.VISIBLE : View.GONE);
		editButton.setText(editable ? "取消" : "编辑");
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finishWithResult();
				break;
			case R.id.bt_edit:
				toggleEditMode();
				break;
			case R.id.layout_add:
				Intent intent = new Intent();
				intent.putExtra("id", seriesId);
				intent.putExtra("from", "download");

				// Ids shorter than 9 characters, such as "12345", open SelectDownloadActivity with
				// max_id; longer ids open SelectDownloadCartoonActivity.
				if (seriesId.length() < 9) {
					int maxId = getMaxId();
					intent.putExtra("max_id", maxId);
					intent.setClass(DownloadedListActivity.this,
							SelectDownloadActivity.class);
				} else {
					intent.setClass(DownloadedListActivity.this,
							SelectDownloadCartoonActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.bt_selectAll:
				// selectAll returns whether every row is now selected, and the label offers the
				// opposite action.
				boolean isAll = adapter.selectAll();
				selectAllButton.setText(isAll ? "全不选" : "全选");
				break;

			case R.id.bt_delete:
				int count_selected = adapter.getSelectedCount();
				// With nothing selected a toast is shown and no dialog opens.
				if (0 == count_selected) {
					ToastUtil
							.makeText(DownloadedListActivity.this,
									"请先选择要删除的记录。", Toast.LENGTH_SHORT)
							.show();
				} else {
					showConfirmDialog("确认:", "删除后将不可恢复，还确认要删除咩？");
				}
				break;
			}
		}
	};

	// 删除缓存的浏览列表
	private void showConfirmDialog(String title, String message) {
		// Any earlier dialog is cancelled so only one is shown.
		if (confirmDialog != null) {
			confirmDialog.cancel();
		}
		confirmDialog = null;
		confirmDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.cancel();
					}
				})
				.setNegativeButton("是的，删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.dismiss();

						// Posted, so the deletion runs after this click handler returns, which is
						// after toggleEditMode has switched edit mode off.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								deletedSize = adapter.deleteSelected();
							}
						});
						toggleEditMode();
					}
				}).create();

		confirmDialog.show();
	}

	@Override
	public void onPause() {
		
		super.onPause();
	}
	
	
	  // 返回并带回已删除的缓存大小
	private void finishWithResult() {
		// The caller reads the freed size from this intent; it is 0 if nothing was deleted.
		Intent intent = new Intent();
		intent.putExtra("size_delete", deletedSize);
		// The caller reads the deleted size from size_delete.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
