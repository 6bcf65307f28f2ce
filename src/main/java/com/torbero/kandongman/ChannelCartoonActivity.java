/*
 * Shows one channel's series as a paged list with pull-down refresh and a tap-to-load-more footer,
 * taking the channel id and name from the launching intent. The first page and each later page are
 * requested through a ChannelLoadTask that is handed the handler, whose handleMessage reads a
 * ChannelInfo from msg.obj. Pull-down refresh fetches page 1 on a plain thread and replaces the
 * list, while the footer asks for the page after currentPage. The two paths share currentPage,
 * pageCount, seriesList and loadTask, and each one lowers currentPage again when its load is
 * cancelled or fails.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.entity.ChannelInfo;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import unnamed.ChannelLoadTask;
import unnamed.DongManApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.SeriesListAdapter;
import unnamed.ToastUtil;

public class ChannelCartoonActivity extends BaseActivity {
	private ImageLoader imageLoader;
	private Context context;
	private DropDownListView listView;
	private LoadingDialog loadingDialog;
	private SeriesListAdapter adapter;
	private TextView nameText;
	private List<Cartoon> seriesList;
	private ImageView backButton,searchButton;
	/**
	 * Stays 0 when the intent carries no "channelId" extra.
	 */
	private int channelId=0;
	private ChannelLoadTask loadTask;
	/**
	 * currentPage is the last page asked for; it starts at 1 because onCreate loads page 1, and
	 * pageCount is unknown until the first result arrives.
	 */
	private int pageCount, currentPage=1;
	private String channelName="";
	/**
	 * The total reported by the server, used only to work out pageCount.
	 */
	private int seriesCount=0;	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);       
	        
	        
			context = this;
			imageLoader = ImageLoader.getInstance();
	        setContentView(R.layout.activity_cartoon_channel);     
	        loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
	        nameText=(TextView)findViewById(R.id.channel_cartoon_name);	
			backButton = (ImageView)findViewById(R.id.top_back);
			searchButton = (ImageView)findViewById(R.id.top_search);

			searchButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent();
					intent.setClass(ChannelCartoonActivity.this, SearchActivity.class);
					startActivity(intent);
				}				
			});
			backButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			Intent intent=getIntent();
			
	        channelId=intent.getIntExtra("channelId", 0);
	        channelName=intent.getStringExtra("channelName");
	        nameText.setText(channelName);
	        listView=(DropDownListView)findViewById(R.id.channel_list);
	        listView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
					// the list has a header row, so positions are shifted by one
					Cartoon serie = seriesList.get(position - 1);
					// The event label joins the channel name and the tapped series name with "--".
					StatService.onEvent(ChannelCartoonActivity.this,"item_in_cartoon",channelName+"--"+serie.getName(),1);
					Intent intent = new Intent();
					intent.putExtra("cartoon_id", serie.getVideo_id());
					intent.setClass(ChannelCartoonActivity.this, CartoonDetailActivity.class);  
					startActivity(intent);
				}
			});
	        
			listView.setOnScrollListener(new OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Image loading is paused during touch scrolling and flinging and resumed only
					// when the list is idle.
					switch(scrollState){
					
					case OnScrollListener.SCROLL_STATE_FLING:
						imageLoader.pause();
						break;
					case OnScrollListener.SCROLL_STATE_IDLE:
						imageLoader.resume();
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						imageLoader.pause();
						break;
					}
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
				}
			});			
			listView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
				public void onDropDown() {	
					if(NetworkUtil.dataConnected(context)){
						// Refresh reloads from page 1, so the footer may offer more pages again.
						listView.setHasMore(true);
						// When an earlier load is still running and cancel reports success, its
						// page step is undone and the footer spinner is stopped, so it cannot
						// append to the refreshed list.
						if (loadTask != null && loadTask.cancel(true)) {
							currentPage--;
							listView.onBottomComplete();
						}
						// The reload runs on its own thread; its result is shown on the list's thread.
						new Thread(new Runnable() {
							public void run() {
								DongManApiClient parse = new DongManApiClient(ChannelCartoonActivity.this);
								final ChannelInfo newest_info = parse.get_cartoon_channel(channelId, 1);
								listView.post(new Runnable() {
							public void run() {
								// A failed fetch only stops the refresh indicator and keeps the
								// current list and paging.
								if (newest_info == null) {
									listView.onDropDownComplete();
									return;
								}
								try {
									// Paging restarts from the freshly loaded first page; the list
									// becomes non-null here, so later handler results append to
									// it.
									currentPage = 1;	
									seriesList = newest_info.getSeries();
									seriesCount = newest_info.getCount();
									// 15 series per page
									pageCount = (seriesCount - 1) / 15 + 1;

									adapter.setData(seriesList);
									SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm:ss");
									String str = formatter.format(new Date());
									// The refresh indicator ends with a label holding the current
									// time in MM-dd HH:mm:ss form.
									listView.onDropDownComplete("    上次更新时间"+str);
								} catch (Exception e) {
									e.printStackTrace();
								}	
							}
								});
							}
						}).start();
					}else{
						listView.onDropDownComplete();
						ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
				}
			});						
			listView.setOnBottomListener(new OnClickListener(){
				public void onClick(View v){	
					if(NetworkUtil.dataConnected(context)){
						// With pageCount 3, currentPage 1 asks for page 2 and currentPage 3 shows
						// that nothing is left.
						if (currentPage < pageCount ) {
							// currentPage is raised before the request so the handler can lower it
							// again if the page fails.
							loadTask = new ChannelLoadTask(ChannelCartoonActivity.this,handler, channelId,++currentPage);
							loadTask.execute();
						}else{	
							listView.setHasMore(false);
							listView.onBottomComplete();
						}					
					}else{
						// Offline, the footer shows its no-network text and stops loading without
						// asking for a page.
						listView.set_no_net_text();
						listView.onBottomComplete();
					}
				}
			});	
	       
	        adapter=new SeriesListAdapter(this);
	        listView.setAdapter(adapter);
	        // Offline at start, only the no-network tip is inflated: no dialog, no load, and
	        // seriesList stays null.
	        if(NetworkUtil.dataConnected(this) == false){
	        	  ViewStub stub_tip = (ViewStub) findViewById(R.id.tip_noNetwork);
	        	  stub_tip.inflate();
	        	  return;
	        }
			loadingDialog.show();
			// Kept in loadTask so a refresh or onDestroy can cancel it.
			loadTask = new ChannelLoadTask(this,handler,channelId,1);
			loadTask.execute();	         
	
	 }
		/**
		 * A null result closes the dialog and the bottom loading, and a failed bottom load gives
		 * its page back. The first result sets the list and paging, and later results are
		 * appended.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ChannelInfo topic = (ChannelInfo)msg.obj;
				if (topic != null) {
					loadingDialog.dismiss();
					// A null list means this is the first result; once the list exists, later
					// results are appended instead.
					if (seriesList == null) {
						seriesList = topic.getSeries();
						seriesCount = topic.getCount();
						// Integer division truncates toward zero, so 31 series give 30/15+1 = 3
						// pages, 30 give 2, and 0 give 1.
						pageCount = (seriesCount - 1) / 15 + 1;
					} else {
						seriesList.addAll(topic.getSeries());
					}		
					adapter.setData(seriesList);
					// Scrolls 100 pixels over 50 ms so that newly added rows come into view.
					listView.smoothScrollBy(100, 50);
					listView.onBottomComplete();
					listView.setVisibility(View.VISIBLE);
				} else {
					loadingDialog.dismiss();
					listView.onBottomComplete();
					// The first load never gives its page back, so currentPage stays 1 after a
					// failed first load.
					if (seriesList != null)
						currentPage--;
				}
			}
		};	
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a load that is still running when the screen is destroyed.
		if (loadTask != null){
			loadTask.cancel(true);
		}
	}

	
}
