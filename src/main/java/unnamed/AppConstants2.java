/*
 * Gathers the app's local storage paths, offline cache file names and server endpoint strings as
 * public static constants that other code reads directly. Local paths are concatenated from
 * APP_DIR, and most endpoint strings are concatenated from API_BASE_URL. That base's query carries
 * the Android SDK level and the version code and channel read from DongManApplication. Each
 * endpoint derived from the base appends its own m and a values plus any fixed extra parameters. A
 * string ending in '=' leaves one value for the caller to append, and a string ending in '&'
 * leaves room for further 'key=value' pairs.
 */
package unnamed;

import android.os.Build;

import com.torbero.kandongman.DongManApplication;

/**
 * Declares only static final fields and no methods. Keep each derived field below the fields it
 * concatenates, because Java rejects forward references by simple name in static field
 * initializers.
 */
public class AppConstants2 {

    //------------------------------new Path--------------------------
    public static final String APP_DIR = "/DongMan";
    /**
     * APP_DIR and the paths built from it are compile-time constants, so Java inlines them at each
     * use and they do not depend on class initialization. This one resolves to
     * '/DongMan/imgCache/', with a trailing slash.
     */
    public static final String IMAGE_CACHE_DIR = APP_DIR + "/imgCache/";
    /**
     * Unlike IMAGE_CACHE_DIR, this path and CARTOON_CACHE_DIR end without a slash, so a caller
     * adding a file name must supply the separator itself.
     */
    public static final String VIDEO_CACHE_DIR = APP_DIR + "/videoCache";
    public static final String CARTOON_CACHE_DIR = APP_DIR + "/cartoonCache";
    /**
     * A bare base name rather than a path; VIDEO_DOWNLOAD_M3U8 below appends an extension to it.
     */
    public static final String VIDEO_DOWNLOAD_NAME = "v_download";
    public static final String BOOK_DOWNLOAD_NAME = "book_download";
    public static final String TEMP_DIR = APP_DIR + "/tempFile/";
    /**
     * Resolves to 'v_download.m3u8' and follows any change to VIDEO_DOWNLOAD_NAME.
     */
    public static final String VIDEO_DOWNLOAD_M3U8 = VIDEO_DOWNLOAD_NAME + ".m3u8";
    /**
     * A file-name suffix that starts with a dot, not a directory.
     */
    public static final String DOWNLOAD_GAME_SUFFIX = ".downloadGame";
    public static final String LOG_DIR = APP_DIR + "/log/";
    /**
     * Nested under TEMP_DIR, giving '/DongMan/tempFile/coserCache/'. GIF_CACHE_DIR follows the
     * same pattern, so changing TEMP_DIR moves both.
     */
    public static final String COSER_CACHE_DIR = TEMP_DIR + "coserCache/";
    public static final String GIF_CACHE_DIR = TEMP_DIR + "gifCache/";
    /**
     * The last directory name uses non-ASCII characters, so code that turns this path into a file
     * name or URI must handle Unicode.
     */
    public static final String SCREENSHOT_DIR = APP_DIR + "/我的截图/";
    /* 敏感词汇 */
    public static final String BAD_WORDS_DIR = APP_DIR + "/badwords/";
    /**
     * A bare file name; joined with BAD_WORDS_DIR it would read
     * '/DongMan/badwords/dongman_bad_words.json'.
     */
    public static final String BAD_WORDS_FILE = "dongman_bad_words.json";
    /* 聊天对话 */
    public static final String CHAT_LOCAL_DIR = APP_DIR + "/chatlocal/";
    /**
     * A bare file name like BAD_WORDS_FILE, with no directory part of its own.
     */
    public static final String CHAT_LOCAL_FILE = "chat_local.json";
    /* 各贴图包存放目录 */
    public static final String EMOTIONS_DIR = APP_DIR + "/emotions/";

    // -----------offline data path------------
    public static final String OFFLINE_DATA_DIR = APP_DIR + "/offlineData/";
    /**
     * These names have no directory part. For example, OFFLINE_DATA_DIR followed by INDEX_FILE
     * would give '/DongMan/offlineData/index.json'.
     */
    public static final String INDEX_FILE = "index.json";// 首页03导航缓存数据
    public static final String WELCOME_FILE = "welcome.json"; // 开机页新
    public static final String ANIMATION_FOLLOW_FILE = "animation_zhuifan.json"; // 追番
    public static final String ANIMATION_RECOMMEND_FILE = "animation_recomend.json";// 推荐动画
    public static final String ANIMATION_SERIAL_FILE = "animation_lianzai.json"; // 连载动画
    public static final String ANIMATION_NEWEST_FILE = "animation_newest.json"; // 最新动画
    public static final String ANIMATION_TOPIC_FILE = "animation_topic.json"; // 动画专题
    public static final String TYPES_ANIMATION_FILE = "types_animation.json"; // 动画分类
    public static final String TYPES_CARTOON_FILE = "types_cartoon.json"; // 漫画分类
    public static final String CATEGORY_FILE = "category.json"; // 首页04频道缓存数据
    public static final String MAIN_TOP_FILE = "main_top.json"; // 首页导航
    public static final String BOOK_RECOMMEND_FILE = "book_recomend.json"; // 漫画
    public static final String COLLECT_BACKUP_FILE = "db_collect.backup"; // collect
    public static final String HISTORY_BACKUP_FILE = "db_history.backup"; // history
    public static final String DOWNLOAD_BACKUP_FILE = "db_download.backup"; // download
    public static final String SENSITIVE_WORDS_FILE = "sensitive_words.json"; // sensitive
    /**
     * Written as a literal after APP_DIR rather than built from OFFLINE_DATA_DIR, so changing
     * OFFLINE_DATA_DIR does not move this path.
     */
    public static final String OFFLINE_SERIES_DIR = APP_DIR + "/offlineData//series/"; // series

    public static final String EMOTION_CDN_URL = "http://cdn.comicsite.example/manhua/emotion/"; //表情CDN地址
    /**
     * Built from EMOTION_CDN_URL, so it follows any change to that base. Unlike API_BASE_URL, it
     * uses no runtime values.
     */
    public static final String EMOTION_ZIP_URL = EMOTION_CDN_URL + "/zip/1.zip"; //表情zip路径
    /**
     * The query already holds a percent-encoded keyword. Keep it as it stands, because encoding it
     * again would escape the percent signs a second time.
     */
    public static final String TIEBA_URL = "http://tieba.baidu.com/f?ie=utf-8&kw=%E7%9C%8B%E5%8A%A8%E6%BC%AB%E5%A4%A7%E6%9C%AC%E8%90%A5";  // 贴吧
    public static final String RULES_URL = "http://manhua.comiccdn.example/api/rules.html";  // 规则说明
    // 推荐语数据地址
    public static final String TIPS_DATA_URL = "http://manhua.comiccdn.example/api/tips.data";

    // -----------整合apiNew------------

    public static final String SITE_URL = "http://manhua.comicsite.example/"; //网站地址
    /**
     * Built once at class initialization from Build.VERSION.SDK_INT and the DongManApplication
     * fields, so whatever those hold at that moment is fixed in this string and in every endpoint
     * built from it. For example, SDK level 28, version code 100 and channel abc give the query
     * '?&pf=1&android_version=28&app_version=100&app_channel=abc'. encodedChannel is inserted
     * unchanged, so it must already be valid inside a query string.
     */
    public static final String API_BASE_URL = "http://manhua.comicsite.example/?&pf=1&android_version="
            + Build.VERSION.SDK_INT + "&app_version=" + DongManApplication.versionCode + "&app_channel=" + DongManApplication.encodedChannel;
    /**
     * Ends open at 'id=', so the caller appends the id directly. NEW_PLAY_API_URL has the same
     * shape with a different a value.
     */
    public static final String PLAY_API_URL = API_BASE_URL + "&m=Api&a=play&android=1&id=";////播放相关视频接口


    /**
     * Uses its own host and is not built from API_BASE_URL, so edits to that base do not reach it.
     * Besides the shared version and channel values, it also fixes DongManApplication.deviceId at
     * class initialization.
     */
    public static final String AD_API_URL = "http://ad.comicsite.example/?m=Api&pf=1&app_id=YOUR_APP_ID&app_key=YOUR_APP_KEY&android_version="
            + Build.VERSION.SDK_INT + "&app_version=" + DongManApplication.versionCode
            + "&app_channel=" + DongManApplication.encodedChannel + "&device_id=" + DongManApplication.deviceId;

    public static final String NEW_PLAY_API_URL = API_BASE_URL + "&m=Api&a=newPlay&android=1&id=";////播放相关视频接口


    /**
     * Adds fixed m and a values to API_BASE_URL and leaves only the trailing id to the caller.
     */
    public static final String COMIC_PICS_API_URL = API_BASE_URL + "&m=Cartoon&a=getPics&id=";
    public static final String REPORT_ERROR_API_URL = API_BASE_URL + "&m=Api&a=reportError";//反馈接口
    public static final String EMOJI_LIST_API_URL = API_BASE_URL + "&m=Emoji&a=emojiList&new=1";//获取表情接口
    public static final String CHAT_TOP_API_URL = API_BASE_URL + "&m=Group&a=ChatTop"; //群聊话题
    public static final String CHAT_QUESTION_API_URL = API_BASE_URL + "&m=Index&a=chatQuestion";//群聊问题
    public static final String BAD_WORDS_API_URL = API_BASE_URL + "&m=New&a=badwords";  // 敏感词
    public static final String GROUP_CARD_API_URL = API_BASE_URL + "&m=Group&a=card";  // 群卡片
    public static final String ACTIVE_GROUP_API_URL = API_BASE_URL + "&m=Group&a=activeGroup&hx_group=";//群活跃信息
    /********************* 登录相关设置开始 ********************/
    public static final String PF_LOGIN_MOBILE_API_URL = API_BASE_URL + "&m=User&a=pfLoginMobile";
    public static final String PHONE_LOGIN_API_URL = API_BASE_URL + "&m=New&a=phoneLogin";
    public static final String PHONE_REGISTER_API_URL = API_BASE_URL + "&m=New&a=phoneRegister";
    public static final String RESET_PWD_API_URL = API_BASE_URL + "&m=New&a=resetPwd";
    /**
     * This and the next endpoint take no trailing open value, unlike the id-style endpoints above.
     */
    public static final String PHONE_REGISTER_CODE_API_URL = API_BASE_URL + "&m=New&a=phoneRegisterSdCode";
    public static final String RESET_PWD_CODE_API_URL = API_BASE_URL + "&m=New&a=resetPwdSdCode";


    /********************* 登录相关设置结束 ********************/
    public static final String NEW_LIST_VIDEO_API_URL = API_BASE_URL + "&m=Cartoon&a=newListVideo&limit=15&page=";
    /**
     * Fixes limit=10 and tab=1 and leaves page last. For example, appending 3 requests
     * '...&limit=10&tab=1&page=3'.
     */
    public static final String NEW_INDEX_API_URL = API_BASE_URL + "&m=Cartoon&a=newIndex&limit=10&tab=1&page=";
    /**
     * Uses a=index rather than newIndex and uses tab=2, with the same limit and trailing page.
     */
    public static final String INDEX_TAB2_API_URL = API_BASE_URL + "&m=Cartoon&a=index&limit=10&tab=2&page=";
    public static final String HOT_WORD_API_URL = API_BASE_URL + "&m=Cartoon&a=hotWord";
    /**
     * The page size here is 14, unlike the 10 or 15 used by the other paged lists.
     */
    public static final String ALL_TOPIC_API_URL = API_BASE_URL + "&m=Api&a=allTopic&limit=14&page=";//全部专题


    /**
     * The word is appended raw after 'word=', so it must be percent-encoded first if it can
     * contain spaces, '&' or non-ASCII text. Otherwise it would break the query.
     */
    public static final String SEARCH_API_URL = API_BASE_URL + "&m=Cartoon&a=search&limit=10&word=";//搜索请求
    public static final String MAIN_TOP_API_URL = API_BASE_URL + "&m=Api&a=mainTop";//搜索无结果时的动画推荐
    /**
     * Adding the int 1 to a String concatenates it, so this is NEW_INDEX_API_URL ending in
     * '&page=1', the first page of that list with limit 10.
     */
    public static final String BOOK_RECOMMEND_API_URL = NEW_INDEX_API_URL + 1;//搜索无结果时的漫画推荐
    public static final String TOPIC_DETAIL_API_URL = API_BASE_URL + "&m=Api&a=topicDetail";//专题详情
    /**
     * Ends after limit=15 with no open parameter, so any further values must be added as extra '&'
     * pairs.
     */
    public static final String CARTOON_CHANNEL_API_URL = API_BASE_URL + "&m=Cartoon&a=listByType&limit=15";//漫画频道
    public static final String ALL_TYPES_API_URL = API_BASE_URL + "&m=Api&a=allTypes";
    public static final String CARTOON_ALL_TYPES_API_URL = API_BASE_URL + "&m=Cartoon&a=allTypes";
    /**
     * Takes its value as video_id rather than id.
     */
    public static final String VIDEO_INFO_API_URL = API_BASE_URL + "&m=Api&a=getInfo&video_id=";//视频详情页
    /**
     * Ends open at 'ids=', so several ids go into one request. How they are joined is decided by
     * the caller, not here.
     */
    public static final String MULTI_INFO_API_URL = API_BASE_URL + "&m=Cartoon&a=mGetInfo&ids=";//获取动漫信息(多) 收藏，追番 历史
    public static final String SEARCH_USER_API_URL = API_BASE_URL + "&m=Index&a=searchUser";//查找用户
    public static final String SEARCH_USER_PAGE_API_URL = API_BASE_URL + "&m=Index&a=searchUserPage";//查找用户2
    public static final String GROUP_USER_BY_HX_API_URL = API_BASE_URL + "&m=Group&a=getGroupUserByHxUsername";//群成员
    public static final String COSER_DETAIL_API_URL = API_BASE_URL + "&m=Activity&a=coserDetail&id="; //coser详情
    public static final String PAD_INDEX_API_URL = API_BASE_URL + "&m=Api&a=padIndex";//平板首页其中之一

    /**
     * Uses the same a=newIndex as NEW_INDEX_API_URL, but with tab=0 and no limit parameter.
     */
    public static final String NEW_INDEX_TAB0_API_URL = API_BASE_URL + "&m=Cartoon&a=newIndex&tab=0&page="; //tab0 另一个平板页


    public static final String EPISODE_API_URL = API_BASE_URL + "&m=Api&a=getEP&id="; // 剧情
    public static final String DEL_MEMBER_API_URL = API_BASE_URL + "&m=Group&a=delmember";//踢人
    public static final String DEL_GROUP_API_URL = API_BASE_URL + "&m=Group&a=delGroup";//解散群
    public static final String DEL_DEPUTY_API_URL = API_BASE_URL + "&m=Group&a=delDeputy";// 解除副群主
    public static final String SET_DEPUTY_API_URL = API_BASE_URL + "&m=Group&a=setDeputy";// 设置副群主
    public static final String GROUP_INFO_API_URL = API_BASE_URL + "&m=Group&a=groupInfo";//群详情
    /**
     * Ends open at 'hxids=' for the caller's value.
     */
    public static final String GROUP_BY_HX_API_URL = API_BASE_URL + "&m=Group&a=getGroupByHxUsername&hxids=";//群详情组
    public static final String ADD_MEMBER_API_URL = API_BASE_URL + "&m=Group&a=addmember";//加群
    public static final String REFUSE_API_URL = API_BASE_URL + "&m=Group&a=refuse";//拒绝
    public static final String DEL_NOTICE_API_URL = API_BASE_URL + "&m=Group&a=delNotice";//删除公告
    public static final String ADD_NOTICE_API_URL = API_BASE_URL + "&m=Group&a=addNotice";//发布公告

    public static final String GROUP_PIC_API_URL = API_BASE_URL + "&m=Group&a=groupPic";//群相册

    public static final String EDIT_GROUP_PAGE_API_URL = API_BASE_URL + "&m=New&a=editGroupPageData";//编辑群页面数据
    public static final String CREATE_ALBUM_API_URL = API_BASE_URL + "&m=Ablum&a=createAblum"; //创建相册
    public static final String ALBUM_FEED_DETAIL_API_URL = API_BASE_URL + "&m=Ablum&a=albumFeed_detail";//动态详情
    /**
     * Uses the same a=doComment as COMMENT_API_URL with module=albumFeed fixed.
     * GAME_COMMENT_API_URL does the same with module=game.
     */
    public static final String ALBUM_COMMENT_API_URL = API_BASE_URL + "&m=Index&a=doComment&module=albumFeed";//有module


    public static final String EDIT_ALBUM_API_URL = API_BASE_URL + "&m=Ablum&a=editAblum";//相册编辑基本信息
    public static final String ALBUM_FEED_API_URL = API_BASE_URL + "&m=Ablum&a=albumFeed";//动态分页
    public static final String ALBUMS_API_URL = API_BASE_URL + "&m=Ablum&a=albums";//相册集合
    public static final String ALBUM_INFO_API_URL = API_BASE_URL + "&m=Ablum&a=albumInfo";//相册信息
    public static final String UPLOAD_PIC_API_URL = API_BASE_URL + "&m=Ablum&a=uploadPic";//上传图片
    public static final String DEL_PIC_API_URL = API_BASE_URL + "&m=Ablum&a=delPic";//删除图片
    public static final String DEL_ALBUM_API_URL = API_BASE_URL + "&m=Ablum&a=delAlbum";//删除相册
    public static final String PRAISE_ALBUM_FEED_API_URL = API_BASE_URL + "&m=Ablum&a=praiseAlbumFeed";//点赞动态
    public static final String CREATE_GROUP_API_URL = API_BASE_URL + "&m=Group&a=createGroup";//创建群组
    public static final String EDIT_GROUP_API_URL = API_BASE_URL + "&m=Group&a=editGroup";//编辑群基本信息
    public static final String INVITE_FANS_API_URL = API_BASE_URL + "&m=Group&a=inviteFans";//邀请粉丝
    public static final String ADD_FLOATER_API_URL = API_BASE_URL + "&m=Group&a=addFloater";//入戏
    public static final String DEL_SYSMSG_API_URL = API_BASE_URL + "&m=New&a=delSysmsg";//删除系统消息

    public static final String APPLY_GROUP_API_URL = API_BASE_URL + "&m=Group&a=apply";//申请加入群组

    /**
     * Its a value is ALBUM_RELATED_API_URL's value with '_clear' appended. The two are separate
     * strings, so editing one does not change the other.
     */
    public static final String ALBUM_RELATED_CLEAR_API_URL = API_BASE_URL + "&m=Ablum&a=albumFeedRelatedI_clear";//清除动态关联




    public static final String ALBUM_RELATED_API_URL = API_BASE_URL + "&m=Ablum&a=albumFeedRelatedI";//动态关联


    public static final String GROUP_TIPS_API_URL = API_BASE_URL + "&m=Group&a=tips";//群组tips

    /**
     * new=1 is part of the fixed string, so every request made through this constant sends it.
     */
    public static final String GROUP_NUM_API_URL = API_BASE_URL + "&m=Group&a=groupNum&new=1";//群组数量

    /**
     * Ends open at 'group='. GROUP_USER_SIMPLE_LIST_API_URL adds simple=1 before the same open
     * parameter.
     */
    public static final String GROUP_USER_API_URL = API_BASE_URL + "&m=Group&a=GroupUser&group=";

    public static final String GROUP_USER_SEARCH_API_URL = API_BASE_URL + "&m=Group&a=GroupUserSearch";//邀请好友入群查找
    public static final String GROUP_INDEX_API_URL = API_BASE_URL + "&m=Group&a=groupIndex";//群简介

    public static final String SET_TOP_API_URL = API_BASE_URL + "&m=Group&a=setTop";//设置移动到顶部

    public static final String CANCEL_TOP_API_URL = API_BASE_URL + "&m=Group&a=cancelTop";//取消移动到顶部

    public static final String NOTICE_LIST_API_URL = API_BASE_URL + "&m=Group&a=noticeList";//群公告

    public static final String USER_ACTIVE_STATS_API_URL = API_BASE_URL + "&m=User&a=userActiveStatis";//用户数据

    public static final String GROUP_USER_SIMPLE_API_URL = API_BASE_URL + "&m=Group&a=GroupUserSimple";//群成员简略信息

    public static final String EDIT_NOTICE_API_URL = API_BASE_URL + "&m=Group&a=editNotice";//编辑公告

    /**
     * Differs from GROUP_SEARCH_API_URL only by needPage=1.
     */
    public static final String GROUP_SEARCH_PAGED_API_URL = API_BASE_URL + "&m=Group&a=search&needPage=1";//搜索群组（分页）

    public static final String GROUP_SEARCH_API_URL = API_BASE_URL + "&m=Group&a=search";//搜索群组

    /**
     * Ends open at 'uid=' for the caller's value.
     */
    public static final String CHECK_CREATE_GROUP_API_URL = API_BASE_URL + "&m=Group&a=checkCreateGroup&uid="; //创建群组(先判断)

    /**
     * Ends with '&', so the caller appends 'key=value' pairs with no leading separator. The next
     * three constants and COSER_LIST_API_URL end the same way.
     */
    public static final String PRAISE_COSER_API_URL = API_BASE_URL + "&m=Activity&a=praiseCoser&"; //点赞coser

    public static final String CREATE_COSER_USER_API_URL = API_BASE_URL + "&m=Activity&a=createUser&"; //创建coser用户
    public static final String ACTION_LIST_API_URL = API_BASE_URL + "&m=Activity&a=actionList&"; //漫展列表
    public static final String ACTION_WISH_API_URL = API_BASE_URL + "&m=Activity&a=wish&"; //漫展想去
    /**
     * Ends open at 'id=', as does CARTOON_INFO_API_URL below.
     */
    public static final String RANK_DETAIL_API_URL = API_BASE_URL + "&m=Api&a=rankDetail&id="; //排行榜详情
    public static final String REC_APPS_API_URL = API_BASE_URL + "&m=Api&a=recApps"; //推荐应用

    public static final String MY_FOCUS_API_URL = API_BASE_URL + "&m=User&a=myFocusNew"; //我的关注

    public static final String MY_FANS_API_URL = API_BASE_URL + "&m=User&a=myFans";//我的粉丝
    public static final String CARTOON_INFO_API_URL = API_BASE_URL + "&m=Cartoon&a=cartoonInfo&id=";//详情

    public static final String REC_LEVEL_TIPS_API_URL = API_BASE_URL + "&m=Group&a=recLevelTips";//等级推荐语

    public static final String INVITE_API_URL = API_BASE_URL + "&m=Group&a=invite";//邀请加入群组

    public static final String REPORT_USER_API_URL = API_BASE_URL + "&m=Group&a=reportUser";//举报用户

    public static final String REPORT_API_URL = API_BASE_URL + "&m=Group&a=report";//举报


    public static final String ANDROID_VERSION_API_URL = API_BASE_URL + "&m=Api&a=androidVersion";//版本检测






    public static final String MARK_VIDEO_API_URL = API_BASE_URL + "&m=Api&a=markVideo";//收藏

    public static final String SET_LEVELS_TIP_API_URL = API_BASE_URL + "&m=Group&a=setLevelsTip";//设置等级推荐语

    /**
     * Ends open at 'uid='.
     */
    public static final String MY_GROUP_API_URL = API_BASE_URL + "&m=Group&a=mygroup&uid=";//我的群组

    public static final String LEVEL_RULE_API_URL = API_BASE_URL + "&m=Group&a=levelRule";//等级规则

    public static final String NOTICE_INFO_API_URL = API_BASE_URL + "&m=Group&a=getNoticeInfo";//获取公告信息

    public static final String CARTOON_REPORT_ERROR_API_URL = API_BASE_URL + "&m=Cartoon&a=reportError";//漫画报错

    public static final String GROUP_HOME_PAGE_API_URL = API_BASE_URL + "&m=New&a=groupHomePage";//粉丝群首页

    public static final String NEARBY_GROUP_API_URL = API_BASE_URL + "&m=New&a=nearbyGroup";//附近粉丝群


    public static final String REC_GROUP_TYPE_CLICK_API_URL = API_BASE_URL + "&m=New&a=recGroupTypeClick";//点击粉丝群分类


    public static final String HAVE_SYSMSG_API_URL = API_BASE_URL + "&m=New&a=haveSysmsg";//是否有系统消息

    public static final String GET_SYSMSG_API_URL = API_BASE_URL + "&m=New&a=getSysmsg";//系统消息获取

    public static final String NEW_GROUP_LIST_API_URL = API_BASE_URL + "&m=Group&a=newGroupList";//新群组列表

    public static final String CLEAR_SYSMSG_API_URL = API_BASE_URL + "&m=New&a=clearSysmsg";//清除系统消息

    public static final String COMMENT_LIST_API_URL = API_BASE_URL + "&m=Index&a=commentList";//戏评

    public static final String COMMENT_API_URL = API_BASE_URL + "&m=Index&a=doComment";//提交戏评

    public static final String COMMENT_REPLY_LIST_API_URL = API_BASE_URL + "&m=Index&a=commentReplyList";//戏评回复

    public static final String PRAISE_COMMENT_API_URL = API_BASE_URL + "&m=Index&a=praiseComment";//点赞

    public static final String JOKE_DETAIL_API_URL = API_BASE_URL + "&m=Index&a=jokeDetail";//jokeDetail
    /**
     * The page size is fixed at 10 and the page number goes last. For example, appending 2 gives
     * '...&limit=10&page=2'.
     */
    public static final String JOKE_LIST_API_URL = API_BASE_URL + "&m=Index&a=jokeList&limit=10&page=";//乐一乐列表
    public static final String JOKE_VOTE_API_URL = API_BASE_URL + "&m=Index&a=jokeVote";//乐一乐好评/差评


    public static final String CHECK_UPDATE_API_URL = API_BASE_URL + "&m=Cartoon&a=checkUpdate";//检查更新

    public static final String SEARCH_MODULE_API_URL = API_BASE_URL + "&m=Search&a=search";//搜索

    /**
     * Ends open at 'uids='; the format for several ids is left to the caller.
     */
    public static final String DEL_MEMBERS_API_URL = API_BASE_URL + "&m=Group&a=delmembers&uids=";

    /**
     * Resolves to the same string as ALBUM_FEED_API_URL. They are separate constants, so editing
     * one leaves the other as it is.
     */
    public static final String ALBUM_FEED_LIST_API_URL = API_BASE_URL + "&m=Ablum&a=albumFeed";//动态

    public static final String USER_PAGE_API_URL = API_BASE_URL + "&m=NewUser&a=userPage";//用户主页

    public static final String TIMELINE_API_URL = API_BASE_URL + "&m=NewUser&a=timeLine";//time_Line

    public static final String SHEET_LIST_BY_UID_API_URL = API_BASE_URL + "&m=New&a=sheetListByUid_android";//sheetList_By_Uid

    public static final String DEL_VIDEO_SHEET_API_URL = API_BASE_URL + "&m=New&a=delVideoSheet";//delVideoSheet

    /**
     * COMMENT_BY_UID_API_URL below is this same string without new=1.
     */
    public static final String COMMENT_BY_UID_NEW_API_URL = API_BASE_URL + "&m=Index&a=commentByUid&new=1";//commentByUid

    public static final String DEL_USER_COMMENT_API_URL = API_BASE_URL + "&m=Index&a=delUserComment";//delUserComment
    /**
     * GROUP_USER_API_URL with simple=1 inserted before the open 'group=' parameter.
     */
    public static final String GROUP_USER_SIMPLE_LIST_API_URL = API_BASE_URL + "&m=Group&a=GroupUser&simple=1&group=";//群成员简略列表

    /**
     * Ends with '&', like LIKE_API_URL below, so parameters are appended as 'key=value' pairs.
     */
    public static final String WATCHED_API_URL = API_BASE_URL + "&m=User&a=watched&";//看过

    public static final String LIKE_API_URL = API_BASE_URL + "&m=User&a=like&";//喜欢
    public static final String COMMENT_BY_UID_API_URL = API_BASE_URL + "&m=Index&a=commentByUid";//commentByUid


    /**
     * Ends open at 'id='; USER_CREATE_SHEET_API_URL below ends open at 'uid='.
     */
    public static final String FAIL_RECOMMEND_API_URL = API_BASE_URL + "&m=Cartoon&a=failRecommend&id=";

    public static final String USER_CREATE_SHEET_API_URL = API_BASE_URL + "&m=Sheet&a=getUserCreateSheet&uid=";


    public static final String VIDEO_SHEET_INFO_API_URL = API_BASE_URL + "&m=New&a=videoSheetInfo";
    public static final String SHEET_LIKE_USERS_API_URL = API_BASE_URL + "&m=New&a=sheetLikeUsers";
    public static final String CREATE_VIDEO_SHEET_API_URL = API_BASE_URL + "&m=New&a=createVideoSheet";
    public static final String EDIT_VIDEO_SHEET_API_URL = API_BASE_URL + "&m=New&a=editVideoSheet";
    public static final String ADD_TO_VIDEO_SHEET_API_URL = API_BASE_URL + "&m=New&a=addToVideoSheet";
    public static final String DEL_FROM_VIDEO_SHEET_API_URL = API_BASE_URL + "&m=New&a=delFromVideoSheet";
    public static final String LIKE_SHEET_API_URL = API_BASE_URL + "&m=New&a=likeSheet";
    /**
     * Resolves to the same string as DEL_VIDEO_SHEET_API_URL, held in a separate constant.
     */
    public static final String DEL_VIDEO_SHEET_NEW_API_URL = API_BASE_URL + "&m=New&a=delVideoSheet";
    public static final String SHEET_COMMENT_LIST_API_URL = API_BASE_URL + "&m=Sheet&a=sheetCommentList&module=sheet";//sheetCommentList接口，有module参数
    public static final String DEL_SHEET_COMMENT_API_URL = API_BASE_URL + "&m=Sheet&a=delSheetComment";//删除评论
    public static final String NEW_INDEX_HOME_API_URL = API_BASE_URL + "&m=NewIndex&a=Index";
    public static final String GAME_LIST_API_URL = API_BASE_URL + "&m=Game&a=gameList";
    public static final String SET_BAN_API_URL = API_BASE_URL + "&m=Group&a=setBan";
    public static final String GET_DANMU_API_URL = API_BASE_URL + "&m=Index&a=getDanmu";
    public static final String COMMIT_DANMU_API_URL = API_BASE_URL + "&m=Index&a=commitDanmu";
    public static final String EDIT_USER_INFO_PAGE_API_URL = API_BASE_URL + "&m=User&a=editUserInfoPage";
    public static final String EDIT_USER_INFO_API_URL = API_BASE_URL + "&m=User&a=editUserInfo";
    public static final String BIND_PHONE_CODE_API_URL = API_BASE_URL + "&m=User&a=bindPhoneSdCode";
    public static final String BIND_PHONE_API_URL = API_BASE_URL + "&m=User&a=bindPhone";
    public static final String LABEL_PAGE_API_URL = API_BASE_URL + "&m=User&a=labelPageNew";
    public static final String SELECT_LABEL_API_URL = API_BASE_URL + "&m=User&a=selectLabelNew";
    public static final String LABEL_USERS_API_URL = API_BASE_URL + "&m=User&a=labelUsers";//带某标签的用户
    public static final String HOT_SHEET_API_URL = API_BASE_URL + "&m=NewIndex&a=hotSheet";
    public static final String HOT_VIDEO_API_URL = API_BASE_URL + "&m=NewIndex&a=hotVideo";
    public static final String REC_CONTENT_API_URL = API_BASE_URL + "&m=NewIndex&a=recContent";
    /**
     * Ends with '&' like the other Activity list and action endpoints, ready for 'key=value'
     * pairs.
     */
    public static final String COSER_LIST_API_URL = API_BASE_URL + "&m=Activity&a=coserList&";//coserList&   activity



    public static final String UPDATE_GROUP_LOCATION_API_URL = API_BASE_URL + "&m=New&a=updateGroupLocation";
    public static final String UPDATE_GROUP_CHECK_STATE_API_URL = API_BASE_URL + "&m=New&a=updateGroupCheckState";
    public static final String UPDATE_TIME_API_URL = API_BASE_URL + "&m=Api&a=updateTime";
    public static final String DO_FOCUS_API_URL = API_BASE_URL + "&m=User&a=doFocus";
    public static final String CANCEL_LIKE_SHEETS_API_URL = API_BASE_URL + "&m=Sheet&a=cancelLikeSheets";
    /**
     * Fixes android=1 in the string, as the two play endpoints do.
     */
    public static final String FEEDBACK_API_URL = API_BASE_URL + "&m=Api&a=feedback&android=1";
    public static final String CARTOON_MESSAGE_API_URL = API_BASE_URL + "&m=Cartoon&a=message";
    public static final String CHAT_MESSAGE_API_URL = API_BASE_URL + "&m=Group&a=chatMessage";
    public static final String UPDATE_USER_SHOW_LOCATION_API_URL = API_BASE_URL + "&m=NewUser&a=updateUserShowLocation";
    /**
     * hasCoser=1 is fixed, so every request through this constant sends it.
     */
    public static final String CHANNEL_GROUP_API_URL = API_BASE_URL + "&m=Cartoon&a=channelgroupNew&hasCoser=1";
    public static final String LIST_BY_TYPE_API_URL = API_BASE_URL + "&m=Api&a=listByType";
    public static final String GAME_INFO_API_URL = API_BASE_URL + "&m=Game&a=gameInfo";
    public static final String GAME_PACKAGE_INFO_API_URL = API_BASE_URL + "&m=Game&a=packageInfo";
    public static final String GAME_PACKAGE_RECEIVE_API_URL = API_BASE_URL + "&m=Game&a=packageReceive";
    public static final String GAME_COMMENT_API_URL = API_BASE_URL + "&m=Index&a=doComment&module=game";
    /**
     * Resolves to the same string as PRAISE_COMMENT_API_URL, held in a separate constant.
     */
    public static final String PRAISE_COMMENT_NO_PREFIX_API_URL = API_BASE_URL + "&m=Index&a=praiseComment";

}
