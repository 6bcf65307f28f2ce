/*
 * Shows a user's profile page. It reads the uid extra, fetches the profile JSON on a background
 * task, and fills the name, counts, three bar meters, a six-axis radar chart and clickable label
 * chips. onCreate wires the views and click handlers, starts the fetch through initData, then
 * draws the radar once with all-zero values so the chart has data while the request runs.
 * UserInfoTask fills the userInfo and favList fields off the UI thread, and onPostExecute binds
 * them through bindUserInfo and bindLabels, which redraws the radar with real scores. The needQa
 * flag from the reply decides whether the radar shows scores and whether the goto_web button
 * responds. Settings and label screens are opened for a result, and onActivityResult then either
 * reloads the profile or closes this page.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.XLabels;
import com.torbero.kandongman.group.MyGroup;
import com.torbero.view.RadarChart;
import com.sina.weibo.sdk.utils.LogUtil;
import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;
import com.qualelio.view.HistogramView;
import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ChartEntry;
import unnamed.ChartData;
import unnamed.ChartDataSet;

public class MyHomePage extends BaseActivity {
    /**
     * Profile id from the launching intent. It goes into the request URL and is passed on to the
     * group and comment screens. If the extra is absent it is null, and string concatenation puts
     * the text "null" into the URL.
     */
    private String uid;
    private ImageView headImage;
    private ImageView menuButton;
    private TextView nameText, titleText, ageText, signText, fansText, processText, focusText;
    private LoadingDialog loadingDialog;
    /**
     * Assigned at the start of each parse on the background thread, so a failed reply can leave a
     * partly filled object here. The bind methods only run when the task returned non-null.
     */
    private User2 userInfo;
    /**
     * Rebuilt only when the reply has a "like" array. Otherwise it keeps its earlier value, or
     * null.
     */
    private ArrayList<Cartoon> favList;
    private LinearLayout groupLayout, favLayout, commentLayout;
    private TextView groupText, favText, commentText;
    private HistogramView carHistogram, historyHistogram, commentHistogram;

    private RadarChart radarChart;
    /**
     * Radar axis labels. Entry index i in setChartData is drawn under tagNames[i], so the ran,
     * zhai, fu, rou, hei, meng reads there must keep this order.
     */
    private String[] tagNames = new String[]{"燃", "宅", "腐", "肉", "黑", "萌"};
    /**
     * While true, the radar is drawn flat and the goto_web button responds. It starts false and
     * changes only in onPostExecute.
     */
    private boolean needQa = false;
    private boolean loadedNeedQa = false;
    private RelativeLayout layoutGotoWeb;
    private RelativeLayout layoutStillGo;

    /**
     * Result code a child screen returns to make onActivityResult reload the profile instead of
     * closing the page.
     */
    public static final int RESULT_REFRESH = 1001;
    /**
     * onActivityResult has no branch for this code, so a child returning 1002 closes this page
     * like any other code that is not RESULT_CANCELED.
     */
    public static final int RESULT_CODE_ALT = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = this.getIntent().getStringExtra("uid");
        setContentView(R.layout.activity_my_infos);

        nameText = (TextView) findViewById(R.id.item_name);
        signText = (TextView) findViewById(R.id.item_sign);
        headImage = (ImageView) findViewById(R.id.item_img);
        menuButton = (ImageView) findViewById(R.id.bt_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Settings open only with a connection, using request code 0. Whatever result code
                // they return is acted on in onActivityResult.
                if (NetworkUtil.dataConnected(MyHomePage.this)) {
                    Intent intent = new Intent();
                    intent.putExtra("is_myhome_page", true);
                    intent.setClass(MyHomePage.this, PersonalSettingActivity.class);
                    startActivityForResult(intent, 0);
                    StatService.onEvent(MyHomePage.this, "count_of_person_myinfo_edit", "V我的_个人信息修改次数", 1);
                } else {
                    ToastUtil.makeText(MyHomePage.this, MyHomePage.this.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();

                }
            }
        });
        ageText = (TextView) findViewById(R.id.item_year);

        fansText = (TextView) findViewById(R.id.fans);
        processText = (TextView) findViewById(R.id.process);
        focusText = (TextView) findViewById(R.id.attenyion);

        groupLayout = (LinearLayout) findViewById(R.id.layout_group);
        favLayout = (LinearLayout) findViewById(R.id.layout_label_fav);
        commentLayout = (LinearLayout) findViewById(R.id.layout_label_comment);
        layoutGotoWeb = (RelativeLayout) findViewById(R.id.layout_goto_web);
        layoutStillGo = (RelativeLayout) findViewById(R.id.layout_still_go);

        groupText = (TextView) findViewById(R.id.tv_group);
        favText = (TextView) findViewById(R.id.tv_fav);
        commentText = (TextView) findViewById(R.id.tv_comment);

        carHistogram = (HistogramView) findViewById(R.id.hv_car);
        // All three meters share this colour, orientation 0 and no animation. Only their progress
        // changes later, in bindUserInfo.
        carHistogram.setRateBackgroundColor("#ff7900");
        carHistogram.setOrientation(0);
        carHistogram.setAnim(false);

        historyHistogram = (HistogramView) findViewById(R.id.hv_his);
        historyHistogram.setRateBackgroundColor("#ff7900");
        historyHistogram.setOrientation(0);
        historyHistogram.setAnim(false);

        commentHistogram = (HistogramView) findViewById(R.id.hv_comment);
        commentHistogram.setRateBackgroundColor("#ff7900");
        commentHistogram.setOrientation(0);
        commentHistogram.setAnim(false);

        groupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The group and comment screens receive this page's uid, while the favourites
                // screen below is started without one.
                intent.putExtra("uid", uid);
                intent.setClass(MyHomePage.this, MyGroup.class);
                startActivity(intent);

            }
        });
        favLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyHomePage.this, MyFavActivity.class);
                startActivity(intent);

            }
        });
        commentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("uid", uid);
                intent.setClass(MyHomePage.this, MyComment.class);
                startActivity(intent);

            }
        });


        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must exist before initData, which shows it straight away.
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);


        // initData only starts the task. Its onPostExecute is posted to the UI thread and cannot
        // run until onCreate returns, so initChart has already assigned radarChart before
        // bindUserInfo calls setChartData.
        initData();
        initChart();
        int color_inner = Color.rgb(255, 255, 255);
        // Placeholder draw with all six axes at zero and a white inner web. The first successful
        // reply replaces it.
        setChartData(color_inner, true);
    }

    /**
     * Called from onCreate and again after PersonalSettingActivity returns RESULT_REFRESH. Without
     * a connection it only shows a toast and keeps the current data.
     */
    public void initData() {
        if (NetworkUtil.dataConnected(MyHomePage.this)) {
            loadingDialog.show();
            new UserInfoTask().execute();
        } else {
            ToastUtil.makeText(MyHomePage.this, MyHomePage.this.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

        }
    }

    private void initChart() {

        radarChart = (RadarChart) findViewById(R.id.chart1);
        radarChart.setWebLineWidth(1.5f);
        radarChart.setWebLineWidthInner(0.75f);
        radarChart.setWebAlpha(100);
        radarChart.setDrawYValues(false);

        // The cast requires the chart's parent to be a FrameLayout. The chart is made square at
        // four fifths of the screen width with integer math, e.g. a 1080-pixel-wide screen gives
        // 1080*4/5 = 864 for both width and height.
        android.widget.FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) radarChart.getLayoutParams();
        params.width = DisplayUtil.getScreenWidth(this) * 4 / 5;
        params.height = params.width;

        XLabels xLabels = radarChart.getXLabels();
        xLabels.setTextSize(18F);
        xLabels.setTextColor(Color.parseColor("#ff7900"));

        radarChart.getYLabels().setLabelCount(6);
        radarChart.highlightValues(null);
        radarChart.setRotationAngle(1f);
        // In onCreate, needQa is still false because only onPostExecute sets it. onPostExecute shows
        // layoutGotoWeb once the reply is in.
        if (needQa) {
            layoutGotoWeb.setVisibility(RelativeLayout.VISIBLE);
        } else {
            layoutStillGo.setVisibility(RelativeLayout.VISIBLE);
        }


        // Clicks on goto_web do nothing until a reply has set needQa to true.
        findViewById(R.id.goto_web).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (needQa) {
                    Intent intent = new Intent();
                    intent.setClass(MyHomePage.this, WebPageActivity.class);
                    intent.putExtra("title", "猫团动漫属性测试");
                    // The test URL carries the logged-in user's uid from
                    // DongManApplication.currentUser, not this page's uid field.
                    intent.putExtra("url", "http://manhua.api.example/index.php/User/dimension/?uid=" + DongManApplication.currentUser.getUid());
                    // This page is finished before the web page starts, so going back from the
                    // test does not return here.
                    MyHomePage.this.finish();
                    startActivity(intent);
                    StatService.onEvent(MyHomePage.this, "count_of_six_bitmap", "V六位图点击次数", 1);
                }
            }
        });
        // Unlike goto_web, this entry opens the same test whatever needQa holds.
        findViewById(R.id.layout_still_go).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(MyHomePage.this, WebPageActivity.class);
                intent.putExtra("title", "猫团动漫属性测试");
                intent.putExtra("url", "http://manhua.api.example/index.php/User/dimension/?uid=" + DongManApplication.currentUser.getUid());
                MyHomePage.this.finish();
                startActivity(intent);
                StatService.onEvent(MyHomePage.this, "count_of_six_bitmap", "V六位图点击次数", 1);
            }
        });

    }

    /**
     * Builds one dataset of six entries, one per tag, and hands it to the radar. first, needQa or
     * a null rou score gives all zeros. Otherwise each score text is parsed and scaled by 0.6:
     * "10" becomes 10.0f times the double 0.6, is turned to text and parsed back to a float,
     * giving about 6.0 on that axis.
     */
    public void setChartData(int color_inner, boolean first) {
        int cnt = tagNames.length;
        ArrayList<ChartEntry> yVals1 = new ArrayList<ChartEntry>();
        if (first) {
            for (int i = 0; i < cnt; i++) {
                yVals1.add(new ChartEntry(0, i));
            }
        } else if (needQa || userInfo.getRou() == null) {
            for (int i = 0; i < cnt; i++) {
                yVals1.add(new ChartEntry(0, i));
            }
        } else {
            //燃
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getRan()) * 0.6 + ""), 0));
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getZhai()) * 0.6 + ""), 1));
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getFu()) * 0.6 + ""), 2));
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getRou()) * 0.6 + ""), 3));
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getHei()) * 0.6 + ""), 4));
            yVals1.add(new ChartEntry(Float.parseFloat(Float.parseFloat(userInfo.getMeng()) * 0.6 + ""), 5));

        }

        ArrayList<String> xVals = new ArrayList<String>();
        // cnt equals tagNames.length, so the modulo never wraps, and each label appears once.
        for (int i = 0; i < cnt; i++)
            xVals.add(tagNames[i % tagNames.length]);


        ChartDataSet set1 = new ChartDataSet(yVals1, "Set 1");
        set1.setColor(ColorTemplate.e[0]);
        set1.setLineWidth(2.0f);
        set1.setDrawFilled(false);

        ArrayList<ChartDataSet> sets = new ArrayList<>();
        sets.add(set1);

        ChartData data = new ChartData(xVals, sets);

        radarChart.setData(data);
        // The inner web colour comes from the caller: white for the placeholder, and blue or red
        // by sex from bindUserInfo.
        radarChart.setWebColorInner(color_inner);
        // invalidate makes the chart redraw with the new data and colour.
        radarChart.invalidate();
    }

    /**
     * Takes no parameters and returns either the filled userInfo field or null when any read of
     * the reply throws.
     */
    class UserInfoTask extends AsyncTask<String, Integer, User2> {

        @Override
        protected User2 doInBackground(String... params) {
            try {
                String login_uid = "";
                if (DongManApplication.currentUser != null) {
                    login_uid = DongManApplication.currentUser.getUid();
                }
                // login_uid stays empty when nobody is logged in, e.g. the URL ends in
                // "&login_uid=&uid=42" for uid 42.
                String url = AppConstants2.USER_PAGE_API_URL + "&login_uid=" + login_uid + "&uid=" + uid;

                // Blocking network read. It is allowed here because doInBackground runs off the UI
                // thread.
                JSONObject json = NetworkUtil.getJsonObject(url, null, 10000);
                LogUtil.e("请求地址", url + "");

                // The reply's needQa is held in loadedNeedQa and copied into needQa in
                // onPostExecute, so needQa is only touched on the UI thread.
                loadedNeedQa = json.getBoolean("needQa");
                // loadedNeedQa is read before every other field, so it is updated even when a
                // later field throws and the task returns null.
                userInfo = new User2();
                userInfo.setUid(uid);
                userInfo.setName(json.getString("nickname"));
                userInfo.setImage(json.getString("head_pic"));
                userInfo.setSex(json.getString("sex"));
                // optString gives "" for a missing age, and parseInt then throws. A missing or
                // non-numeric age therefore sends control to the outer catch, and no profile is
                // shown.
                userInfo.setAge(Integer.parseInt(json.optString("age")));
                userInfo.setSign(json.getString("sign"));
                // show_like and show_comment are true only for the exact text "1". Any other value
                // gives false.
                userInfo.setShow_like("1".equals(json.getString("show_like")));
                userInfo.setShow_comment("1".equals(json.getString("show_comment")));
                // is_focus must be readable as an int. 1 means the viewer follows this user.
                userInfo.setAttentioned(json.getInt("is_focus") == 1);
                userInfo.setHx_username(json.getString("hx_username"));
                userInfo.setFocus_num(json.getInt("focus_num"));
                userInfo.setHx_username(json.getString("hx_username"));
                userInfo.setHei(json.getString("hei"));//黑
                userInfo.setMeng(json.getString("meng"));//萌
                userInfo.setZhai(json.getString("zhai"));//宅
                userInfo.setFu(json.getString("fu"));//腐
                userInfo.setRan(json.getString("ran"));//燃
                userInfo.setRou(json.getString("rou"));//肉
                userInfo.setFans_(json.getString("fans"));
                userInfo.setProcess(json.getString("process"));
                // The opt reads do not throw: a missing group_num gives "", and missing like_num
                // or comments_num give 0. bindUserInfo treats an empty group_num as zero.
                userInfo.setGroup_num(json.optString("group_num"));
                userInfo.setLike_num(json.optInt("like_num"));
                userInfo.setComment_num(json.optInt("comments_num"));


                if (json.has("like")) {
                    favList = new ArrayList<Cartoon>();
                    JSONArray json_favs = json.getJSONArray("like");
                    for (int i = 0; i < json_favs.length(); i++) {
                        JSONObject json_fav = json_favs.getJSONObject(i);
                        Cartoon item = new Cartoon();
                        // For example, a nine-character id is stored as a cartoon id with its
                        // update text as lastup, and an eight-character id is stored as a video
                        // id.
                        String id = json_fav.getString("id");
                        // ids longer than 8 characters are cartoons, shorter ones are videos
                        if (id.length() > 8) {
                            item.setCartoon_id(id);
                            item.setLastup(json_fav.getString("update"));
                        } else {
                            item.setVideo_id(id);
                            // A video whose update is not an integer keeps its default cur_num
                            // instead of failing the whole reply.
                            try {
                                item.setCur_num(json_fav.getInt("update"));
                            } catch (Exception e) {

                            }
                        }
                        item.setName(json_fav.getString("name"));
                        item.setCover(json_fav.getString("cover"));
                        // Both kinds also keep the raw update text.
                        item.setUpdate(json_fav.getString("update"));
                        favList.add(item);
                    }
                    userInfo.setList_fav(favList);
                }

                if (json.has("focus")) {
                    // Each followed user carries only id, nickname, picture and sex, and a missing
                    // key in any entry aborts the whole parse.
                    ArrayList<User2> list_attention = new ArrayList<User2>();
                    JSONArray json_attentions = json.getJSONArray("focus");
                    for (int i = 0; i < json_attentions.length(); i++) {
                        JSONObject json_attention = json_attentions.getJSONObject(i);
                        User2 item = new User2();
                        item.setUid(json_attention.getString("id"));
                        item.setName(json_attention.getString("nickname"));
                        item.setImage(json_attention.getString("head_pic"));
                        item.setSex(json_attention.getString("sex"));
                        list_attention.add(item);
                    }
                    userInfo.setList_attention(list_attention);
                }
                ArrayList<String> list_label_video = new ArrayList<String>();
                // "tips" is read as text and parsed again, so it must hold a JSON array in its
                // text form. A missing "tips" throws, and the catch shows no profile.
                JSONArray json_label_videos = new JSONArray(json.getString("tips"));
                for (int j = 0; j < json_label_videos.length(); j++) {
                    list_label_video.add(json_label_videos.getString(j));
                }
                userInfo.setList_label_video(list_label_video);
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that could not be read whole is no profile, so nothing is bound.
                return null;
            }
            // Returns the same object the bind methods read through the field.
            return userInfo;
        }

        @Override
        protected void onPostExecute(User2 result) {
            // The flag is copied even when result is null, so a reply that failed after needQa was
            // read still changes what goto_web does.
            needQa = loadedNeedQa;
            if (result != null) {
                if (needQa) {
                    layoutGotoWeb.setVisibility(RelativeLayout.VISIBLE);
                }
                bindUserInfo();
                bindLabels();
            }
            // The loading dialog is dismissed whatever the result.
            loadingDialog.dismiss();
        }

    }

    /**
     * Fills the counters, meters, texts and avatar from userInfo, then redraws the radar. Meter
     * progress is count divided by a fixed scale in floating point: group_num "5" gives 5/10 =
     * 0.5, like_num 15 gives 15/30.0 = 0.5, and comment_num 25 gives 25/50.0 = 0.5.
     */
    private void bindUserInfo() {
        favText.setText(userInfo.getLike_num() + "");
        groupText.setText(userInfo.getGroup_num() + "");
        commentText.setText(userInfo.getComment_num() + "");
        double group_num = 0;
        // A null or empty group_num keeps group_num at 0 instead of passing "" to parseDouble.
        if (userInfo != null && userInfo.getGroup_num() != null && !userInfo.getGroup_num().isEmpty()) {
            group_num = (Double.parseDouble(userInfo.getGroup_num()) / 10);
        }
        carHistogram.setProgress(group_num);
        // Dividing by 30.0 rather than 30 keeps the fraction, e.g. 15 gives 0.5 instead of 0.
        double fav_num = userInfo.getLike_num() / 30.0;
        historyHistogram.setProgress(fav_num);

        double comment_num = userInfo.getComment_num() / 50.0;
        commentHistogram.setProgress(comment_num);
        signText.setText(userInfo.getSign());
        nameText.setText(userInfo.getName());

        fansText.setText("粉丝:" + userInfo.getFans_());
        processText.setText(userInfo.getProcess() + "%");
        focusText.setText("关注:" + userInfo.getFocus_num());
        ageText.setText(userInfo.getAge() + "岁");
        // getSex() is used as an array index, so it must stay within the bounds of GENDER_AVATARS.
        headImage.setBackgroundResource(AppConstants.GENDER_AVATARS[userInfo.getSex()]);

        int color_inner;
        // Sex 1 gives a blue inner web and any other value gives red. bindLabels applies the same
        // test to pick the chip background.
        if (1 == userInfo.getSex()) {
            color_inner = Color.rgb(0, 0, 255);
        } else {
            color_inner = Color.rgb(255, 0, 0);
        }
        // The gender avatar was set as the background, so it stays behind the picture that
        // ImageLoader loads from the profile's image URL.
        ImageLoader.getInstance().displayImage(userInfo.getImage(), headImage);

        // Second draw, this time with first false, so the real scores are shown unless needQa is
        // set or rou is null.
        setChartData(color_inner, false);


    }

    /**
     * Rebuilds the label chips from the video label list. Each chip is tagged with its own text so
     * labelClickListener can read it back. An empty or null list gives one grey "暂无" text that has
     * no click listener.
     */
    private void bindLabels() {
        View layout_labels_video = findViewById(R.id.layout_labels_video);
        int text_color;
        int text_bg;
        if (userInfo.getSex() == 1) {
            text_color = Color.parseColor("#ffffff");
            text_bg = Color.parseColor("#85C3FD");
        } else {
            text_color = Color.parseColor("#ffffff");
            text_bg = Color.parseColor("#ff7900");
        }

        LinearLayout container_labels_video = (LinearLayout) layout_labels_video.findViewById(R.id.container_labels_video);
        LinearLayout.LayoutParams lp_v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, as are the chip paddings below.
        lp_v.setMargins(6, 0, 6, 0);
        // Clearing first makes a reload after RESULT_REFRESH replace the chips instead of adding a
        // second set.
        container_labels_video.removeAllViews();
        if (userInfo.getList_label_video() != null && userInfo.getList_label_video().size() != 0) {
            for (int i = 0; i < userInfo.getList_label_video().size(); i++) {
                TextView item = new TextView(this);
                item.setPadding(24, 8, 24, 8);
                item.setLayoutParams(lp_v);
                item.setText(userInfo.getList_label_video().get(i));
                item.setTextColor(text_color);
                item.setBackgroundColor(text_bg);
                item.setTextSize(14f);
                container_labels_video.addView(item);
                // The tag carries the label text that labelClickListener casts back to a String.
                item.setTag(userInfo.getList_label_video().get(i));
                item.setOnClickListener(labelClickListener);
            }
        } else {
            TextView item = new TextView(this);
            item.setLayoutParams(lp_v);
            item.setTextColor(this.getResources().getColor(R.color.color_item_txt_dark));
            item.setText("暂无");
            item.setTextSize(14f);
            container_labels_video.addView(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_REFRESH or RESULT_CANCELED closes this page, and requestCode
        // is not checked. A plain back press from PersonalSettingActivity or LabelAttentionActivity
        // returns RESULT_CANCELED and keeps this page open.
        if (resultCode == RESULT_REFRESH) {
            initData();
        } else if (resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Shared by every label chip. It opens LabelAttentionActivity for a result with request code
     * 0, so that screen's result also passes through onActivityResult.
     */
    View.OnClickListener labelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because bindLabels sets only String tags on chips with this listener.
            String label = (String) v.getTag();
            Intent intent = new Intent();
            intent.putExtra("label_name", label);
            intent.setClass(MyHomePage.this, LabelAttentionActivity.class);
            startActivityForResult(intent, 0);
        }
    };
}
