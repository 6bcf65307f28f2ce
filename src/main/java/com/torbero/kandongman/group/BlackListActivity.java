/*
 * Lists the usernames on the chat SDK's blacklist, or shows an empty-list tip when there are none.
 * onCreate reads the list once, falls back to an empty list if the call throws or returns null,
 * then either binds a ContactListAdapter or calls showBlankTip.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.torbero.chat.adapter.ContactListAdapter;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends BaseActivity {
	
	private ListView blackListView;
	private List<String> blackUsernames;
	private ContactListAdapter blackListAdapter;
	
	private View blankTipView;
	private TextView tipTitleView;
	private TextView tipMessageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_black_list);
		blackListView = (ListView) findViewById(R.id.list_black);
		blankTipView = (RelativeLayout) findViewById(R.id.layout_blank_tip);
		
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
			try {
				blackUsernames = EMContactManager.getInstance().getBlackListUsernames();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Covers both a thrown exception and a null result, so the size check below can't
			// fail.
			if(blackUsernames == null){
				blackUsernames = new ArrayList<String>();
			}
			

			if (blackUsernames.size() == 0) {
				showBlankTip();// 列表无数据，显示空提示
			} else {
				blackListAdapter = new ContactListAdapter(this, blackUsernames);
				blackListView.setAdapter(blackListAdapter);
				}
		
	}
	
	public void showBlankTip() {
		blankTipView.setVisibility(View.VISIBLE);
		// Hiding the list leaves only the tip on screen.
		blackListView.setVisibility(View.GONE);
	}
}
