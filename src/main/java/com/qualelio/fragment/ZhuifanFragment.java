/*
 * Shows the weekly update table. The response is an array of days, each an array of series,
 * flattened in order into one list of Cartoon objects and handed to SeriesUpdateAdapter in a
 * single setData call. Tapping a row logs a stat event with the series name and opens
 * VideoDetailActivity for that video id.
 */
package com.qualelio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.adapter.SeriesUpdateAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * 追番：一周更新表中的番剧（周日到周六），点击进入动画详情
 */
public class ZhuifanFragment extends Fragment {
	private SeriesUpdateAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		ListView listView = (ListView) rootView.findViewById(R.id.list_items);
		adapter = new SeriesUpdateAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is looked up through the adapter's own data, so the position must match
				// the order passed to setData.
				Cartoon serie = adapter.getData().get(position);
				// Records one event named item_anim_zhuifan, labelled with the series name.
				StatService.onEvent(getActivity(), "item_anim_zhuifan", serie.getName(), 1);
				Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
				intent.putExtra("id", serie.getVideo_id());
				intent.putExtra("video_name", serie.getName());
				startActivity(intent);
			}
		});
		new AsyncHttpClient().get(AppConstants2.UPDATE_TIME_API_URL, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					ArrayList<Cartoon> series = new ArrayList<Cartoon>();
					// The day boundaries are not kept. Every series from every day ends up in one
					// flat list, in response order.
					JSONArray days = new JSONArray(response);
					for (int i = 0; i < days.length(); i++) {
						JSONArray day = days.getJSONArray(i);
						for (int j = 0; j < day.length(); j++) {
							JSONObject obj = day.getJSONObject(j);
							Cartoon serie = new Cartoon();
							serie.setVideo_id(obj.getString("video_id"));
							serie.setName(obj.getString("name"));
							serie.setCur_num(obj.getInt("cur_num"));
							serie.setCover(obj.getString("cover"));
							serie.setUpdated(obj.getBoolean("is_update"));
							serie.setUpdateTime(obj.getString("time"));
							series.add(serie);
						}
					}
					// setData is called only after the whole response has parsed. Any error leaves
					// the adapter as it was, with none of the new data.
					adapter.setData(series);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return rootView;
	}
}
