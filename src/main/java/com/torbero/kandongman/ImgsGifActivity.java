/*
 * Shows a swipeable run of GIF pages whose URLs come from the launching intent, caching each
 * download under cacheDir in a file named by the MD5 of its URL. Only three page views exist;
 * position p always maps to pageViews.get(p % 3), and a view's tag records which page it holds, -1
 * meaning none. The pager adapter pushes positions near the current page onto indexStack and
 * schedules pageHandler 100 ms later, so quick swipes collapse into few LoadImageTask runs. Page
 * changes cancel loads more than one page away, onPause cancels all of them, and onResume restarts
 * the current page. A separate thread path fetches the current URL again, decodes it as a bitmap
 * and writes a JPEG into SAVE_DIR.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.views.MyGifView;
import com.sina.weibo.sdk.utils.LogUtil;
import com.torbero.entity.PageInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtil;
import unnamed.Md5Util;
import unnamed.IndexStack;
import unnamed.ToastUtil;

public class ImgsGifActivity extends BaseActivity {
    /**
     * Folder on the external storage root where saveFile writes JPEGs; saveFile creates it with a
     * single mkdir if it is missing.
     */
    private static final String SAVE_DIR = Environment.getExternalStorageDirectory() + "/星河画册/";
    private ViewPager viewPager;
    private GifPagerAdapter pagerAdapter;
    private LayoutInflater inflater;
    /**
     * Exactly three recycled page views, so pages 0, 3 and 6 all share pageViews.get(0).
     */
    private ArrayList<View> pageViews;
    /**
     * Positions queued by instantiateItem and onPageSelected and consumed in pairs by pageHandler.
     */
    private IndexStack indexStack;
    private ArrayList<PageInfo> pages;
    private int currentIndex;
    private PageInfo currentPage;
    /**
     * Every LoadImageTask adds itself here in its constructor; cancelLoadTasks cancels and prunes
     * entries.
     */
    private ArrayList<LoadImageTask> loadTasks;

    private TextView titleView;
    private View backButton;
    private String cacheDir;

    private int screenWidth;
    private String title;
    private ArrayList<String> urls;
    private MyGifView gifView;
    /**
     * With imageWidth, used only for aspect ratio: height = screenWidth * imageHeight /
     * imageWidth, multiplied before the integer division. With a 1080 px screen and extras 300 and
     * 400, the GIF view becomes 1080 x 810.
     */
    private int imageHeight;
    private int imageWidth;

    private ImageView downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_imgs);
        imageHeight = getIntent().getIntExtra("f_p_h",0);
        imageWidth = getIntent().getIntExtra("f_p_w",0);
        cacheDir = FileUtil.getDefaultLocalDir("/DongMan/temp/coserCache/");
        loadTasks = new ArrayList<LoadImageTask>();
        indexStack = new IndexStack();

        initViews();

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        urls = intent.getStringArrayListExtra("urls");

        pages = new ArrayList<PageInfo>();
        // Null URLs are skipped, but each kept page keeps its original index i, so urls [a, null,
        // b] give pages with page_index 0 and 2 at list positions 0 and 1.
        for (int i=0;i<urls.size();i++) {
            String url = urls.get(i);
            if (url != null) {
                PageInfo page = new PageInfo();
                page.setPage_index(i);
                page.setImg_url(url);
                page.setSrc_url(url);
                pages.add(page);
            }
        }
        pagerAdapter = new GifPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        updateTitle();
        // currentIndex is still its default 0 here, so this starts the first page's load before
        // any pager callback runs.
        new LoadImageTask(currentIndex).execute(new Integer[0]);
    }

    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        titleView = (TextView)findViewById(R.id.txt_title);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        inflater = LayoutInflater.from(this);
        backButton = findViewById(R.id.bt_back);
        downloadButton = (ImageView)findViewById(R.id.image_down);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 LogUtil.e("--------------", "下载---");
                new Thread(downloadRunnable).start();
            }
        });
        pageViews = new ArrayList<View>();

        // Each view starts with tag -1 so it counts as holding no page until a task marks it.
        for (int i=0;i<3;i++) {
            View view = inflater.inflate(R.layout.gif_page,null);
            View bt_reload = view.findViewById(R.id.bt_reload);
            // The reload button on every page reloads the page at currentIndex, not the page the
            // view was last used for.
            bt_reload.setOnClickListener(downloadClickListener);
            view.setTag(-1);
            pageViews.add(view);
        }

        backButton.setOnClickListener(backClickListener);
    }

    public void prePage() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
        } else {
            ToastUtil.makeText(ImgsGifActivity.this,"已经是第一页了~",Toast.LENGTH_SHORT).show();
        }
    }

    public void nextPage() {
        // Stops at the last page: with 5 pages, item 4 shows the toast instead of moving.
        if (viewPager.getCurrentItem() + 1 < pages.size()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
        } else {
            ToastUtil.makeText(ImgsGifActivity.this,"已经是最后一页了~",Toast.LENGTH_SHORT).show();
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Attached to each page's reload button; starts a fresh LoadImageTask for the current page.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new LoadImageTask(currentIndex).execute(new Integer[0]);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
            }
        }
    };

    /**
     * Raw AsyncTask whose constructor runs on the calling thread and binds to the recycled view
     * for pageIndex; doInBackground finds or downloads the cached file and onPostExecute shows it
     * or the retry tip.
     */
    class LoadImageTask extends AsyncTask {
        private int pageIndex;
        private View loadingView;
        private View tipView;
        private View pageView;
        private MyGifView gifView; // this task's own page view
        private boolean loaded = false;
        private int tagIndex;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadImageFile((Integer[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onImageLoaded((File)o);
        }

        public LoadImageTask(int page_index) {
            // Negative indexes are clamped to 0, so they load the first page.
            if (page_index < 0) {
                page_index = 0;
            }
            pageIndex = page_index;
            // Picks the recycled view for this page, sized to the screen width with the intent's
            // aspect ratio.
            int index = page_index % pageViews.size();
            pageView = pageViews.get(index);

            gifView = (MyGifView)pageView.findViewById(R.id.images_gif);
            ViewGroup.LayoutParams params = gifView.getLayoutParams();
            params.width = screenWidth;
            params.height = (screenWidth * imageHeight / imageWidth);
            gifView.setLayoutParams(params);

            loadingView = pageView.findViewById(R.id.frame_loading);
            tipView = pageView.findViewById(R.id.frame_tip);
            if (pageView.getTag() == null) {
                tagIndex = -1;
            } else {
                tagIndex = Integer.parseInt(pageView.getTag().toString());
            }
            // Registered before execute so cancelLoadTasks can reach the task while it is still
            // pending.
            loadTasks.add(this);
        }

        public int getId() {
            return pageIndex;
        }

        /**
         * Runs on the UI thread before the background step: hides the old GIF, shows the spinning
         * loading frame and hides the retry tip.
         */
        protected void onPreExecute() {
            gifView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            View img_loading = loadingView.findViewById(R.id.img_loading);
            startLoadingAnimation(img_loading);
        }

        protected File loadImageFile(Integer... args) {
            File cache = null;
            try {
                // A task cancelled before it starts skips the lookup and returns null.
                if (isCancelled()) {
                    cache = null;
                } else {
                    // Marks the recycled view as now holding this page index.
                    pageView.setTag(pageIndex);
                    PageInfo page = pages.get(pageIndex);
                    String url = page.getImg_url();
                    if (url != null && !url.trim().equals("")) {
                        // The cache name is the MD5 of the URL, so the same URL always maps to the
                        // same file and an existing file is reused without a download; a false
                        // result from saveImageToLocal leaves cache null.
                        String file_name_md5 = Md5Util.getMD5Str(url);
                        cache = new File(cacheDir + file_name_md5);
                        if (!cache.exists() && !FileUtil.saveImageToLocal(url,cache)) {
                            cache = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                cache = null;
            }
            return cache;
        }

        protected void onImageLoaded(File file) {
            // A cancelled task leaves the view as it is, since another task may now own it.
            if (!isCancelled()) {
                if (file != null) {
                    loaded = true;
                }
                if (loaded && gifView.getResources() != null) {
                    try {
                        // Reads the whole cached file into memory and hands the bytes to the GIF
                        // view; a read or decode error is only logged and the view is still shown.
                        gifView.setMovieByteArray(readStream(new FileInputStream(file)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gifView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                } else {
                    // Failure marks the view as holding no page and swaps the spinner for the
                    // retry tip.
                    pageView.setTag(-1);
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pages == null || pages.size() == 0) {
                return;
            }
            // currentIndex is set before cancelLoadTasks so task distances are measured from the
            // new page.
            currentIndex = position;
            cancelLoadTasks(false);
            updateTitle();

            View view = pageViews.get(position % pageViews.size());
            TextView txt_page_index = (TextView)view.findViewById(R.id.txt_page_index);
            // Labels come from currentPage's page_index, which updateTitle just refreshed: with
            // page_index 4 this view shows 5, the previous view 4 and the next view 6.
            txt_page_index.setText("" + (currentPage.getPage_index()+1));
            View img_loading = view.findViewById(R.id.img_loading);
            startLoadingAnimation(img_loading);

            if (position > 0) {
                View view_pre = pageViews.get((position-1)% pageViews.size());
                TextView txt_pre = (TextView)view_pre.findViewById(R.id.txt_page_index);
                txt_pre.setText("" + currentPage.getPage_index());
            }
            // (position + 1) % 3 is always a valid view, so the next label is set even on the last
            // page.
            View view_next = pageViews.get((position+1)% pageViews.size());
            TextView txt_next = (TextView)view_next.findViewById(R.id.txt_page_index);
            txt_next.setText("" + (currentPage.getPage_index()+2));

            // Queues the selected position for pageHandler's next run; this method does not
            // schedule that run itself.
            indexStack.push(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * getCount follows pages while only three views back the pager, so instantiateItem hands the
     * same views out again by position modulo three.
     */
    class GifPagerAdapter extends PagerAdapter {
        private List<View> views;

        public GifPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0==arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every item as gone whenever the adapter is
            // notified, so all items are rebuilt.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            // Positions more than two away from currentIndex get null as their item object.
            if (Math.abs(currentIndex - position) > 2) {
                view = null;
            }
            else {
                if (pages != null) {
                    // Removing any pending message before sending a new one means several
                    // instantiations within 100 ms lead to one handler run.
                    indexStack.push(position);
                    pageHandler.removeMessages(0);
                    pageHandler.sendEmptyMessageDelayed(0,100);
                }
                view = views.get(position%views.size());
                // The recycled view may still be attached from an earlier position, and adding a
                // view that has a parent throws IllegalStateException.
                ViewGroup parent = (ViewGroup)view.getParent();
                if (parent != null)
                    parent.removeView(view);
                ((ViewPager)container).addView(view,0);

            }
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object arg2) {
            // Only resets views within two pages of the current one, other than the current page;
            // it does not remove the view from the container, since instantiateItem detaches it on
            // reuse.
            if (Math.abs(currentIndex - position) <= 2 && position != currentIndex) {
                View view = views.get(position%views.size());

                gifView = (MyGifView)view.findViewById(R.id.images_gif);
                ViewGroup.LayoutParams params = gifView.getLayoutParams();
                params.width = screenWidth;
                params.height = (screenWidth * imageHeight / imageWidth);
                gifView.setLayoutParams(params);

                View frame_loading = view.findViewById(R.id.frame_loading);
                View frame_tip = view.findViewById(R.id.frame_tip);

                // Puts the view back to its loading state with no page recorded, ready for the
                // next LoadImageTask.
                view.setTag(-1);
                gifView.setVisibility(View.GONE);
                frame_loading.setVisibility(View.VISIBLE);
                frame_tip.setVisibility(View.GONE);
            }
        }
    }

    private void updateTitle() {
        if (pages == null || pages.size() == 0) {
            return;
        }
        // With title "A", currentIndex 2 and 10 pages the header reads "A（3/10）"; an empty or null
        // title shows only the counter.
        currentPage = pages.get(currentIndex);
        if (title != null && !title.equals("")) {
            titleView.setText(title + "（" + (currentIndex+1) + "/" + pages.size() + "）");
        } else {
            titleView.setText("（" + (currentIndex+1) + "/" + pages.size() + "）");
        }
    }

    /**
     * One shared spinner animation, started on every loading view.
     */
    private RotateAnimation loadingAnimation;

    private void startLoadingAnimation(View view) {
        if (loadingAnimation == null) {
            // One full turn about the view's centre each second, repeated forever at constant
            // speed.
            loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(new LinearInterpolator());
        }
        view.startAnimation(loadingAnimation);
    }

    private void cancelLoadTasks(boolean is_clear_current) {
        if (loadTasks != null) {
            ArrayList<LoadImageTask> kept = new ArrayList<LoadImageTask>();
            for (LoadImageTask task : loadTasks) {
                // When true, every task is cancelled, as in onPause; otherwise only tasks more
                // than one page from currentIndex are cancelled. Tasks still running stay in the
                // list, so a later page change can cancel them.
                if (is_clear_current || Math.abs(task.getId() - currentIndex) > 1) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    kept.add(task);
                }
            }
            // The list is rebuilt instead of edited in the loop, which would throw
            // ConcurrentModificationException; finished tasks near the page are dropped too.
            loadTasks.clear();
            loadTasks.addAll(kept);
        }
    }

    /**
     * Pops the latest position and the one below it: with stack [3, 4] it loads 3, pushes 4 back
     * and runs again 100 ms later to load 4. With only [5], the second pop gives -1, so 5 is
     * loaded once and nothing is rescheduled.
     */
    private Handler pageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index_next = indexStack.pop();
            int index_current = indexStack.pop();
            if (index_current == -1) {
                index_current = index_next;
            }
            // Older entries below the top two are discarded.
            indexStack.clear();
            if (index_current != -1) {
                new LoadImageTask(index_current).execute(new Integer[0]);
            }
            if (index_current != index_next) {
                indexStack.push(index_next);
                pageHandler.removeMessages(0);
                pageHandler.sendEmptyMessageDelayed(0,100);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (pageHandler != null) {
            // Drops any pending debounced load so nothing starts while paused.
            pageHandler.removeMessages(0);
        }
        cancelLoadTasks(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cancels every task, so an empty list means the current page must be loaded again.
        if (loadTasks.isEmpty()) {
            new LoadImageTask(currentIndex).execute(new Integer[0]);
            // Also drains any positions still queued in indexStack.
            pageHandler.sendEmptyMessageDelayed(0,100);
        }
    }

    /**
     * Returns the body stream only for HTTP 200, otherwise null, with a 5 s connect timeout; the
     * caller closes the stream.
     */
    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            InputStream  inputStream = conn.getInputStream();
            return inputStream;
        }
        return null;
    }
    /**
     * Reads the full body into memory for HTTP 200 and returns null for any other status.
     */
    public byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        InputStream  inputStream = conn.getInputStream();
        if (conn.getResponseCode() == 200) {
            return readStream(inputStream);

        }
        return null;
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and returns
     * the collected bytes.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }
    /**
     * @Description: 开辟一个子线程进行网络的链接
     */
    private Runnable downloadRunnable = new Runnable() {

        private String filePath;

        @Override
        public void run() {
            try {
                // Indexes the original urls list by page_index, which matches onCreate's i even
                // when null URLs were skipped.
                filePath = urls.get(currentPage.getPage_index());
                // The name comes from the current time in milliseconds, so repeated saves get
                // distinct files.
                fileName = System.currentTimeMillis() + "_kdm.jpg";
                byte data[] = getImage(filePath);
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } else {
                    // toasts must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImgsGifActivity.this, "下载失败", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                InputStream imageStream = getImageStream(filePath);
                bitmap = BitmapFactory.decodeStream(imageStream);
                if (imageStream != null) {
                    imageStream.close();
                }
                // bitmap and fileName are activity fields, which is how saveRunnable receives the
                // image on its own thread.
                new Thread(saveRunnable).start();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImgsGifActivity.this, "无法链接网络！", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
        }
    };
    /**
     * Compresses as JPEG at quality 80; the stream is closed in finally even when compress throws.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException{
        File dirFile = new File(SAVE_DIR);
        if(!dirFile.exists()){
            dirFile.mkdir();
        }
        File myCaptureFile = new File(SAVE_DIR + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        try {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
    }
    /**
     * Written by downloadRunnable and read by saveRunnable.
     */
    private Bitmap bitmap;
    private String fileName;
    private String saveMessage = "";
    private Runnable saveRunnable = new Runnable(){

        @Override
        public void run() {
            try{
                saveFile(bitmap, fileName);
                saveMessage = "图片已经保存到星河画册文件夹下";
            }catch (IOException e) {
                saveMessage = "图片保存失败！";
                e.printStackTrace();
            }
            // toastHandler was created with the activity on the UI thread, so the toast with
            // saveMessage is shown there.
            toastHandler.sendMessage(toastHandler.obtainMessage());
        }

    };

    private Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(ImgsGifActivity.this, saveMessage, Toast.LENGTH_SHORT).show();
        }
    };

}
