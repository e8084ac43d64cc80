/*
 * Builds the profile screen by inflating its layout, binding views and wiring every row and button
 * inside one guarded block, so that any failure replaces the content with a view built in code by
 * showLoadError. In free-access mode it hides the code, pairing, ad-diagnostic and premium rows
 * and shows a fixed green access card, while the usage, notification, device, link and tutorial
 * rows stay active. While the screen is resumed, a self-reposting runnable on the main looper
 * refreshes the usage times and the ad-network row once a second. onResume starts that loop and
 * reports the foreground to UsageTracker, and onPause stops it and reports the background. The ad,
 * pair-code and premium-code flows are asynchronous: callbacks from AdsManager and Activation
 * write back into the shared view fields and clear the busy flags.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pantalla "Perfil": uso, estado de acceso, notificaciones y enlaces.
 * Todo el cableado está dentro de un try/catch: si algo falla, la pantalla no se cierra sino que
 * muestra el error completo (cadena de causas) con opciones de reintentar o volver.
 */
public class ProfileActivity extends Activity {

    private static final String TAG = "LanroLixProfile";
    private static final String TELEGRAM_URL = "https://t.me/canal_ejemplo";

    /**
     * Main-looper handler, so every repeat of usageTick runs on the UI thread. It is also the
     * handler passed to UpdateCheck.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView tvActivationStatus;
    private TextView tvActivationRemaining;
    private TextView tvStartioStatus;
    private View dotStartioStatus;
    /**
     * Left package-private rather than private so that PairCodeTextUpdater, in the same package,
     * can write to it.
     */
    TextView tvPairCode;     // código de 6 dígitos para "Vincular TV"
    private TextView tvUsageTotal;
    private TextView tvUsageSession;
    private TextView tvPremiumStatus;
    private EditText etPremiumCode;
    private Button btnRenew;
    private Button btnNewPairCode;
    private Button btnRetryStartio;
    private Button btnTestAd;
    private TextView tvTestAdResult;

    /**
     * True while a two-ad renew chain is running, so extra taps on the renew button are ignored
     * until a callback ends the chain.
     */
    private boolean renewBusy;
    /**
     * Rewarded ads counted in the current renew chain. It is reset to 0 only when a new chain
     * starts.
     */
    private int renewAdsCompleted;
    /**
     * Guards testAd in the same way, and is cleared by whichever of its three callbacks fires.
     */
    private boolean testAdBusy;
    /**
     * Gate read by usageTick. It is set in onResume and cleared in onPause.
     */
    private boolean ticking;

    /**
     * Refreshes the usage texts, the (empty) countdown and the ad-network row, then schedules
     * itself again one second later, so exactly one run is pending at a time.
     */
    private final Runnable usageTick = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once onPause has cleared the flag, even if a run was already on its
            // way.
            if (!ticking) return;
            updateUsageTexts();
            updateActivationCountdown();
            updateStartioStatus();
            mainHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation fails, the error screen is shown and onCreate returns at once, because
        // every findViewById below depends on this layout.
        try {
            setContentView(R.layout.activity_profile);
        } catch (Throwable t) {
            Log.e(TAG, "No se pudo cargar la pantalla de Perfil", t);
            showLoadError(t);
            return;
        }
        // Everything else runs in one try block, so a missing view id, which surfaces as a
        // NullPointerException on setOnClickListener, lands in showLoadError instead of crashing.
        try {
            findViewById(R.id.btnBackProfile).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    UiPolish.fadeTransition(ProfileActivity.this);
                }
            });

            tvUsageTotal = findViewById(R.id.tvUsageTotal);
            tvUsageSession = findViewById(R.id.tvUsageSession);

            // Datos reales del paquete: versión y package name.
            String version = "?";
            // The version falls back to "?" when the package lookup throws or versionName is null.
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (pi != null && pi.versionName != null) version = pi.versionName;
            } catch (Throwable ignored) { }
            ((TextView) findViewById(R.id.tvProfileVersion)).setText(version);
            ((TextView) findViewById(R.id.tvProfilePackage)).setText(getPackageName());
            ((TextView) findViewById(R.id.tvProfileFavorites)).setText(String.valueOf(FavoritesStore.getAll(this).size()));

            // Selector de forma de pantalla (DeviceMode).
            ((TextView) findViewById(R.id.tvProfileDevice)).setText(DeviceMode.getLabel(this));
            findViewById(R.id.btnChangeDevice).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(ProfileActivity.this, DeviceSetupActivity.class));
                    UiPolish.fadeTransition(ProfileActivity.this);
                }
            });

            tvActivationStatus = findViewById(R.id.tvActivationStatus);
            tvActivationRemaining = findViewById(R.id.tvActivationRemaining);

            // Estado de la inicialización de anuncios.
            tvStartioStatus = findViewById(R.id.tvStartioStatus);
            dotStartioStatus = findViewById(R.id.dotStartioStatus);

            tvPairCode = findViewById(R.id.tvPairCode);

            // Modo acceso libre: se ocultan las secciones de código, vinculación y diagnóstico.
            tvPremiumStatus = findViewById(R.id.tvPremiumStatus);
            etPremiumCode = findViewById(R.id.etPremiumCode);
            // Each listed view is hidden. The null check skips any id the inflated layout does not
            // contain. Several of these views still get listeners below, but they are not shown.
            for (int hid : new int[]{R.id.dividerMyCode, R.id.rowMyCode,
                    R.id.btnNewPairCode, R.id.rowStartioStatus, R.id.btnTestAd, R.id.tvTestAdResult,
                    R.id.tvNotifDiag, R.id.tvPremiumTitle, R.id.etPremiumCode, R.id.btnPremiumCode,
                    R.id.tvPremiumStatus}) {
                View hv = findViewById(hid);
                if (hv != null) hv.setVisibility(View.GONE);
            }

            btnRenew = findViewById(R.id.btnRenew);
            btnNewPairCode = findViewById(R.id.btnNewPairCode);
            btnRetryStartio = findViewById(R.id.btnRetryStartio);
            // The retry button is optional; a null result just leaves it unwired.
            if (btnRetryStartio != null) {
                btnRetryStartio.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The status row is refreshed right away so that the retry shows before
                        // the next one-second tick.
                        AdsManager.retryStartioInit(getApplicationContext());
                        updateStartioStatus();
                        Toast.makeText(ProfileActivity.this,
                                getString(R.string.profile_startio_retrying), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // "Probar anuncio": utilidad de diagnóstico — lanza el rewarded real y reporta el resultado.
            btnTestAd = findViewById(R.id.btnTestAd);
            tvTestAdResult = findViewById(R.id.tvTestAdResult);
            if (btnTestAd != null) {
                btnTestAd.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { testAd(); }
                });
            }

            // btnRenew and btnNewPairCode are dereferenced without a null check. If either is
            // absent from the layout, the exception goes to the outer catch and the error screen
            // appears.
            btnRenew.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { renewWithAds(); }
            });
            btnNewPairCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { generateNewPairCode(); }
            });
            findViewById(R.id.btnCopyCode).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        String code = tvPairCode == null ? null : tvPairCode.getText().toString();
                        // The pattern requires exactly six digits, so the placeholders "------"
                        // and "…" are both refused.
                        if (code == null || !code.matches("\\d{6}")) {
                            // Solo se copia si ya hay un código real de 6 dígitos.
                            Toast.makeText(ProfileActivity.this,
                                    getString(R.string.profile_pair_tv_no_code), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText("LanroLix+", code));
                        }
                        Toast.makeText(ProfileActivity.this,
                                getString(R.string.profile_code_copied), Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) { }
                }
            });

            findViewById(R.id.btnPremiumCode).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { validatePremiumCode(); }
            });

            // Notificaciones: estado + activar/desactivar (tap) + ciclo de modos de eventos (tap).
            final TextView tvNotifState = findViewById(R.id.tvNotifState);
            final TextView tvNotifEventsState = findViewById(R.id.tvNotifEventsState);
            // Shared by both notification rows. It reads the current state from Notifications on
            // every run, so the labels always reflect what was stored, not what was tapped.
            final Runnable refreshNotifRows = new Runnable() {
                @Override public void run() {
                    try {
                        if (tvNotifState != null) {
                            tvNotifState.setText(Notifications.isEnabled(ProfileActivity.this)
                                    ? R.string.profile_notif_on : R.string.profile_notif_off);
                        }
                        if (tvNotifEventsState != null) {
                            tvNotifEventsState.setText(Notifications.eventModeLabel(ProfileActivity.this)
                                    + " · " + getString(R.string.profile_notif_events_sub));
                        }
                    } catch (Throwable ignored) { }
                }
            };
            refreshNotifRows.run();
            View rowNotifToggle = findViewById(R.id.rowNotifToggle);
            if (rowNotifToggle != null) {
                rowNotifToggle.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The state is read before flipping. The permission request happens only
                        // when notifications go from off to on.
                        boolean wasOn = Notifications.isEnabled(ProfileActivity.this);
                        Notifications.setEnabled(ProfileActivity.this, !wasOn);
                        if (!wasOn) Notifications.requestPermission(ProfileActivity.this);
                        refreshNotifRows.run();
                    }
                });
            }
            View rowNotifEvents = findViewById(R.id.rowNotifEvents);
            if (rowNotifEvents != null) {
                rowNotifEvents.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The event mode is advanced and the permission is requested on every tap,
                        // whatever mode results.
                        Notifications.cycleEventMode(ProfileActivity.this);
                        Notifications.requestPermission(ProfileActivity.this);
                        refreshNotifRows.run();
                    }
                });
            }

            // Canal de publicaciones fijo de la app.
            findViewById(R.id.rowTelegram).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openTelegram(); }
            });
            findViewById(R.id.rowInvite).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { inviteFriends(); }
            });
            // Fila «Vincular TVs»: abre la ventana con el código de emparejamiento.
            findViewById(R.id.rowPairTv).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showPairTvDialog(); }
            });
            // Fila «Tutorial»: reabre el diálogo de bienvenida.
            findViewById(R.id.rowTutorial).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showTutorial(); }
            });
            findViewById(R.id.rowCheckUpdate).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { checkUpdate(); }
            });

            // First fill of the card and the usage texts. onResume, which runs right after,
            // repeats refreshActivationUi and starts the tick.
            refreshActivationUi();
            updateUsageTexts();
        } catch (Throwable t) {
            Log.e(TAG, "Fallo al preparar la pantalla de Perfil", t);
            showLoadError(t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground is reported before the tick starts reading session time.
        UsageTracker.onForeground(this);
        ticking = true;
        mainHandler.post(usageTick);
        try {
            ((TextView) findViewById(R.id.tvProfileDevice)).setText(DeviceMode.getLabel(this));
        } catch (Throwable ignored) { }
        refreshActivationUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared and pending ticks are removed before the background is reported, so
        // no tick reads usage after it.
        ticking = false;
        mainHandler.removeCallbacks(usageTick);
        UsageTracker.onBackground(this);
    }

    // ===== Pantalla de error de carga (evita el crash: muestra QUÉ falló) ===================

    /** Mensaje del error con su cadena de causas (hasta 8 niveles). */
    private static String fullChainMessage(Throwable t) {
        // A null throwable gives "?".
        if (t == null) return "?";
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        // The loop stops after 8 levels, which also bounds a cause chain that loops back on
        // itself. Example: an IllegalStateException("x") wrapping a NullPointerException with no
        // message gives "IllegalStateException: x\nCaused by: NullPointerException".
        while (t != null && depth < 8) {
            if (depth > 0) sb.append("\nCaused by: ");
            sb.append(t.getClass().getSimpleName());
            if (t.getMessage() != null) sb.append(": ").append(t.getMessage());
            t = t.getCause();
            depth++;
        }
        return sb.toString();
    }

    /**
     * Builds the fallback UI entirely in code, without the profile layout, so it still works when
     * activity_profile itself failed to inflate. Only the two button drawables come from
     * resources.
     */
    private void showLoadError(Throwable t) {
        try {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setBackgroundColor(0xFF0A0A0A);
            // Converts 20 dp to pixels. At density 2.0, pad is 40 px and the top padding is 80 px.
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad * 2, pad, pad);

            TextView title = new TextView(this);
            title.setText("LANROLIX  ·  PERFIL");
            title.setTextColor(0xFFD4AF37);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            box.addView(title);

            TextView msg = new TextView(this);
            msg.setText("No se pudo cargar el Perfil.");
            msg.setTextColor(0xFFFFFFFF);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            msg.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = pad;
            msg.setLayoutParams(mlp);
            box.addView(msg);

            TextView detail = new TextView(this);
            // The message and cause chain from fullChainMessage are shown on screen, so the
            // failure can be read without logcat.
            detail.setText(fullChainMessage(t));
            detail.setTextColor(0xFF9A9A9A);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            detail.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.topMargin = pad / 2;
            detail.setLayoutParams(dlp);
            box.addView(detail);

            Button retry = new Button(this);
            retry.setText("Reintentar");
            retry.setTextColor(0xFF000000);
            retry.setBackgroundResource(R.drawable.btn_gold);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = pad;
            retry.setLayoutParams(rlp);
            retry.setOnClickListener(new View.OnClickListener() {
                // recreate runs onCreate again from the start, which retries the layout inflation.
                @Override public void onClick(View v) { recreate(); }
            });
            box.addView(retry);

            Button back = new Button(this);
            back.setText("Volver");
            back.setTextColor(0xFFD4AF37);
            back.setBackgroundResource(R.drawable.btn_secondary);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.topMargin = pad / 2;
            back.setLayoutParams(blp);
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
            box.addView(back);

            // Replaces whatever partial content was set before the failure.
            setContentView(box);
        } catch (Throwable ignored) {
            // Último recurso: simplemente no mostramos nada y cerramos sin crash.
            finish();
        }
    }

    // ===== Uso ==============================================================================

    private void updateUsageTexts() {
        // onResume starts the tick even after the error screen, when these fields were never
        // bound. The catch absorbs that null so the tick keeps running.
        try {
            tvUsageTotal.setText(formatDuration(UsageTracker.getTotalMs(this)));
            tvUsageSession.setText(formatDuration(UsageTracker.getSessionMs(this)));
        } catch (Throwable ignored) { }
    }

    // ===== Estado de activación =============================================================

    private void refreshActivationUi() {
        try {
            // Acceso libre: tarjeta fija verde, sin botón de renovar.
            int hPad = (int) (10 * getResources().getDisplayMetrics().density);
            int vPad = (int) (4 * getResources().getDisplayMetrics().density);
            if (tvActivationStatus != null) tvActivationStatus.setPadding(hPad, vPad, hPad, vPad);
            tvActivationStatus.setText("● " + getString(R.string.profile_free_access));
            tvActivationStatus.setBackgroundResource(R.drawable.pill_active);
            tvActivationStatus.setTextColor(getResources().getColor(R.color.green_pill_text));
            tvActivationRemaining.setText(getString(R.string.profile_free_access_sub));
            // The renew button is always hidden in this mode.
            btnRenew.setVisibility(View.GONE);
            updateActivationCountdown();
            updateStartioStatus();

            // A pair code from Activation is shown when there is one. An active phone without one
            // asks Activation for a code, shown when it arrives; meanwhile "…" marks the request,
            // so the refresh in onResume asks no second time. Otherwise the "------" placeholder
            // is shown. The copy button and the pair dialog treat both placeholders as no code.
            String pairCode = Activation.getPairCode(this);
            if (pairCode != null) {
                tvPairCode.setText(pairCode);
            } else if (Activation.isPhoneActive(this)) {
                if (!"…".contentEquals(tvPairCode.getText())) {
                    tvPairCode.setText("…");
                    Activation.ensurePairCode(this, new PairCodeTextUpdater(this));
                }
            } else {
                tvPairCode.setText("------");
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Refresca solo la fila de estado de red (no toca la tarjeta ni botones). Se llama cada segundo
     * desde usageTick mientras la pantalla esté visible.
     */
    private void updateStartioStatus() {
        try {
            // Absent when the error screen is showing, and the tick still calls this method.
            if (tvStartioStatus == null) return;
            String status = AdsManager.getStartioStatusText();
            tvStartioStatus.setText(status);
            // The dot colour comes from the same status text that is displayed.
            setNetDot(dotStartioStatus, status);
        } catch (Throwable ignored) { }
    }

    /** Punto de estado: listo / fallo / oro (cargando o idle). */
    private void setNetDot(View dot, String status) {
        if (dot == null) return;
        try {
            // Matches by substring, and "listo" is tested first, so a text containing both words
            // gets the ok dot. A text such as "fallo al iniciar" gets the fail dot, and null or
            // any other text gets the gold dot.
            if (status != null && status.contains("listo")) {
                dot.setBackgroundResource(R.drawable.dot_net_ok);
            } else if (status != null && status.contains("fall")) {
                dot.setBackgroundResource(R.drawable.dot_net_fail);
            } else {
                dot.setBackgroundResource(R.drawable.dot_gold);
            }
        } catch (Throwable ignored) { }
    }

    private void updateActivationCountdown() {
        // Acceso libre: ninguna cuenta regresiva en la pantalla.
        return;
    }

    // ===== Renovar con anuncios =============================================================

    /** Ve 2 anuncios para renovar el acceso 12h. */
    private void renewWithAds() {
        // Taps during a running chain are ignored.
        if (renewBusy) return;
        // El que ya es Premium no renueva.
        if (Activation.isPremium(this)) {
            Toast.makeText(this, getString(R.string.profile_premium_active), Toast.LENGTH_SHORT).show();
            return;
        }
        // The chain is marked busy, the counter is reset, the button shows step 1, and the first
        // ad is requested.
        renewBusy = true;
        renewAdsCompleted = 0;
        btnRenew.setEnabled(false);
        btnRenew.setText(getString(R.string.profile_renew_loading, 1));
        watchRenewAd();
    }

    /**
     * Requests one rewarded ad and continues from its callback. Trace: ad 1 is rewarded, the count
     * becomes 1, the label shows step 2 and this method runs again; ad 2 is rewarded, the count
     * becomes 2, activate12h is called and the button is restored.
     */
    private void watchRenewAd() {
        AdsManager.showRewarded(this, new AdsManager.RewardCallback() {
            @Override public void onRewarded() {
                renewAdsCompleted++;
                // Names the network that served the ad, when AdsManager reports one.
                String net = AdsManager.getLastServedNetwork();
                if (net != null) {
                    Toast.makeText(ProfileActivity.this, "Anuncio de " + net + " completado", Toast.LENGTH_SHORT).show();
                }
                // Two completed ads are required. Below that, another ad is requested.
                if (renewAdsCompleted >= 2) {
                    Activation.activate12h(ProfileActivity.this);
                    renewBusy = false;
                    btnRenew.setEnabled(true);
                    btnRenew.setText(getString(R.string.profile_renew));
                    Toast.makeText(ProfileActivity.this, getString(R.string.profile_renewed), Toast.LENGTH_SHORT).show();
                    refreshActivationUi();
                } else {
                    btnRenew.setText(getString(R.string.profile_renew_loading, 2));
                    watchRenewAd();
                }
            }

            // Dismissing either ad abandons the chain. No partial credit is kept: the next tap
            // resets the counter to 0.
            @Override public void onDismissedWithoutReward() {
                renewBusy = false;
                btnRenew.setEnabled(true);
                btnRenew.setText(getString(R.string.profile_renew));
                Toast.makeText(ProfileActivity.this, getString(R.string.profile_ad_not_completed), Toast.LENGTH_SHORT).show();
            }

            // A failure at either step ends the chain the same way and shows the reason from
            // AdsManager.
            @Override public void onFailed(String reason) {
                renewBusy = false;
                btnRenew.setEnabled(true);
                btnRenew.setText(getString(R.string.profile_renew));
                Toast.makeText(ProfileActivity.this, getString(R.string.profile_ad_failed, reason), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Diagnóstico de monetización: lanza el rewarded real y muestra qué red lo sirvió. */
    private void testAd() {
        // Each of the three callbacks below clears the flag and enables the button again, so one
        // tap gives exactly one ad attempt.
        if (testAdBusy) return;
        testAdBusy = true;
        if (btnTestAd != null) btnTestAd.setEnabled(false);
        if (tvTestAdResult != null) tvTestAdResult.setText(getString(R.string.profile_test_ad_loading));
        AdsManager.showRewarded(this, new AdsManager.RewardCallback() {
            @Override public void onRewarded() {
                testAdBusy = false;
                if (btnTestAd != null) btnTestAd.setEnabled(true);
                if (tvTestAdResult != null) {
                    // Reports which network served the ad that was just completed.
                    tvTestAdResult.setText(getString(R.string.profile_test_ad_ok, AdsManager.getLastServedNetwork()));
                }
            }
            @Override public void onDismissedWithoutReward() {
                testAdBusy = false;
                if (btnTestAd != null) btnTestAd.setEnabled(true);
                if (tvTestAdResult != null) tvTestAdResult.setText(getString(R.string.profile_test_ad_dismissed));
            }
            @Override public void onFailed(String reason) {
                testAdBusy = false;
                if (btnTestAd != null) btnTestAd.setEnabled(true);
                if (tvTestAdResult != null) tvTestAdResult.setText(getString(R.string.profile_test_ad_failed, reason));
            }
        });
    }

    // ===== Código nuevo =====================================================================

    private void generateNewPairCode() {
        // While the request is pending, the button is disabled and the field shows "…", a
        // placeholder that the pair dialog refuses.
        btnNewPairCode.setEnabled(false);
        tvPairCode.setText("…");
        Activation.generatePairCode(this, new Activation.PairCodeCallback() {
            @Override public void onResult(String code) {
                btnNewPairCode.setEnabled(true);
                // A null code means generation failed, and the field returns to "------".
                if (code != null) {
                    tvPairCode.setText(code);
                    Toast.makeText(ProfileActivity.this, getString(R.string.profile_new_code_ok), Toast.LENGTH_SHORT).show();
                } else {
                    tvPairCode.setText("------");
                    Toast.makeText(ProfileActivity.this, getString(R.string.profile_new_code_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ===== Código premium ===================================================================

    private void validatePremiumCode() {
        // The input is trimmed, so a code made only of spaces counts as empty and is never sent.
        String code = etPremiumCode.getText().toString().trim();
        if (code.isEmpty()) {
            tvPremiumStatus.setText(getString(R.string.profile_premium_empty));
            return;
        }
        tvPremiumStatus.setText(getString(R.string.profile_premium_checking));
        Activation.validatePremiumCode(this, code, new Activation.CodeCallback() {
            @Override public void onResult(int status) {
                // 0 = válido, 2 = ya usado, 4 = sin red; el resto, inválido.
                if (status == 0) {
                    tvPremiumStatus.setText(getString(R.string.profile_premium_ok));
                    Toast.makeText(ProfileActivity.this, getString(R.string.profile_premium_ok), Toast.LENGTH_SHORT).show();
                    // After a valid code, the card is redrawn from Activation's current state.
                    refreshActivationUi();
                } else if (status == 2) {
                    tvPremiumStatus.setText(getString(R.string.profile_premium_used));
                } else if (status == 4) {
                    tvPremiumStatus.setText(getString(R.string.profile_premium_no_net));
                } else {
                    tvPremiumStatus.setText(getString(R.string.profile_premium_invalid));
                }
            }
        });
    }

    // ===== Telegram / invitar / actualización =============================================

    /** Canal fijo de publicaciones de la app. */
    private void openTelegram() {
        try {
            // Opens the channel link with whatever app handles the URL. If none can, the catch
            // shows the link in a long toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL)));
        } catch (Throwable t) {
            Toast.makeText(this, TELEGRAM_URL, Toast.LENGTH_LONG).show();
        }
    }

    private void inviteFriends() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_invite_text));
            // Wraps the plain-text share in a chooser. Any failure also falls back to showing the
            // channel link.
            startActivity(Intent.createChooser(share, getString(R.string.profile_invite_title)));
        } catch (Throwable t) {
            Toast.makeText(this, TELEGRAM_URL, Toast.LENGTH_LONG).show();
        }
    }

    /** Muestra el código de 6 dígitos para emparejar la TV. */
    private void showPairTvDialog() {
        try {
            String code = tvPairCode == null ? null : tvPairCode.getText().toString().trim();
            // Refuses empty text and both placeholders. Unlike the copy button, it does not check
            // for exactly six digits.
            if (code == null || code.isEmpty() || code.equals("------") || code.equals("…")) {
                Toast.makeText(this, getString(R.string.profile_pair_tv_no_code), Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_pair_tv_label)
                    .setMessage(getString(R.string.profile_pair_tv_dialog, code))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Throwable ignored) { }
    }

    /** Reabre el diálogo de bienvenida (dialog_welcome). */
    private void showTutorial() {
        try {
            // Inflated without a parent and used as the dialog's whole content.
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            Button close = (Button) dialogView.findViewById(R.id.btnWelcomeEnter);
            // The close button is optional. Because the dialog is cancelable, back or an outside
            // tap also dismisses it.
            if (close != null) close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            dialog.show();
        } catch (Throwable ignored) { }
    }

    /** Fila «Buscar actualización». */
    private void checkUpdate() {
        // La comprobación vive en UpdateCheck.
        UpdateCheck.check(this, mainHandler);
    }

    // ===== Formateo =========================================================================

    private String formatDuration(long ms) {
        // Zero or negative time gives the "none" text. Anything from 1 to 59,999 ms gives "menos
        // de 1 min".
        if (ms <= 0) return getString(R.string.usage_none);
        long totalMinutes = ms / 60000L;
        if (totalMinutes < 1) return "menos de 1 min";
        if (totalMinutes < 60) return getString(R.string.usage_minutes, (int) totalMinutes);
        // Example: 3,725,000 ms is 62 minutes, which gives 1 h 2 min. 90,000,000 ms is 1,500
        // minutes, or 25 hours, which gives 1 day 1 h.
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        if (hours < 24) return getString(R.string.usage_hours_mins, (int) hours, (int) minutes);
        long days = hours / 24;
        long hoursLeft = hours % 24;
        return getString(R.string.usage_days_hours, (int) days, (int) hoursLeft);
    }
}
