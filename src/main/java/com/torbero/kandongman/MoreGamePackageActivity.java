/*
 * Shows a grid of games read once from GAME_LIST_API_URL, with each cell sized from the screen
 * width. onCreate builds the adapter over gameList, shows the loading dialog and calls loadGames.
 * loadGames appends each parsed game to that same list and dismisses the dialog on every outcome.
 * Tapping a cell opens GameDetailActivity with that game's id and name.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torbero.entity.GameInfo;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class MoreGamePackageActivity extends BaseActivity {
    private Activity activity;
    private LoadingDialog loadingDialog;

    private List<GameInfo> gameList;
    private CommonAdapter<GameInfo> gameAdapter;
    private GridView gameGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_more_game_package);
        activity = this;
        // Shown before loadGames runs and dismissed on each of its exits: no network, empty body,
        // parse error, success or HTTP failure.
        loadingDialog = new LoadingDialog(activity);
        initAdapter();
        setListeners();
        loadingDialog.show();
        loadGames();
    }

    private void initAdapter() {
        // The adapter is built over this list object, and loadGames appends into it before calling
        // setData with it.
        gameList = new ArrayList<GameInfo>();
        gameGrid = (GridView) activity.findViewById(R.id.pull_refresh_grid);
        gameAdapter = new CommonAdapter<GameInfo>(activity, gameList, R.layout.item_dongman_hot) {

            @Override
            public void convert(CommonViewHolder mHolder, GameInfo item, int position) {
                mHolder.setText(R.id.tv_dongman_hot_name, item.getName());
                ImageView imageView = (ImageView) mHolder.getConvertView().findViewById(R.id.riv_dongman_hot_cover);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gameGrid.getLayoutParams();
                // The cell width is AppConstants.screenWidth minus 40dp, halved, and the height
                // is two thirds of it. For example, 1080 minus 120 px (40dp at density 3) gives w
                // = 480 and height = 320.
                int w = (AppConstants.screenWidth - DisplayUtil.dip2px(activity, 40.0F)) / 2;
                params.width = w;
                params.height = w * 2 / 3;
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
            }
        };
        gameGrid.setAdapter(gameAdapter);
    }

    /**
     * Ends the screen for any view wired to this handler.
     */
    public void itemOnClick(View v) {
        finish();
    }

    private void setListeners() {
        gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks before any game has loaded are ignored. The position indexes gameList
                // directly because the grid has no header rows.
                if (null != gameList && gameList.size() > 0) {

                    Intent intent = new Intent();
                    intent.setClass(activity, GameDetailActivity.class);
                    intent.putExtra("game_id", gameList.get(position).getId());
                    intent.putExtra("game_title", gameList.get(position).getName());
                    startActivity(intent);
                }
            }
        });
    }

    private void loadGames() {
        // Without a connection the dialog is dismissed here, since no response callback will run
        // to do it.
        if (!NetworkUtil.dataConnected(activity)) {
            ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
            return;
        }
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        asyncHttp.get(AppConstants2.GAME_LIST_API_URL, new TextResponseHandler() {
            @Override
            public void onSuccess(String arg0) {
                super.onSuccess(arg0);
                try {
                    if (null != arg0 && !"".equals(arg0)) {
                        // optJSONArray returns null when gameList is absent or is not an array,
                        // which skips the loop, but setData and the dismiss still run.
                        JSONArray arr = new JSONObject(arg0).optJSONArray("gameList");
                        if (arr != null && arr.length() > 0) {
                            GameInfo game;
                            for (int i = 0; i < arr.length(); i++) {
                                // Each entry is mapped by getIndexGame and appended, so games
                                // build up in the list the adapter already holds.
                                game = getIndexGame(arr.optJSONObject(i));
                                gameList.add(game);
                            }
                        }
                        gameAdapter.setData(gameList);
                        loadingDialog.dismiss();
                    } else {
                        loadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                loadingDialog.dismiss();
                ToastUtil.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * optString yields an empty string for a missing gid, name or pic, so absent fields do not
     * throw. Any exception during the mapping returns null instead of a GameInfo.
     */
    public static GameInfo getIndexGame(JSONObject object) {
        GameInfo m = null;
        try {
            m = new GameInfo();
            m.setId(object.optString("gid"));
            m.setName(object.optString("name"));
            m.setPic(object.optString("pic"));
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }
}
