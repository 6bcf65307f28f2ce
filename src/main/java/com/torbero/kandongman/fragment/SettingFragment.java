/*
 * Builds a settings screen whose view tree is inflated once and kept in rootView for the
 * fragment's lifetime. The first onCreateView call inflates and wires the tree; later calls detach
 * the cached tree from its old parent and return it again. Clicking the clear-history or dissolve
 * rows reveals one shared confirmation panel with matching prompt text, and the cancel button
 * hides it.
 */
package com.torbero.kandongman.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.R;

public class SettingFragment extends BaseFragment{

	private Activity activity;
	private View rootView;
	private ImageView receiveMessageView;
	private ImageView noticeView;
	private ImageView validationView;
	private LinearLayout locationLayout;
	private ProgressBar locationProgress;
	private TextView locationText;
	private LinearLayout noticeLayout;
	private LinearLayout memberApplicationLayout;
	private LinearLayout levelsLayout;
	private LinearLayout inviteLayout;
	private LinearLayout clearHistoryLayout;
	private LinearLayout reportLayout;
	private LinearLayout dissolveLayout;
	private RelativeLayout confirmLayout;
	private ImageView waitingImage;
	private TextView confirmText;
	private Button cancelButton;
	private Button commitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		// Reusing the cached view keeps its state across view recreation. It must first be removed
		// from its previous parent, because a view that still has a parent cannot be added to a
		// new container.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_setting, null);
			initViews(rootView);
			bindListeners();
		}else{
			ViewGroup parent = (ViewGroup)rootView.getParent();
			parent.removeView(rootView);
		}
		return rootView;
	}
	private void initViews(View view) {
		receiveMessageView = (ImageView) view.findViewById(R.id.group_message_receive);
		noticeView = (ImageView)view.findViewById(R.id.group_message_notice);
		validationView = (ImageView)view.findViewById(R.id.group_apply_validation);
		locationLayout = (LinearLayout)view.findViewById(R.id.ll_group_location);
		locationProgress = (ProgressBar)view.findViewById(R.id.location_progress);
		locationText = (TextView)view.findViewById(R.id.tv_group_location);
		noticeLayout = (LinearLayout)view.findViewById(R.id.ll_group_notice);
		memberApplicationLayout = (LinearLayout)view.findViewById(R.id.ll_group_member_application);
		levelsLayout = (LinearLayout)view.findViewById(R.id.ll_group_levels);
		inviteLayout = (LinearLayout)view.findViewById(R.id.invide_friends);
		clearHistoryLayout = (LinearLayout)view.findViewById(R.id.ll_remove_chat_history);
		reportLayout = (LinearLayout)view.findViewById(R.id.ll_report_group);
		dissolveLayout = (LinearLayout)view.findViewById(R.id.ll_dissolve_group);
		confirmLayout = (RelativeLayout)view.findViewById(R.id.layout_confirm_clear);
		waitingImage = (ImageView)view.findViewById(R.id.img_waiting);
		confirmText = (TextView)view.findViewById(R.id.txt_clear_info);
        cancelButton = (Button)view.findViewById(R.id.bt_clear_cancel);
        commitButton = (Button)view.findViewById(R.id.bt_clear_commit);
	}
	/**
	 * Four views share one listener, which branches on the id of the clicked view.
	 */
	private void bindListeners() {
		commitButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		clearHistoryLayout.setOnClickListener(clickListener);
		dissolveLayout.setOnClickListener(clickListener);
	}
	
    /**
     * The field initializer runs before onCreateView, so the listener already exists when
     * bindListeners registers it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// confirmLayout is a single panel shared by both confirmations; only its prompt text
			// differs between the clear-history and dissolve cases. Any other id, including the
			// commit button, reaches default and changes nothing.
			switch (arg0.getId()) {
			case R.id.bt_clear_cancel:	
				confirmLayout.setVisibility(View.GONE);
				break;
			case R.id.ll_remove_chat_history:
				confirmLayout.setVisibility(View.VISIBLE);
				confirmText.setText("清除全部聊天记录 ?");
				break;
			case R.id.ll_dissolve_group:
				confirmLayout.setVisibility(View.VISIBLE);
				confirmText.setText("解散该团 ?");
				break;
			default:
				break;
			}
		}
	};

}
