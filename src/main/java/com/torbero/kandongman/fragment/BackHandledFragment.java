/*
 * Abstract fragment base whose subclasses put their physical Back-key logic in onBackPressed. On
 * creation it requires the hosting activity to implement BackHandledInterface, and on each start
 * it registers itself there as the selected fragment.
 */
package com.torbero.kandongman.fragment;

import android.os.Bundle;

import com.torbero.kandongman.BaseFragment;

public abstract class BackHandledFragment extends BaseFragment {
	protected BackHandledInterface backHandledInterface;

	/*
	* 所有继承BackHandledFragment的子类都将在这个方法中实现物理Back键按下后的逻辑
	* */
	public abstract boolean onBackPressed();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Failing here at creation means onStart can call backHandledInterface without a null
		// check.
		if(!(getActivity() instanceof BackHandledInterface)) {
			throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
		} else {
			this.backHandledInterface = (BackHandledInterface)getActivity();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		//告诉FragmentActivity，当前Fragment在栈顶
		backHandledInterface.setSelectedFragment(this);
	}

	public interface BackHandledInterface{
		public abstract void setSelectedFragment(BackHandledFragment selectedFragment);
	}
}
