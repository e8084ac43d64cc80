/*
 * TV profile screen built in code: version, device label, favourite count, link state, buttons to
 * pair with a phone or change the device type, and a back button. onResume rewrites the link state
 * each time the screen comes back, so a pairing done on TvPairingActivity shows on return. button
 * opens the target screen with a fade.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** TV profile: device, version, link with the phone, and the ways to change them. */
public class TvProfileActivity extends Activity {

    private TextView pairing;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(VodUi.BLACK);
        int pad = VodUi.dp(this, 40);
        col.setPadding(pad, pad, pad, pad);
        col.addView(VodUi.text(this, "Perfil", 28, VodUi.GOLD, true));
        String version = "";
        // If the package info cannot be read, the version shown is empty instead of the screen
        // failing.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        col.addView(VodUi.text(this, getString(R.string.version_footer, version), 17, VodUi.MUTED, false));
        col.addView(VodUi.text(this, "Dispositivo: " + DeviceMode.getLabel(this), 18, 0xFFFFFFFF, false));
        col.addView(VodUi.text(this, "Favoritos: " + FavoritesStore.getAll(this).size(), 18, 0xFFFFFFFF, false));
        pairing = VodUi.text(this, "", 18, 0xFFFFFFFF, false);
        col.addView(pairing);
        col.addView(button("Vincular con un teléfono", TvPairingActivity.class));
        col.addView(button("Cambiar dispositivo", DeviceSetupActivity.class));
        TextView back = VodUi.outlineButton(this, "Volver", true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        col.addView(back, spaced());
        setContentView(col);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long left = Activation.getTvPairedRemainingMs(this);
        // Hours are rounded down, e.g. 7,199,999 ms left shows 1 h; zero or less shows "Sin
        // vincular".
        pairing.setText(left > 0 ? "Vinculada · " + (left / 3600000L) + " h restantes" : "Sin vincular");
    }

    /**
     * A new LayoutParams each call: 320 dp wide with a 16 dp top margin, since one instance should
     * not be shared between views.
     */
    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(VodUi.dp(this, 320), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = VodUi.dp(this, 16);
        return lp;
    }

    private View button(String label, final Class<?> target) {
        TextView btn = VodUi.goldButton(this, label, true);
        // Set on the view itself, so the later addView without params keeps this width and margin.
        btn.setLayoutParams(spaced());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(TvProfileActivity.this, target));
                // Applied right after startActivity so the fade replaces the default transition.
                UiPolish.fadeTransition(TvProfileActivity.this);
            }
        });
        return btn;
    }
}
