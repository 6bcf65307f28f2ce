/*
 * Sets up process-wide state for the app when it starts and holds it in static fields that screens
 * read and write directly. onCreate first stores the singleton, then reads version, channel,
 * download databases, preferences, storage choice, device id, screen size and the saved user. It
 * then starts chat, the image loader, location updates and, on a background thread, the Vitamio
 * player. The order matters: prefs is opened inside initAppData before any method that reads it,
 * and instance is set before initLocation and initImageLoader pass it as a Context. The user
 * profile is mirrored between currentUser and the "preferences_setting" store by initSavedUser,
 * saveLoginedUser and the update methods.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.EMCallBack;
import com.torbero.chat.domain.User;
import com.torbero.entity.CacheEntry;
import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;

import io.vov.vitamio.Vitamio;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import unnamed.ChatHelper;
import unnamed.DatabaseHelper2;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.DownloadDao;
import unnamed.DownloadDatabase;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import unnamed.FileSizeUtils;
import unnamed.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 程序启动类
 */
public class DongManApplication extends FrontiaApplication {
    private static final String TAG = "DongManApplication";

    /**
     * Read from the manifest meta-data in initAppData; encodedChannel is the same value
     * URL-encoded as UTF-8, and both stay null if that read fails.
     */
    public static String channelName;//渠道名

    public static String encodedChannel;//对渠道名进行编码

    private static DongManApplication instance;
    /**
     * Volatile because the Vitamio init thread writes it while other threads call
     * isVitamioInitialized.
     */
    private volatile boolean vitamioInitialized;

    /**
     * Opened on "preferences_setting" in initAppData; readDeviceId, initSDcard, initSavedUser and
     * the update methods all read it, so they work only after that assignment.
     */
    private SharedPreferences prefs;

    /**
     * Both are opened in initAppData and closed in exit.
     */
    public static DownloadDatabase downloadDb;
    public static DownloadDao downloadStore;

    /**
     * When true, exit skips the exit broadcast and the database closes and only calls AppExit.
     */
    public static boolean closed = false;

    public static boolean jokeCategoryFlag;
    public static boolean albumExpireFlag = false;


    public static String sdcardRoot; // 当前指定的Sd卡目录
    public static ArrayList<CacheEntry> sdcardList = null; //  能够获取到的Sd卡列表


    public static int defaultDownloadNum = 3; // 默认最大同时下载数量
    /**
     * Replaced in initAppData by the saved "num_download" value, falling back to 3.
     */
    public static int downloadNum = defaultDownloadNum; //  最大同时下载数量

    public static int counter = 0;
    public static String deviceId;

    public static int versionCode = 0; //  程序的产品更新的版本号

    public static String noticeText;
    public static String wifiTipText;

    public static boolean splashDownloadEnabled=true;
    public static boolean splashImageEnabled=true;
    public static boolean splashVideoEnabled;
    public static boolean splashAdEnabled;
    public static boolean splashConfigEnabled;
    public static boolean splashUpdateEnabled;
    public static boolean splashNoticeEnabled;

    public static ArrayList<Cartoon> cartoonList;

    public static User2 currentUser; // 当前登录用户

    public static boolean restartHandled; // 被回收后已重新从欢迎页启动
    public static ArrayList<Cartoon> recentList; // 收藏的动漫(检查更新用)
    public static boolean hasNewVersion, hasSeriesUpdate, hasNewMessage, hasSystemMessage, hasActivity;
    public static String activityUrl, activityName;
    public static boolean collectChanged = true; // 收藏有变化，需要与服务器同步
    public static boolean historyChanged = true; // 观看历史有变化，需要与服务器同步
    public static boolean readerLandscape; // 阅读器是否横屏


    public void setTempList(List<Cartoon> temp_list) {
        // Keeps the caller's list itself, so later changes by the caller show through getTempList.
        tempList = temp_list;

    }

    public List<Cartoon> getTempList(){
        // Created lazily, so this getter does not return null.
        if (tempList == null){
            tempList = new ArrayList<Cartoon>();
        }
        return tempList;
    }

    public void clearList(){
        // Only a non-empty list is cleared and dropped; an empty list stays and is handed out
        // again by getTempList.
        if (tempList != null && tempList.size() > 0){
            tempList.clear();
            tempList = null;
        }
    }


    private List<Cartoon> tempList; // 临时变量

    /**
     * 单例类，获取程序实例
     *
     * @return 当前的Application实例
     */
    public static DongManApplication getInstance() {
        return instance;
    }

    /**
     * 是否已初始化了Vitamio播放器
     *
     * @return
     */
    public boolean isVitamioInitialized() {
        return vitamioInitialized;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls because initLocation and initImageLoader use instance as their
        // Context.
        instance = this;
        initAppData(); // 加载App本地存储的一些信息，如DownloadStore等，同时检测SDcard，设备ID，当前用户可能的登录用户等
        initChat();// 环信初始化,声明ChatHelper实例

        initImageLoader();// 加载图片模块ImageLoader并进行相关初始化
        initLocation();//定位
        // Last, and on its own thread, so onCreate returns without waiting for the native player
        // setup.
        initVitamio();
    }
    /**
     *  location mode 高精度 GPS 低功耗
     */
    public static LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
    /**
     * 坐标系类型
     */
    public static String coordType = "gcj02";

    public static LocationClient locationClient;
    public static LocationReceiver locationListener;//经纬度
    public static GeofenceClient geofenceClient;

    public static String longitude;//经度
    public static String latitude="";//纬度


    public static String city;//地址

    /**
     * 初始化百度位置(定位相关)
     */
    public static void initLocation(){

        // Static, so it depends on instance already being set by onCreate. The listener is
        // registered before start so the fixes that follow reach it, and address lookup is
        // requested so getCity and getDistrict carry values.
        locationClient =new LocationClient(instance);
        locationListener =new  LocationReceiver();
        locationClient.registerLocationListener(locationListener);
        geofenceClient = new GeofenceClient(instance);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(locationMode);
        option.setCoorType(coordType);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.start();



    }

    /**
     * 实现实位回调监听
     */
    static class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //存储经纬度及地址信息
            longitude=String.valueOf(location.getLongitude());
            // Each fix overwrites the shared static strings; until the first fix longitude and
            // city are null while latitude is "".
            latitude=String.valueOf(location.getLatitude());
            // City and district are joined with no separator.
            city=String.valueOf(location.getCity()+location.getDistrict());


        }
    }

    /**
     * Built when the class loads, before onCreate; initChat later hands it the application.
     */
    public  static ChatHelper chatHelper=new ChatHelper();
    /**
     * 环信初始化,声明ChatHelper实例
     */

    public void initChat() {
        // 初始化聊天模块
        chatHelper.onInit(this);
    }


    /**
     * 获取内存中好友user list
     *
     * @return
     */
    public Map<String, User> getContactList() {
        return chatHelper.getContactList();
    }

    /**
     * 设置好友user list到内存中
     *
     * @param contactList
     */
    public void setContactList(Map<String, User> contactList) {
        chatHelper.setContactList(contactList);
    }


    /**
     * 退出登录
     *
     * @param emCallBack 退出后的回调
     */
    public void logout(final EMCallBack emCallBack) {
        if(currentUser!=null) {
            // Only "user_id" is removed; the other profile keys stay, but initSavedUser returns
            // null without user_id, so the user is not restored on the next launch.
            chatHelper.logout(emCallBack);
            currentUser = null;
            SharedPreferences sp = getSharedPreferences("preferences_setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("user_id");
            editor.commit();
        }
    }


    /**
     * 加载App信息
     */
    private void initAppData() {
        try {
            // Any exception here, such as a null metaData bundle when the manifest has no
            // meta-data, is caught and logged; the databases, preferences and user are still set
            // up below.
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            ApplicationInfo info = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channelName=info.metaData.getString("BaiduMobAd_CHANNEL");
            encodedChannel = URLEncoder.encode(channelName, "UTF-8");
            Log.d("test"," channelName = "+channelName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadDb = new DownloadDatabase(this);
        downloadStore = new DownloadDao(this);
        prefs = getSharedPreferences("preferences_setting", MODE_PRIVATE);

        downloadNum = prefs.getInt("num_download", defaultDownloadNum);

        // initSDcard and readDeviceId both read prefs, so they must come after its assignment
        // above.
        initSDcard();

        deviceId = readDeviceId();
        AppConstants.screenWidth = getResources().getDisplayMetrics().widthPixels;
        AppConstants.screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Null when no "user_id" is saved, which callers treat as logged out.
        currentUser = initSavedUser();
    }

    /**
     * 设置当前登录的用户 userName 环信ID
     *
     * @param username
     */
    public void setUserName(String username) {
        chatHelper.setHXId(username);
    }


    /**
     * 设置当前登录的密码
     *
     * @param pwd
     */
    public void setPassword(String pwd) {
        chatHelper.setPassword(pwd);
    }



    /**
     * 获取登录过的用户
     *
     * @return
     */
    public User2 initSavedUser() {
        // The presence of "user_id" alone decides whether a user is restored; other fields default
        // to "", 0, or "0" for group_num.
        String user_id = prefs.getString("user_id", null);
        if (user_id == null) {
            return null;
        } else {
            String user_name = prefs.getString("user_name", "");
            String user_sex = prefs.getString("user_sex", "");
            String user_birthday = prefs.getString("user_birthday", "");
            String user_sign = prefs.getString("user_sign", "");
            String user_img = prefs.getString("user_img", "");
            String user_accesskey = prefs.getString("accesskey", "");
            String hx_username = prefs.getString("hx_username", "");
            String hx_password = prefs.getString("hx_password", "");
            int focus_num = prefs.getInt("focus_num", 0);
            int comment_num = prefs.getInt("comment_num", 0);
            int like_num = prefs.getInt("like_num", 0);
            int watched_num = prefs.getInt("watched_num", 0);
            int fans_num = prefs.getInt("fans_num", 0);
            String group_num = prefs.getString("group_num", "0");
            String user_phone = prefs.getString("user_phone", "");
            String superscript = prefs.getString("superscript", "");



            User2 u = new User2();
            u.setUid(user_id);
            u.setName(user_name);
            u.setSex(user_sex);
            u.setSign(user_sign);
            u.setBirthday(user_birthday);
            u.setImage(user_img);
            u.setAccesskey(user_accesskey);
            u.setPhone(user_phone);
            u.setFans(fans_num);
            u.setFocus_num(focus_num);
            u.setLike_num(like_num);
            u.setWatched_num(watched_num);
            u.setHx_username(hx_username);
            u.setHx_password(hx_password);
            u.setComment_num(comment_num);
            u.setGroup_num(group_num);
            u.setSuperscript(superscript);

            u.setSheet_num(prefs.getString("sheet_num", ""));
            u.setShow_location(prefs.getString("show_location", ""));



            return u;
        }
    }


    /**
     * 保存用户信息
     */
    public void saveLoginedUser() {
        if (currentUser != null) {
            // These keys must match the ones initSavedUser reads, so adding a profile field needs
            // both methods changed; commit writes synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("superscript", currentUser.getSuperscript());
            editor.putString("user_id", currentUser.getUid());
            editor.putString("user_name", currentUser.getName());
            editor.putString("user_img", currentUser.getImage());
            editor.putString("user_sex", currentUser.getSex() + "");
            editor.putString("user_birthday", currentUser.getBirthday());
            editor.putString("user_sign", currentUser.getSign());
            editor.putString("accesskey", currentUser.getAccesskey());
            editor.putString("user_phone", currentUser.getPhone());
            editor.putInt("fans_num", currentUser.getFans());
            editor.putInt("focus_num", currentUser.getFocus_num());
            editor.putInt("like_num", currentUser.getLike_num());
            editor.putInt("comment_num", currentUser.getComment_num());
            editor.putInt("watched_num", currentUser.getWatched_num());
            editor.putString("group_num", currentUser.getGroup_num());
            editor.putString("hx_username", currentUser.getHx_username());
            editor.putString("hx_password", currentUser.getHx_password());

            editor.putString("sheet_num", currentUser.getSheet_num());

            editor.putString("show_location", currentUser.getShow_location());
            editor.commit();
        }
    }

    public void updateShowLocation(String show_location){
        // Like the update methods below, changes the in-memory user and persists just that one
        // key; with no logged-in user nothing happens.
        if (currentUser != null) {
            currentUser.setShow_location(show_location);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("show_location", currentUser.getShow_location());
            editor.commit();
        }
    }

    /**
     * 更新用户的粉丝数
     * @param num
     */
    public void updateFansNum(int num){
        if(currentUser != null){
            currentUser.setFans(num);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("fans_num", currentUser.getFans());
            editor.commit();
        }
    }

    /**
     * 更新用户的关注人数
     * @param focus_num
     */
    public void updateFocusNum(int focus_num){
        if(currentUser != null){
            currentUser.setFocus_num(focus_num);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("focus_num", currentUser.getFocus_num());
            editor.commit();
        }
    }

    public void updateCommentNum(int num){
        if(currentUser != null){
            currentUser.setComment_num(num);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("comment_num",currentUser.getComment_num());
            editor.commit();
        }
    }

    public void updataSheetNum(String num){
        if(currentUser != null){
            currentUser.setSheet_num(num);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sheet_num", currentUser.getSheet_num());
            editor.commit();
        }
    }



    /**
     * 获取设备ID
     *
     * @return
     */
    private String readDeviceId() {
        String uID = null;
        try {
            // Tries the telephony device id first, then the Wi-Fi MAC address; any exception
            // leaves uID null and falls through to the stored id below.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            uID = tm.getDeviceId();

            if (uID == null || uID.equals("")) {
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                String mac = wm.getConnectionInfo().getMacAddress();
                if (mac != null && !mac.equals("")) {
                    // The "mac_" prefix keeps a MAC-based id apart from a telephony id.
                    uID = "mac_" + mac;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a device id or MAC address, as when reading them throws, a saved or new UUID is used.
        if (uID == null || uID.equals("")) {
            uID = prefs.getString("device_id", null);
            if (uID == null) {
                // The "uuid_" id is saved under "device_id", so later launches without hardware
                // ids reuse it instead of making a new one.
                uID = "uuid_" + UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device_id", uID);
                editor.commit();
            }
        }

        Log.w("test","deviceID:"+uID);
        return uID;
    }


    public void initSDcard() {
        // Starts from the saved choice, or the default root when none is saved.
        sdcardRoot = prefs.getString("video_selected_sdcard", FileUtil.getSDcardRoot_default());

        sdcardList = FileSizeUtils.listAllSDcard(this);

        // With exactly one storage listed, the saved choice is replaced by the default and
        // persisted; for example a card chosen earlier but now removed, leaving a list of size 1,
        // falls back to the default root.
        if (sdcardList.size() == 1) { // 只有一个手机内部存储
            sdcardRoot = FileUtil.getSDcardRoot_default();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_selected_sdcard", sdcardRoot);
            editor.commit();
        }
        Log.i("test", "video_selected_sdcard:" + sdcardRoot);
    }


    public void exit() {

        try {
            // AppExit runs whether or not this block runs, and any exception is only logged.
            if (!closed) {
                Intent intent = new Intent("com.dongman.download.exit");
                sendBroadcast(intent);

                if (downloadDb != null) {
                    downloadDb.close();
                }
                if (downloadStore != null) {
                    downloadStore.close();
                }
                // A new helper is created only to call close on it.
                new DatabaseHelper2(this).close();
            }
            AppManager.getAppManager().AppExit(getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("test", "DongManApplication onLowMemory");

        // Only asks the runtime to collect and finalize; no app cache is cleared here.
        System.gc();
        System.runFinalization();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.w("test", "DongManApplication onTerminate");

    }


    /**
     * 本地Image缓存目录
     *
     * @return
     */
    private String getImageCacheDir() {
        String sdPath = getSdCardPath();
        // Uses "<external root>/DongMan/imgCache/" when external storage is mounted, otherwise the
        // same subpath under the app's internal cache directory.
        String dir = (TextUtils.isEmpty(sdPath) ? getCacheDir().getPath() : sdPath) + "/DongMan/imgCache/";
        return dir;
    }

    /**
     * 临时下载到本地的文件目录，调用者可获取此目录后在文件尾追加文件名
     *
     * @return
     */
    public String getTempDirectory() {
        String sdPath = getSdCardPath();
        // Returns "" when storage is not mounted, so a caller that appends a file name gets a bare
        // relative name.
        return TextUtils.isEmpty(sdPath) ? "" : sdPath + "/DongMan/tempFile/";
    }

    /**
     * 获取当前的SD卡的路径
     *
     * @return
     */
    private String getSdCardPath() {
        // An empty string is returned when external storage is not mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir != null ? sdDir.toString() : "";
    }

    /**
     * 读取Sdcard剩余容量 <uses-permission
     * android:name="android.permission.READ_EXTERNAL_STORAGE"/>
     */
    @SuppressLint("NewApi")
    public  long readSDCard() {
        String state = Environment.getExternalStorageState();

        // Both stay 0 when storage is not mounted, so the method returns 0 bytes in that case.
        long availableBlocks = 0;
        long blockSize =0;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());

            blockSize = sf.getBlockSize();
            int blockCount = sf.getBlockCount();
            availableBlocks = sf.getAvailableBlocks();

            Log.d(TAG, "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockCount * blockSize / 1024 + "KB");
            Log.d(TAG, "可用的block数目：:" + availableBlocks + ",剩余空间:" + availableBlocks * blockSize / 1024 + "KB");
        }

        // Free bytes as a long; for example 250000 available blocks of 4096 bytes gives
        // 1,024,000,000.
        return availableBlocks*blockSize;
    }


    /**
     * 初始化组件ImageLoader的加载图片数组等配置
     */
    private void initImageLoader() {
        String cacheDir = getImageCacheDir();
        // The directory is created here because the disk cache below is given this exact File.
        File dirFile = new File(cacheDir);
        // The directory must exist before it is handed to UnlimitedDiskCache.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // One placeholder image serves loading, empty-URI and failure states. RGB_565 stores 2
        // bytes per pixel instead of ARGB_8888's 4, and EXACTLY scales decoding toward the target
        // view size. The Handler is bound to the thread running onCreate, the main thread.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_default) //加载中默认图片
                .showImageForEmptyUri(R.drawable.item_default) //url不合法时默认图片 onLoadingComplete ->Drawable
                .showImageOnFail(R.drawable.item_default) // 加载失败时默认图片
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY) //进行内存优化的一些设置
                .bitmapConfig(Bitmap.Config.RGB_565) //进行内存优化的一些设置
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // Three loader threads at one step below normal priority take tasks in FIFO order; memory
        // caching uses an LRU of 4 * 1024 * 1024 = 4,194,304 bytes, and disk files are named by
        // URI hash, with images larger than 480x800 scaled down before they are written.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
                .diskCacheExtraOptions(480, 800, null) // 图片保存前的最大长宽
                // 设置线程数量
                .threadPoolSize(3)
                // 设置线程优先级
                .threadPriority(Thread.NORM_PRIORITY - 1)
                // 设置任务处理顺序
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                // 不在内存中缓存同一图片的多种尺寸
                .denyCacheImageMultipleSizesInMemory() 
                
                
                //设置自定义的缓存策略
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                //设置内存缓存的大小
                .memoryCacheSize(4 * 1024 * 1024)
                //设置内存缓存占可用内存的百分比
                .memoryCacheSizePercentage(13)
                
                
                .diskCache(new UnlimitedDiskCache(dirFile)) // 设置硬盘缓存路径
                .diskCacheSize(50 * 1024 * 1024) // 硬盘缓存占用的空间，单位 bytes
                .diskCacheFileCount(200) //硬盘缓存中图片的数目
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                
                
                
                .imageDownloader(new BaseImageDownloader(instance))
                .imageDecoder(new BaseImageDecoder(false))
                
                
                
                .defaultDisplayImageOptions(options) // 设置全局options
                .build();
        
        // Must run before any screen calls ImageLoader to display, since the library refuses to
        // load images until it has a configuration.
        ImageLoader.getInstance().init(config);

    }


    /**
     * 初始化Vitamio视频播放器
     */
    private void initVitamio() {
        // Until this thread finishes, isVitamioInitialized returns false; getIdentifier returns 0
        // when no raw resource named "libarm" exists, and that id is passed to Vitamio.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                vitamioInitialized = Vitamio.initialize(getApplicationContext(), getResources()
                        .getIdentifier("libarm", "raw", getPackageName()));
                Log.d("sohu", "vitamio init:" + vitamioInitialized);
            }
        });
        // One step below normal priority so the native setup competes less with the UI thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

}
