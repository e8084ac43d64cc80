/*
 * Screen where a TV enters the 6-digit code from a phone to link to it. On open it reads
 * pairedTvs/<deviceId> through FirebaseAccess.getAsync with a TvPairingCheckCallback, and once
 * that answers, showLink prints the link state from Activation. The Vincular button sends the
 * typed code to Activation.claimPairCode; success goes to the home screen, and every other result
 * gets a status message.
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
 * Links this TV to a phone: the phone shows a 6-digit pair code in its profile, the TV claims it
 * here (Activation.claimPairCode). The current link is read from pairedTvs/<deviceId> through
 * TvPairingCheckCallback.
 */
public class TvPairingActivity extends Activity {

    TextView status;
    EditText codeInput;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When the check reports true, onCreate returns before building the pairing views.
        if (SecurityCheck.blockIfTampered(this)) return;
        LinearLayout col = VodUi.column(this, 0);
        col.addView(VodUi.text(this, "Vincular TV", 26, 0xFFFFFFFF, true));
        TextView help = VodUi.text(this, "En tu teléfono abre Perfil → Vincular TV y escribe aquí el código de 6 dígitos.", 17, VodUi.MUTED, false);
        help.setGravity(Gravity.CENTER);
        col.addView(help);
        codeInput = new EditText(this);
        // Number-only input, so the on-screen keyboard offers digits.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint("000000");
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setHintTextColor(VodUi.MUTED);
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setTextSize(28);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(VodUi.dp(this, 260), LinearLayout.LayoutParams.WRAP_CONTENT);
        il.topMargin = VodUi.dp(this, 16);
        col.addView(codeInput, il);
        // Always the TV variant of the button, since this screen is only for TVs.
        TextView link = VodUi.goldButton(this, "Vincular", true);
        link.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { claim(); }
        });
        col.addView(link, new LinearLayout.LayoutParams(VodUi.dp(this, 260), LinearLayout.LayoutParams.WRAP_CONTENT));
        status = VodUi.text(this, "", 16, VodUi.MUTED, false);
        status.setGravity(Gravity.CENTER);
        col.addView(status);
        setContentView(col);
        codeInput.requestFocus();
        FirebaseAccess.getAsync("pairedTvs/" + Activation.getDeviceId(this),
                new TvPairingCheckCallback(new Activation.BoolCallback() {
                    // The boolean is ignored; showLink reads the state again from Activation
                    // either way.
                    @Override public void onResult(boolean ok) { showLink(); }
                }, this));
    }

    void showLink() {
        // Asynchronous answers can arrive after the screen is closing, so they are dropped then.
        if (isFinishing()) return;
        long left = Activation.getTvPairedRemainingMs(this);
        // Whole hours, rounded down: 5,400,000 ms left shows as 1 h; zero or less shows the
        // not-linked text.
        status.setText(left > 0 ? "Vinculada a un teléfono (" + (left / 3600000L) + " h restantes)"
                + (Activation.isTvPairedPremium(this) ? " · Premium" : "") : "Esta TV no está vinculada.");
    }

    private void claim() {
        status.setText("Vinculando…");
        // The code is passed exactly as typed; checking its length and format is up to
        // claimPairCode.
        Activation.claimPairCode(this, codeInput.getText().toString(), new Activation.CodeCallback() {
            @Override public void onResult(int result) {
                if (isFinishing()) return;
                switch (result) {
                    // A successful claim leaves this screen for the home screen instead of showing
                    // a message.
                    case Activation.CODE_OK: DeviceMode.goHome(TvPairingActivity.this); break;
                    case Activation.CODE_USED: status.setText("Ese código ya se usó. Genera uno nuevo en el teléfono."); break;
                    case Activation.CODE_EXPIRED: status.setText("El código venció. Genera uno nuevo en el teléfono."); break;
                    case Activation.CODE_NETWORK_ERROR: status.setText("Sin conexión. Inténtalo de nuevo."); break;
                    // Any result not listed above, including an unknown code, shows the
                    // invalid-code message.
                    default: status.setText("Código inválido.");
                }
            }
        });
    }
}
