/*
 * Process-wide startup and shared state for the app. onCreate stores the instance and context in
 * statics, then initialize reads the version code and manifest channel, opens the download and
 * local database objects, and loads the download count, storage choice, device id and saved login
 * from the "preferences_setting" file; only after that is the chat manager initialized. Most state
 * sits in public static fields, so other code may read them only once onCreate has run. The
 * logged-in user lives both in currentUser and in preference keys: saveLoginedUser writes them,
 * initSavedUser reads them back, and logout removes "user_id". exit broadcasts a shutdown action,
 * closes the stores unless exiting is set, and then calls AppExit.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.easemob.EMCallBack;
import com.torbero.chat.domain.User;
import com.qualelio.entity.RankItem;
import com.qualelio.entity.GroupMember;
import com.qualelio.entity.SDcard;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import unnamed.FileUtil;
import unnamed.ChatManager;
import unnamed.SecondaryDatabase;
import unnamed.DownloadDao;
import unnamed.LocalDatabase;
import unnamed.SDcardUtil;

public class VideoApplication extends FrontiaApplication {
    /**
     * Null until onCreate runs; getInstance returns whatever is stored here.
     */
    private static VideoApplication instance;
    public static boolean exiting = false;

    public static VideoApplication getInstance() {
        return instance;
    }

    private Map<String, User> contactList;
    public static Context appContext;
    private SharedPreferences preferences;
    private SharedPreferences settingsPreferences;
    public static LocalDatabase database;
    public static int defaultDownloadNum = 3;
    /**
     * Starts at defaultDownloadNum (3) and is overwritten in initialize from the saved
     * "num_download" value, which also falls back to 3.
     */
    public static int downloadNum = defaultDownloadNum;
    public static DownloadDao downloader;
    public static int retryCount = 0;
    public static ArrayList<SDcard> sdcardList;
    public static String selectedSdcard;
    public static String deviceId;
    public static String channelName;
    public static String encodedChannelName;
    public static int versionCode = 0;
    public static boolean loggedIn = false;
    /**
     * Null means nobody is logged in; saveLoginedUser, logout and the update methods all do
     * nothing while it is null.
     */
    public static GroupMember currentUser = null;
    public static boolean wifiOnly = false;
    public static boolean autoDownload = false;
    public static boolean notifyEnabled = false;
    public static boolean debugMode = false;
    public static boolean firstRun = false;
    public static String userKey;

    public static boolean playbackEnabled = true;

    public static boolean cacheEnabled = true;

    /**
     * Created when the class loads, before onCreate; it is initialized only later, by initChat.
     */
    public static ChatManager chatManager = new ChatManager();  //环信的manager

    public static String mimeType;

    public static ArrayList<RankItem> userList;

    @Override
    public void onCreate() {
        super.onCreate();

        // instance and appContext are set before initialize, so code called from initialize or
        // initChat can already reach them.
        instance = this;

        appContext = this;

        // Runs before initChat, so preferences, the database objects and currentUser already exist
        // when chat initialization starts.
        initialize();

        // 环信初始化
        initChat();

        Log.w("test", "VideoApplication onCreate");
    }


    public void initChat(){  //环信初始化
        chatManager.onInit(appContext);
    }

    public Map<String, User> getContactList() {   //获取环信里面的好友信息
        return chatManager.getContactList();
    }
    public void setContactList(Map<String, User> udList){  //设置环信里面的好友信息
        chatManager.setContactList(udList);
    }

    /**
     * Clears currentUser right after starting the chat logout, without waiting for the callback.
     * Only "user_id" is removed from preferences, and that is enough for initSavedUser to return
     * null on the next start; the other user keys stay stored.
     */
    public void logout(EMCallBack emCallBack) {  //环信退出
        if (currentUser != null) {
            chatManager.logout(emCallBack);
            currentUser = null;

            // Same file name as the preferences field, so this removal changes what initSavedUser
            // reads.
            SharedPreferences preferences = getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("user_id");    //注销之后在shared preference 里面删除登录标记字段
            editor.commit();
        }
    }
    /**
     * Everything in the try block fails as one unit. If the meta-data bundle or the channel key is
     * missing, a NullPointerException is caught and printed, channel fields stay null, and
     * versionCode keeps any value already read. The steps after the block still run.
     */
    private void initialize() {
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channelName = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
            // Stores the channel name percent-encoded as UTF-8, next to the raw value.
            encodedChannelName = URLEncoder.encode(channelName, "UTF-8");
            Log.d("test", " channelName = " + channelName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloader = new DownloadDao(this);
        database = new LocalDatabase(this);
        // Has to be set before initSDcard, getDeviceId and initSavedUser, because all three read
        // it.
        preferences = getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);

        downloadNum = preferences.getInt("num_download", defaultDownloadNum);
        initSDcard();

        deviceId = getDeviceId();
        currentUser = initSavedUser(); //retrieve logined user

    }

    public void setUserName(String username) {  //环信，设置环信username
        chatManager.setHXId(username);
    }

    public void setPassword(String pwd) {  //环信 设置环信password
        chatManager.setPassword(pwd);
    }

    /**
     * Only the presence of "user_id" decides whether a user is rebuilt. Any other missing key
     * falls back to an empty string, 0, or "0" for group_num. The method returns a new object and
     * does not set currentUser itself.
     */
    public GroupMember initSavedUser() { //load previous logined user info from shared preference
        String uid = preferences.getString("user_id", null);
        GroupMember user = null;
        if (uid != null) {
            String name = preferences.getString("user_name", "");
            String sex = preferences.getString("user_sex", "");
            String birthday = preferences.getString("user_birthday", "");
            String sign = preferences.getString("user_sign", "");
            String img = preferences.getString("user_img", "");
            String accesskey = preferences.getString("accesskey", "");
            String hx_username = preferences.getString("hx_username", "");
            String hx_password = preferences.getString("hx_password", "");
            int focus_num = preferences.getInt("focus_num", 0);
            int comment_num = preferences.getInt("comment_num", 0);
            int like_num = preferences.getInt("like_num", 0);
            int watched_num = preferences.getInt("watched_num", 0);
            int fans_num = preferences.getInt("fans_num", 0);
            String group_num = preferences.getString("group_num", "0");
            String user_phone = preferences.getString("user_phone", "");
            String superscript = preferences.getString("superscript", "");

            user = new GroupMember();
            user.setUid(uid);
            user.setName(name);
            user.setSex(sex);
            user.setSign(sign);
            user.setBirthday(birthday);
            user.setImage(img);
            user.setAccesskey(accesskey);
            user.setPhone(user_phone);
            user.setFans(fans_num);
            user.setFocus_num(focus_num);
            user.setLike_num(like_num);
            user.setWatched_num(watched_num);
            user.setHx_username(hx_username);
            user.setHx_password(hx_password);
            user.setComment_num(comment_num);
            user.setGroup_num(group_num);
            user.setSuperscript(superscript);
        }
        return user;
    }

    /**
     * Writes every key that initSavedUser reads, under the same names, in one synchronous commit.
     */
    public void saveLoginedUser() {//save LoginedUser  in  shared preference
        if (currentUser != null) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("superscript", currentUser.getSuperscript());

            editor.putString("user_id", currentUser.getUid());
            editor.putString("user_name", currentUser.getName());
            editor.putString("user_img", currentUser.getImage());
            // Concatenating with "" stores the sex as text whatever getSex returns, because
            // initSavedUser reads "user_sex" with getString.
            editor.putString("user_sex", "" + currentUser.getSex());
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

            editor.commit();
        }
    }

    /**
     * Changes one counter in memory and writes only its own key; the other stored fields are left
     * untouched.
     */
    public void updateFansNum(int num) {
        if (currentUser != null) {
            currentUser.setFans(num);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("fans_num", currentUser.getFans());
            editor.commit();
        }
    }

    public void updateFocusNum(int focus_num) {
        if (currentUser != null) {
            currentUser.setFocus_num(focus_num);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("focus_num", currentUser.getFocus_num());
            editor.commit();
        }
    }

    public void updateCommentNum(int num) {
        if (currentUser != null) {
            currentUser.setComment_num(num);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("comment_num", currentUser.getComment_num());
            editor.commit();
        }
    }

    /**
     * Tries the telephony device id first. If that is null or empty, it uses "mac_" plus the Wi-Fi
     * MAC address. If that is also empty, it uses the stored "device_id", and failing that it
     * creates and saves "uuid_" plus a random UUID. Only the UUID branch writes to preferences, so
     * later starts return the same value. Any exception, such as a missing permission, is printed,
     * and the method returns whatever value was set before the failure, possibly null.
     */
    private String getDeviceId() {
        String uID = null;

        // Falls back to the MAC address, then to a stored random UUID
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            uID = tm.getDeviceId();

            if (uID == null || uID.equals("")) {
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                String mac = wm.getConnectionInfo().getMacAddress();
                if (mac != null && !mac.equals("")) {
                    uID = "mac_" + mac;
                } else {
                    uID = preferences.getString("device_id", null);
                    if (uID == null) {
                        uID = "uuid_" + UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("device_id", uID);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("test", "deviceID:" + uID);
        return uID;
    }

    /**
     * Loads the saved storage root, defaulting to FileUtil's default root. When exactly one card
     * is listed, the default root replaces the saved choice and is written back. With zero or
     * several cards, the saved value is kept as it is.
     */
    public void initSDcard() {
        selectedSdcard = preferences.getString("video_selected_sdcard", FileUtil.getSDcardRoot_default());
        sdcardList = SDcardUtil.listAllSDcard(this);
        if (sdcardList.size() == 1) {
            selectedSdcard = FileUtil.getSDcardRoot_default();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_selected_sdcard", selectedSdcard);
            editor.commit();
        }
        Log.i("test", "video_selected_sdcard:" + selectedSdcard);
    }

    /**
     * Receivers of "com.dongman.download.exit" are told to stop first; then the download and local
     * stores close, and a newly constructed SecondaryDatabase is closed. AppExit runs even when
     * exiting is already true. An exception at any step skips everything after it.
     */
    public void exit() {
        try {
            if (!exiting) {
                // 退出
                Intent intent = new Intent("com.dongman.download.exit");
                sendBroadcast(intent);
                if (downloader != null) {
                    downloader.close();
                }

                if (database != null) {
                    database.close();
                }

                new SecondaryDatabase(this).close();
            }

            AppManager.getAppManager().AppExit(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("test", "VideoApplication onLowMemory");
        // Beyond the default handling, it asks the VM to collect garbage and run pending
        // finalizers.
        System.gc();
        System.runFinalization();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.w("test", "VideoApplication onTerminate");
    }
}
