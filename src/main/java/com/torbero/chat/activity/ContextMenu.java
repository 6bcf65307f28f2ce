/*
 * Shows an action menu for a long-pressed chat message and reports the chosen action through the
 * activity result. The message type arrives as an EMMessage.Type ordinal, and the message's list
 * position arrives as an int. Each action handler finishes with its own result code and echoes the
 * position. A touch outside the buttons finishes without setting a result.
 */
package com.torbero.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.easemob.chat.EMMessage;
import com.torbero.kandongman.BaseNormalActivity;
import com.torbero.kandongman.R;

/**
 * 长按消息时弹出的menu
 * 
 */
public class ContextMenu extends BaseNormalActivity{
	private int position;
	private int type;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both fields lets onCreate restore them from the bundle after recreation instead
        // of relying on the launching intent.
        outState.putInt("position", position);
		outState.putInt("type", type);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int textTYPE = EMMessage.Type.TXT.ordinal();
        // The -1 defaults match no enum ordinal and no list position.
        if (savedInstanceState == null) {
        	position = getIntent().getIntExtra("position", -1);
    		type = getIntent().getIntExtra("type", -1);
        } else {
            position = savedInstanceState.getInt("position", -1);
            type = savedInstanceState.getInt("type", -1);
        }

		// The type is compared against enum ordinals, so the sender must pass ordinal() rather
		// than the enum itself. A type outside these five leaves no content view set.
		if (type == EMMessage.Type.TXT.ordinal())
			setContentView(R.layout.chat_context_menu_for_text);
		else if (type == EMMessage.Type.LOCATION.ordinal())
			setContentView(R.layout.chat_context_menu_for_location);
		else if (type == EMMessage.Type.IMAGE.ordinal())
			setContentView(R.layout.chat_context_menu_for_image);
		else if (type == EMMessage.Type.VOICE.ordinal())
			setContentView(R.layout.chat_context_menu_for_voice);
		else if (type == EMMessage.Type.VIDEO.ordinal())
			setContentView(R.layout.chat_context_menu_for_video);
	}
	/**
	 * 触摸屏幕退出
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	/**
	 * 复制文字
	 * @param view
	 */
	public void copy(View view){
		setResult(1, new Intent().putExtra("position", position));
		finish();
	}
	/**
	 * 删除消息
	 * @param view
	 */
	public void delete(View view){
		setResult(2, new Intent().putExtra("position", position));
		finish();
	}
	/**
	 * @ 消息
	 * @param view
	 */
	public void at_member(View view){
		// Result code 31 alone also carries the nickname extra, copied from the launching intent;
		// the other codes return only the position.
		setResult(31, new Intent().putExtra("position", position).putExtra("nickname",getIntent().getStringExtra("nickname")));
		finish();
	}
	/**
	 * 转发消息
	 * @param view
	 */
	public void forward(View view){
		setResult(3, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * 打开文件
	 * @param v
	 */
	public void open(View v) {
        setResult(4, new Intent().putExtra("position", position));
        finish();
	}
	
	/**
     * 下载消息附件
     * @param v
     */
    public void download(View v){
        setResult(5, new Intent().putExtra("position", position));
        finish();
    }
	
	/**
     * 转发给云盘
     * @param v
     */
    public void toCloud(View v){
        setResult(6, new Intent().putExtra("position", position));
        finish();
    }
}
