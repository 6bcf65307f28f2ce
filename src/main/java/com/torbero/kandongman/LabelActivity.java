/*
 * Fetches a list of labels from the server, shows them nine per page in a ViewPager with one dot
 * per page, lets the user toggle labels on and off, and submits the chosen label ids. On a
 * response with flag 1 it opens the personal settings screen. initdata fills pageViews with null
 * placeholders and builds only page 0; MyAdapter builds the other pages when the pager first asks
 * for them and keeps them in the same list. The grid click listeners and the OK handler share
 * selectedLabels, which is the only record of what the user picked. initView must run before
 * initdata, because the network callback uses the dialog, pager and dot container that initView
 * sets up.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Label;
import com.torbero.kandongman.adapter.LabelGridAdapter;
import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class LabelActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
  private TextView okView;
  private TextView skipView;
  private ImageView backButton;
  private ViewPager pager;
  private List<View> pageViews;//标签分页数据
  private List<Label> labels;//获得的所有labels
  private ImageView[] dots;
  private ViewGroup dotContainer;
  private LoadingDialog loadingDialog;
  private int pageCount = 0;//页数
  private int otherPageCount;
  private ImageView[] otherDots;
  private HashMap<String, String> selectedLabels;//存放选中的标签
  private ImageView historyButton;
  /**
   * Chooses which dot array and page count onPageSelected and updateDots use: 0 means dots and
   * pageCount, 1 means otherDots and otherPageCount.
   */
  private int dotMode = 0;
  private LinearLayout labelLayout;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_label);
    initView();
    initdata();
  }

  public void initView() {
    selectedLabels = new HashMap<String, String>();
    labelLayout = (LinearLayout) findViewById(R.id.linear_label_anim);
    pager = (ViewPager) findViewById(R.id.label_pager_anim);
    pageViews = new ArrayList<View>();
    dotContainer = (ViewGroup) findViewById(R.id.group_dots_anim);

    loadingDialog = new LoadingDialog(LabelActivity.this, R.style.loading_dialog);
    loadingDialog.show();
    backButton = (ImageView) findViewById(R.id.bt_back);
    historyButton = (ImageView) findViewById(R.id.personal_history);
    okView = (TextView) findViewById(R.id.tv_ok);
    skipView = (TextView) findViewById(R.id.tv_skip);

    okView.setOnClickListener(clickListener);
    backButton.setOnClickListener(clickListener);
    historyButton.setOnClickListener(clickListener);
    skipView.setOnClickListener(clickListener);
  }

  public void initdata() {
    // Without a data connection no request is made: the dialog is dismissed at once and a
    // no-network toast is shown.
    if (NetworkUtil.dataConnected(this)) {
      AsyncHttpClient client = new AsyncHttpClient();
      client.get(AppConstants2.LABEL_PAGE_API_URL, new TextResponseHandler() {
        @Override public void onSuccess(String response) {
          if (response != null) {
            try {
              // 加入视图对象
              JSONArray jsonarray = new JSONArray(response);
              labels = new ArrayList<Label>();
              // A missing or mistyped id, name or is_select field throws JSONException, which
              // drops the whole response and dismisses the loading dialog.
              for (int j = 0; j < jsonarray.length(); j++) {
                JSONObject anim_obj = jsonarray.getJSONObject(j);

                Label label = new Label();
                label.setId(anim_obj.getString("id"));
                label.setName(anim_obj.getString("name"));
                label.setSelected(anim_obj.getInt("is_select") != 0);
                labels.add(label);

              }
              // 每页9个标签
              pageCount = (labels.size() - 1) / 9 + 1;
              // The null placeholders make the adapter's count equal pageCount before the pages
              // exist, so instantiateItem can build each page the first time it is needed.
              for (int x = 0; x < pageCount; x++) {
                pageViews.add(null);
              }
              View page_anim_1 = createPage(0, labels);
              pageViews.set(0, page_anim_1);

              pager.setAdapter(new MyAdapter(labels, pageViews));
              pager.setOnPageChangeListener(LabelActivity.this);
              pager.setCurrentItem(0);

              dots = new ImageView[pageCount];
              for (int index = 0; index < dots.length; index++) {
                ImageView imageView = new ImageView(LabelActivity.this);
                // The dots are a fixed 10 by 10 size, since raw ViewGroup.LayoutParams take
                // pixels.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(10, 10);
                imageView.setLayoutParams(params);
                dots[index] = imageView;
                // Only the first dot is highlighted, to match setCurrentItem(0) just above.
                if (index == 0) {
                  dots[index].setBackgroundResource(R.drawable.dot);
                } else {
                  dots[index].setBackgroundResource(R.drawable.dot_normal);
                }
                dotContainer.addView(imageView);
              }

              // On success the dialog is dismissed here, after the parse and pager setup.
              if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
              }

            } catch (JSONException e) {
              e.printStackTrace();
              loadingDialog.dismiss();
            }
          }
        }
      });
    } else {
      loadingDialog.dismiss();
      ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT)
          .show();
    }
  }

  //提交喜欢的标签
  public void PostLabel(String cartoon_label) {
    if (NetworkUtil.dataConnected(this)) {
      AsyncHttpClient client = new AsyncHttpClient();
      RequestParams re = new RequestParams();

      // Reads uid and accesskey from DongManApplication.currentUser, so a signed-in user must
      // already be set before OK is pressed.
      re.put("uid", DongManApplication.currentUser.getUid());
      re.put("accesskey", DongManApplication.currentUser.getAccesskey());
      re.put("label", cartoon_label);
      client.get(AppConstants2.SELECT_LABEL_API_URL, re, new TextResponseHandler() {
        @Override public void onSuccess(String response) {
          super.onSuccess(response);
          LogUtil.e("杩斿洖鏁版嵁", response + "");
          try {
            JSONObject jsnObj = new JSONObject(response);
            // optInt returns 0 when flag is missing or not a number, so such responses take the
            // failure branch and show the toast.
            if (1 == jsnObj.optInt("flag")) {
              goEditUserInfo();
            } else {
              Toast.makeText(LabelActivity.this, "\u93cd\u56e9\ue137\u7481\u5267\u7586\u6fb6\u8fab\u89e6", Toast.LENGTH_LONG).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  //提交完之后编辑用户信息
  public void goEditUserInfo() {
    Intent intent = new Intent();
    intent.setClass(getApplication(), PersonalSettingActivity.class);
    startActivity(intent);
    // Finishing this activity means Back from the settings screen does not return to label
    // selection.
    this.finish();
  }

  //初始化标签
  private View createPage(int current_page, List<Label> list) {

    View view = LayoutInflater.from(this).inflate(R.layout.label_grid, null);
    GridView grid = (GridView) view.findViewById(R.id.gridView1);
    grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    final LabelGridAdapter label_adapter = new LabelGridAdapter(this);
    grid.setAdapter(label_adapter);
    // Uses the same page formula as initdata, so every page but the last gets exactly nine labels
    // and the last gets the rest. With 20 labels, page 2 gets subList(18, 20), which is two
    // labels.
    int total_page = (list.size() - 1) / 9 + 1;
    if (current_page < total_page - 1) {
      // The grid adapter gets a subList view of the full list, so item positions within a page map
      // to label ids through getData().
      label_adapter.setData(list.subList(current_page * 9, (current_page + 1) * 9));
    } else {
      label_adapter.setData(list.subList(current_page * 9, list.size()));
    }

    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 0, 5, 0);
        TextView text = (TextView) view.findViewById(R.id.item_label_grid);
        // Whether a label is selected is read back from the cell's current text colour rather than
        // from selectedLabels, so the colour and the map must change together in both branches.
        if (text.getCurrentTextColor() == getResources().getColor(R.color.label_selected_textcolor)) {
          // The map is keyed by label id, so removing a label that is not selected does nothing,
          // and selecting it twice keeps one entry.
          selectedLabels.remove(label_adapter.getData().get(position).getId());
          text.setTextColor(getResources().getColor(R.color.label_unselected_textcolor));
          text.setBackgroundColor(getResources().getColor(R.color.label_unselected_bg));
        } else {

          selectedLabels.put(label_adapter.getData().get(position).getId(),
              label_adapter.getData().get(position).getId());
          text.setTextColor(getResources().getColor(R.color.label_selected_textcolor));
          text.setBackgroundColor(getResources().getColor(R.color.label_selected_bg_anim));
        }
      }
    });

    return view;
  }

  public View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.bt_back:
        case R.id.tv_skip:
          finish();
          break;
        case R.id.tv_ok:
          // Joins every selected id with a trailing comma, for example ids 3 and 7 give "3,7," or
          // "7,3,", since HashMap key order is not fixed. With nothing selected, an empty string
          // is posted.
          StringBuilder sb_video = new StringBuilder();
          Iterator iterator_video = selectedLabels.keySet().iterator();
          while (iterator_video.hasNext()) {
            String key = (String) iterator_video.next();
            sb_video.append(selectedLabels.get(key) + ",");
          }
          PostLabel(sb_video.toString());
          break;
      }
    }
  };

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override public void onPageSelected(int position) {
    // The zero checks guard the modulo from division by zero before the label data has arrived.
    if (dotMode == 0 && pageCount != 0) {
      updateDots(position % pageCount);
    } else if (dotMode == 1 && otherPageCount != 0) {
      updateDots(position % otherPageCount);
    }
  }

  @Override public void onPageScrollStateChanged(int state) {

  }

  /**
   * Gives the dot at index selectItems the active drawable and every other dot the normal one, in
   * whichever array dotMode picks.
   */
  private void updateDots(int selectItems) {
    if (dotMode == 0) {
      for (int i = 0; i < dots.length; i++) {
        if (i == selectItems) {
          dots[i].setBackgroundResource(R.drawable.dot);
        } else {
          dots[i].setBackgroundResource(R.drawable.dot_normal);
        }
      }
    } else {
      for (int i = 0; i < otherDots.length; i++) {
        if (i == selectItems) {
          otherDots[i].setBackgroundResource(R.drawable.dot);
        } else {
          otherDots[i].setBackgroundResource(R.drawable.dot_normal);
        }
      }
    }
  }

  /**
   * Pager adapter over the shared pageViews list: null slots are filled lazily through createPage
   * and kept for later visits.
   */
  public class MyAdapter extends PagerAdapter {
    public List<Label> labels;
    public List<View> pageViews;

    public MyAdapter(List<Label> lb, List<View> pViews) {
      this.labels = lb;
      this.pageViews = pViews;
    }

    @Override public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == arg1;
    }

    @Override public int getCount() {
      // The count follows pageViews.size(), which initdata sets to pageCount before it attaches
      // this adapter.
      return pageViews == null ? 0 : pageViews.size();
    }

    @Override public Object instantiateItem(View arg0, int arg1) {
      // For positions below the count the modulo returns the position unchanged, so it indexes the
      // same slot that is set below.
      View view = pageViews.get(arg1 % pageViews.size());
      if (view == null) {
        // The page is built once and cached in its slot, so cell colours chosen on it persist when
        // the user swipes away and back.
        view = createPage(arg1, labels);
        pageViews.set(arg1, view);
      }
      ((ViewPager) arg0).addView(view, 0);
      return view;
    }

    /**
     * destroyItem only detaches the view from the pager. The cached view stays in pageViews and is
     * re-attached the next time instantiateItem asks for that page.
     */
    @Override public void destroyItem(View arg0, int arg1, Object arg2) {
      ((ViewPager) arg0).removeView(pageViews.get(arg1 % pageViews.size()));
    }
  }
}
