/*
 * Shows a list of cosers fetched in one request: the first page of 16, tagged with the device id.
 * The list field backs the adapter, so refilling it and calling notifyDataSetChanged redraws the
 * rows. Tapping a row opens CoserImgsActivity with the whole list and the tapped index, so the
 * user can page through the other cosers. The heart in each row starts a CoserLoveTask that
 * updates that row's views.
 */
package com.qualelio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.CoserInfo;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.CoserLoveTask;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * Coser列表：点赞，点击进入该coser的图集（可继续翻看列表中其他coser）
 */
public class CoserFragment extends Fragment {
	/**
	 * Shared by the adapter, the click handler and the response handler. It must stay the same
	 * object, because the adapter holds this reference.
	 */
	private ArrayList<CoserInfo> cosers = new ArrayList<CoserInfo>();
	private ArrayAdapter<CoserInfo> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		ListView listView = (ListView) rootView.findViewById(R.id.list_items);
		// The layout resource passed here is 0 because getView inflates item_coser_waterfall
		// itself and never uses the default layout.
		adapter = new ArrayAdapter<CoserInfo>(getActivity(), 0, cosers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_coser_waterfall, null);
				}
				final CoserInfo coser = getItem(position);
				final TextView count = (TextView) convertView.findViewById(R.id.item_count);
				ImageLoader.getInstance().displayImage(coser.getImg_url(), (ImageView) convertView.findViewById(R.id.item_img));
				((TextView) convertView.findViewById(R.id.item_title)).setText(coser.getName());
				count.setText(coser.getCount_praise() + "");
				// The listener is set again on every bind. A recycled row would otherwise keep the
				// listener from its old position, and taps would act on the wrong coser.
				convertView.findViewById(R.id.item_love).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The task receives the clicked image view and the count view, so the
						// result can be shown in this row without reloading the list.
						new CoserLoveTask(getContext(), coser, (ImageView) v, count).execute();
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), CoserImgsActivity.class);
				intent.putExtra("coser_index", position);
				// An ArrayList is passed through the Serializable putExtra overload, so the
				// receiving screen gets its own copy and not this list.
				intent.putExtra("coser_list", cosers);
				intent.putExtra("coser_id", cosers.get(position).getId());
				intent.putExtra("share_coser_name", cosers.get(position).getName());
				startActivity(intent);
			}
		});
		new AsyncHttpClient().get(AppConstants2.COSER_LIST_API_URL + "page=1&limit=16&uid=" + DongManApplication.deviceId, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray list = new JSONObject(response).getJSONArray("list");
					// The list is cleared before refilling, so running onCreateView again does not
					// add the same cosers twice.
					cosers.clear();
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						CoserInfo coser = new CoserInfo();
						coser.setId(obj.getString("id"));
						coser.setName(obj.getString("name"));
						coser.setImg_url(obj.getString("pic"));
						coser.setCount_praise(obj.getInt("num"));
						coser.setCount_comment(obj.getInt("comment_num"));
						coser.setPraised(obj.getBoolean("praise"));
						coser.setDesc(obj.getString("desc"));
						// optInt yields 0 when the size is missing. The getString and getInt calls
						// above throw, which ends the loop.
						coser.setImg_width(obj.optInt("pic_width"));
						coser.setImg_height(obj.optInt("pic_height"));
						cosers.add(coser);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
				}
			}
		});
		return rootView;
	}
}
