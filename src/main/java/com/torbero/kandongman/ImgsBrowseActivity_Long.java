/*
 * Shows a list of image URLs as swipeable long pages, downloading each image in the background
 * into a disk cache and then loading it into a LongImageView. Only three inflated page views
 * exist: page n always uses view n % 3, and each view's tag records the page index it holds, or -1
 * for none. The pager adapter pushes requested positions onto taskStack and triggers loadHandler
 * 100 ms later, and the handler starts LoadPageTasks one at a time. Page changes cancel tasks more
 * than one page away from the current page. Chat notifications are switched off while the activity
 * lives and switched back on in onDestroy only if this activity turned them off.
 */
package com.torbero.kandongman;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.torbero.entity.PageInfo;
import com.torbero.kandongman.views.LongImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtil;
import unnamed.GalleryUtil;
import unnamed.IndexStack;
import unnamed.Md5Util;
import unnamed.ToastUtil;

public class ImgsBrowseActivity_Long extends BaseActivity {
    private ViewPager viewPager;
    private PageAdapter pageAdapter;
    private LayoutInflater layoutInflater;
    /**
     * Three recycled page views shared by all positions through index % 3; each view's tag holds
     * the page index loaded into it, or -1.
     */
    private ArrayList<View> pageViews;

    /**
     * Positions waiting to load, pushed by the adapter and the page listener and drained by
     * loadHandler.
     */
    private IndexStack taskStack;

    private ArrayList<PageInfo> pages;
    private int currentIndex;
    private PageInfo currentPage;

    /**
     * Tasks created and not yet dropped by cancelLoadTasks; each LoadPageTask adds itself in its
     * constructor.
     */
    private ArrayList<LoadPageTask> tasks;

    private TextView titleView;

    private View backButton;

    private String cacheDir; // 缓存文件夹

    private ImageView downloadButton;

    private int screenWidth;

    private String title;
    private ArrayList<String> urls;

    private EMChatOptions chatOptions;
    /**
     * True only when muteNotifications turned notifications off, so onDestroy restores them only
     * in that case.
     */
    private boolean notificationsMuted = false;


    private RotateAnimation loadingAnimation;

    /**
     * Bound to every page's reload button, which is shown after a failed load; it retries
     * currentIndex.
     */
    private View.OnClickListener reloadListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           new LoadPageTask(currentIndex).execute();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The handler runs 100 ms after the last push. It pops the newest index and the one below it,
     * loads the older one (or the newest when it is alone), and clears the rest of the stack. If
     * the newest index was not loaded, it is pushed back for another round. Example: pushes 3, 4,
     * 5 give next=5 and current=4; page 4 loads, 3 is dropped, and 5 loads 100 ms later.
     */
    private Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int index_next = taskStack.pop();
            int index_current = taskStack.pop();

            if (index_current == -1) {
                index_current = index_next;
            }

            // 清除任务栈
            taskStack.clear();

            // -1 here means neither pop produced an index, so no task starts and nothing is pushed
            // back.
            if (index_current != -1) {
                new LoadPageTask(index_current).execute();
            }

            // 把未加载的任务添加回去
            if (index_current != index_next) {
                taskStack.push(index_next);
                loadHandler.removeMessages(0);
                loadHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_imgs);

        // Downloaded images are cached here, each file named by the MD5 of its URL.
        cacheDir = FileUtil.getDefaultLocalDir("/DongMan/imgCache/") + "/";

        tasks = new ArrayList<LoadPageTask>();
        taskStack = new IndexStack();

        initViews();

        // Restored state takes priority over the intent, so a recreated activity stays on the page
        // it was showing.
        if (savedInstanceState == null) {
            title = getIntent().getStringExtra("title");
            urls = getIntent().getStringArrayListExtra("urls");
            currentIndex = getIntent().getIntExtra("index", 0);
        } else {
            title = savedInstanceState.getString("title");
            urls = savedInstanceState.getStringArrayList("urls");
            currentIndex = savedInstanceState.getInt("index", 0);
        }

        pages = new ArrayList<PageInfo>();
        // Null URLs are skipped, yet each page keeps its position i in urls as page_index, and the
        // page-number labels display that value.
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            if (url != null) {
                PageInfo page = new PageInfo();
                page.setPage_index(i);
                page.setImg_url(url);
                page.setSrc_url(url);
                pages.add(page);
            }
        }

        pageAdapter = new PageAdapter(pageViews);
        viewPager.setAdapter(pageAdapter);

        viewPager.setOnPageChangeListener(new ViewPagerChangeListener());

        updateTitle();
        // Passing false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);

        // Loads the opening page right away instead of waiting for the handler; this task also
        // keeps tasks non-empty, so the first onResume does not load the page twice.
        new LoadPageTask(currentIndex).execute();

        muteNotifications();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the inputs lets onCreate rebuild pages after recreation.
        outState.putString("title", title);
        outState.putStringArrayList("urls", urls);
        outState.putInt("index", currentIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Turns chat notifications off only if they were on, and records that in notificationsMuted.
     */
    private void muteNotifications() {
        chatOptions = EMChatManager.getInstance().getChatOptions();
        if (chatOptions.getNotificationEnable()) {
            chatOptions.setNotificationEnable(false);
            EMChatManager.getInstance().setChatOptions(chatOptions);
            notificationsMuted = true;
        }
    }

    /**
     * 获得控件
     */
    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // This pixel width is passed to LongImageView.loadImage when a page is shown.
        screenWidth = dm.widthPixels;

        titleView = (TextView) findViewById(R.id.txt_title);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        layoutInflater = LayoutInflater.from(this);

        backButton = findViewById(R.id.bt_back);
        downloadButton = (ImageView) findViewById(R.id.image_down);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        pageViews = new ArrayList<View>();

        // Each view starts with tag -1, meaning no page has been loaded into it yet.
        for (int i = 0; i < 3; i++) {
            View view = layoutInflater.inflate(R.layout.book_page_long, null);
            View bt_reload=view.findViewById(R.id.bt_reload);
            bt_reload.setOnClickListener(reloadListener);
            view.setTag(-1);
            pageViews.add(view);
        }

        backButton.setOnClickListener(backListener);
    }

    public void prePage() {
        // Steps back one page, or shows a toast when already on the first page.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            ToastUtil.makeText(this,"已经是第一页了~", Toast.LENGTH_SHORT).show();
        }
    }

    public void nextPage() {
        // Advances only while a next page exists; otherwise shows a toast.
        if (viewPager.getCurrentItem() + 1 < pages.size() ) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            ToastUtil.makeText(this,"已经是最后一页了~", Toast.LENGTH_SHORT).show();
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    private void updateTitle() {
        if (pages == null || pages.size() == 0) {
            return;
        }

        // Pulls an index equal to the page count back to the last page; other out-of-range values
        // are not adjusted here.
        if (currentIndex == pages.size()) {
            currentIndex = pages.size() - 1;
        }

        currentPage = pages.get(currentIndex);
        if (title == null || title.equals("")) {
            // Example: currentIndex 2 of 10 pages with no title shows "（3/10）"; when a title
            // exists, it is placed before the brackets.
            titleView.setText("（" + (currentIndex + 1) + "/" + pages.size() + "）");
        } else {
            titleView.setText(title + "（" + (currentIndex + 1) + "/" + pages.size() + "）");
        }
    }

    private void startLoadingAnimation(View view) {
        // One animation is built lazily and shared by every spinner; repeat count INFINITE rotates
        // without end, one turn per second.
        if (loadingAnimation == null) {
            loadingAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(new LinearInterpolator());
        }
        view.startAnimation(loadingAnimation);
    }

    /**
     * 取消加载任务
     *
     * @param is_clear_current 是否取消当前页加载
     */
    private void cancelLoadTasks(boolean is_clear_current) {
        // Example: cancelLoadTasks(false) with currentIndex 5 keeps unfinished tasks for pages 4,
        // 5 and 6 and cancels the task for page 8. Finished tasks are dropped from the list in
        // both cases.
        if (tasks != null) {
            ArrayList<LoadPageTask> kept = new ArrayList<LoadPageTask>();
            for (LoadPageTask task : tasks) {
                // Keeps tasks for the current page and its direct neighbours unless the current
                // one is to be dropped too; kept tasks still running stay in the list, so a later
                // page change can cancel them.
                if (is_clear_current || Math.abs(task.getId() - currentIndex) > 1) {
                    Log.i("test", "放弃加载：" + task.getId());
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    kept.add(task);
                }
            }
            tasks.clear();
            tasks.addAll(kept);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending message stops the handler from starting new loads while the
        // activity is paused.
        if (loadHandler != null) {
            loadHandler.removeMessages(0);
        }
        cancelLoadTasks(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause empties the task list, so an empty list means the current page must be loaded again.
        if (tasks.isEmpty()) {
            new LoadPageTask(currentIndex).execute();
            loadHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    private void saveImage() {
        String path_root = DongManApplication.sdcardRoot;
        if (path_root == null) {
            ToastUtil.makeText(this,"存储卡不可用", Toast.LENGTH_SHORT).show();
        } else {
            // The current page's view is found through the same index % 3 mapping that the tasks
            // use.
            LongImageView item_image = (LongImageView) pageViews.get(currentIndex % pageViews.size()).findViewById(R.id.item_image);
            File img_saved = item_image.getSavedImage();
            // A null file means there is nothing to copy, so a failure toast is shown.
            if (img_saved != null) {
                // 文件名以图片地址命名
                String fileName = Md5Util.getMD5Str(pages.get(currentIndex).getImg_url()) + ".jpg";

                String dir = FileUtil.getLocalDir("/DongMan/我的截图/");
                if (dir == null)
                    ToastUtil.makeText(this,"创建文件失败，请检查SD卡", Toast.LENGTH_SHORT).show();
                else {
                    String path_img = dir + fileName;
                    File file_img = new File(path_img);
                    // An existing file with the same name is kept as it is, and the success toast
                    // still shows.
                    if (!file_img.exists()) {
                        try {
                            FileUtil.copyFile(img_saved, file_img);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ToastUtil.makeText(this,"图片保存失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    ToastUtil.makeText(this,"图片保存至：/DongMan/我的截图/", Toast.LENGTH_LONG).show();
                    // 把文件插入到系统图库
                    GalleryUtil.updateGallery(this, path_img);
                }
            } else {
                ToastUtil.makeText(this,"图片保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores notifications only when this activity switched them off.
        if (notificationsMuted) {
            chatOptions.setNotificationEnable(true);
            EMChatManager.getInstance().setChatOptions(chatOptions);
        }
    }

    /**
     * 异步加载图片
     */
    class LoadPageTask extends AsyncTask<Integer, Integer, File> {
        private int pageIndex;
        private View pageView;
        private LongImageView imageView;
        private View loadingFrame;
        private View tipFrame;
        /**
         * Page index read from the view's tag when the task was created; when it equals pageIndex,
         * the view already holds this page.
         */
        private int pageTag;

        /**
         * Set in doInBackground when the view already holds this page, so showImage leaves the
         * view unchanged.
         */
        private boolean alreadyLoaded = false;

        public LoadPageTask(int page_index) {
            // Negative indices are clamped to 0. Example: page 7 maps to view 7 % 3 = 1.
            if (page_index < 0) {
                page_index = 0;
            }

            pageIndex = page_index;
            int index = page_index % pageViews.size();
            pageView = pageViews.get(index);

            imageView = (LongImageView) pageView.findViewById(R.id.item_image);
            loadingFrame = pageView.findViewById(R.id.frame_loading);
            tipFrame=pageView.findViewById(R.id.frame_tip);
            // A missing tag is treated like -1, meaning nothing is loaded.
            if (pageView.getTag() == null) {
                pageTag = -1;
            } else {
                pageTag = Integer.parseInt(pageView.getTag().toString());
            }

            // Registering the task lets cancelLoadTasks find it and cancel it.
            tasks.add(this);
        }

        public int getId() {
            return pageIndex;
        }

        @Override
        protected void onPreExecute() {
            // When the view already holds this page, the spinner is not shown.
            if (pageIndex == pageTag) {
                Log.i("test", "已经加载过：" + (pageIndex + 1));
            } else {
                imageView.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                tipFrame.setVisibility(View.GONE);
                View img_loading=loadingFrame.findViewById(R.id.img_loading);
                startLoadingAnimation(img_loading);
            }
        }

        @Override
        protected File doInBackground(Integer... arg) {
            File file = null;
            try {
                // Both checks must pass to skip the download: a matching tag on an image view with
                // no children loads the page again.
                if (pageIndex == pageTag && imageView.getChildCount() > 0) {
                    // 已经加载过
                    alreadyLoaded = true;
                } else {
                    if (!isCancelled()) {
                        // The view is tagged before the download starts; showImage and destroyItem
                        // reset the tag to -1, so a later task for this page downloads again.
                        pageView.setTag(pageIndex);

                        PageInfo page = pages.get(pageIndex);

                        String url = page.getImg_url();

                        if(pageIndex==1){
                            Log.i("test","test_1");
                        }
                        
                        Log.i("test", "taskStack:" + taskStack.printAll());

                        Log.i("test", "开始加载：" + getId() + page.getEpisode_name() + "_" + page.getPage_index() + "___" + url);
                        if (url != null && !url.trim().equals("")) {
                            String file_name_md5 = Md5Util.getMD5Str(url);

                            file = new File(cacheDir + file_name_md5);
                            // A cached file is reused as it is; only a missing file triggers a
                            // download.
                            if (!file.exists()) {
                                FileUtil.saveImageToLocal(url, file);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is only logged, and the file reference is still returned;
                // showImage then checks whether the file exists.
                e.printStackTrace();
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            showImage(file);
        }

        protected void showImage(File file) {
            // A cancelled task leaves the view in whatever state it is in.
            if (isCancelled()) {
                Log.i("test", "放弃加载：" + getId());
                return;
            }

            if (alreadyLoaded == true) {
                return;
            }

            // A null file or a download that left no file falls through to the failure branch.
            if (file != null && file.exists()) {
                imageView.loadImage(file,screenWidth);
                Log.i("test", "加载成功：" + (pageIndex + 1));
                imageView.setVisibility(View.VISIBLE);
                loadingFrame.setVisibility(View.GONE);
                tipFrame.setVisibility(View.GONE);

            } else {
                Log.i("test", "加载失败：" + (pageIndex + 1));
                // Resetting the tag to -1 makes the next task for this page download again instead
                // of treating the page as loaded; the tip frame holds the reload button.
                pageView.setTag(-1);
                loadingFrame.setVisibility(View.GONE);
                tipFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 翻页监听器
     *
     */
    public class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pages == null || pages.size() == 0) {
                return;
            }

            currentIndex = position;

            // Cancels tasks more than one page away from the new position before that position is
            // queued below.
            cancelLoadTasks(false);

            updateTitle();

            // 当前图片
            View view = pageViews.get(position % pageViews.size());

            TextView txt_page_index = (TextView) view.findViewById(R.id.txt_page_index);
            // Labels are 1-based page numbers derived from page_index. Example: page_index 4 shows
            // 5 here, 4 on the previous view and 6 on the next view.
            txt_page_index.setText("" + (currentPage.getPage_index() + 1));

            View img_loading=view.findViewById(R.id.img_loading);
            startLoadingAnimation(img_loading);

            // 前一页图片
            if (position > 0) {
                View view_pre = pageViews.get((position - 1) % pageViews.size());
                TextView txt_pre = (TextView) view_pre.findViewById(R.id.txt_page_index);
                txt_pre.setText("" + (currentPage.getPage_index()));
            }

            // 下一页图片
            View view_next = pageViews.get((position + 1) % pageViews.size());
            TextView txt_next = (TextView) view_next.findViewById(R.id.txt_page_index);
            txt_next.setText("" + (currentPage.getPage_index() + 2));

            // The position is queued without scheduling the handler, so it is processed in the
            // next round started by instantiateItem, onResume or a push-back in loadHandler.
            taskStack.push(position);

        }
    }

    /**
     * 图片翻页适配器
     *
     */
    class PageAdapter extends PagerAdapter {

        // 页面List
        private List<View> views;

        public PageAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // Positions more than two away from the current page are not created, and null is
            // returned for them.
            if (Math.abs(currentIndex - position) > 2) {
                return null;
            }

            Log.i("test", "instantiateItem:" + position + ",current_position:" + currentIndex);

            if (pages != null) {
                // Each instantiation queues its position and restarts the 100 ms delay, so a burst
                // of calls leads to a single handler round.
                taskStack.push(position);
                loadHandler.removeMessages(0);
                loadHandler.sendEmptyMessageDelayed(0, 100);
            }

            View pageView = views.get(position % views.size());

            // A recycled view may still be attached for another position, so it is detached before
            // it is added again.
            ViewGroup parent = (ViewGroup) pageView.getParent();
            if (parent != null) {
                parent.removeView(pageView);
            }

            ((ViewPager) view).addView(pageView, 0);

            return pageView;
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            // Uses the same distance limit as instantiateItem, and the view of the current page is
            // never reset.
            if (Math.abs(currentIndex - position) > 2) {
                return;
            }

            Log.i("test", "destroyItem:" + position);
            if (position == currentIndex) {
                return;
            }

            View pageView = views.get(position % views.size());

            LongImageView item_image = (LongImageView) pageView.findViewById(R.id.item_image);
            View frame_loading = pageView.findViewById(R.id.frame_loading);
            View frame_tip = pageView.findViewById(R.id.frame_tip);

            // Resets the shared view: tag -1 makes the next task download again, the images are
            // cleared, the spinner frame is shown and the scroll returns to the top.
            pageView.setTag(-1);
            item_image.clearImages();
            item_image.setVisibility(View.GONE);
            frame_loading.setVisibility(View.VISIBLE);
            frame_tip.setVisibility(View.GONE);

            ScrollView item_scroll = (ScrollView) pageView.findViewById(R.id.item_scroll);
            item_scroll.scrollTo(0, 0);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return (pages == null ? 0 : pages.size());
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return (arg0 == arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged
            // and instantiate it again.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
