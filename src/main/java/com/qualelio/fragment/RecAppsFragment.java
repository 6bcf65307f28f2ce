/*
 * Shows a list of recommended apps with a banner image above it and switches between loading, list
 * and no-network screens. The first onCreateView call builds the whole view, starts a RecAppsTask
 * that reports back through dataHandler, and keeps rootView. Later calls only detach that view
 * from its old parent and return it. The retry button starts a fresh task when data is connected;
 * otherwise it shows the tip again after one second. Tapping an item logs a statistics event and
 * opens that app's URL with ACTION_VIEW.
 */
package com.qualelio.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.kandongman.R;
import com.qualelio.entity.RecommendApp;

import java.util.List;

import unnamed.BannerAdTask;
import unnamed.NetworkUtil;
import unnamed.RecAppsAdapter;
import unnamed.RecAppsTask;
import unnamed.ToastUtil;

public class RecAppsFragment extends Fragment {
    private ListView listView;
    private RecAppsTask loadTask;
    private List<RecommendApp> apps;
    private RecAppsAdapter adapter;
    /**
     * The Activity taken on the first onCreateView call; every listener and task created
     * afterwards reuses it.
     */
    private Context context;
    private ImageView adImage;// 推荐软件页面顶部的广告标签
    private View rootView;
    private View loadingView;
    private View waitingImage;// 加载时的等待标志
    private View noNetworkView;
    private View tipView;// 无网络时的提示
    private AlertDialog alertDialog;// 弹出层
    private Animation rotateAnimation;// 旋转动画

    /**
     * msg.obj is either a List of RecommendApp or null. Null is treated as no network and shows the
     * retry screen. The list kept in apps is the one item clicks index into.
     */
    public Handler dataHandler = new Handler() {
        // Handler() binds to the Looper of the thread that constructed the fragment, so this
        // method runs on that thread and updates views there.
        @Override
        public void handleMessage(Message msg) {
            apps = (List<RecommendApp>) msg.obj;
            if (apps != null) {
                // The loading view is hidden on both paths, so any result the task reports ends
                // the spinner screen.
                listView.setVisibility(View.VISIBLE);
                noNetworkView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                // 通过adapter显示推荐软件
                adapter.setData(apps);
            } else {
                loadingView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                // 无网络连接
                noNetworkView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds everything only once. When onCreateView is called again, the cached view is
        // removed from its previous parent before being returned, because a view can have only one
        // parent at a time.
        if (rootView == null) {
            context = getActivity();
            // 载入动画效果
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
            rootView = inflater.inflate(R.layout.activity_apps_rec, null);
            listView = (ListView) rootView.findViewById(
                    R.id.rec_list);
            // 正在加载的提示
            loadingView = rootView.findViewById(R.id.layout_loading);
            waitingImage = loadingView.findViewById(R.id.img_waiting);
            // 获取列表推荐软件并显示
            loadTask = new RecAppsTask(context, "潘多拉魔盒", dataHandler);
            // The adapter and noNetworkView, which dataHandler uses, are assigned further down. A
            // message sent to dataHandler is handled only after this method returns and the Looper
            // runs again.
            loadTask.execute();
            waitingImage.startAnimation(rotateAnimation);

            // 无网络时的提示
            noNetworkView = rootView.findViewById(R.id.layout_no_network);
            View tv = noNetworkView.findViewById(R.id.bt_refresh);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tipView is first assigned on a click, which happens before the delayed
                    // Runnable below reads it.
                    tipView = noNetworkView.findViewById(R.id.layout_tip);
                    tipView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    waitingImage.startAnimation(rotateAnimation);
                    if (NetworkUtil.dataConnected(context)) {
                        // Any earlier task is asked to cancel before loadTask is replaced, so only
                        // the newest task stays referenced.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new RecAppsTask(context, "潘多拉魔盒", dataHandler);
                        loadTask.execute();
                    } else {
                        // With no connection no request is made. The spinner shows for 1000 ms,
                        // then the tip reappears and loading hides, and the list stays hidden.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tipView.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }

            });

            // 用于显示推荐软件的adapter
            adapter = new RecAppsAdapter(context);
            listView.setAdapter(adapter);

            // 推荐软件列表项的监听事件
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Connectivity is checked again at click time, even though the list has
                    // loaded. Without data only a toast appears and nothing is opened.
                    if (!NetworkUtil.dataConnected(context)) {
                        ToastUtil.makeText(context, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    } else {
                        // position indexes apps directly, which matches the rows as long as the
                        // adapter was given this same list. The event records one download click
                        // under the app's title before the URL is opened.
                        RecommendApp rec = apps.get(position);
                        StatService.onEvent(context, "count_of_recapp_down", rec.getTitle(), 1);
                        Uri uri = Uri.parse(rec.getUrl());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }
            });

            // 用于显示推荐软件广告的imageView
            adImage = (ImageView) rootView.findViewById(R.id.img_ad);
            // The banner load starts separately from the list task and fills adImage on its own,
            // whatever happens to the list.
            new BannerAdTask(context, adImage, "6", true).execute();
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void showDialog(String title, String message, final String url) {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
        alertDialog = null;
        alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        })
                .setNegativeButton(
                        "下载",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse(url);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            }
                        }).create();
        alertDialog.show();
    }
}
