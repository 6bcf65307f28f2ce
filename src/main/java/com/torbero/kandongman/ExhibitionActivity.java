/*
 * Opens a screen that puts a new ExhibitionFragment into the layout's fragment container, and
 * closes it when the back button is tapped.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.qualelio.fragment.ExhibitionFragment;

public class ExhibitionActivity extends BaseFragmentActivity {	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_exhibition);	
       FragmentManager fragmentManager = getSupportFragmentManager();
       FragmentTransaction ft = fragmentManager.beginTransaction();
       ExhibitionFragment f = new ExhibitionFragment();
       // Using replace swaps out any fragment already in the container, including one restored
       // after recreation.
       ft.replace(R.id.fragment_container,f);
       ft.commit();
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ExhibitionActivity.this.finish();
			}
		});
	}
}
