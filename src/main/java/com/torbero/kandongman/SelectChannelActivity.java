/*
 * Lets the user pick channels to follow and stores the choice locally. initialize reads the
 * channels already saved through ChannelDao, shows a loading dialog and starts LoadChannelsTask,
 * which fetches the full channel list off the main thread; the result goes to the adapter together
 * with the saved channels. Commit, the back image and the system back key each save the adapter's
 * selection before leaving, and the two buttons also record StatService events. stat sends its
 * event at most once, guarded by a flag in shared preferences, and only when saved channels
 * existed.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.ChannelInfo;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.List;

import unnamed.ChannelAdapter;
import unnamed.ChannelDao;
import unnamed.DongManApiClient;

public class SelectChannelActivity extends Activity {
	private DongManApplication application;
	private ImageView backButton;
	private Button commitButton;
	private ListView  channelList;
	private LoadingDialog loadingDialog;
	private ChannelAdapter  channelAdapter;
	private ChannelDao channelManager;
	private List<ChannelInfo> selectedChannels;
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setProperty();
		setContentView(R.layout.activity_select_channel);
		StatService.onEvent(SelectChannelActivity.this, "count_of_main_add", "主页添加订阅点击次数", 1);
		prefs = getSharedPreferences("preferences_is_first",Context.MODE_PRIVATE);
		initialize();
	}
	
	private void initialize() {
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		channelList = (ListView) findViewById(R.id.list_channel);
		backButton = (ImageView) findViewById(R.id.bt_back);
		commitButton = (Button) findViewById(R.id.bt_commit);
		channelManager = new ChannelDao(this);
		// Read before the fetch starts, so it reflects what was saved when the screen opened, not
		// the current picks.
		selectedChannels = channelManager.list();
		commitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAndFinish();
				StatService.onEvent(SelectChannelActivity.this, "count_ok_select", "选择频道确定次数", 1);
				stat();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveAndFinish();
				StatService.onEvent(SelectChannelActivity.this, "count_back_select", "选择频道返回次数", 1);
				SelectChannelActivity.this.finish();
				stat();
			}
		});
		loadingDialog.show();
		// The task reads no parameters; the empty array only satisfies execute.
		new LoadChannelsTask().execute(new String[0]);
	}

	public void  stat() {
		// The "first" key defaults to true, so the event fires on the first qualifying call and
		// the committed false makes later calls skip it.
		if(prefs.getBoolean("first", true) && selectedChannels.size()>0) {
			StatService.onEvent(SelectChannelActivity.this, "count_channel_fav",
	    			"有多少用户使用频道收藏功能",1);
    		 Editor editor = prefs.edit();
        	 editor.putBoolean("first", false);
        	 editor.commit();
    	} 
	}
	private void saveAndFinish() {
		// If the channels never loaded, the adapter is null and the stored selection is left as it
		// was.
		if(channelAdapter!=null) channelManager.saveCollectedChannels(channelAdapter.getSelected(), 0);
		this.finish();
	}
	 @Override
	 public void onBackPressed() {
	     if(channelAdapter!=null) channelManager.saveCollectedChannels(channelAdapter.getSelected(), 0);
	     super.onBackPressed();
	   
	 }
	 
	 class LoadChannelsTask extends AsyncTask<String , Integer, List<ChannelInfo>>{

			private static final String logTag="parse_channel_List";
			@Override
			protected List<ChannelInfo> doInBackground(String... params) {
				// On any exception null is returned, and showChannels then only dismisses the
				// dialog, leaving the list empty.
				List<ChannelInfo> channels = null;
				try {
		    		DongManApiClient parse = new DongManApiClient(SelectChannelActivity.this);
		    		channels = parse.getAllChannel(0);
				} catch (Exception e) {
			    	Log.i(logTag,"获取频道列表");
			    	e.printStackTrace();
				}			    	     			
				return channels;
			}

		  protected void onPostExecute(List<ChannelInfo> result) {
			     showChannels(result);		       			   		
		   }
		  
		  protected void showChannels(List<ChannelInfo> result) {			   
			    // Dismissed before the null check so that a failed fetch does not leave the dialog
			    // showing.
			    loadingDialog.dismiss();
			    if(result!=null){			      				   
			        channelAdapter = new ChannelAdapter(SelectChannelActivity.this);
			        channelAdapter.setData(result,selectedChannels);
			        channelList.setAdapter(channelAdapter);
			    }	  
		   }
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (application == null) {
		    application = (DongManApplication) getApplication();
		    AppManager.getAppManager().addActivity(this);
        }
	}
}
