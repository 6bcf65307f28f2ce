/*
 * Lists the videos of one series sheet and lets the user tick entries and remove them from that
 * sheet on the server. The sheet and its id come from the launching Intent or, after recreation,
 * from the saved state. The adapter keeps a position-to-selected map that list clicks toggle and
 * convert reads to show the tick and overlay. The delete button collects the ticked positions and
 * a comma-joined id string and sends one request. On a success flag it removes those entries from
 * the list and stores the shortened list on the application object.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Cartoon;
import com.torbero.entity.SeriesResult;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 删除片单
 */
public class DeleteSeriesActivity extends BaseActivity implements
    View.OnClickListener {

  private TextView titleView, cancelButton, deleteButton;
  private ImageView backButton;

  private CommonAdapter<Cartoon> seriesAdapter;
  private PullToRefreshListView listView;
  private List<Cartoon> seriesList;
  /**
   * Indices sent for deletion: delete() fills it, and the success callback reads it to find the
   * entries to remove.
   */
  private List<Integer> selectedPositions;
  private AsyncHttpClient apiClient;
  private SeriesResult seriesSheet;
  /**
   * Replaced in restoreState by the Intent extra or the saved value.
   */
  private String sheetId = "0";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_deleteseries);
    bindViews();
    setListeners();
    restoreState(savedInstanceState);
  }

  /**
   * 绑定控件
   */
  private void bindViews() {
    cancelButton = (TextView) findViewById(R.id.tv_deleteseries_cancle);
    deleteButton = (TextView) findViewById(R.id.tv_deleteseries_delete);
    titleView = (TextView) findViewById(R.id.tv_deleteseries_title);
    backButton = (ImageView) findViewById(R.id.iv_deleteseries_back);
    listView = (PullToRefreshListView) findViewById(R.id.lv_deleteseries);
  }

  /**
   * 监听事件
   */
  private void setListeners() {
    cancelButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // List view positions run one ahead of adapter indices here, so position - 1 is the map
        // key; the lookup unboxes, so the map must already hold an entry for that index.
        boolean isCheck = seriesAdapter.getSelectedMap().get(position - 1);
        if (!isCheck) {
          isCheck = true;
        } else {
          isCheck = false;
        }
        seriesAdapter.getSelectedMap().put(position - 1, isCheck);
        seriesAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saving the sheet and id lets restoreState rebuild the list without the Intent after
    // recreation.
    outState.putSerializable("list_series", seriesSheet);
    outState.putString("sheetId", sheetId);
    super.onSaveInstanceState(outState);
  }

  /**
   * 从Intent或保存的状态恢复数据
   * @param savedInstanceState
   */
  private void restoreState(Bundle savedInstanceState) {
    // Saved state takes precedence; the Intent is read only on a fresh start.
    if (savedInstanceState == null) {
      sheetId = getIntent().getStringExtra("sheetId");
      seriesSheet = (SeriesResult) getIntent()
          .getSerializableExtra("list_series");
    } else {
      sheetId = savedInstanceState.getString("sheetId");
      seriesSheet = (SeriesResult) savedInstanceState
          .getSerializable("list_series");
    }
    selectedPositions = new ArrayList<Integer>();
    // seriesSheet is dereferenced here, so the Intent or saved state must supply it; a null list
    // leaves the adapter and list view unset.
    seriesList = seriesSheet.getList_series();
    if (seriesList != null) {
      seriesAdapter = new CommonAdapter<Cartoon>(this, seriesList,
          R.layout.item_deleteseries) {
        @Override public void convert(CommonViewHolder mHolder, Cartoon item,
            int position) {
          RoundCornerImageView imageView = (RoundCornerImageView) mHolder.getConvertView()
              .findViewById(R.id.iv_item_deleteseries_head);
          ImageLoader.getInstance().displayImage(item.getCover(), imageView);
          RelativeLayout.LayoutParams uslvParams = (RelativeLayout.LayoutParams) listView
              .getLayoutParams();
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
              .getLayoutParams();
          // Cover width is a fifth of AppConstants.screenWidth minus both list margins, and
          // height is 1.4 times that. For example, (1080 − 2×20) / 5 = 208 wide and 291 high.
          int width = (AppConstants.screenWidth - uslvParams.leftMargin * 2)
              / 5;
          params.width = width;
          params.height = (int) (width * 1.4);
          mHolder.setImageUri(R.id.iv_item_deleteseries_head, item.getCover());
          mHolder.setText(R.id.tv_item_deleteseries_name, item.getName());
          mHolder.setText(R.id.tv_item_deleteseries_score, item.getScore());
          mHolder.setText(R.id.tv_item_deleteseries_description, item.getIntro());
          mHolder.setText(R.id.tv_item_deleteseries_curnum, "更新至" + item.getCur_num() + "集");
          // A ticked entry shows both the choice mark and the overlay; unticked ones use
          // INVISIBLE, so the row keeps its layout.
          if (seriesAdapter.getSelectedMap().get(position)) {
            mHolder.setVisiblility(R.id.iv_item_deleteseries_choice, View.VISIBLE);
            mHolder.setVisiblility(R.id.view_item_deleteseries, View.VISIBLE);
          } else {
            mHolder.setVisiblility(R.id.iv_item_deleteseries_choice, View.INVISIBLE);
            mHolder.setVisiblility(R.id.view_item_deleteseries, View.INVISIBLE);
          }
        }
      };
      listView.setAdapter(seriesAdapter);
      listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Back and cancel both close the screen without sending anything.
      case R.id.iv_deleteseries_back:
      case R.id.tv_deleteseries_cancle:
        finish();
        break;
      case R.id.tv_deleteseries_delete:
        delete();
        break;
      default:
        break;
    }
  }

  /**
   * 删除选中的影片
   */
  private void delete() {
    int count = 0;
    StringBuilder sb = new StringBuilder();
    selectedPositions.clear();
    Set<Map.Entry<Integer, Boolean>> set = seriesAdapter.getSelectedMap().entrySet();
    // Each ticked entry adds its video id followed by a comma, and records its index for the
    // success callback.
    for (Map.Entry<Integer, Boolean> entry : set) {
      if (entry.getValue()) {
        sb.append(seriesList.get(entry.getKey()).getVideo_id() + ",");
        selectedPositions.add(entry.getKey());
        count++;
      }
    }
    if (count <= 0) {
      ToastUtil.makeText(this, "请选择要删除的影片", Toast.LENGTH_SHORT).show();
    } else {
      // Drops the trailing comma, so "12,34," becomes "12,34".
      String series_ids = sb.toString().substring(0, sb.lastIndexOf(","));
      apiClient = new AsyncHttpClient();
      RequestParams params = new RequestParams();
      params.put("Luid", DongManApplication.currentUser.getUid());
      params.put("sheet_id", sheetId);
      params.put("video_id", series_ids);

      // Luid, sheet_id and video_id travel as query parameters of a single GET.
      apiClient.get(this, AppConstants2.DEL_FROM_VIDEO_SHEET_API_URL,
          params, new TextResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// The dialog shown here is dismissed in onFailure and again in onFinish,
						// so it closes whatever the outcome.
						showDialog(DeleteSeriesActivity.this);
					}

					@Override
					public void onFailure(Throwable throwable, String s) {
						super.onFailure(throwable, s);
						dissMissDialog();
						ToastUtil.makeText(DeleteSeriesActivity.this, s, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissMissDialog();
					}

					@Override public void onSuccess(String s) {
            super.onSuccess(s);
            try {
              JSONObject object = new JSONObject(s);
              // Only flag "1" changes the list; any other flag just shows the server's message and
              // leaves the ticks in place.
              if ("1".equals(object.optString("flag"))) {
                // Entries are collected as objects before removal, because removing by index would
                // shift the later indices still held in selectedPositions.
                List<Cartoon> list = new ArrayList<Cartoon>();
                for(int i=0;i<selectedPositions.size();i++){
                  list.add(seriesList.get(selectedPositions.get(i)));
                }
                seriesList.removeAll(list);
                selectedPositions.clear();
                seriesAdapter.setData(seriesList);
                seriesAdapter.notifyDataSetChanged();
                DongManApplication.getInstance().setTempList(seriesList);
                ToastUtil.makeText(DeleteSeriesActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
              }else{
								ToastUtil.makeText(DeleteSeriesActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
							}
            } catch (Exception e) {
              // A response that is not valid JSON leaves the list unchanged and only closes the
              // dialog.
              e.printStackTrace();
							dissMissDialog();
            }
          }
        });
    }
  }
}
