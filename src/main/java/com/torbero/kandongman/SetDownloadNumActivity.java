/*
 * Lets the user choose how many downloads run at once, from 1 to 5. onCreate loads the saved count
 * into the application-wide DongManApplication.downloadNum and checks the matching radio. A pick
 * only records selectedNum, and the commit button persists it through saveDownloadNum before
 * closing. A changed count is applied by broadcasting a pause to all running downloads, storing
 * the new value and then broadcasting a start to all.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.mobstat.StatService;

public class SetDownloadNumActivity extends BaseNormalActivity {
    private Button commitButton;
    /**
     * -1 means no radio was picked during this visit, and commit then just closes.
     */
    private int selectedNum = -1;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_num);
        prefs = getSharedPreferences("preferences_setting", MODE_PRIVATE);
        // Refreshes the shared value from preferences, falling back to the application default
        // when unset.
        DongManApplication.downloadNum = prefs.getInt("num_download", DongManApplication.defaultDownloadNum);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_num);
        commitButton = (Button) findViewById(R.id.bt_commit);
        RadioButton defaultRadio = null;
        // A stored value outside 1 to 5 leaves every radio unchecked.
        switch (DongManApplication.downloadNum) {
            case 1:
                defaultRadio = (RadioButton) findViewById(R.id.rd_1);
                break;
            case 2:
                defaultRadio = (RadioButton) findViewById(R.id.rd_2);
                break;
            case 3:
                defaultRadio = (RadioButton) findViewById(R.id.rd_3);
                break;
            case 4:
                defaultRadio = (RadioButton) findViewById(R.id.rd_4);
                break;
            case 5:
                defaultRadio = (RadioButton) findViewById(R.id.rd_5);
                break;
		}
        if (defaultRadio != null) {
            defaultRadio.setChecked(true);
        }

        // Set after the default radio is checked, so that initial check does not fill selectedNum.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rd_1:
                        selectedNum = 1;
                        break;
                    case R.id.rd_2:
                        selectedNum = 2;
                        break;
                    case R.id.rd_3:
                        selectedNum = 3;
                        break;
                    case R.id.rd_4:
                        selectedNum = 4;
                        break;
                    case R.id.rd_5:
                        selectedNum = 5;
                        break;
                }
            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedNum != -1) {
                    // Reports the picked count as the label of an analytics event.
                    StatService.onEvent(SetDownloadNumActivity.this, "count_of_download_num", selectedNum + "", 1);
                    saveDownloadNum(selectedNum);
                }
                finish();
            }
        });

    }

    /**
     * Does nothing when the value equals the current one. Example: with 3 stored and one download
     * running, picking 2 broadcasts pause-all, stores 2 in memory and preferences, then broadcasts
     * start-all so downloads resume under the new count.
     */
    private void saveDownloadNum(int downloadNum) {
        if (downloadNum != DongManApplication.downloadNum) {
            // Running tasks in either the database or the store trigger the pause and the restart.
            boolean isRunning = DongManApplication.downloadDb.countRunning() + DongManApplication.downloadStore.countRunning() > 0;
            if (isRunning) {
                Intent pauseAllIntent = new Intent("com.dongman.download.pause.all");
                sendBroadcast(pauseAllIntent);
            }
            DongManApplication.downloadNum = downloadNum;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("num_download", downloadNum);
            // commit writes synchronously, so the value is saved before the start broadcast goes
            // out.
            edit.commit();
            if (isRunning) {
                Intent startAllIntent = new Intent("com.dongman.download.start.all");
                Log.i("test", "发送全部开始广播");
                sendBroadcast(startAllIntent);
            }
        }
    }
}
