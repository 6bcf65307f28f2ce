/*
 * Opens a screen that puts a new FunFragment into the layout's fragment container, and closes it
 * when the back button is tapped.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.qualelio.fragment.FunFragment;

public class FunActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fun);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        FunFragment f = new FunFragment();
        // Using replace swaps out any fragment already in the container, including one restored
        // after recreation.
        ft.replace(R.id.fragment_container,f);
        ft.commit();
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				FunActivity.this.finish();
			}
		});
	}
}
