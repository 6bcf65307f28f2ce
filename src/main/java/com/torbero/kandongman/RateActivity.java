/*
 * Shows a grid of app stores handed over by the caller and opens the chosen store's URL in
 * whatever app handles it. onCreate removes the title bar, registers the activity with AppManager,
 * then fills the grid from the "appStores" extra. The close button, or any touch that no view
 * consumes, finishes the activity. StatService is told of each resume and pause.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.baidu.mobstat.StatService;
import com.qualelio.entity.AppStore;

import java.io.Serializable;
import java.util.List;

import unnamed.StoreAdapter;

public class RateActivity extends Activity {
	private GridView      appStoreGrid;
	private StoreAdapter  storeAdapter;
	private DongManApplication  application;
	private List<AppStore> stores;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requestWindowFeature is rejected once content
		// has been set.
		setProperty();
	   setContentView(R.layout.activity_rate);	    	    
	   initialize();
	}
	
	/**
	 * Reached only for touches that no child view handles, such as taps outside the grid, so any
	 * such touch closes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    finish();	  
	    return true;
	}
	private void setProperty() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (application == null) {
		    application = (DongManApplication) getApplication();
		    AppManager.getAppManager().addActivity(this);
         }
		
	}
	private void initialize() {
		appStoreGrid=(GridView)findViewById(R.id.grid_appstores);
		storeAdapter=new StoreAdapter(this);
		appStoreGrid.setAdapter(storeAdapter);
		Intent intent = getIntent();  
        Bundle bundle = intent.getExtras(); 
        // With no extras or no such key, appStores stays null and the grid is left empty.
        Serializable appStores = bundle != null ? bundle.getSerializable("appStores") : null; 
        if(appStores!=null) {
        	// The extra is assumed to be a List of AppStore; any other serializable type throws
        	// ClassCastException here.
        	stores = (List<AppStore>) appStores;
            storeAdapter.setData(stores);
        }
        
        appStoreGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    AppStore store = storeAdapter.getData().get(position);
			    Uri uri = Uri.parse(store.getUrl()); 
			    Intent it = new Intent(Intent.ACTION_VIEW, uri); 
			    startActivity(it);		   
			}
		});
        
        findViewById(R.id.bt_close).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				RateActivity.this.finish();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
