/*
 * Shows the followed-users list that the caller passes as the serializable extra list_attention,
 * and opens OtherPage for a tapped user when a data connection is present. When the extra is
 * absent, the list stays empty and gets no click listener.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torbero.entity.User2;
import unnamed.ToastUtil;

import java.util.ArrayList;

import unnamed.AttentionGridAdapter;
import unnamed.NetworkUtil;

public class UserAttentionActivity extends BaseActivity {

	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_attention);
		listView = (ListView) findViewById(R.id.list_attention);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ArrayList<User2> list_attention = (ArrayList<User2>) getIntent().getSerializableExtra("list_attention");

		if (list_attention != null) {
			final AttentionGridAdapter adapter_myAttention = new AttentionGridAdapter(this);
			adapter_myAttention.setData(list_attention);
			listView.setAdapter(adapter_myAttention);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Without a data connection only a short no_network toast appears and nothing
					// opens.
					if (!NetworkUtil.dataConnected(UserAttentionActivity.this)) {
						ToastUtil.makeText(UserAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					} else {
						// No header is added to this list, so position indexes list_attention
						// directly.
						User2 user=list_attention.get(position);
						Intent intent = new Intent();
						intent.putExtra("uid", user.getUid());
						intent.setClass(UserAttentionActivity.this, OtherPage.class);
						// The tapped user's uid goes out as the uid extra, with request code 0.
						UserAttentionActivity.this.startActivityForResult(intent, 0);
					}
				}
			});
		}
		
	}
}
