/*
 * Shows jokes 10 per page in a DropDownListView. The first page loads only when nothing is held
 * yet. Each later page is requested when the list reaches its bottom. A LoadFunniesTask fetches a
 * page off the main thread, then appends it, advances page and updates whether more remain.
 * Tapping a row records openedIndex, and the Funny that FunnyDetails returns replaces the item at
 * that index.
 */
package com.qualelio.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualelio.entity.Funny;
import com.torbero.kandongman.FunnyDetails;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.DropDownListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.LoadFunnyTask;
import unnamed.NetworkUtil;

/**
 * 乐一乐：笑话列表（文字、缩略图、好评/差评/评论数），一页10条，到底部加载下一页。点击打开
 * FunnyDetails，它返回的 funny 更新该行。
 */
public class FunFragment extends Fragment {
	private static final int REQUEST_FUNNY = 1;
	private DropDownListView listView;
	private List<Funny> funnies = new ArrayList<Funny>();
	/**
	 * The adapter, funnies and page are fields set at construction. They outlive a recreated view,
	 * so rows already loaded are shown again without a reload.
	 */
	private FunnyAdapter adapter = new FunnyAdapter();
	private int page = 1;
	/**
	 * Set on each tap and read in onActivityResult. It must still point at the same row when the
	 * detail screen returns.
	 */
	private int openedIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new DropDownListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for page + 1, but page itself advances only in onPostExecute after a
				// successful load. A failed request can therefore be retried for the same page.
				new LoadFunniesTask().execute(page + 1);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openedIndex = position;
				Intent intent = new Intent(getActivity(), FunnyDetails.class);
				intent.putExtra("funny_id", funnies.get(position).getId());
				startActivityForResult(intent, REQUEST_FUNNY);
			}
		});
		if (funnies.isEmpty()) {
			new LoadFunniesTask().execute(page);
		}
		return listView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FUNNY && data != null && data.getSerializableExtra("funny") != null) {
			// Replaces the item in place, so the row shows the counts that FunnyDetails reports.
			funnies.set(openedIndex, (Funny) data.getSerializableExtra("funny"));
			adapter.notifyDataSetChanged();
		}
	}

	class LoadFunniesTask extends AsyncTask<Integer, Void, List<Funny>> {
		/**
		 * Total number of jokes reported by the server. It is compared with the loaded size to
		 * decide whether more pages exist.
		 */
		private int count;
		private int requested;

		@Override
		protected List<Funny> doInBackground(Integer... params) {
			List<Funny> list = null;
			requested = params[0];
			try {
				// Any exception, or a null JSON result, leaves list null. onPostExecute treats
				// null as a failure.
				JSONObject json = NetworkUtil.getJsonObject(AppConstants2.JOKE_LIST_API_URL + params[0], null, 10000);
				if (json != null) {
					count = json.getInt("count");
					JSONArray array = json.getJSONArray("list");
					list = new ArrayList<Funny>();
					for (int i = 0; i < array.length(); i++) {
						list.add(LoadFunnyTask.parse(array.getJSONObject(i)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Funny> result) {
			if (result != null) {
				page = requested;
				funnies.addAll(result);
				adapter.notifyDataSetChanged();
				// Example: with count 25, after page 2 the size is 20 and 20 < 25, so more is
				// allowed; after page 3 the size is 25 and the bottom loader stops.
				listView.setHasMore(funnies.size() < count);
			} else {
				listView.set_no_net_text();
			}
			// Runs on success and on failure alike, so the bottom loader is always released.
			listView.onBottomComplete();
		}
	}

	class FunnyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return funnies.size();
		}

		@Override
		public Object getItem(int position) {
			return funnies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the ids are not stable across inserts.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_funny, null);
			}
			Funny funny = funnies.get(position);
			((TextView) convertView.findViewById(R.id.text_content)).setText(funny.getContent());
			((TextView) convertView.findViewById(R.id.item_count)).setText("好评 " + funny.getGood_num() + "  差评 "
					+ funny.getBad_num() + "  评论 " + funny.getCount_comment());
			ImageView thumb = (ImageView) convertView.findViewById(R.id.item_image);
			// Visibility is set on every bind because a recycled row may still show the previous
			// joke's thumbnail.
			thumb.setVisibility(funny.getPic_thumb().length > 0 ? View.VISIBLE : View.GONE);
			if (funny.getPic_thumb().length > 0) {
				ImageLoader.getInstance().displayImage(funny.getPic_thumb()[0], thumb);
			}
			return convertView;
		}
	}
}
