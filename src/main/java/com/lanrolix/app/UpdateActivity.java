package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tells the user a newer version is out, with its changes, and opens its download. */
public class UpdateActivity extends Activity {

    public static void open(Activity from, UpdateCheck.UpdateInfo info) {
        Intent i = new Intent(from, UpdateActivity.class);
        i.putExtra("version_name", info.versionName);
        i.putExtra("apk_url", info.apkUrl);
        i.putExtra("changelog", info.changelog);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String apk = getIntent().getStringExtra("apk_url");
        String changes = getIntent().getStringExtra("changelog");
        LinearLayout col = VodUi.column(this, 24);
        boolean tv = DeviceMode.isTv(this);
        col.addView(VodUi.text(this, "Nueva versión " + getIntent().getStringExtra("version_name"), 22, VodUi.GOLD, true));
        if (changes != null && !changes.isEmpty()) col.addView(VodUi.text(this, changes, 15, 0xFFFFFFFF, false));
        TextView download = VodUi.goldButton(this, "Descargar", tv);
        download.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); } catch (Throwable ignored) {}
            }
        });
        download.setEnabled(apk != null && !apk.isEmpty());
        TextView later = VodUi.outlineButton(this, "Más tarde", tv);
        later.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        for (TextView t : new TextView[]{download, later}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(VodUi.dp(this, 240), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = VodUi.dp(this, 16);
            col.addView(t, lp);
        }
        setContentView(col);
        download.requestFocus();
    }
}
