/*
 * Lets a logged-in user bind a phone number in two steps: request an SMS code, then submit the
 * number with that code. Typing a number of minPhoneLength or more characters enables the get-code
 * button, and tapping it runs getYzm on a background task. When the server reports the code was
 * sent, the 60-second SmsCountDownTimer starts and the button unlocks again when it finishes. The
 * bind button checks both inputs and calls bundPhone_Number; on success it stores the phone on
 * DongManApplication.currentUser, persists it, and moves on to LabelActivity or
 * PersonalSettingActivity depending on isFromMyInfo. Both requests read currentUser's uid, so a
 * user must be logged in before this screen opens.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.Md5Util;
import unnamed.NetworkUtil;

/**
 * 用户绑定手机界面
 */
public class BundPhone extends BaseActivity implements View.OnClickListener{
    private EditText phoneInput;// 输入手机号
    private TextView getCodeButton;// 获取验证码的框还有按钮
    private TextView bindButton;// 绑定的按钮
    private TextView codeTipView;// 提示语
    private TextView skipButton;//跳过
    private TextView countDownText;//验证码窗口显示时间
    private EditText codeInput;//输入验证码的地方
    private ImageView backButton; // 返回
    private LoadingDialog loadingDialog;//Loading弹出框
    private SharedPreferences prefs;
    private SmsCountDownTimer countDownTimer;//验证码倒计时器
    /**
     * True when the launching intent carries is_myinfo; it hides bindLayout and makes a successful
     * bind go back to PersonalSettingActivity instead of LabelActivity.
     */
    private boolean isFromMyInfo;
    /**
     * Length at which the get-code button becomes coloured and clickable, e.g. an 11-digit number.
     */
    private int minPhoneLength = 11;

    private LinearLayout bindLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundphone);
        // On first creation the flag comes from the launching intent; after recreation it comes
        // from the bundle written in onSaveInstanceState under the same key.
        if (savedInstanceState == null) {
            isFromMyInfo = getIntent().getBooleanExtra("is_myinfo", false);
        } else {

            isFromMyInfo = savedInstanceState.getBoolean("is_myinfo", false);
        }
        backButton = (ImageView)findViewById(R.id.bt_back);
        phoneInput = (EditText)findViewById(R.id.editText_phone);
        codeInput = (EditText)findViewById(R.id.phone_yzm);
        codeTipView = (TextView) findViewById(R.id.phone_yzm_ts);
        getCodeButton = (TextView)findViewById(R.id.get_yzm);
        skipButton = (TextView)findViewById(R.id.tv_skip);
        bindButton = (TextView)findViewById(R.id.tv_bund_2);
        bindLayout = (LinearLayout)findViewById(R.id.linearLayout2);
        countDownText = (TextView)findViewById(R.id.tv_time);
        // 60000 ms in 1000 ms ticks; onTick shows whole seconds left, so 59999 ms is shown as 59.
        countDownTimer = new SmsCountDownTimer(60*1000,1000);
        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(BundPhone.this,R.style.loading_dialog);

        // bindLayout is shown only when the screen was not opened with is_myinfo set.
        if (isFromMyInfo) {
            bindLayout.setVisibility(View.GONE);
        } else {

            bindLayout.setVisibility(View.VISIBLE);
        }
        bindButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
            //内容改变时做的操作
            @SuppressLint("ResourceAsColor")
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed slice. Once the length reaches
                // minPhoneLength the button is highlighted and made clickable.
                String  content = phoneInput.getText().toString();

                if (content.length() >= minPhoneLength)
                {
                    getCodeButton.setBackgroundColor(getResources().getColor(R.color.nav_select_text));
                    getCodeButton.setClickable(true);
                }
            }

            public void beforeTextChanged(CharSequence before, int start, int count,int after) {
            }

            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_myinfo", isFromMyInfo);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ResourceAsColor")
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                // Tells a caller that started this for a result that no number was bound.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_bund_2:
                // The phone is checked before the code, so a missing phone number is reported
                // first. Only the code is trimmed before it is sent.
                if(!"".equals(phoneInput.getText().toString().trim())){
                    if(!"".equals(codeInput.getText().toString().trim())){
                        loadingDialog.show();
                        bundPhone_Number(codeInput.getText().toString().trim(), phoneInput.getText().toString());
                    }else{
                        Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG).show();
                    }

                }else{
                    Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.get_yzm:
                // Locked and whitened before the request so repeated taps cannot send several
                // codes. Only a failed request or the end of the countdown unlocks it.
                getCodeButton.setClickable(false);
                getCodeButton.setBackgroundColor(getResources().getColor(R.color.white));//改变获取验证码的背景颜色
                loadingDialog.show();
                getYzm(phoneInput.getText().toString());
                break;
            case R.id.tv_skip:
                // 跳过
                Intent intent = new Intent();
                // Skipping goes to LabelActivity and finishes this screen, so Back does not return
                // here.
                intent.setClass(getApplication(), LabelActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }


    //正则判断手机号是否合格
     public  boolean isMobileNum(String mobiles) {
         // Accepts 11 digits: 13 plus any digit, 15 plus any digit but 4, or 18 plus 0 or 5–9,
         // then eight digits. For example, 13812345678 matches and 15412345678 does not.
         String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
         Pattern p = Pattern.compile(telRegex);
         Matcher mtcher = p.matcher(mobiles);
        return  mtcher.matches();
    }



    /**
     * 获取验证码
     */

    public void getYzm(final String phone_number){
        // Sends the code request off the UI thread; onPostExecute then updates the tip text, the
        // toast and the timer on the UI thread.
        AsyncTask<Object, Integer, JSONObject> asyncTask = new AsyncTask<Object, Integer, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Object... params) {
                JSONObject object = null;
                // The ak parameter is the MD5 of the MD5 of the phone number, and uid comes from
                // the logged-in user.
                String url = AppConstants2.BIND_PHONE_CODE_API_URL + "&mobile=" + phone_number +"&ak=" + Md5Util.getMD5Str(Md5Util.getMD5Str(phone_number)) +"&uid="+ DongManApplication.currentUser.getUid();
                LogUtil.e("请求地址", ""+url);
                try {
                    // Uses a 10000 ms timeout. Any exception leaves object null, which
                    // onPostExecute treats as a network failure.
                    object = NetworkUtil.getJsonObject(url,null,10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return object;
            }
            @Override
            protected void onPostExecute(JSONObject json) {
                // Dismissed first so the dialog closes on every outcome.
                loadingDialog.dismiss();
                LogUtil.e("获取的数据","" + json);
                if (json != null ){
                        //获取验证码错误码 -1参数有误 -2超过次数 1发送成功 2已经绑定手机号 3别人绑定了手机号 4 手机号格式不正确
                        switch (json.optInt("flag")){
                            case 1:
                                codeTipView.setVisibility(View.GONE);
                                Toast.makeText(getApplication(), "验证码已发送，请查收", Toast.LENGTH_LONG).show();
                                // The countdown starts only after a successful send; its onFinish
                                // makes the button clickable again.
                                countDownTimer.start();//验证码倒计时开始
                                getCodeButton.setClickable(false);
                                break;
                            case 2:
                                codeTipView.setVisibility(View.VISIBLE);
                                codeTipView.setText("已经绑定手机号");
                                break;
                            case 3:
                                codeTipView.setVisibility(View.VISIBLE);
                                codeTipView.setText("手机号已经被绑定");
                                break;
                            case 4:
                                codeTipView.setVisibility(View.VISIBLE);
                                codeTipView.setText("手机号格式不正确");
                                break;
                            case -1:
                                codeTipView.setVisibility(View.VISIBLE);
                                codeTipView.setText("参数有误");
                                break;
                            case -2:
                                codeTipView.setVisibility(View.VISIBLE);
                                codeTipView.setText("发送短信超过最大次数");
                                break;

                        }
                    } else {
                        // A null result means the request failed, so the button is unlocked and
                        // recoloured for a retry.
                        Toast.makeText(getApplication(), "网络连接失败，请重试", Toast.LENGTH_LONG).show();
                        getCodeButton.setClickable(true);
                        getCodeButton.setBackgroundColor(getResources().getColor(R.color.nav_select_text));
                    }
                }

        };
        asyncTask.execute();
    }


    /**
     * 绑定手机号
     */

    public void bundPhone_Number(final String tv_yzm,final String phone_number){
        // Sends the bind request only when a code is present; otherwise it just shows a toast.
        if(!"".equals(tv_yzm)) {
            AsyncTask<Object, Integer, JSONObject> asyncTask = new AsyncTask<Object, Integer, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Object... params) {
                    JSONObject object = null;
                    // Authenticates with the current user's accesskey and uid and includes the SMS
                    // code.
                    String url = AppConstants2.BIND_PHONE_API_URL + "&mobile=" + phone_number + "&accesskey=" + DongManApplication.currentUser.getAccesskey() + "&uid=" + DongManApplication.currentUser.getUid() + "&code=" + tv_yzm;
                    try {
                        object = NetworkUtil.getJsonObject(url, null, 10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return object;
                }

                @Override
                protected void onPostExecute(JSONObject json) {
                    loadingDialog.dismiss();
                    // Only flag 1 counts as success; any other non-null reply is shown as a wrong
                    // code.
                    if (json != null   && 1 == json.optInt("flag")){
                        codeTipView.setVisibility(View.GONE);
                        Toast.makeText(getApplication(), "恭喜您，绑定手机成功", Toast.LENGTH_LONG).show();
                        // Updates the in-memory user first, then saveLoginedUser persists it.
                        DongManApplication.currentUser.setPhone(phone_number);
                        DongManApplication.getInstance().saveLoginedUser();
                        Intent intent = new Intent();
                        if (!isFromMyInfo) {
                            intent.setClass(getApplication(), LabelActivity.class);
                        } else {
                            intent.setClass(getApplication(), PersonalSettingActivity.class);
                            try {
                                // Asks AppManager to close any existing PersonalSettingActivity
                                // before a new one is started below.
                                AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.PersonalSettingActivity"));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        startActivity(intent);
                        finish();

                    }else if (json == null) {
                             Toast.makeText(getApplication(), "网络连接失败，请重试", Toast.LENGTH_LONG).show();
                    }else {
                             codeTipView.setVisibility(View.VISIBLE);
                             codeTipView.setText("验证码错误");
                    }
                }
            };
            asyncTask.execute();
        }
        else{
            Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from writing to views after the activity is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    //验证码中定时器类
    class SmsCountDownTimer extends CountDownTimer {
        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countDownText.setText(millisUntilFinished / 1000+"");
        }
    }
}
