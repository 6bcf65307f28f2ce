/*
 * Shows one topic: a header with the topic's intro, and below it the series that belong to the
 * topic, each opening VideoDetailActivity when tapped. onCreate wires the header, the back and
 * search buttons and the list clicks, shows a LoadingDialog, and then starts loadData. loadData
 * runs an AsyncTask whose background step fetches the topic JSON and fills seriesList, topicName
 * and topicIntro. Its post-execute step, on the UI thread, dismisses the dialog and pushes those
 * fields into the adapter, the title and the header.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.NetworkUtil;
import unnamed.SeriesListAdapter;

public class TopicDetailActivity extends BaseActivity{

	private ListView listView;
	private View headerView;
	private TextView titleView;
	private SeriesListAdapter seriesAdapter;
	private ArrayList<Cartoon> seriesList;
	private View singleLayout,multiLayout;
	private TextView singleText,multiText;
	private LoadingDialog loadingDialog;
	/**
	 * Read from the topic_id extra and concatenated into the request URL, so a missing extra makes
	 * the request carry id=null.
	 */
	private String topicId;
	private String topicName;
	private String topicIntro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail);
		topicId=getIntent().getStringExtra("topic_id");
		titleView= (TextView) findViewById(R.id.text_title);
		listView= (ListView) findViewById(R.id.listView);
		headerView= LayoutInflater.from(this).inflate(R.layout.layout_topic_detail_header ,null);
		singleLayout=headerView.findViewById(R.id.layout_single);
		multiLayout=headerView.findViewById(R.id.layout_multi);
		singleText= (TextView) headerView.findViewById(R.id.text_single);
		multiText= (TextView) headerView.findViewById(R.id.text_multi);
		// Passing false for isSelectable keeps header taps from reaching the item click listener,
		// so position - 1 there never becomes -1.
		listView.addHeaderView(headerView,null,false);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(TopicDetailActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});

		// The intro has a collapsed and an expanded layout, and only one is visible at a time.
		// Tapping the collapsed one swaps to the expanded one, and bt_close inside the header
		// swaps back.
		singleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singleLayout.setVisibility(View.GONE);
				multiLayout.setVisibility(View.VISIBLE);
			}
		});

		headerView.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singleLayout.setVisibility(View.VISIBLE);
				multiLayout.setVisibility(View.GONE);
			}
		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has a header view, so positions are shifted by one
				Cartoon serie=seriesList.get(position-1);
				Intent intent=new Intent();
				intent.putExtra("id",serie.getVideo_id());
				intent.setClass(TopicDetailActivity.this,VideoDetailActivity.class);
				TopicDetailActivity.this.startActivity(intent);
			}
		});
		loadingDialog=new LoadingDialog(this);
		// The dialog stays up until showTopicData dismisses it after the task finishes, whether
		// the fetch worked or not.
		loadingDialog.show();
		loadData();
		
		
	}
	
	private void loadData(){
		AsyncTask tast=new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return  fetchTopicData(params);
			}
			
			protected void onPostExecute(Object result) {
				showTopicData((Boolean)result);
			};
			
			protected Boolean fetchTopicData(Object...params){
				// At most 100 series are requested for this topic.
				String url=AppConstants2.TOPIC_DETAIL_API_URL+"&id="+topicId+"&limit=100";
				try {
					JSONObject json=NetworkUtil.getJsonObject(url, null, 5000);
					if (json!=null) {
						JSONArray array=json.getJSONArray("list");
						JSONObject json_video;
						Cartoon series;
						// The list is created only once a response arrives. When json is null,
						// seriesList stays null and showTopicData sets no adapter.
						seriesList=new ArrayList<>();
						int array_length=array.length();
						for (int i = 0; i < array_length; i++) {
							json_video=array.getJSONObject(i);
							series = new Cartoon();
							series.setVideo_id(json_video.getString("video_id"));
							series.setName(json_video.getString("name"));
							series.setIntro(json_video.getString("intro"));
							series.setArea(json_video.getString("area"));
							series.setCover(json_video.getString("cover"));
							series.setCur_num(json_video.getInt("cur_num"));
							// Example: is_over "1" gives true; "0" or any other string gives
							// false.
							series.setOver("1".equals(json_video.getString("is_over"))?true:false);
							series.setScore(json_video.getString("score"));
							series.setTotal_num(json_video.getInt("total_num"));
							seriesList.add(series);
						}

						JSONObject info=json.getJSONObject("info");
						topicName=info.getString("name");
						// optString yields an empty string when intro is absent, which
						// showTopicData treats as no intro, hiding both header layouts.
						topicIntro=info.optString("intro");

					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				
				
				return true;
			};
			
			protected void showTopicData(Boolean result) {
				loadingDialog.dismiss();
				// Display depends on seriesList being set rather than on result. A failure after
				// the list was created still shows the entries added before it.
				if (seriesList!=null) {
					seriesAdapter=new SeriesListAdapter(TopicDetailActivity.this);
					seriesAdapter.setData(seriesList);
					listView.setAdapter(seriesAdapter);
					titleView.setText(topicName);
					if("".equals(topicIntro)){
						singleLayout.setVisibility(View.GONE);
						multiLayout.setVisibility(View.GONE);
					}else{
						singleText.setText(topicIntro);
						multiText.setText(topicIntro);
					}

				}
			};
			
		};
		tast.execute();
	}
}
