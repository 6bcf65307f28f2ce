/*
 * Shows the user's chat blacklist. On creation it asks the EaseMob contact manager for blocked
 * usernames and hands them to a list adapter, or shows a blank tip layout instead when there are
 * none.
 */
package com.torbero.chat.activity.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BlackListAdapter;

public class BlackListActivity extends BaseActivity{
	
	private ListView blackListView;
	private View blankTipLayout;
	@SuppressWarnings("unused")
	private TextView emptyTipText, hintText;
	
	private List<String> blackUsernames;
	//处理黑名单的adapter
	private BlackListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_black_list);
		blackListView = (ListView) findViewById(R.id.list_black);
		blankTipLayout = (RelativeLayout) findViewById(R.id.layout_blank_tip);
		
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A failed lookup is only logged; the null check below then turns it into an empty list,
		// so the screen shows the blank tip rather than crashing.
		try {
			blackUsernames = EMContactManager.getInstance().getBlackListUsernames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(blackUsernames == null){
			blackUsernames = new ArrayList<String>();
		}
		
		if(blackUsernames.size() == 0){
			showBlankTip();
		}else{
			adapter = new BlackListAdapter(this, blackUsernames);
			blackListView.setAdapter(adapter);
		}
	}

	/**
	 * Swaps the list for the blank tip; the two views are toggled together so that only one of
	 * them is visible.
	 */
	public void showBlankTip(){
		blankTipLayout.setVisibility(View.VISIBLE);
		blackListView.setVisibility(View.GONE);
	}
}
