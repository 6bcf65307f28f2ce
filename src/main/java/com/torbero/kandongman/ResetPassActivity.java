/*
 * Resets a forgotten password with the same two-step flow as registration: the user requests an
 * SMS code for a phone number, then submits the phone, a new password and the code. The click
 * listener checks the fields, toggles password visibility and shows the loading dialog before
 * getYzm or restPwd sends its request. Both response handlers dismiss the dialog on success and on
 * failure. A code request prepares a fresh Timer and ResetPassCountdownTask, which getYzm
 * schedules only on flag 1, and the task re-enables the code button once the shared countdown
 * passes zero.
 */
package com.torbero.kandongman;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.views.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.Md5Util;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * 重置密码
 */
public class ResetPassActivity extends BaseActivity {
	private TextView getCodeView,regView;
	private EditText phoneEdit, passwordEdit,codeEdit;

	private Timer timer;
	private int countdown = 60;
	private ResetPassCountdownTask countdownTask;
    private LoadingDialog loadingDialog;
    /**
     * Records which input type the password field currently has; each tap on the eye icon flips
     * it.
     */
    private boolean passwordVisible=false;
    private ImageView eyeView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pass);
        loadingDialog=new LoadingDialog(this,R.style.loading_dialog);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		passwordEdit = (EditText) findViewById(R.id.et_pass);
		codeEdit = (EditText) findViewById(R.id.et_yzm);
		getCodeView=(TextView) findViewById(R.id.tv_yzm);
		regView=(TextView) findViewById(R.id.tv_reg);
        eyeView=(ImageView) findViewById(R.id.iv_registration);
		getCodeView.setOnClickListener(clickListener);
		regView.setOnClickListener(clickListener);
        eyeView.setOnClickListener(clickListener);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button goes through onBackPressed, so it behaves like the system back
				// key.
				onBackPressed();
			}
		});
	}

	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.tv_yzm://验证码
					if(!"".equals(phoneEdit.getText().toString())){
						//点击获取验证码的时候，把上次的定时器销毁；（如果上次还有存在的话）；
                        loadingDialog.show();
						// A cancelled Timer cannot be reused, and a TimerTask can be scheduled
						// only once, so each request builds both anew. Cancelling the old pair
						// also stops a countdown that is still running.
						if (timer != null) {
							timer.cancel();
						}
						timer = new Timer();

						if (countdownTask != null) {
						countdownTask.cancel();
						}
						countdown=60;
						countdownTask = new ResetPassCountdownTask();
						getYzm(phoneEdit.getText().toString());
					}else{
						ToastUtil.makeText(ResetPassActivity.this,"请输入手机号",Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.tv_reg://重设密码
					// Fields are trimmed and checked in order. The first empty one gets its own
					// toast, and no request is sent.
					if(!"".equals(phoneEdit.getText().toString().trim())){
						if(!"".equals(passwordEdit.getText().toString().trim())){
							if(!"".equals(codeEdit.getText().toString().trim())){
								loadingDialog.show();
								restPwd(phoneEdit.getText().toString().trim(),passwordEdit.getText().toString().trim(),codeEdit.getText().toString().trim());
							}else{
								Toast.makeText(ResetPassActivity.this,"请输入验证码",Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(ResetPassActivity.this,"请输入密码",Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(ResetPassActivity.this,"请输入手机号",Toast.LENGTH_LONG).show();
					}
					break;
                case R.id.iv_registration://显示/隐藏密码
                    // The hidden state uses a text class with the password variation, which masks
                    // the input. The shown state uses the visible-password variation, which keeps
                    // characters readable.
                    if(passwordVisible){
                        passwordVisible=false;
                        eyeView.setImageResource(R.drawable.sign_display_off);
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }else{
                        passwordVisible=true;
                        eyeView.setImageResource(R.drawable.sign_display_on);
                        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    break;
			}
		}
	};
	//获取验证码
	public void getYzm(String phone){
		// Sends the phone number and ak, which is MD5 applied twice to the phone, to
		// RESET_PWD_CODE_API_URL. On flag 1 the code button is greyed out and disabled and the
		// countdown starts; otherwise the server's msg is shown.
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("mobile",phone);
		re.put("ak", Md5Util.getMD5Str(Md5Util.getMD5Str(phone)));
		Log.e("地址：", AppConstants2.RESET_PWD_CODE_API_URL+"&mobile="+phone+"&ak="+Md5Util.getMD5Str(Md5Util.getMD5Str(phone)));
		asyncHttp.get(AppConstants2.RESET_PWD_CODE_API_URL, re, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
                    loadingDialog.dismiss();
					JSONObject json = new JSONObject(response);
					Log.e("返回数据：", json.toString());
					if(1==json.optInt("flag")){//flag==1时候
						getCodeView.setTextColor(getResources().getColor(R.color.reg_yzm_));
						getCodeView.setClickable(false);
						if (timer != null && countdownTask != null) {
							// The first tick comes after one second and the rest every second
							// after that. Starting from 60, the label shows 59 after the first
							// tick, and the button comes back on the 61st tick, when countdown
							// reaches -1.
							timer.schedule(countdownTask, 1000, 1000);
						}
                        Toast.makeText(ResetPassActivity.this, "验证码已经发送", Toast.LENGTH_LONG).show();
                    }else{
						Toast.makeText(ResetPassActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A transport failure only dismisses the dialog. The prepared timer stays unscheduled
			// until the next request replaces it.
			@Override
			public void onFailure(Throwable error, String content) {
				loadingDialog.dismiss();
			}
		});
	}

	//重设密码
	public void restPwd(String phone,String pass,String code){
		// Sends the phone, the MD5 of the new password and the code to RESET_PWD_API_URL. Flag 1
		// closes the screen, any other flag shows the server's msg, and an unparsable body or a
		// failed request shows a generic failure toast.
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("mobile",phone);
		re.put("password",Md5Util.getMD5Str(pass));
		re.put("code",code);
		Log.e("地址：", AppConstants2.RESET_PWD_API_URL+"&mobile="+phone+"&code="+code);
		asyncHttp.get(AppConstants2.RESET_PWD_API_URL, re, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
                    loadingDialog.dismiss();
					JSONObject json = new JSONObject(response);
					Log.e("返回数据：", json.toString());
					if(1==json.optInt("flag")){//flag==1时候
                        Toast.makeText(ResetPassActivity.this, "密码重置成功", Toast.LENGTH_LONG).show();
                        finish();
					}else{
						Toast.makeText(ResetPassActivity.this, json.optString("msg"), Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ResetPassActivity.this, "密码重置失败，请稍后重试", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				loadingDialog.dismiss();
				Toast.makeText(ResetPassActivity.this, "密码重置失败，请稍后重试", Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread, so no tick changes views after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
	}

	/**
	 * Runs on the Timer's thread, and each tick is moved to the UI thread, where countdown and the
	 * button are changed.
	 */
	class ResetPassCountdownTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() { // UI thread
				@Override
				public void run() {
					countdown--;
					// Once below zero, the timer and task are cancelled and cleared so the next
					// request creates new ones, and the button turns white and clickable again.
					if (countdown < 0) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						if (countdownTask != null) {
							countdownTask.cancel();
							countdownTask = null;
						}
						getCodeView.setText("重新获取 ");
						getCodeView.setTextColor(Color.WHITE);
						getCodeView.setClickable(true);
					} else {
						getCodeView.setText("重新获取 "+countdown+ "秒");
					}
				}
			});
		}
	}

}
