/*
 * Lets the user pick episodes of one cartoon to download and hands the picks to the download
 * service. onCreate reads the source, the series and its id, shows a loading dialog and runs a
 * detail task. The task's result comes back through dataHandler, which fills three grids of
 * episode groups via showSeries. Taps on grid items and the select-all button add or remove
 * episodes in selectedEpisodes, the one list the download path reads. The download button may
 * first route through a storage-path screen; tryDownload then checks network settings, and
 * startDownload builds the service intent and clears the selection.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Cartoon;
import com.torbero.entity.BookEpisode;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.Episode;
import com.torbero.kandongman.adapter.EpisodeAdapter2;
import com.torbero.kandongman.views.UnScrollableGridView;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.service.DownloadService;

import java.util.ArrayList;

import unnamed.CartoonDetailTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;

public class SelectDownloadCartoonActivity extends BaseActivity {

    /**
     * Request code for the storage-path screen; onActivityResult matches it to resume the download
     * attempt.
     */
    private static final int requestSetPath = 111;
    private View backButton;
    private View toDownloadButton;
    private Button selectAllButton;
    private Button downloadButton;
    private Activity activity;
    private AlertDialog dialog;
    private Intent intent;
    /**
     * Extra passed by the caller; the value "download" hides the button that leads to the download
     * list.
     */
    private String fromSource = "";
    private SharedPreferences settingPrefs, firstRunPrefs;

    private ViewGroup animationLayer;
    private LoadingDialog loadingDialog;
    private Cartoon series;
    private String seriesId;
    /**
     * Flipped by each select-all press; startDownload resets it to false so the next press selects
     * again.
     */
    private boolean allSelected = false;
    private View huaLayout, juanLayout, fanwaiLayout;
    private UnScrollableGridView huaGrid, juanGrid, fanwaiGrid;
    private EpisodeAdapter2 huaAdapter, juanAdapter, fanwaiAdapter;
    /**
     * Episodes picked for download, in the order they were picked; that order becomes the order of
     * the ids and names sent to the service.
     */
    private ArrayList<Episode> selectedEpisodes;
    /**
     * Items of this book already in the download store, loaded in showSeries and grown by
     * startDownload so that just-started episodes count as downloaded.
     */
    private ArrayList<DownloadItem> downloadedItems;
    protected int defaultCount = 50;

    /**
     * Receives the fetched cartoon from CartoonDetailTask on the main thread.
     */
    private Handler dataHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A series restored from the intent or saved state takes priority; the fetched object
            // is used only when none was held.
            if (series == null)
                series = (Cartoon) msg.obj;
            if (series != null) {
                showSeries(series);
            } else {
                ToastUtil.makeText(
                        SelectDownloadCartoonActivity.this,
                        getResources().getString(R.string.no_network),
                        Toast.LENGTH_SHORT).show();
            }

            // Dismissed in every case, pairing with the show in onCreate.
            loadingDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_download_cartoon);

        activity = this;
        intent = activity.getIntent();

        selectAllButton = (Button) findViewById(R.id.bt_select_all);
        downloadButton = (Button) findViewById(R.id.bt_download);
        toDownloadButton = findViewById(R.id.bt_to_download);
        backButton = findViewById(R.id.bt_back);

        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);

        // A fresh launch reads the intent; a recreated activity reads the keys written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            fromSource = intent.getStringExtra("from");
            series = (Cartoon) intent.getSerializableExtra("series");
            seriesId = intent.getStringExtra("id");
        } else {
            fromSource = savedInstanceState.getString("from");
            series = (Cartoon) savedInstanceState.getSerializable("series");
            seriesId = savedInstanceState.getString("id");
        }

        if ("download".equals(fromSource)) {
            toDownloadButton.setVisibility(View.GONE);
        }

        animationLayer = (ViewGroup) findViewById(R.id.layout_animation);

        backButton.setOnClickListener(clickListener);
        selectAllButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        toDownloadButton.setOnClickListener(clickListener);

        firstRunPrefs = getSharedPreferences("preferences_is_first",
                Activity.MODE_PRIVATE);
        settingPrefs = getSharedPreferences("preferences_setting",
                MODE_PRIVATE);
        selectedEpisodes = new ArrayList<Episode>();

        // Shown before the task starts and dismissed by dataHandler once the result arrives.
        loadingDialog.show();
        CartoonDetailTask series_task = new CartoonDetailTask(
                SelectDownloadCartoonActivity.this, dataHandler, seriesId
        );

        series_task.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("from", fromSource);
        // The whole series is saved so a recreated activity already holds it, and dataHandler then
        // keeps it over the fetched copy.
        outState.putSerializable("series", series);
        outState.putString("id", seriesId);
    }

    /**
     * Fills the three groups, hiding a group's section when its list is empty. Each episode's
     * selected flag is set from the download store before the list is handed to its adapter, so
     * the adapter can mark episodes already downloaded.
     */
    private void showSeries(Cartoon serie) {
        huaGrid = (UnScrollableGridView) findViewById(R.id.grid_hua);
        juanGrid = (UnScrollableGridView) findViewById(R.id.grid_juan);
        fanwaiGrid = (UnScrollableGridView) findViewById(R.id.grid_fanwai);
        huaLayout = findViewById(R.id.layout_hua);
        juanLayout = findViewById(R.id.layout_juan);
        fanwaiLayout = findViewById(R.id.layout_fanwai);

        // Queries the store by the held series' id; dataHandler has set that field before calling
        // here.
        downloadedItems = DongManApplication.downloadStore
                .listByBook(series.getCartoon_id());

        // 话链表
        if (serie.getHua_list().size() > 0) {
            ArrayList<Episode> huaList = serie.getHua_list();
            for (Episode episode : huaList) {
                episode.setSelected(isDownloaded(episode.getId()));
            }
            huaAdapter = new EpisodeAdapter2(this, false);
            huaGrid.setAdapter(huaAdapter);
            huaAdapter.setData(huaList);
            // Each listener holds its own group's list so a tap position maps to the right
            // episode.
            huaGrid.setOnItemClickListener(new EpisodeClickListener(huaList));
        } else {
            huaLayout.setVisibility(View.GONE);
        }

        // 卷链表
        if (serie.getJuan_list().size() > 0) {
            ArrayList<Episode> juanList = serie.getJuan_list();
            for (Episode episode : juanList) {
                episode.setSelected(isDownloaded(episode.getId()));
            }
            juanAdapter = new EpisodeAdapter2(this, false);
            juanGrid.setAdapter(juanAdapter);
            juanAdapter.setData(juanList);
            juanGrid.setOnItemClickListener(new EpisodeClickListener(juanList));
        } else {
            juanLayout.setVisibility(View.GONE);
        }

        // 番外
        if (serie.getFan_list().size() > 0) {
            ArrayList<Episode> fanwaiList = serie.getFan_list();
            for (Episode episode : fanwaiList) {
                episode.setSelected(isDownloaded(episode.getId()));
            }
            fanwaiAdapter = new EpisodeAdapter2(this, true);
            fanwaiGrid.setAdapter(fanwaiAdapter);
            fanwaiAdapter.setData(fanwaiList);
            fanwaiGrid.setOnItemClickListener(new EpisodeClickListener(fanwaiList));
        } else {
            fanwaiLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Linear scan comparing ids with equals; returns false on an empty list. Because startDownload
     * appends placeholders, an episode started from this screen also reports true.
     */
    private boolean isDownloaded(String id) {
        // 判断是否已经下载
        for (DownloadItem item : downloadedItems) {
            if (item.getId().equals(id))
                return true;
        }
        return false;
    }

    /**
     * For example, with three picks the label reads 开始下载(3).
     */
    private void updateDownloadButton() {
        int countSelected = countSelected();
        downloadButton.setText("开始下载(" + countSelected + ")");
    }

    // 先检查是否有选中的集，再判断是否允许非wifi网络下载
    private void tryDownload() {
        int countSelected = countSelected();
        if (countSelected == 0) {
            ToastUtil.makeText(this, "请先选择要下载的集。", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // A missing key counts as allowed, so only a user who switched it off gets the dialog.
            boolean is_down_no_wifi = settingPrefs.getBoolean("is_download_no_wifi", true);// 判断是否允许非wifi网络下载，如果用户选择false那么弹出dialog提示
            // 如果用户设置不在非wifi网络下进行下载，提示用户
            if (!is_down_no_wifi && !NetworkUtil.isWifi(this)) {
                String title = "";
                String message = "您关闭了2G/3G网络的下载\n如需下载请到设置中更改";
                showNetworkDialog(title, message);
            } else {
                // Downloads still start on mobile data when allowed, with a notice.
                if (!NetworkUtil.isWifi(this)) {
                    ToastUtil.makeText(SelectDownloadCartoonActivity.this, getResources().getString(R.string.notice_no_wifi), Toast.LENGTH_SHORT).show();
                }
                startDownload();
            }
        }
    }

    private int countSelected() {
        return selectedEpisodes.size();
    }

    /**
     * Select-all takes every episode of all three groups that is not already downloaded or
     * downloading. The grids' child views are repainted directly; the adapters are not notified.
     */
    private void toggleSelectAll() {
        allSelected = !allSelected;
        // Cleared first so deselecting empties the list and reselecting never adds duplicates.
        selectedEpisodes.clear();
        if (allSelected) {
            addNotDownloaded(series.getHua_list());
            addNotDownloaded(series.getJuan_list());
            addNotDownloaded(series.getFan_list());
        }
        int borderRes;
        if (allSelected) {
            borderRes = R.drawable.border_button_selected;
        } else {
            borderRes = R.drawable.border_button_unselected;
        }
        // Repaints each child view currently attached to the grid.
        for (int i = 0; i < huaGrid.getChildCount(); i++) {
            View child = huaGrid.getChildAt(i);
            child.setBackgroundResource(borderRes);
        }
        for (int i = 0; i < juanGrid.getChildCount(); i++) {
            View child = juanGrid.getChildAt(i);
            child.setBackgroundResource(borderRes);
        }
        for (int i = 0; i < fanwaiGrid.getChildCount(); i++) {
            View child = fanwaiGrid.getChildAt(i);
            child.setBackgroundResource(borderRes);
        }
    }

    /**
     * Skips an episode found among this book's items or present in the store by id, so both
     * finished and in-progress episodes are left out.
     */
    private void addNotDownloaded(ArrayList<Episode> episodes) {
        for (Episode e : episodes) {
            if (!isDownloaded(e.getId())
                    && DongManApplication.downloadStore.getById(e.getId()) == null) {
                selectedEpisodes.add(e);
            }
        }
    }

    private void startDownload() {
        // The button is disabled and the loading dialog shown while the intent is built; both are
        // restored before returning.
        downloadButton.setEnabled(false);
        loadingDialog.show();

        int count = countSelected();
        ToastUtil.makeText(this, "开始下载：" + series.getName() + "，共选择" + count + "话。\n文件保存目录：/DongMan/cartoonCache",
                Toast.LENGTH_LONG).show();

        int size = selectedEpisodes.size();
        String[] episode_ids = new String[size];
        String[] episode_names = new String[size];
        // Fills parallel arrays, so index i of the ids and the names refers to the same episode.
        for (int i = 0; i < size; i++) {
            Episode e = selectedEpisodes.get(i);
            episode_ids[i] = e.getId();
            episode_names[i] = e.getTitle();
            // Placeholder holding only the id, which is enough for isDownloaded to match it.
            DownloadItem item = new BookEpisode();
            item.setId(e.getId());
            downloadedItems.add(item);// 集合中填充现在下载的集
        }

        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("episode_ids", episode_ids);
        intent.putExtra("episode_names", episode_names);
        intent.putExtra("book_id", series.getCartoon_id());
        intent.putExtra("book_name", series.getName());
        intent.putExtra("taskType", 3);

        // Hands the work to DownloadService; this screen does not wait for it.
        startService(intent);

        loadingDialog.dismiss();

        // Selection state resets, and the label loses its count until the next pick calls
        // updateDownloadButton.
        selectedEpisodes.clear();
        allSelected = false;

        // 恢复下载按钮状态
        downloadButton.setEnabled(true);
        downloadButton.setText("开始下载");
    }

    /**
     * Grid tap handler bound to one group's list; the tap position indexes that list directly.
     */
    class EpisodeClickListener implements AdapterView.OnItemClickListener {
        private ArrayList<Episode> episodes;

        public EpisodeClickListener(ArrayList<Episode> episodes) {
            this.episodes = episodes;
        }

        //剧集的点击事件，判断是否是在下载的集
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Context mContext = SelectDownloadCartoonActivity.this;
            Episode episode = episodes.get(position);
            // An episode already in the store is not toggled; status 2 is shown as finished, any
            // other status as in progress.
            BookEpisode model = DongManApplication.downloadStore.getById(episode.getId());
            if (model != null) {
                String inof = "";
                if (model.getStatus() == 2) {
                    inof = "已下载";
                } else {
                    inof = "正在下载";
                }
                ToastUtil.makeText(
                        SelectDownloadCartoonActivity.this, inof, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Without a connection, or with mobile downloads switched off while off wifi, the tap
            // leaves the selection unchanged.
            if (!NetworkUtil.dataConnected(mContext)) {
                ToastUtil.makeText(mContext, mContext.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                return;
            } else {

                boolean is_down_no_wifi = settingPrefs.getBoolean("is_download_no_wifi", true);// 判断是否允许非wifi网络下载

                // 如果用户设置不在非wifi网络下进行下载，提示用户
                if (!is_down_no_wifi && !NetworkUtil.isWifi(SelectDownloadCartoonActivity.this)) {
                    String title = "";
                    String message = "您关闭了2G/3G网络的下载\n如需下载请到设置中更改";
                    showNetworkDialog(title, message);
                    return;
                }
            }

            // 判断选中状态

            if (selectedEpisodes.contains(episode)) {
                selectedEpisodes.remove(episode);
                v.setBackgroundResource(R.drawable.border_button_unselected);
            } else {
                selectedEpisodes.add(episode);
                v.setBackgroundResource(R.drawable.border_button_selected);
                // Only adding plays the flying animation.
                flyToDownloadButton(v);
            }
            updateDownloadButton();
        }
    }

    /**
     * Animates a copy of the tapped cell toward the download button while it fades to 30% opacity
     * over one second.
     */
    private void flyToDownloadButton(View v) {
        // 计算v的坐标
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int from_x = location[0];
        // Starts one cell height above the tapped view's top edge.
        int from_y = location[1] - v.getHeight();
        // 计算目标按钮坐标
        downloadButton.getLocationOnScreen(location);
        // Targets the horizontal centre of the download button's top edge.
        int to_x = location[0] + downloadButton.getWidth() / 2;
        int to_y = location[1];
        // 移动动画
        AnimationSet animationSet = new AnimationSet(true);
        // The screen coordinates serve as offsets from the flying button's own position inside
        // animationLayer.
        Animation translateAnimation = new TranslateAnimation(from_x, to_x,
                from_y, to_y);
        Animation alphaAnimation = new AlphaAnimation(1f, 0.3f);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(1000);
        // Keeps the end position and fade until the button is removed.
        animationSet.setFillAfter(true);
        final Button flyingButton = new Button(this);
        flyingButton.setWidth(v.getWidth());
        flyingButton.setHeight(v.getHeight());
        flyingButton.setClickable(false);
        flyingButton.setBackgroundResource(R.drawable.border_button_unselected);
        flyingButton.setText(((TextView) v).getText());
        animationLayer.addView(flyingButton);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so it runs after the end callback returns rather than inside
                // the animation pass.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationLayer.removeView(flyingButton);
                    }
                });
            }
        });
        flyingButton.startAnimation(animationSet);
    }

    // 非wifi下载被关闭时的提示Dialog
    private void showNetworkDialog(String title, String message) {
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = null;
        dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectDownloadCartoonActivity.this.dialog.cancel();
                    }
                })
                .setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(
                                SelectDownloadCartoonActivity.this,
                                SettingActivity.class);
                        SelectDownloadCartoonActivity.this.startActivity(intent);
                        SelectDownloadCartoonActivity.this.dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.bt_select_all:
                    // Select-all needs a data connection, matching the per-tap check.
                    if (!NetworkUtil.dataConnected(SelectDownloadCartoonActivity.this)) {
                        ToastUtil.makeText(SelectDownloadCartoonActivity.this,
                                getResources().getString(R.string.no_network),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    toggleSelectAll();
                    updateDownloadButton();
                    break;
                case R.id.bt_download:
                    // Sums downloads across both the store and the database; zero means both are
                    // empty.
                    int count = DongManApplication.downloadStore.countAll()
                            + DongManApplication.downloadDb.countAll();

                    // 首次使用下载漫画功能，提示用户选择缓存漫画目录
                    if (DongManApplication.sdcardList.size() > 1
                            && firstRunPrefs.getBoolean("first_select_sdcard",
                            true) && count == 0) {
                        SharedPreferences.Editor edit = firstRunPrefs.edit();
                        edit.putBoolean("first_select_sdcard", false);
                        edit.commit();

                        Intent intent = new Intent(
                                SelectDownloadCartoonActivity.this,
                                SetDownloadPathActivity.class);
                        intent.putExtra("first_select_sdcard", true);
                        // The result returns in onActivityResult, which continues with
                        // tryDownload.
                        startActivityForResult(intent, requestSetPath);
                    } else {
                        tryDownload();
                    }
                    break;
                case R.id.bt_to_download:
                    Intent intent = new Intent();
                    intent.setClass(SelectDownloadCartoonActivity.this,
                            DownloadActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues with tryDownload whatever the result code or data.
        switch (requestCode) {
            case requestSetPath:
                tryDownload();
                break;
        }
    }
}
