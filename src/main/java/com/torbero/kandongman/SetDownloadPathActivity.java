/*
 * Lets the user pick which detected storage card holds downloads, then moves unfinished downloads
 * to it. onCreate reads the card list, shows one radio row per card and preselects a row. If
 * downloads are unfinished, it first shows a warning step. Committing a path different from the
 * starting root does four things in order: it broadcasts a clear-all, saves the path to shared
 * preferences and the application's static root, and runs MoveDownloadsTask. That task deletes
 * each unfinished download's old directory and rewrites its stored path in the background. It may
 * then schedule a start-all broadcast before the page closes.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbero.entity.CacheEntry;
import com.torbero.entity.DownloadItem;

import java.io.File;
import java.util.ArrayList;

import unnamed.FileSizeUtils;
import unnamed.FileUtil;
import unnamed.NetworkUtil;

public class SetDownloadPathActivity extends BaseNormalActivity{

    private ViewGroup groupLayout, buttonLayout, waitingLayout;
    private Button commitButton, cancelButton;
    private TextView tipText, waitingText;
    /**
     * Created only when at least two cards exist. While it stays null, rows get no click listener
     * and checking one radio does not uncheck the others.
     */
    private ArrayList<View> itemViews;
    private String selectedPath;
    private SharedPreferences preferences;
    /**
     * Taken from the launching intent, or from saved state after recreation. It decides whether
     * the preselected row is the recommended card or the current root.
     */
    private boolean firstSelect;
    private boolean pendingSwitch;     //false=正常显示页面, true=等待用户确认下载任务切换
    private int downloadingCount;
    /**
     * Counted only on the branch with two or more cards and some unfinished downloads.
     * onMoveFinished reads it to decide whether to restart downloads.
     */
    private int runningCount;          // 未暂停（正在运行）的下载数量
    private ImageView loadingImage;
    private RotateAnimation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_path);

        preferences = getSharedPreferences("preferences_setting", MODE_PRIVATE);
        // Commit compares the selection against this value, not against
        // DongManApplication.sdcardRoot, which commit itself overwrites.
        final String originalRoot = DongManApplication.sdcardRoot;

        groupLayout = (ViewGroup) findViewById(R.id.layout_group);
        commitButton = (Button) findViewById(R.id.bt_commit);
        cancelButton = (Button) findViewById(R.id.bt_cancel);
        tipText = (TextView) findViewById(R.id.txt_tip);
        waitingLayout = (ViewGroup) findViewById(R.id.layout_waiting);
        loadingImage = (ImageView) findViewById(R.id.img_waiting);
        waitingText = (TextView) findViewById(R.id.txt_waiting);
        buttonLayout = (ViewGroup) findViewById(R.id.layout_bt);

        DongManApplication application = (DongManApplication)getApplication();
        application.initSDcard();
        downloadingCount = 0;
        runningCount = 0;
        // With zero cards the fill loop below adds no rows. With one card a single disabled row is
        // still shown.
        if (DongManApplication.sdcardList.size() < 1){
            tipText.setText("没有检测到存储卡,请检查是否安装成功");
        } else if (DongManApplication.sdcardList.size() < 2){
            tipText.setText("您的手机只有一张存储卡,无需设置");
        } else {
            // 检查未完成的下载任务
            downloadingCount = DongManApplication.downloadDb.countDownloading() + DongManApplication.downloadStore.countDownloading();
            if (downloadingCount > 0){
                tipText.setText("提示：您有未完成的下载任务，切换存储位置会使它们全部从零开始。\n\n是否继续切换？");
                commitButton.setText("继续");
                groupLayout.setVisibility(View.GONE);
                pendingSwitch = true;
                runningCount = DongManApplication.downloadDb.countRunning() + DongManApplication.downloadStore.countRunning();
            } else {
                tipText.setVisibility(View.GONE);
            }

            itemViews = new ArrayList<View>();
        }

        // 是否第一次选择存储位置
        if (savedInstanceState == null){
            Intent intent = getIntent();
            firstSelect = intent.getBooleanExtra("first_select_sdcard", false);
        } else {
            firstSelect = savedInstanceState.getBoolean("first_select_sdcard", false);
        }

        // 从列表中找出可用空间最大的那个
        int max_available_index = 0;
        long max_available = 0;
        for (int i = 0; i < DongManApplication.sdcardList.size(); i ++){
            CacheEntry sdcard = DongManApplication.sdcardList.get(i);
            if (sdcard.availableBytes > max_available){
                max_available = sdcard.availableBytes;
                max_available_index = i;
            }
        }

        // 向列表填充存储位置
        for (int i = 0; i < DongManApplication.sdcardList.size(); i ++){
            final CacheEntry sdcard = DongManApplication.sdcardList.get(i);
            final View item = LayoutInflater.from(this).inflate(R.layout.item_sdcard, null);
            final RadioButton radioButton = (RadioButton) item.findViewById(R.id.rdButton);
            final TextView txt_title = (TextView) item.findViewById(R.id.txt_title);
            final TextView txt_tip = (TextView) item.findViewById(R.id.txt_tip);
            // The row index is stored as a tag so both listeners can tell rows apart.
            item.setTag(Integer.valueOf(i));

            // availableBytes is the figure shown as remaining space and is also what the
            // recommendation uses.
            String tip = "共" + FileSizeUtils.getSizeString(sdcard.totalBytes) + "，" + "剩余" + FileSizeUtils.getSizeString(sdcard.availableBytes);
            String title;
            // Row 0 is always labelled as the built-in card and every later row as external.
            // appDir chooses which location text an external row shows.
            if (i == 0){
                title = "手机内置SD卡";
                tip = "位置：内置sdcard/DongMan\n" +tip;
            } else {
                title = "外置SD卡";
                if (sdcard.appDir){
                    tip = "位置：扩展sdcard/Android/data/com.torbero.kandongman\n"
                            +"提示：您的手机系统是Android4.4以上，卸载应用后该位置的下载数据会自动删掉\n"
                            +tip;
                } else {
                    tip = "位置：扩展sdcard/DongMan\n" +tip;
                }
            }
            // 可用空间不足200M时在标题中提示
            if (sdcard.availableBytes < 200*1024*1024){
                title += "（空间不足）";
            }
            txt_title.setText(title);
            txt_tip.setText(tip);
            groupLayout.addView(item);

            // A single card gets no listener, so selectedPath stays null and commit just closes
            // the page.
            if (DongManApplication.sdcardList.size() < 2) {
                radioButton.setEnabled(false);
            } else {
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking the other rows fires their listeners with isChecked false,
                        // and those calls do nothing.
                        if (isChecked) {
                            selectedPath = sdcard.path;
                            int index = (Integer) item.getTag();
                            if (itemViews != null) {
                                for (View item : itemViews) {
                                    int tag = (Integer) item.getTag();
                                    final RadioButton rbt = (RadioButton)item.findViewById(R.id.rdButton);
                                    if (index != tag) {
                                        rbt.setChecked(false);
                                    }
                                }
                            }
                            Log.i("test", "video_selected_sdcard:"+selectedPath);
                        }
                    }
                });
            }
            // The radio listener is attached before setChecked, so this pre-selection also fills
            // selectedPath. On a first selection the row with the largest availableBytes is
            // recommended. Otherwise the row matching the current root is checked.
            if (firstSelect && DongManApplication.sdcardList.size() > 1 && max_available_index == i){
                txt_title.setText(txt_title.getText() + "（推荐）");
                radioButton.setChecked(true);
            } else {
                if (!(firstSelect && DongManApplication.sdcardList.size() > 1) && sdcard.path.equals(DongManApplication.sdcardRoot)){
                    radioButton.setChecked(true);
                }
            }

            // Rows become clickable only when itemViews exists, that is, with two or more cards.
            if (itemViews != null) {
                item.setOnClickListener(itemClickListener);
                itemViews.add(item);
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unfinished downloads, the first press only reveals the list and a second
                // press is needed to commit.
                if (pendingSwitch){
                    // 用户确认后显示存储位置列表
                    pendingSwitch = false;
                    tipText.setVisibility(View.GONE);
                    commitButton.setText("确定");
                    groupLayout.setVisibility(View.VISIBLE);
                } else {
                    // originalRoot is the root captured in onCreate. Choosing that same path,
                    // or having nothing selected, only closes the page without clearing or
                    // moving anything.
                    if (selectedPath != null && !selectedPath.equals(originalRoot)) {
                        // Hiding the list and buttons stops a second commit while the move runs.
                        waitingLayout.setVisibility(View.VISIBLE);
                        groupLayout.setVisibility(View.GONE);
                        buttonLayout.setVisibility(View.GONE);

                        showWaiting();

                        // 取消正在进行的下载任务
                        Intent intent = new Intent("com.dongman.download.clear.all");
                        sendBroadcast(intent);

                        // The static root is set before the task starts because moveDownloads
                        // builds each new directory from DongManApplication.sdcardRoot. commit()
                        // writes the preference synchronously.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("video_selected_sdcard", selectedPath);
                        DongManApplication.sdcardRoot = selectedPath;
                        editor.commit();

                        // 删除旧缓存并更新下载路径
                        new MoveDownloadsTask().execute();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Checks the clicked row and unchecks all others. Checking fires the radio listener, which is
     * what sets selectedPath.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            if (itemViews != null) {
                for (View item : itemViews) {
                    int tag = (Integer) item.getTag();
                    final RadioButton rbt = (RadioButton)item.findViewById(R.id.rdButton);
                    rbt.setChecked((index==tag) ? true : false);
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps firstSelect across recreation, so a restored page still recommends rather than
        // matching the current root.
        outState.putBoolean("first_select_sdcard", firstSelect);
    }

    /**
     * Set by the animation listener so showWaiting does not restart a rotation already in
     * progress.
     */
    private boolean animating = false;
    /**
     * Builds the animation once: a one-second, endlessly repeating linear turn around the image
     * centre.
     */
    private void showWaiting() {
        if (rotateAnimation == null){
            rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        waitingLayout.setVisibility(View.VISIBLE);
        if (!animating){
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Called both when the move finishes and in onDestroy. The null check covers pages where
     * commit never built the animation.
     */
    private void hideWaiting() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        waitingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * moveDownloads runs off the main thread, and onMoveFinished runs back on it through
     * onPostExecute.
     */
    class MoveDownloadsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return moveDownloads(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onMoveFinished(result);
        }

        protected Boolean moveDownloads(String... params) {
            // Each unfinished item's old directory is deleted and its path is rewritten under the
            // new root. Example: root /storage/sd1 and video id 42 give
            // /storage/sd1/DongMan/videoCache/42, while books go under cartoonCache.
            ArrayList<DownloadItem> list_downloading_video = DongManApplication.downloadDb.listDownloading();
            ArrayList<DownloadItem> list_downloading_book = DongManApplication.downloadStore.listDownloading();
            for (DownloadItem video : list_downloading_video){
                String dir_from = video.getLocal_path();
                String dir_to = DongManApplication.sdcardRoot+"/DongMan/videoCache/"+video.getId();
                FileUtil.deleteDir( new File(dir_from) );
                DongManApplication.downloadDb.updateDownloadPath(video.getId(), dir_to);
            }
            for (DownloadItem book : list_downloading_book){
                String dir_from = book.getLocal_path();
                String dir_to = DongManApplication.sdcardRoot+"/DongMan/cartoonCache/"+book.getId();
                FileUtil.deleteDir( new File(dir_from) );
                DongManApplication.downloadStore.updateDownloadPath(book.getId(), dir_to);
            }
            // Returns true after both loops finish.
            return true;
        }

        protected void onMoveFinished(Boolean result) {
            // 如果当前存在未暂停下载且处于WiFi网络，则延时自动继续下载
            if (runningCount > 0){
                final Context context = SetDownloadPathActivity.this;
                if (NetworkUtil.dataConnected(context) && NetworkUtil.isWifi(context)){
                    waitingText.setText("重新开启下载任务...");
                    // The page hides its spinner and finishes right away. The start-all broadcast
                    // is sent about 1.5 seconds later through the context captured above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.dongman.download.start.all");
                            Log.i("test", "发送全部开始广播");
                            context.sendBroadcast(intent);
                        }
                    }, 1500);
                }
            }

            hideWaiting();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the rotation if the page is destroyed before or after the move completes.
        hideWaiting();
    }
}
