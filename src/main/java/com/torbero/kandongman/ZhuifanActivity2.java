/*
 * Hosts a new ZhuifanFragment2 inside the same activity_zhuifan layout as ZhuifanActivity, and
 * wires the back button to finish the activity.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.qualelio.fragment.ZhuifanFragment2;

public class ZhuifanActivity2 extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zhuifan);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ZhuifanFragment2 fragment = new ZhuifanFragment2();
        // replace runs on every onCreate, so a recreated activity swaps any restored fragment for
        // a fresh one.
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
