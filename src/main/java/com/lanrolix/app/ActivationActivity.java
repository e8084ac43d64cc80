/*
 * Builds the activation screen in code: a status line, a button that chains two rewarded ads, and
 * a code field with a redeem button. Both paths end in enterIfActive, which refreshes the
 * remaining-time text and, once Activation reports the phone active, hands off to
 * DeviceMode.goHome, which opens the home screen and closes this one. The status view is the one
 * place where progress, ad outcomes and code results are shown.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown while Activation.isPhoneActive is false: the user watches two rewarded ads to activate the
 * phone for 12 hours, or redeems a premium code. What counts as active is decided by Activation alone.
 */
public class ActivationActivity extends Activity {

    private TextView status;
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before any view is built when tampering is reported, so no listener is attached
        // and the other methods are never reached from this screen.
        if (SecurityCheck.blockIfTampered(this)) return;
        LinearLayout col = VodUi.column(this, 24);
        col.addView(VodUi.text(this, "Activa tu acceso", 22, 0xFFFFFFFF, true));
        status = VodUi.text(this, "", 15, VodUi.MUTED, false);
        status.setGravity(Gravity.CENTER);
        col.addView(status);
        TextView activate = VodUi.goldButton(this, "Activar 12 horas", false);
        activate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { watchAd(1); }
        });
        col.addView(activate, spaced());
        codeInput = new EditText(this);
        codeInput.setHint("Código premium");
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setHintTextColor(VodUi.MUTED);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        col.addView(codeInput, spaced());
        TextView redeem = VodUi.outlineButton(this, "Canjear código", false);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { redeem(); }
        });
        col.addView(redeem, spaced());
        setContentView(col);
        // Called only after status exists, so an activation that is still valid from earlier shows
        // its remaining time at once.
        showRemaining();
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(VodUi.dp(this, 260), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = VodUi.dp(this, 16);
        return lp;
    }

    private void showRemaining() {
        // Whole hours, then the leftover minutes: 5,400,000 ms gives 5400000/3600000 = 1 h and
        // 5400000/60000 = 90, 90 % 60 = 30 min. A zero or negative difference, including an expiry
        // already past, shows the inactive text.
        long ms = Activation.getExpiryMs(this) - System.currentTimeMillis();
        status.setText(ms > 0 ? "Acceso activo por " + (ms / 3600000L) + " h " + (ms / 60000L % 60) + " min"
                : "Tu acceso no está activo.");
    }

    /** As on the profile's renewal: two rewarded ads, then 12 hours; any other end shows why. */
    private void watchAd(final int step) {
        status.setText(getString(R.string.profile_renew_loading, step));
        AdsManager.showRewarded(this, new AdsManager.RewardCallback() {
            @Override public void onRewarded() {
                // The reward of ad 1 starts ad 2. Only the reward of ad 2 activates. A dismissal
                // or failure at either step ends the chain, so the next tap starts again from ad
                // 1.
                if (step < 2) { watchAd(step + 1); return; }
                Activation.activate12h(ActivationActivity.this);
                enterIfActive();
            }
            @Override public void onDismissedWithoutReward() { status.setText(R.string.profile_ad_not_completed); }
            @Override public void onFailed(String reason) { status.setText(getString(R.string.profile_ad_failed, reason)); }
        });
    }

    private void enterIfActive() {
        showRemaining();
        // Activation has the last word. If the phone is still not active, the user stays here with
        // the refreshed text.
        if (Activation.isPhoneActive(this)) DeviceMode.goHome(this);
    }

    private void redeem() {
        status.setText(R.string.profile_premium_checking);
        Activation.validatePremiumCode(this, codeInput.getText().toString(), new Activation.CodeCallback() {
            @Override public void onResult(int result) {
                // The answer can arrive after the screen was closed; its views are then left
                // alone.
                if (isFinishing()) return;
                switch (result) {
                    case Activation.CODE_OK: status.setText(R.string.profile_premium_ok); enterIfActive(); break;
                    case Activation.CODE_USED: status.setText(R.string.profile_premium_used); break;
                    case Activation.CODE_NETWORK_ERROR: status.setText(R.string.profile_premium_no_net); break;
                    // Any result other than the three named ones is shown as an invalid code.
                    default: status.setText(R.string.profile_premium_invalid);
                }
            }
        });
    }
}
