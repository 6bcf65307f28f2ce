/*
 * Shows downloaded series in a list: onResume reloads the adapter through loadData and toggles an
 * empty-state tip, and a row tap either flips its selection when the adapter is in edit mode or
 * opens DownloadedListActivity for that series. The inflated view is cached across view recreation
 * and detached from its old parent before reuse.
 */
package com.torbero.kandongman.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torbero.entity.DownloadTask;
import com.torbero.kandongman.DownloadedListActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.DownloadedAdapter;

public class DownloadedFragment extends Fragment {

    private Context context;
    private View rootView;
    private ListView listView;
    private View emptyTipView;
    private DownloadedAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        // On the first call the view, list, adapter and click listener are built once; later calls
        // reuse them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_downloaded, null);
            listView = (ListView) rootView.findViewById(R.id.list_downloaded);
            emptyTipView = rootView.findViewById(R.id.tip_downloaded);
            adapter = new DownloadedAdapter(context);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In edit mode the adapter's selectAt result is written to the row's checkbox,
                    // so the adapter's selection and the visible checkbox stay in step.
                    if (adapter.isEditable()) {
                        boolean selected = adapter.selectAt(position);
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                        checkBox.setChecked(selected);
                    } else {
                        Intent intent = new Intent();
                        // The row position indexes the adapter's data directly, so it must match
                        // the list the adapter currently holds.
                        DownloadTask series = adapter.getData().get(position);
                        intent.putExtra("seriesId", series.getId());
                        intent.putExtra("seriesName", series.getName());
                        intent.putExtra("type", series.getType());
                        intent.setClass(context, DownloadedListActivity.class);
                        // The new-task flag is set because the intent is started from a context
                        // taken from getActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                }
            });
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    public DownloadedAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reloads the downloaded data into the adapter, then shows the empty tip only when it holds
     * zero items.
     */
    public void loadData() {
        adapter.setDownloadedData();
        if (adapter.getData().size() == 0) {
            emptyTipView.setVisibility(View.VISIBLE);
        } else {
            emptyTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("test", "onResume");
        loadData();
    }
}
