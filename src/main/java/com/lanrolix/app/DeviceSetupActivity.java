/*
 * Shows a title and two buttons built by choice(). A tap saves that button's code ("phone" or
 * "tv") and its label through DeviceMode.setDevice, then calls goHome, which opens that device's
 * home screen and closes this one.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** First run: the user says whether this is a phone or a TV; the choice routes every later start. */
public class DeviceSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = VodUi.column(this, 0);
        TextView title = VodUi.text(this, getString(R.string.device_choose_title), 22, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        col.addView(choice("phone", R.string.device_phone));
        col.addView(choice("tv", R.string.device_tv));
        setContentView(col);
    }

    private View choice(final String code, final int label) {
        TextView btn = VodUi.goldButton(this, getString(label), false);
        // Each button gets its own params: 220 dp wide, with a 20 dp gap above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(VodUi.dp(this, 220), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = VodUi.dp(this, 20);
        btn.setLayoutParams(lp);
        VodUi.focusable(btn, true, "phone".equals(code));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The label is stored as the resource text at tap time, so getLabel later returns
                // this saved text instead of reading the resource again.
                DeviceMode.setDevice(DeviceSetupActivity.this, code, getString(label));
                DeviceMode.goHome(DeviceSetupActivity.this);
            }
        });
        return btn;
    }
}
