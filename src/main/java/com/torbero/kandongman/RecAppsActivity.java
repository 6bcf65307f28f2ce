/*
 * Lists recommended apps fetched in the background and lets the user open one. When a data
 * connection exists, initialize shows a loading dialog and starts RecAppsTask with the handler.
 * The handler takes the list from the message, appends a fixed market entry, hands the list to the
 * adapter and closes the dialog. Without a connection only a toast appears and the list stays
 * empty. A tap either opens the entry's URL in WebPageActivity or, after a confirmation dialog,
 * hands it to an external viewer.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualelio.entity.RecommendApp;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.NetworkUtil;
import unnamed.RecAppsAdapter;
import unnamed.RecAppsTask;
import unnamed.ToastUtil;

public class RecAppsActivity extends Activity {
	private ListView recList;
	private List<RecommendApp> recApps;   
	private ImageView backButton;
	private RecAppsAdapter recAppsAdapter;
	private LoadingDialog loadingDialog;
	private RecAppsTask recAppsTask;
	private AlertDialog confirmDialog;
	
	/**
	 * Built on the main thread, so its messages are handled there, and only after initialize has
	 * returned and the adapter exists.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			recApps = (List<RecommendApp>) msg.obj;
			RecommendApp app_market = new RecommendApp();
			app_market.setIcon_src(R.drawable.market_marshroom);
			app_market.setIntro("中国最专业的安卓软件、游戏下载门户");
			app_market.setTitle("蘑菇市场");			
			app_market.setUrl("http://m.mogustore.com/app.html");		
			// Type 2 marks an entry that opens inside WebPageActivity. Any other type asks for
			// confirmation and then opens its URL externally.
			app_market.setType(2);
			// If the message carries no list, a new one is created so the market entry still
			// appears, always as the last row.
			if(recApps == null){
			   recApps = new ArrayList<RecommendApp>();
			}
			recApps.add(app_market);
			if(recApps!=null){
				recAppsAdapter.setData(recApps);
			}
			// Dismissed whether or not the message held any apps, since the market entry alone is
			// enough to show.
			loadingDialog.dismiss();
			
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setProperty();
		setContentView(R.layout.activity_apps_rec);
		loadingDialog = new LoadingDialog(RecAppsActivity.this, R.style.loading_dialog);
		initialize();
	}

	private void initialize() {
		recList = (ListView) findViewById(R.id.rec_list);
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				RecAppsActivity.this.finish();
			}
		});
		if(NetworkUtil.dataConnected(RecAppsActivity.this)){
			loadingDialog.show();
			recAppsTask = new RecAppsTask(this,handler);
		    recAppsTask.execute(new String[0]);
		}else{
			ToastUtil.makeText(RecAppsActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
		
		recAppsAdapter = new RecAppsAdapter(this);
		recList.setAdapter(recAppsAdapter);
		recList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Checked again on every tap, because the connection can drop after the list was
				// loaded.
				if(!NetworkUtil.dataConnected(RecAppsActivity.this)){
					 ToastUtil.makeText(RecAppsActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}else{
					// recApps is the same list the handler gave the adapter, so the position
					// indexes the tapped row.
					RecommendApp rec = recApps.get(position);
					if(rec.getType() == 2){
                    	Intent intent = new Intent();
       	             	intent.putExtra("url",rec.getUrl());
   					    intent.setClass(RecAppsActivity.this, WebPageActivity.class);
   					    startActivity(intent);                    
					}else{
						RecAppsActivity.this.showConfirmDialog("确认:", "确认下载？", rec.getUrl());
					}
				}
				
			}
		});
	}
	private void showConfirmDialog(String title,String message,final String url){
		// Cancels any confirmation still open so at most one exists at a time.
		if(confirmDialog!=null) confirmDialog.cancel();
		confirmDialog = null;
		confirmDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)		
		.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				confirmDialog.cancel();
			}
		})
		.setNegativeButton("下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				  Uri uri = Uri.parse(url); 
				  Intent it = new Intent(Intent.ACTION_VIEW, uri); 
				  startActivity(it);
			}
		})
		.create();
		confirmDialog.show();
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	private void setProperty() {
		// Called from onCreate before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppManager.getAppManager().addActivity(this);
	}
}
