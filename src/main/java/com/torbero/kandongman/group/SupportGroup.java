/*
 * An activity that sends a support message for one group. The group id comes from the launching
 * intent and survives recreation through the saved-instance bundle. submit rejects empty text,
 * shows a loading dialog and sends a GET request carrying the user id, the encoded text and the
 * group id. When the reply parses as JSON, it shows the reply's "msg", dismisses the dialog,
 * finishes this screen and asks AppManager to finish GroupDetailNotIn as well.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class SupportGroup extends BaseActivity {

    private EditText supportInfoEdit;

    private LoadingDialog loadingDialog;

    private String groupId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_support);
        supportInfoEdit=(EditText)findViewById(R.id.support_info);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        // A null bundle means a first launch, so the id is read from the intent. After the system
        // recreates the activity, it is read from the key that onSaveInstanceState writes.
        if (savedInstanceState==null) {// 通过activity传过来的值
            groupId = getIntent().getStringExtra("our_group_id");
        }else{
            groupId = savedInstanceState.getString("our_group_id");
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("our_group_id",groupId);
    }

    /**
     * The single View parameter matches the signature used for click handlers declared in a
     * layout.
     */
    public void submit(View view){
        // Only an exactly empty string is rejected, and this happens before the dialog is shown.
        // Text made only of spaces still goes through.
        if (supportInfoEdit.getText().toString().equals("")){
            ToastUtil.makeText(SupportGroup.this, "请输入支持的话哦", 500).show();
            return;
        }
        loadingDialog.show();
        try {
            // Only the typed text is passed through URLEncoder, which uses the platform default
            // charset. The uid and groupId are concatenated unchanged.
            String url_support = AppConstants2.ADD_MEMBER_API_URL+"&uid="+ DongManApplication.currentUser.getUid()
                    +"&info="+ URLEncoder.encode(supportInfoEdit.getText().toString())
                    +"&group="+groupId+"&flag=true&type=support";

            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            // The reply is handled in this callback after the request completes, and all closing
            // of screens happens there.
            asyncHttp.get(url_support,new TextResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject json = new JSONObject(content);
                        ToastUtil.makeText(SupportGroup.this, json.getString("msg"), 500).show();
                        loadingDialog.dismiss();
                        SupportGroup.this.finish();
                        // The other screen is looked up by its fully qualified name, so renaming
                        // or moving that class makes Class.forName throw here.
                        AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.group.GroupDetailNotIn"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
