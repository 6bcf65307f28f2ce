/*
 * Lists conventions from the list API, identified by the logged-in user's uid or an empty uid.
 * Rows are added straight into the adapter as they are parsed. Tapping a row remembers that
 * AnimAction in opened and sends it to AnimActionDetailActivity. When that activity returns,
 * onActivityResult copies the praised flag and wish count back into the same object and redraws
 * the list.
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
import com.qualelio.entity.AnimAction;
import com.torbero.kandongman.AnimActionDetailActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * 漫展列表：点击进入漫展详情，返回时带回是否想去及想去人数
 */
public class ExhibitionFragment extends Fragment {
	private ListView listView;
	private ArrayAdapter<AnimAction> adapter;
	/**
	 * Same object that sits in the adapter, so changing it in onActivityResult updates the row
	 * without a lookup.
	 */
	private AnimAction opened;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		listView = (ListView) rootView.findViewById(R.id.list_items);
		// Built without a backing list. Items arrive only through adapter.add in loadData.
		adapter = new ArrayAdapter<AnimAction>(getActivity(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_exhibition, null);
				}
				AnimAction action = getItem(position);
				ImageLoader.getInstance().displayImage(action.getImg_url(), (ImageView) convertView.findViewById(R.id.item_img));
				((TextView) convertView.findViewById(R.id.item_title)).setText(action.getName());
				((TextView) convertView.findViewById(R.id.item_time)).setText(action.getDate() + "  " + action.getArea());
				((TextView) convertView.findViewById(R.id.item_count)).setText(action.getCount_wish() + "人想去");
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				opened = adapter.getItem(position);
				Intent intent = new Intent(getActivity(), AnimActionDetailActivity.class);
				intent.putExtra("animAction", opened);
				// onActivityResult does not check the request code. Any result that carries data
				// updates opened.
				startActivityForResult(intent, 0);
			}
		});
		loadData();
		return rootView;
	}

	private void loadData() {
		// No logged-in user gives an empty user_id, so the request is still sent.
		String uid = DongManApplication.currentUser == null ? "" : DongManApplication.currentUser.getUid();
		new AsyncHttpClient().get(AppConstants2.ACTION_LIST_API_URL + "user_id=" + uid, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray list = new JSONObject(response).getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						AnimAction action = new AnimAction();
						action.setId(obj.getString("id"));
						action.setName(obj.getString("name"));
						action.setDate(obj.getString("date"));
						action.setArea(obj.getString("area"));
						action.setAddress(obj.getString("address"));
						action.setPrice(obj.getString("price"));
						action.setIntro(obj.getString("intro"));
						action.setImg_url(obj.getString("img_url"));
						action.setPraised(obj.getBoolean("praised"));
						action.setCount_wish(obj.getInt("count_wish"));
						// getJSONArray throws if desc_pics is missing. Events added before that
						// point stay in the adapter; the rest of the response is dropped.
						JSONArray pics = obj.getJSONArray("desc_pics");
						for (int j = 0; j < pics.length(); j++) {
							action.getDesc_pics().add(pics.getString(j));
						}
						// Each add notifies the list by default, so rows appear one by one as they
						// are parsed.
						adapter.add(action);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 详情页总以RESULT_CANCELED返回，结果只看附带的数据
		if (data != null && opened != null) {
			// The current values serve as defaults, so a missing extra leaves that field
			// unchanged.
			opened.setPraised(data.getBooleanExtra("praised", opened.isPraised()));
			opened.setCount_wish(data.getIntExtra("count_wish", opened.getCount_wish()));
			adapter.notifyDataSetChanged();
		}
	}
}
