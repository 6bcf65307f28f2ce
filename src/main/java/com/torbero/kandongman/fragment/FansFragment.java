/*
 * Lists the current user's fans with checkboxes so the user can pick people in InviteKdmpActivity.
 * The view, adapter and a loading dialog are built on the first onCreateView, which then fetches
 * the fan list over HTTP. The response's "list" array is turned into User2 objects that become
 * both fansList and the adapter's data. Each tap toggles a row's selection and reports that fan's
 * uid to the activity with the new checked state.
 */
package com.torbero.kandongman.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.FansIdolsAdapter;
import com.torbero.kandongman.group.InviteKdmpActivity;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class FansFragment extends Fragment {
	private InviteKdmpActivity activity;
	private View rootView;
	private ListView listView;
	private FansIdolsAdapter adapter;
	/**
	 * Holds the same list handed to the adapter, so a row position indexes both. It stays null
	 * until the first successful response.
	 */
	private ArrayList<User2> fansList;
	private LoadingDialog loadingDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (InviteKdmpActivity) getActivity();
		// As in the other fragment, the cached view is detached from its old parent on later calls
		// instead of being built again, so the fan list is fetched only once per fragment
		// instance.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_fans_idol, null);

			// The dialog is shown before the request and dismissed when it succeeds or fails.
			loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
			loadingDialog.show();

			listView = (ListView) rootView.findViewById(R.id.list_fans_idol);

			adapter = new FansIdolsAdapter(activity);

			listView.setAdapter(this.adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					// The adapter keeps the selection; the activity is told whether to add (true)
					// or remove (false) this uid.
					boolean selected = adapter.selectAt(position);
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
					checkbox.setChecked(selected);
					if(selected) {
						activity.setNumber(true,fansList.get(position).getUid());
					}else {
						activity.setNumber(false,fansList.get(position).getUid());
					}
				}
			});

			loadData();
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	public void loadData(){

		String url = null;

		try {
			// The current user's uid is appended as a query parameter; the outer catch only logs,
			// so any exception thrown while building or sending the request leaves the dialog
			// shown.
			url = AppConstants2.MY_FANS_API_URL + "&uid=" + DongManApplication.currentUser.getUid();

			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					JSONArray json_array;
					try {
						JSONObject json = new JSONObject(arg0);
						// "list" is read as a string and parsed again as an array. Each element
						// must have id, nickname, head_pic and sex, or the whole parse fails and
						// the adapter keeps its old data.
						json_array = new JSONArray(json.getString("list"));
						fansList = new ArrayList<>();

						if(json_array != null) {
							for(int i = 0;i<json_array.length();i++) {
								JSONObject json_ = json_array.getJSONObject(i);
								User2 user = new User2();
								user.setUid(json_.getString("id"));
								user.setName(json_.getString("nickname"));
								user.setImage(json_.getString("head_pic"));
								user.setSex(json_.getString("sex"));
								fansList.add(user);
							}
						}
						adapter.setData(fansList);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The dialog is dismissed after parsing whether or not the JSON was valid.
					loadingDialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error, String content) {
					loadingDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.i("test", "onResume");
	}
}
