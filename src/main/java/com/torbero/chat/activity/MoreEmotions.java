/*
 * Shows the server's list of emoticon packages alongside the ones already downloaded, and lets the
 * user open a package's detail screen or remove a download. loadEmotions fetches and parses the
 * list into emotions once, at creation. refresh hands the adapter that list plus the names of the
 * non-empty subfolders of the local emotions folder, and onResume refreshes again once the first
 * load has set emotions. show opens a confirm panel whose confirm button deletes the package
 * folder, broadcasts the removal and refreshes. Back or the cancel control hides the panel.
 */
package com.torbero.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbero.chat.adapter.EmotionsDownloadAdapter;
import com.torbero.entity.EmotionFace;
import com.torbero.entity.EmotionPackage;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants2;
import unnamed.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * 更多表情：服务器上的表情包列表，可下载或移除，点一项进入详情
 */
public class MoreEmotions extends BaseActivity {
	private ListView listView;
	private View confirmLayout;
	private EmotionsDownloadAdapter adapter;
	private List<EmotionPackage> emotions;
	/**
	 * Root folder for downloaded packages; each package sits in a subfolder named after the last
	 * segment of its url, up to the first dot.
	 */
	private String localDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_more_emotions);
		localDir = FileUtil.getDefaultLocalDir("/DongMan/emotions/");
		listView = (ListView) findViewById(R.id.my_emotions_list);
		confirmLayout = findViewById(R.id.ll_is_sure);
		findViewById(R.id.bt_emotions_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.linear_back_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLayout.setVisibility(View.GONE);
			}
		});
		adapter = new EmotionsDownloadAdapter(this, localDir);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MoreEmotions.this, EmotionsDownLoadDetial.class);
				// The detail screen receives the parsed package object together with its list
				// index.
				intent.putExtra("emotion_detail_item", emotions.get(position));
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		loadEmotions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 详情页里可能下载或移除了表情包
		if (emotions != null)
			refresh();
	}

	private void loadEmotions() {
		// onSuccess builds a whole new list and swaps it in only after every entry has parsed. A
		// JSONException, including a missing "url" in any entry, leaves the previous list and
		// display as they were.
		new AsyncHttpClient().get(AppConstants2.EMOJI_LIST_API_URL, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONArray array = new JSONArray(content);
					List<EmotionPackage> list = new ArrayList<EmotionPackage>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						EmotionPackage emotion = new EmotionPackage();
						emotion.setName(json.optString("name"));
						emotion.setFilesize(json.optString("filesize"));
						emotion.setDesc(json.optString("desc"));
						emotion.setUrl(json.getString("url"));
						emotion.setHead(json.optString("head"));
						emotion.setIcon(json.optString("icon"));
						emotion.setDownloadType(json.optString("downloadType"));
						// isGif arrives as a string, and only the exact value "1" counts as true.
						emotion.setGif("1".equals(json.optString("isGif")));
						List<EmotionFace> faces = new ArrayList<EmotionFace>();
						JSONArray faceArray = json.optJSONArray("faces_list");
						// A missing faces_list gives the package an empty face list instead of
						// null.
						for (int j = 0; faceArray != null && j < faceArray.length(); j++) {
							EmotionFace face = new EmotionFace();
							face.setUrl(faceArray.getJSONObject(j).optString("url"));
							faces.add(face);
						}
						emotion.setFaces_list(faces);
						list.add(emotion);
					}
					emotions = list;
					refresh();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void refresh() {
		// The last argument tells the adapter whether local storage exists; without it,
		// listLocalPackages passes null.
		adapter.setData(listLocalPackages(), emotions, listView, localDir != null);
	}

	/** 已下载的表情包（emotions 目录下非空的子目录名），存储卡不可用时为 null */
	private List<String> listLocalPackages() {
		if (localDir == null)
			return null;
		List<String> packages = new ArrayList<String>();
		File[] files = new File(localDir).listFiles();
		if (files != null) {
			for (File f : files) {
				String[] names = f.list();
				// Plain files and empty or unlistable subfolders are not counted as downloaded
				// packages.
				if (f.isDirectory() && names != null && names.length > 0)
					packages.add(f.getName());
			}
		}
		return packages;
	}

	/** 确认移除第 position 个表情包 */
	public void show(final int position) {
		confirmLayout.setVisibility(View.VISIBLE);
		// The confirm listener is replaced on each call, so it always removes the package chosen
		// most recently.
		findViewById(R.id.linear_back_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = emotions.get(position).getUrl();
				// Folder name is the url's last path segment cut at its first dot, e.g. a url
				// ending in /cats.v2.zip gives "cats".
				String name = url.substring(url.lastIndexOf('/') + 1).split("\\.")[0];
				FileUtil.deleteDownloadFiles(localDir + File.separator + name);
				// Announces the removal to MyReceiver_Action receivers, with tag 1 and the package
				// folder name.
				Intent intent = new Intent("MyReceiver_Action");
				intent.putExtra("tag", 1);
				intent.putExtra("emotions", name);
				sendBroadcast(intent);
				confirmLayout.setVisibility(View.GONE);
				refresh();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the confirm panel is showing, Back only closes the panel; a further press leaves
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && confirmLayout.getVisibility() == View.VISIBLE) {
			confirmLayout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		adapter.unregist();
		super.onDestroy();
	}
}
