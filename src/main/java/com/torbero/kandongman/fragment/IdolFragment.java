/*
 * Lists the users the current user follows, fetched once from the focus endpoint, and lets the
 * user tick entries for the host activity. The view, adapter and loading dialog are created only
 * on first inflation, and loadData fills users and hands that list to the adapter. Each tap asks
 * the adapter for the row's new selection state, mirrors it on the row's checkbox and reports the
 * uid with that state to the activity's setNumber.
 */
package com.torbero.kandongman.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class IdolFragment extends Fragment {

    private View rootView;
    private ListView listView;
    private LoadingDialog loadingDialog;
    private FansIdolsAdapter adapter;

    private InviteKdmpActivity activity;
    /**
     * Parsed from the last successful response; tap positions index into it, and they line up with
     * the adapter rows because the adapter was given this list.
     */
    private ArrayList<User2> users;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (InviteKdmpActivity) getActivity();
        // Built once: later calls only detach the kept view from its old parent, so no second load
        // runs.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fans_idol, null);
            loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
            loadingDialog.show();
            listView = (ListView) rootView.findViewById(R.id.list_fans_idol);
            adapter = new FansIdolsAdapter(activity);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectAt returns the row's selection state after the tap, which drives both
                    // the checkbox and the true or false passed with the uid.
                    boolean is_selected = adapter.selectAt(position);
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
                    checkBox.setChecked(is_selected);
                    if (is_selected) {
                        activity.setNumber(true, users.get(position).getUid());
                    } else {
                        activity.setNumber(false, users.get(position).getUid());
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

        try{
            // Requires a logged-in user; the uid is appended to the URL as a query parameter, and
            // any exception while building or sending is caught below and only printed.
            String url = AppConstants2.MY_FOCUS_API_URL + "&" + "uid=" + DongManApplication.currentUser.getUid();
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try{
                        // An empty or malformed body throws here; the catch prints it, and the
                        // dialog is still dismissed after it.
                        JSONObject json = new JSONObject(response);

                        if (json == null || json.length() == 0) {
                            loadingDialog.dismiss();
                            return;
                        }

                        // Per the comment, "0" means no content; "1" carries the user array as a
                        // JSON string under data; any other value leaves the list untouched.
                        String flag = json.getString("flag");
                        if ("0".equals(flag)) { // 0表示没有内容
                            loadingDialog.dismiss();
                            return;
                        }
                        if ("1".equals(flag)) {
                            // Each entry must hold id, nickname, head_pic and sex; a missing one
                            // throws, and the adapter is then not updated for this response.
                            JSONArray json_array = new JSONArray(json.getString("data"));
                            users = new ArrayList<>();
                            if (json_array != null) {
                                for (int i = 0; i < json_array.length(); i++) {
                                    JSONObject json_ = json_array.getJSONObject(i);

                                    User2 user = new User2();
                                    user.setUid(json_.getString("id"));
                                    user.setName(json_.getString("nickname"));
                                    user.setImage(json_.getString("head_pic"));
                                    user.setSex(json_.getString("sex"));
                                    users.add(user);

                                }
                            }
                            adapter.setData(users);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after parsing, whether it succeeded or failed, except on the early
                    // returns, which dismiss on their own.
                    loadingDialog.dismiss();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    loadingDialog.dismiss();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

    }

}
