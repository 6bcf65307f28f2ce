/*
 * Merges video play history and comic reading history from two DAOs into one list. It splits the
 * list by the calendar day of each item's play time into today, yesterday and earlier, and shows
 * each non-empty group as its own titled list section. The edit, select-all and delete buttons
 * drive edit and selection state that all section adapters toggle together; deleting removes
 * records from the DAOs and from the adapters' data. In normal mode, tapping an item opens a
 * player, a web page or a comic reader depending on the item's type; when offline, a comic opens
 * only if its episode is in the download store with status 2. loadHistory runs on every resume,
 * and again whenever the sync task started in onCreate posts to the handler.
 */
package com.torbero.kandongman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.TimedItem;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.ComicPage;
import com.torbero.entity.BookEpisode;
import com.torbero.kandongman.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.HistoryDao;
import unnamed.PlayHistoryDao;
import unnamed.HistorySyncTask;

public class MyHistoryActivity extends BaseActivity{
    private PlayHistoryDao videoHistory;
    private HistoryDao comicHistory;
    private ArrayList<TimedItem> todayList;
    private ArrayList<TimedItem> yesterdayList;
    private ArrayList<TimedItem> earlierList;
    private ViewGroup listLayout;
    private ImageView backButton;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView editButton;
    private LinearLayout bottomBar;
    private RelativeLayout tipLayout;
    private AlertDialog dialog;

    /**
     * Any message posted here reloads the list; onCreate hands this handler to HistorySyncTask so
     * that the task can trigger the reload.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            loadHistory();
        }
    };
    /**
     * Titles for section indexes 0, 1 and 2 as used by addSection, so each index here must match
     * the same slot in adapters.
     */
    private String[] dayLabels = new String[] { "今天", "昨天", "两天前" };
    /**
     * One adapter slot per day section; a slot stays null when its section had no items, which is
     * why every loop over this array checks for null.
     */
    private HistoryAdapter[] adapters = new HistoryAdapter[3];

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;

                case R.id.bt_edit:// 切换编辑状态
                    // Each adapter flips its own edit flag, and the label and bottom bar follow
                    // the value returned by the last non-null adapter in slot order, so the
                    // sections stay in step only because they are always toggled together.
                    boolean editable = false;
                    for (HistoryAdapter adapter : adapters) {
                        if (adapter != null) {
                            editable = adapter.switchEditable();
                        }
                    }
                    editButton.setText(editable ? "取消" : "编辑");
                    if(editable){
                        // Entering edit mode resets the select-all label, since no item is
                        // selected yet.
                        selectAllButton.setText("全选");
                    }
                    bottomBar.setVisibility(editable ? View.VISIBLE : View.GONE);
                    break;

                case R.id.bt_select_all:
                    // Follows the same pattern as edit: the label shows the new all-selected state
                    // of the last non-null adapter.
                    boolean selectAll = false;
                    for (HistoryAdapter adapter : adapters) {
                        if (adapter != null) {
                            selectAll = adapter.switchAll();
                        }
                    }
                    selectAllButton.setText(selectAll ? "全不选" : "全选");
                    break;

                case R.id.bt_delete:// 显示删除提示框
                    // Counts selections across all sections; with zero selected the user gets a
                    // toast instead of the dialog, so deleteSelected is reached only with at least
                    // one item selected.
                    int count = 0;
                    for (HistoryAdapter adapter : adapters) {
                        if (adapter != null) {
                            count += adapter.getSelected().size();
                        }
                    }
                    if (count == 0) {
                        ToastUtil.makeText(MyHistoryActivity.this, "请选择要删除的记录", Toast.LENGTH_SHORT).show();
                    } else {
                        showConfirmDialog("确认:", "确认删除？");
                    }
                    break;

                default:
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        videoHistory = new PlayHistoryDao(this);
        comicHistory = new HistoryDao(this);
        bottomBar = (LinearLayout) findViewById(R.id.show_bottom);
        backButton = (ImageView) findViewById(R.id.bt_back);
        listLayout = (ViewGroup) findViewById(R.id.layout_list_history);

        // 编辑按钮事件
        editButton = (TextView) findViewById(R.id.bt_edit);
        editButton.setOnClickListener(clickListener);

        // 返回按钮事件
        backButton = (ImageView) findViewById(R.id.bt_back);
        backButton.setOnClickListener(clickListener);

        // 删除按钮事件
        deleteButton = (TextView) findViewById(R.id.bt_delete);
        deleteButton.setOnClickListener(clickListener);

        // 全选按钮事件
        selectAllButton = (TextView) findViewById(R.id.bt_select_all);
        selectAllButton.setOnClickListener(clickListener);

        tipLayout = (RelativeLayout) findViewById(R.id.txt_tip);

        // Syncs with the server only when history is flagged as changed, a data connection exists
        // and a user is logged in; the uid and access key are passed as the task's parameters.
        if(DongManApplication.historyChanged && NetworkUtil.dataConnected(this) && DongManApplication.currentUser != null){
            new HistorySyncTask(this,handler).execute(DongManApplication.currentUser.getUid(),DongManApplication.currentUser.getAccesskey());
            Log.i("test","同步历史记录");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        Log.i("test","MyHistoryActivity onResume");
        super.onResume();
        // Reloading on every resume shows records that were added or changed while other
        // activities were in front.
        loadHistory();
    }

    private void showEmptyState() {
        editButton.setVisibility(View.INVISIBLE);
        tipLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the whole screen. With no records, it shows the empty view and refreshes any
     * existing adapters. Otherwise it discards the old section views and adapters, buckets the
     * records by day and adds up to three sections. Because fresh adapters replace the old ones
     * and the bottom bar is hidden, edit mode is left after a reload.
     */
    private void loadHistory() {
        // Video records come first and comic records are appended after them; the order inside
        // each section comes from the sort in addSection, not from this merge.
        ArrayList<TimedItem> list_history = videoHistory.list();
        list_history.addAll(comicHistory.list());
        if (list_history.size() == 0) {
            showEmptyState();
            editButton.setVisibility(View.INVISIBLE);
            for (HistoryAdapter adapter : adapters) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            tipLayout.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);

            listLayout.removeAllViews();
            // Replacing the array drops the adapters of sections that are now empty, so the null
            // checks elsewhere skip them.
            adapters = new HistoryAdapter[3];

            todayList = new ArrayList<TimedItem>();
            yesterdayList = new ArrayList<TimedItem>();
            earlierList = new ArrayList<TimedItem>();

            Calendar calendar = Calendar.getInstance();
            int current_year = calendar.get(Calendar.YEAR);
            int current_month = calendar.get(Calendar.MONTH);
            int current_date = calendar.get(Calendar.DATE);
            // Yesterday is computed with Calendar.add so month and year boundaries are handled; on
            // 1 March it gives the last day of February.
            Calendar yesterday = Calendar.getInstance(); yesterday.add(Calendar.DATE, -1);

            // Each play time is converted to year, month and day in the default time zone and
            // compared field by field. For example, an item played at 23:50 the day before lands
            // in yesterdayList, and one from three days ago lands in earlierList. Reusing calendar
            // here is fine because the current date fields were read out before the loop.
            for (TimedItem history : list_history) {
                long playTime = history.getPlaytime();
                calendar.setTimeInMillis(playTime);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int date = calendar.get(Calendar.DATE);
                if (year == current_year && month == current_month && date == current_date) {// 今天
                    todayList.add(history);
                } else if (year == yesterday.get(Calendar.YEAR) && month == yesterday.get(Calendar.MONTH) && date == yesterday.get(Calendar.DATE)) {// 昨天
                    yesterdayList.add(history);
                } else {
                    earlierList.add(history);
                }
            }

            // Sections are added in a fixed order, so the views run today, yesterday, earlier;
            // addSection skips empty lists.
            addSection(0, todayList);
            addSection(1, yesterdayList);
            addSection(2, earlierList);
            editButton.setText("编辑");
        }
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Sorts the list in place by TimedItem's natural order, then inflates a titled section with
     * its own ListView and adapter. It stores the adapter in the slot for index and gives the
     * click listener this same list instance, so a click position maps to the record the adapter
     * shows. An exception from sorting is printed and the list is shown unsorted. An index outside
     * 0 to 2, a null list or an empty list adds nothing.
     */
    private void addSection(int index, ArrayList<TimedItem> list_history) {
        if (index < 0 || index > 2 || list_history == null || list_history.size() == 0) {
            return;
        }
        try{
            Collections.sort(list_history);
        }catch (Exception e){
            e.printStackTrace();
        }
        View view_item = LayoutInflater.from(this).inflate(R.layout.item_time_list, null);
        TextView title = (TextView) view_item.findViewById(R.id.txt_title);
        title.setText(dayLabels[index]);
        ListView listView = (ListView) view_item.findViewById(R.id.list_data);
        HistoryAdapter adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        adapter.setData(list_history);
        adapters[index] = adapter;
        listView.setOnItemClickListener(new HistoryItemClickListener(list_history, adapter));
        listLayout.addView(view_item);
    }

    // 子项点击监听器，编辑状态下显示选中效果，普通状态下执行播放或阅读动作
    class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        private ArrayList<TimedItem> historyList;
        private HistoryAdapter adapter;

        public HistoryItemClickListener(ArrayList<TimedItem> list_history, HistoryAdapter adapter) {
            this.historyList = list_history;
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap toggles the row's selection and mirrors it into the row's
            // checkbox instead of opening anything.
            if (adapter.getEditable()) {
                boolean checked = adapter.selectAt(position);
                ((CheckBox) view.findViewById(R.id.item_check)).setChecked(checked);
            } else {
                TimedItem history = historyList.get(position);
                // When offline, videos still go to playHistory, while a comic opens only if the
                // download store holds its episode with status 2; otherwise a no-network toast
                // appears. Items of any other type do nothing offline.
                if (!NetworkUtil.dataConnected(MyHistoryActivity.this)) {
                    if (history instanceof PlayHistory) {
                        playHistory((PlayHistory) history);
                    } else if (history instanceof ComicPage) {
                        ComicPage h = (ComicPage) history;
                        BookEpisode book_local = DongManApplication.downloadStore.getById(h.getEpisode_id());
                        if (book_local == null || book_local.getStatus() != 2) {
                            ToastUtil.makeText(MyHistoryActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        } else {
                            readComic((ComicPage) history);
                        }
                    }

                } else {
                    if (history instanceof PlayHistory) {
                        playHistory((PlayHistory) history);
                    } else {
                        // When online, every item that is not a video is cast to ComicPage and
                        // opened in the reader.
                        readComic((ComicPage) history);
                    }
                }

            }
        }
    }

    // 播放视频
    private void playHistory(PlayHistory history){

        // Play type 2 opens the web player and type 3 a plain web page, both with url and title.
        // Any other type goes to MediaPlayerActivity with the record's ids, source 6 and the
        // episode text parsed from the name.
        if (history.getPlayType() == 2) {// 网页播放器
            Intent intent_h5 = new Intent();
            intent_h5.setClass(MyHistoryActivity.this, WebPagePlayerActivity.class);
            intent_h5.putExtra("url", history.getUrl());
            intent_h5.putExtra("title", history.getVname());
            startActivity(intent_h5);
        } else if(history.getPlayType() == 3){// 网页
            Intent intent_h5 = new Intent();
            intent_h5.setClass(MyHistoryActivity.this, WebPageActivity.class);
            intent_h5.putExtra("url", history.getUrl());
            intent_h5.putExtra("title", history.getVname());
            startActivity(intent_h5);
        } else {// 正常播放视频
            Intent intent = new Intent();
            intent.putExtra("id", history.getId());
            intent.putExtra("vid", history.getVid());
            intent.putExtra("seriesId", history.getSeriesId());
            intent.putExtra("resource_type", history.getResource_type());
            intent.putExtra("vname", history.getVname());
            intent.putExtra("from", history.getVfrom());
            intent.putExtra("source", 6);
            intent.putExtra("current_vid", getCurrentVid(history.getVname()));
            intent.setClass(MyHistoryActivity.this, MediaPlayerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns the text between the last "第" and the next "集" in the name. For example, "海贼王第12集"
     * splits on 第 into "海贼王" and "12集", and splitting the last part on 集 gives "12". A name
     * lacking either character gives "1", and so does any exception, such as a null name. The
     * result is not checked to be numeric.
     */
    public String getCurrentVid(String vname){
        String s;
        try {

            if (vname.contains("第") && vname.contains("集")) {
                String[] parts = vname.split("第");
                s=parts[parts.length-1].split("集")[0];
            }else {
                s="1";
            }


        } catch (Exception e) {
            e.printStackTrace();
            s="1";
        }
        return s;
    }
    // 阅读漫画
    private void readComic(ComicPage history) {
        Intent intent = new Intent();
        // The landscape flag picks which reader opens; both readers receive the same book, episode
        // and page index extras.
        if (history.isScreen_landscape()) {// 横屏
            intent.setClass(MyHistoryActivity.this, ImageReaderActivity_landscape.class);
        } else {// 竖屏
            intent.setClass(MyHistoryActivity.this, ImageReaderActivity.class);
        }
        intent.putExtra("book_id", history.getBook_id());
        intent.putExtra("book_name", history.getBook_name());
        intent.putExtra("episode_id", history.getEpisode_id());
        intent.putExtra("episode_name", history.getEpisode_name());
        intent.putExtra("page_index", history.getPage_index());
        startActivity(intent);
    }


    /**
     * For each section, deletes every selected record from its DAO (videos by series id, comics by
     * book id), removes it from the adapter's data and then clears the selection. A full reload
     * follows when any of the three day lists is empty; either way, the edit label and bottom bar
     * are reset.
     */
    private void deleteSelected() {
        for (HistoryAdapter adapter : adapters) {
            if (adapter != null) {
                for (TimedItem history : adapter.getSelected()) {
                    if (history instanceof PlayHistory) {
                        PlayHistory h = (PlayHistory) history;
                        videoHistory.delete(h.getSeriesId());
                    } else {
                        ComicPage h = (ComicPage) history;
                        comicHistory.delete(h.getBook_id());
                    }

                    adapter.getData().remove(history);
                }
                adapter.clearSelected();
            }
        }
        if(todayList.size() == 0 || yesterdayList.size() == 0 || earlierList.size() == 0 ){
            loadHistory();
        }

        editButton.setText("编辑");
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Cancels any open dialog first so the field holds only one. "删除" sits on the negative button
     * and runs deleteSelected, while "取消" on the positive button only cancels.
     */
    private void showConfirmDialog(String title, String message) {
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = null;
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyHistoryActivity.this.dialog.cancel();
                    }
                }).setNegativeButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Uses the same single-dialog pattern as showConfirmDialog; "继续播放" on the negative button
     * calls playHistory with the given record.
     */
    private void showResumeDialog(final PlayHistory history, String title, String message) {
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = null;
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyHistoryActivity.this.dialog.cancel();
                    }
                }).setNegativeButton("继续播放", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playHistory(history);
                    }
                }).create();
        dialog.show();
    }
}
