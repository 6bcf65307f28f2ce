/*
 * Chooses the content fragment from the "flag" extra on first creation and leaves later restores
 * to the fragment manager. After a restore, it gives the flag-3 search word back to the list
 * fragment. It exposes flag and id through getters. A fragment registered via setSelectedFragment
 * gets the first chance to consume back presses, including the toolbar back button.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.torbero.kandongman.fragment.BackHandledFragment;
import com.torbero.kandongman.fragment.GroupMemberClearFragment;
import com.torbero.kandongman.fragment.GroupObjectFragment;

/**
 * 团聊列表：flag 1 推荐id、2 专题、3 标签（以title为搜索词）、4 附近，由GroupObjectFragment分页加载；
 * flag 6 为团成员清理（id为团id），由GroupMemberClearFragment处理
 */
public class GroupObjectActivity extends BaseActivity implements BackHandledFragment.BackHandledInterface {

	private int flag;
	private String id;
	private String title;
	private BackHandledFragment selectedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_object);
		// Defaults to 0 when absent; 0 takes the GroupObjectFragment branch below with no tips
		// set.
		flag = getIntent().getIntExtra("flag", 0);
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");

		((TextView) findViewById(R.id.txt_title)).setText(title);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar button goes through onBackPressed so a registered fragment can
				// intercept it as well.
				onBackPressed();
			}
		});

		if (savedInstanceState != null) {
			// 系统重建的列表页要重新拿到搜索词
			Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fram_content);
			if (flag == 3 && restored instanceof GroupObjectFragment) {
				((GroupObjectFragment) restored).set_tips(3, title, "");
			}
		} else {
			Fragment fragment;
			if (flag == 6) {
				fragment = new GroupMemberClearFragment();
			} else {
				GroupObjectFragment objectFragment = new GroupObjectFragment();
				if (flag == 3) {
					objectFragment.set_tips(3, title, "");
				}
				fragment = objectFragment;
			}
			// Added only when savedInstanceState is null. On recreation the fragment manager
			// restores the fragment in fram_content, and adding it again would stack a second one.
			getSupportFragmentManager().beginTransaction().add(R.id.fram_content, fragment).commit();
		}
	}

	public int getFlag() {
		return flag;
	}

	public String getId() {
		return id;
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		this.selectedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// If the fragment's onBackPressed returns true, it has handled the press and the activity
		// stays. With no fragment registered, or a false result, normal back handling runs.
		if (selectedFragment == null || !selectedFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 列表中的登录提示（GroupObjectFragment.confirmLogin）
		if (requestCode == 1 && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}
}
