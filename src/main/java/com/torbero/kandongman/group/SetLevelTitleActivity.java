/*
 * Lets the user rename the level titles of one group and submit the whole list to the server.
 * onCreate reads the group id and the title array from the Intent or saved state, then runs
 * findViews, setListeners and prepareData in that order. prepareData turns the array into levels
 * labelled LV.1, LV.2 and so on and starts loadTemplates. Tapping a row opens a dialog that
 * renames that entry in place, and picking a template from the dropdown replaces the whole list.
 * The commit button joins the current names with commas and sends them; when that request has not
 * failed, this screen and three related group screens are closed.
 */
package com.torbero.kandongman.group;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.LevelItem;
import com.torbero.entity.LevelGroup;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.LevelAdapter;
import com.torbero.kandongman.adapter.LevelTemplateAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.PopupHelper;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class SetLevelTitleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 返回
     */
    private ImageView iv_setleveltitle_back;
    /**
     * 标题
     */
    private TextView tv_setleveltitle_title;
    /**
     * 等级称号list
     */
    private ListView lv_setleveltitle;
    /**
     * 成员等级称号list的adapter
     */
    private LevelAdapter adapter;
    /**
     * 成员等级称号list
     */
    private List<LevelItem> levels;
    /**
     * 收缩按钮
     */
    private ImageView iv_setleveltitle_show;
    /**
     * 　模板等级称号名称
     */
    private List<LevelGroup> templates;
    /**
     * 模板选择弹窗
     */
    private PopupWindow templatePopup;
    /**
     * 模板的Adapter
     */
    private LevelTemplateAdapter templateAdapter;
    /**
     * 修改称号的dialog
     */
    private Dialog editDialog;
    /**
     * 修改按钮
     */
    private TextView tv_setleveltitle_commit;
    /**
     * 等级称号名字
     */
    private String[] levelTips;
    /**
     * 显示模板的位置的控件
     */
    private RelativeLayout relativeLayout;
    private Dialog tipDialog;
    /**
     * Replaced by a new client at the start of each request in loadTemplates and
     * commitLevelTitles.
     */
    private AsyncHttpClient httpClient = null;
    /**
     * 群组id
     */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setleveltitle);
        // The restore branch uses the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            groupId = getIntent().getStringExtra("our_group_id");
            levelTips = getIntent().getStringArrayExtra("level_tips");
        } else {
            groupId = savedInstanceState.getString("our_group_id");
            levelTips = savedInstanceState.getStringArray("level_tips");
        }
        // The order matters: setListeners and prepareData both use views that findViews binds, and
        // prepareData sets the list adapter the row clicks rely on.
        findViews();
        setListeners();
        prepareData();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("our_group_id", groupId);
        outState.putStringArray("level_tips", levelTips);
    }

    /**
     * 代码执行步骤1,findViewById
     */
    private void findViews() {
        iv_setleveltitle_back = (ImageView) findViewById(R.id.iv_setleveltitle_back);
        tv_setleveltitle_title = (TextView) findViewById(R.id.tv_setleveltitle_title);
        lv_setleveltitle = (ListView) findViewById(R.id.lv_setleveltitle);
        iv_setleveltitle_show = (ImageView) findViewById(R.id.iv_setleveltitle_show);
        relativeLayout = (RelativeLayout) findViewById(R.id.rl_setgrouplevel_template);
        tv_setleveltitle_commit = (TextView) findViewById(R.id.tv_setleveltitle_commit);
    }

    /**
     * 设置监听事件
     */
    private void setListeners() {
        iv_setleveltitle_back.setOnClickListener(this);
        iv_setleveltitle_show.setOnClickListener(this);
        lv_setleveltitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEditDialog(position);
            }
        });
        tv_setleveltitle_commit.setOnClickListener(this);
    }

    /**
     * 代码执行步骤3用来做初始化数据
     */
    private void initData() {
    }

    /**
     * 代码执行步骤2,准备数据
     */
    private void prepareData() {
        templates = new ArrayList<LevelGroup>();
        levels = new ArrayList<LevelItem>();
        // Labels come from array position, so index 0 becomes "LV.1" and index 2 becomes "LV.3". A
        // null or empty array only shows an error toast; the empty adapter is still set and
        // templates are still loaded.
        if (levelTips != null && levelTips.length > 0) {
            for (int i = 0; i < levelTips.length; i++) {
                LevelItem ln = new LevelItem();
                ln.setLevel("LV." + (i + 1));
                ln.setName(levelTips[i]);
                levels.add(ln);
            }
        } else {
            ToastUtil.makeText(this, "level_tips出错", Toast.LENGTH_SHORT).show();
        }
        adapter = new LevelAdapter(levels, this);
        lv_setleveltitle.setAdapter(adapter);
        // templates is created at the top of this method, so it exists before loadTemplates'
        // handler adds to it.
        loadTemplates();
    }

    /**
     * 点击编辑时候的dialog
     *
     * @param position
     */
    private void showEditDialog(final int position) {
        // Builds a new dialog on each call. The LevelItem at position is changed directly, so it
        // already holds the new name before it is removed and re-added.
        editDialog = new Dialog(this, R.style.editlevelDialog);
        View view_editdialog = LayoutInflater.from(this).inflate(R.layout.dialog_editlevel, null);
        // Asks for more width than the screen has, so the content stretches to the widest the
        // dialog window allows.
        view_editdialog.setMinimumWidth(10000);
        final EditText et_editdialog_name = (EditText) view_editdialog.findViewById(R.id.et_editdialog_name);
        TextView tv_editdialog_cancel = (TextView) view_editdialog.findViewById(R.id.tv_editdialog_cancel);
        TextView tv_editdialog_ok = (TextView) view_editdialog.findViewById(R.id.tv_editdialog_ok);
        final LevelItem ln = levels.get(position);
        et_editdialog_name.setText(ln.getName());
        CharSequence name = et_editdialog_name.getText();
        // Puts the cursor after the existing name.
        Selection.setSelection((Spannable) name, name.length());
        tv_editdialog_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        tv_editdialog_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input that is empty after trimming is refused with a toast and the dialog stays
                // open; otherwise the trimmed text is stored, so "  Rookie " becomes "Rookie".
                if (et_editdialog_name.getText().toString().trim().length() == 0) {
                    ToastUtil.makeText(SetLevelTitleActivity.this, "名字不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    ln.setName(et_editdialog_name.getText().toString().trim());
                    // Removing and re-adding at the same index puts the same object back, so the
                    // list order is unchanged.
                    levels.remove(position);
                    levels.add(position, ln);
                    editDialog.dismiss();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        editDialog.setContentView(view_editdialog);

        editDialog.show();
    }

    /**
     * @param parent
     *     显示模板dialog
     */
    private void showTemplatePopup(View parent) {
        // With no templates loaded only a toast is shown. Otherwise the popup and its grid are
        // built on the first call and kept in templatePopup; later calls only show it again below
        // parent.
        if (templates.size() == 0) {

            ToastUtil.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
        } else {
            if (templatePopup == null) {

                View view = LayoutInflater.from(this).inflate(R.layout.dialog_leveltemplate, null);
                GridView gridView = (GridView) view.findViewById(R.id.gv_dialog_template);

                // templateAdapter is created in loadTemplates' onFinish, so it exists once the
                // template request has ended.
                gridView.setAdapter(templateAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen template's items replace every current title, including the
                        // number of levels. They are the same LevelItem objects the template
                        // holds, so a later rename through showEditDialog also changes that
                        // template's entry.
                        LevelGroup template = templates.get(position);
                        levels.clear();
                        List<LevelItem> list = template.getList();
                        levels.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The icon goes back to the open state because the popup closes here.
                        iv_setleveltitle_show.setImageResource(R.drawable.groupset_levels_open);
                        templatePopup.dismiss();
                    }
                });
                templatePopup = PopupHelper.show(this, view, parent);
            }
            templatePopup.showAsDropDown(parent);
        }
    }

    private void showTipDialog() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.iv_setleveltitle_back:
                finish();
                break;
            // 提交
            case R.id.tv_setleveltitle_commit:
                commitLevelTitles();
                break;
            // 模板箭头收缩
            case R.id.iv_setleveltitle_show:
                // The arrow toggles the template popup. A showing popup is closed and the icon
                // goes to the open state; an existing hidden popup is shown below relativeLayout;
                // otherwise showTemplatePopup builds it.
                if (templatePopup != null && templatePopup.isShowing()) {
                    templatePopup.dismiss();
                    iv_setleveltitle_show.setImageResource(R.drawable.groupset_levels_open);
                } else {
                    if (templatePopup != null && !templatePopup.isShowing()) {
                        templatePopup.showAsDropDown(relativeLayout);
                        iv_setleveltitle_show.setImageResource(R.drawable.groupset_levels_close);
                    } else {
                        showTemplatePopup(relativeLayout);
                        iv_setleveltitle_show.setImageResource(R.drawable.groupset_levels_close);
                    }
                }
                break;
        }
    }

    /**
     * 获取模板
     */
    private void loadTemplates() {
        // Fetches template sets as a JSON array of objects, each with a name and a list of title
        // strings. Each set becomes a LevelGroup whose items are numbered from their index, the
        // same way prepareData numbers them.
        httpClient = new AsyncHttpClient();
        String url = AppConstants2.REC_LEVEL_TIPS_API_URL;
        httpClient.get(this, url, new TextResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showDialog(SetLevelTitleActivity.this);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Built after success or failure around the shared templates list, so even a
                // failed request leaves an adapter, possibly over an empty list.
                templateAdapter = new LevelTemplateAdapter(SetLevelTitleActivity.this, templates);
                dissMissDialog();
            }

            @Override
            public void onSuccess(int code, String json) {
                super.onSuccess(code, json);
                try {
                    JSONArray array = new JSONArray(json);
                    if (array != null && array.length() >= 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String name = obj.optString("name");
                            List<LevelItem> list_levelName = new ArrayList<LevelItem>();
                            // getJSONArray throws when "list" is missing, which ends parsing; sets
                            // added before that point stay in templates and the exception is only
                            // logged.
                            JSONArray jArray = obj.getJSONArray("list");
                            if (jArray != null && jArray.length() >= 0) {
                                for (int j = 0; j < jArray.length(); j++) {
                                    LevelItem ln = new LevelItem();
                                    ln.setName(jArray.getString(j));
                                    ln.setLevel("LV." + (j + 1));
                                    list_levelName.add(ln);
                                }
                            }
                            templates.add(new LevelGroup(name, list_levelName));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 提交等级称号的修改
     */
    private void commitLevelTitles() {
        // Sends the group id and the names joined by commas with no trailing comma, so "A", "B"
        // and "C" give "A,B,C"; an empty list sends an empty string.
        String url = AppConstants2.SET_LEVELS_TIP_API_URL;
        httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("group", groupId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.size(); i++) {
            if (i != levels.size() - 1) {
                sb.append(levels.get(i).getName());
                sb.append(",");
            } else {
                sb.append(levels.get(i).getName());
            }
        }
        params.put("tips", sb.toString());
        httpClient.get(url, params, new TextResponseHandler() {
            // Set only in onFailure, which the handler calls before onFinish, so onFinish can tell
            // whether the request failed.
            private boolean failed;

            @Override
            public void onStart() {
                super.onStart();
                showDialog(SetLevelTitleActivity.this);
            }

            @Override
            public void onSuccess(int code, String response) {
                super.onSuccess(code, response);
                try {
                    // Any reply that parses as a JSON object shows the success toast; a reply that
                    // is not an object throws and is only logged.
                    JSONObject obj = new JSONObject(response);
                    if (obj != null && !"".equals(obj)) {
                        ToastUtil.makeText(SetLevelTitleActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtil.makeText(SetLevelTitleActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dissMissDialog();
                // A failed request keeps this screen open with the edits, so the commit can be
                // tried again.
                if (failed) {
                    return;
                }
                // Closes this screen and then three other screens, looked up by class name through
                // AppManager. If a lookup throws, the screens after it in this order are not
                // closed.
                try {
                    finish();
                    AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.group.GroupMemberTitleActivity"));
                    AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.group.GroupSetting"));
                    AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.GroupManageActivity"));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                super.onFailure(throwable, response);
                failed = true;
                ToastUtil.makeText(SetLevelTitleActivity.this, "error:" + response, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open template popup and resets the arrow icon; it finishes only
        // when no popup is showing.
        if (templatePopup != null && templatePopup.isShowing()) {
            templatePopup.dismiss();
            iv_setleveltitle_show.setImageResource(R.drawable.groupset_levels_open);
        } else {
            finish();
        }
    }
}
