/*
 * Opens a screen that puts a new CoserFragment into the layout's fragment container and records a
 * statistics event each time it is created. Its back button closes the screen.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mobstat.StatService;
import com.qualelio.fragment.CoserFragment;

public class CoserActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_coser);	
         
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        CoserFragment f = new CoserFragment();
        // replace runs on every onCreate, so on recreation the new fragment takes the place of the
        // one the manager restored.
        ft.replace(R.id.fragment_container,f);
        ft.commit();	
        // The event fires on every onCreate, so each recreation of the screen is counted as well.
        StatService.onEvent(this, "count_of_left_coser","V侧边栏coser点击次数",1);
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				CoserActivity.this.finish();
			}
		});
	}
}
