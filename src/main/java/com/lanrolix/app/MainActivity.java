/*
 * Runs the phone home screen. It first makes routing checks for device mode and activation, then
 * inflates the layout, or builds a coded fallback screen if inflation or wiring throws, and hosts
 * the shared video view in a 16:9 box above a channel list. Channels come first from a local cache
 * and then from an async fetch. Each load rebuilds the rows in remoteRows, each row tagged with
 * its RemoteChannel, re-applies the category, favorite and search filters, rebuilds the category
 * chips and may start playback. The rows' visibility and order then drive the playback queue, the
 * numbering and the title index. Playback goes through the static SharedPlayer, whose session is
 * reattached in onResume, paused in onPause unless fullscreen was just launched, and released in
 * onDestroy only when finishing.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Colors for views built in code. The fallback screen uses black, white and gold, and the
     * favorite heart tint switches between gold and muted.
     */
    private static final int COLOR_GOLD = 0xFFD4AF37;
    private static final int COLOR_BLACK = 0xFF0A0A0A;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF9A9A9A;

    /**
     * Preferences file and flag for the one-time welcome dialog. The flag is written only when the
     * dialog's button is pressed, so closing the app first shows the dialog again on the next
     * launch.
     */
    private static final String PREFS_NAME = "lanrolix_prefs";
    private static final String KEY_WELCOME_SHOWN = "welcome_shown";
    /**
     * Fixed category keys, compared with currentCategoryKey. Any other key is a feed category
     * produced by FirebaseChannels.normalizeCategory and filters rows by that key.
     */
    private static final String KEY_FAVORITES = "favoritos";
    private static final String KEY_ALL = "todos";
    private static final String KEY_POPULAR = "mas popular";

    /**
     * Views from activity_main, filled by wireFullUi. They stay null on the fallback screen, which
     * is why onResume and the helpers check fullUiLoaded or null before touching them.
     */
    private FrameLayout playerContainer;
    private TextureView videoViewHome;
    private LinearLayout loadingHome;
    private LinearLayout errorHome;
    private TextView tvErrorDetailHome;
    private ImageView btnPlayPauseHome;

    /** Versión de la app (leída desde el paquete instalado). */
    static String appVersionName(Context ctx) {
        // A null versionName and any throw while reading the package both yield "?", so the
        // version footer gets a non-null string in every case.
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            return (pi.versionName != null) ? pi.versionName : "?";
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * The loading overlay shows these views. showLoadingLogo sets the letter first and then hands
     * both views to LogoLoader for the channel's logo URL.
     */
    private ImageView ivLoadingLogoHome;
    private TextView tvLoadingLetterHome;

    // Puntos animados del loader (DotsPulse).
    private TextView tvLoadingDotsHome;

    /**
     * The heart over the player is hidden until a channel with both an id and a URL is current;
     * updateFavHomeHeart decides this each time.
     */
    private ImageView btnFavHome;

    /**
     * The tab texts and their underline indicators are recolored by updateTabs from favoriteTab,
     * which selectCategory derives from the chosen key.
     */
    private TextView tvTabChannel;
    private TextView tvTabFavorite;
    private View indicatorChannel;
    private View indicatorFavorite;
    /**
     * Holds emptyView and the channel rows. Rows are inserted just before emptyView, so emptyView
     * stays below the last row however often the rows are rebuilt or reordered.
     */
    private LinearLayout listContainer;
    private TextView emptyView;
    /**
     * The fixed chips are re-added to chipRow by rebuildChips, with the feed's dynamic chips
     * appended after them.
     */
    private LinearLayout chipRow;
    private TextView chipTodos;
    private TextView chipPopular;
    private TextView chipFavorites;
    private TextView chipEventos;

    // Barra inferior del reproductor (botones). Tap en el video la muestra/oculta.
    private View playerBottomBar;
    /**
     * Milliseconds the bottom bar stays up after playback starts or after a tap shows it. The hide
     * is only scheduled while SharedPlayer reports playing.
     */
    private static final long CONTROLS_HIDE_DELAY = 4000;

    /**
     * searchQuery holds the raw text of etSearch. matchesSearch trims and lowercases it on each
     * check, so the field itself is never rewritten.
     */
    private LinearLayout searchBar;
    private EditText etSearch;
    private boolean searchOpen = false;
    private String searchQuery = "";

    /**
     * Main-thread handler for the clock tick and the bar auto-hide. Each runnable is removed
     * before it is posted again, so at most one of each is pending.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideHomeControls = new Runnable() {
        @Override public void run() {
            fadeOutView(playerBottomBar);
        }
    };
    /**
     * Attached to the shared video view in onResume, so a tap on the picture shows or hides the
     * bottom bar.
     */
    private final View.OnClickListener homeSurfaceClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            toggleHomeControls();
        }
    };
    /**
     * Built in wireFullUi and passed to SharedPlayer on play, retry and attach, so playback events
     * from the shared session drive this screen's overlays.
     */
    private com.lanrolix.app.ZukoPlayer.Listener homeListener;

    /**
     * openPlayerIntent sets this just before the player activity starts, and onResume clears it.
     * onPause reads it to leave the shared session playing during the switch to fullscreen.
     */
    private boolean enteringFullscreen = false;
    /**
     * Once set, onResume skips the mode and activation checks, so an activity that is already
     * being redirected does not start a second redirect.
     */
    private boolean routing = false;

    // Queda en true solo si la UI completa se cargó (si no, se muestra el fallback).
    private boolean fullUiLoaded = false;

    // Título y reloj bajo el reproductor del home.
    private TextView tvHomePlayerTitle;
    private TextView tvHomePlayerClock;
    /**
     * Formats 24-hour time such as 21:05. The tick repaints it every 30 s, so the shown minute can
     * lag by up to about that long.
     */
    private final SimpleDateFormat homeClockFmt = new SimpleDateFormat("HH:mm", new Locale("es"));

    private void updateHomePlayerClock() {
        try {
            if (tvHomePlayerClock != null) tvHomePlayerClock.setText(homeClockFmt.format(new Date()));
        } catch (Throwable ignored) {}
    }

    /**
     * Reposts itself after each paint. The chain ends only when stopHomeClock removes it, in
     * onPause or onDestroy.
     */
    private final Runnable homeClockTickRunnable = new Runnable() {
        @Override public void run() {
            updateHomePlayerClock();
            uiHandler.postDelayed(this, 30000);
        }
    };

    /**
     * Removing the runnable first keeps a single chain when onResume runs repeatedly. Painting at
     * once avoids showing a stale time until the first tick 30 s later.
     */
    private void startHomeClock() {
        try {
            uiHandler.removeCallbacks(homeClockTickRunnable);
            updateHomePlayerClock();
            uiHandler.postDelayed(homeClockTickRunnable, 30000);
        } catch (Throwable ignored) {}
    }

    private void stopHomeClock() {
        try {
            uiHandler.removeCallbacks(homeClockTickRunnable);
        } catch (Throwable ignored) {}
    }

    /**
     * Channels in feed order. restorePanelOrder sorts rows by their index in this list to undo the
     * popular ordering. remoteRows holds one view per channel whose row built, in on-screen order.
     */
    private List<RemoteChannel> remoteChannels = new ArrayList<>();
    private List<View> remoteRows = new ArrayList<>();

    /**
     * The channel shown on this screen. playChannel sets it, onResume adopts it from SharedPlayer
     * when empty, and restoreIfIdle clears it when the shared session has no URL.
     */
    private String currentUrl = null;
    private String currentName = null;
    private String currentChannelId = null;

    /**
     * Play counts keyed by channel id, from cache or fetch. An id missing from the map counts as
     * 0. popularOrderApplied records whether the rows currently sit in play-count order, so
     * applyFilters knows to put them back.
     */
    private java.util.Map<String, Long> viewCounts = new java.util.HashMap<>();
    private boolean popularOrderApplied = false;

    // Si el usuario ya eligió algo, no se hace auto-play al arrancar.
    private boolean userInteracted = false;

    // categorías dinámicas.
    private List<TextView> dynamicChips = new ArrayList<>();
    /**
     * dynamicCategoryKeys is index-aligned with dynamicChips, because rebuildChips fills both in
     * the same loop order; updateChipStyles depends on that pairing. categoryDisplayNames maps
     * each key to the first raw label seen for it.
     */
    private List<String> dynamicCategoryKeys = new ArrayList<>();
    private java.util.Map<String, String> categoryDisplayNames = new java.util.HashMap<>();
    private boolean favoriteTab = false;
    /**
     * Falls back to KEY_ALL when selectCategory gets null or when a refresh drops the category
     * that was selected.
     */
    private String currentCategoryKey = KEY_ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cortar la app si detectamos que el APK fue modificado.
        if (SecurityCheck.blockIfTampered(this)) return;
        // Si se abrió por una notificación push, la procesamos.
        Notifications.handlePushIntent(this);
        // En un TV, esta pantalla (la de teléfono) no se usa.
        try {
            // Every redirect here happens before setContentView, so a redirected launch never
            // inflates the layout. finish() ends this activity after the setup or activation
            // screen is started.
            if (!DeviceMode.hasChoice(this)) {
                // Primera vez: que el usuario elija Teléfono o TV.
                startActivity(new android.content.Intent(this, DeviceSetupActivity.class));
                finish();
                return;
            }
            // The TV branch returns without finishing and without a layout. fullUiLoaded stays
            // false, which also keeps onResume away from the player.
            if (DeviceMode.isTv(this)) {
                routing = true;            // evita re-ruteo doble desde onResume
                DeviceMode.goHome(this);
                return;
            }
        } catch (Throwable t) { /* si falla este chequeo, seguimos en teléfono */ }
        // Each ad network starts and preloads its rewarded ad (also for the activation screen).
        AdsManager.init(this);
        // En teléfono, si NO está activado → a la pantalla de activación.
        try {
            // The mode check and the activation check sit in separate try blocks. A throw in the
            // mode check therefore still lets the activation check run, and a throw in either
            // leaves the app on the phone path.
            if (!Activation.isPhoneActive(this)) {
                startActivity(new android.content.Intent(this, ActivationActivity.class));
                finish();
                return;
            }
        } catch (Throwable t) { /* si falla, dejamos entrar */ }
        // Chequeo de actualización al arrancar.
        try { com.lanrolix.app.UpdateCheck.checkForStartup(this, uiHandler); } catch (Throwable ignored) {}
        // Aplica la pantalla de inicio elegida.
        StartScreen.applyAtStartupPhone(this);
        // Layout + cableado completo en un solo bloque: si algo falla, se muestra el fallback.
        try {
            // Inflation and wiring share one try. If either throws, fullUiLoaded stays false and
            // buildFallbackUi replaces whatever was inflated, naming the cause on screen.
            setContentView(R.layout.activity_main);
            wireFullUi();
            // Pide permiso de notificaciones.
            Notifications.maybeRequestPermission(this);
            // Set last, only after wiring and the permission request succeed. onResume,
            // restoreIfIdle and showErrorActions act only when it is true.
            fullUiLoaded = true;
        } catch (Throwable t) {
            buildFallbackUi(t);
        }
    }

    /**
     * Binds views, builds the player listener, sizes the player and loads channels, then attaches
     * click handlers. Order matters: loadCachedChannels can start playback through playChannel,
     * which needs homeListener, playerContainer and the overlays, so all of these are assigned
     * before it runs.
     */
    private void wireFullUi() {
        showWelcomeIfFirstRun();
        playerContainer = findViewById(R.id.playerContainer);
        // El video del reproductor es compartido entre pantallas; se mueve a este contenedor.
        videoViewHome = SharedPlayer.getSharedVideoView(this);
        SharedPlayer.moveVideoViewTo(playerContainer, this);
        loadingHome = findViewById(R.id.loadingHome);
        errorHome = findViewById(R.id.errorHome);
        tvErrorDetailHome = findViewById(R.id.tvErrorDetailHome);
        btnPlayPauseHome = findViewById(R.id.btnPlayPauseHome);
        ivLoadingLogoHome = findViewById(R.id.ivLoadingLogoHome);
        tvLoadingLetterHome = findViewById(R.id.tvLoadingLetterHome);
        tvLoadingDotsHome = findViewById(R.id.tvLoadingDotsHome);
        // Started once here and stopped in onDestroy, so the dot animation runs for this
        // activity's whole life.
        DotsPulse.start(tvLoadingDotsHome);
        btnFavHome = findViewById(R.id.btnFavHome);
        tvTabChannel = findViewById(R.id.tvTabChannel);
        tvTabFavorite = findViewById(R.id.tvTabFavorite);
        indicatorChannel = findViewById(R.id.indicatorChannel);
        indicatorFavorite = findViewById(R.id.indicatorFavorite);
        listContainer = findViewById(R.id.listContainer);
        tvHomePlayerTitle = findViewById(R.id.tvHomePlayerTitle);
        tvHomePlayerClock = findViewById(R.id.tvHomePlayerClock);
        emptyView = findViewById(R.id.emptyView);
        chipRow = findViewById(R.id.chipRow);
        chipTodos = findViewById(R.id.chipTodos);
        chipPopular = findViewById(R.id.chipPopular);
        chipFavorites = findViewById(R.id.chipFavorites);
        chipEventos = findViewById(R.id.chipEventos);
        playerBottomBar = findViewById(R.id.playerBottomBar);
        searchBar = findViewById(R.id.searchBar);
        etSearch = findViewById(R.id.etSearch);

        TextView tvVersionFooter = findViewById(R.id.tvVersionFooter);
        if (tvVersionFooter != null) {
            // Fills the footer's format string with the installed version, or with "?" when it
            // cannot be read.
            tvVersionFooter.setText(getString(R.string.version_footer, appVersionName(this)));
        }

        homeListener = new com.lanrolix.app.ZukoPlayer.Listener() {
            // Hides both overlays and syncs the play icon. The bar is then hidden after
            // CONTROLS_HIDE_DELAY if playback is really running.
            @Override public void onPlaying() {
                loadingHome.setVisibility(View.GONE);
                errorHome.setVisibility(View.GONE);
                updatePlayPauseIcon();
                scheduleHideHomeControls();
            }

            // Only values below 100 show the spinner and bar. A value of 100 leaves them as they
            // are; onPlaying or onError hides the spinner later.
            @Override public void onBuffering(int percent) {
                if (percent < 100) {
                    loadingHome.setVisibility(View.VISIBLE);
                    fadeInView(playerBottomBar);
                }
            }

            // The detail text comes straight from the player message. The bar is faded in with no
            // hide scheduled, so it stays up while the error shows.
            @Override public void onError(String message) {
                loadingHome.setVisibility(View.GONE);
                tvErrorDetailHome.setText(message);
                showErrorActions(true);
                errorHome.setVisibility(View.VISIBLE);
                fadeInView(playerBottomBar);
            }

            @Override public void onStopped() {}
        };

        // Reproductor en 16:9 según el ancho de la pantalla.
        final FrameLayout container = findViewById(R.id.playerContainer);
        // The width comes from the system display metrics rather than this window. For example,
        // 1080 px gives 1080*9/16 = 607 px, because integer division drops the .5.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams containerLp = container.getLayoutParams();
        containerLp.height = screenWidth * 9 / 16;
        container.setLayoutParams(containerLp);

        // Runs before any channels exist, so it mainly shows emptyView with the no-channels text;
        // the rows arrive in the next two calls.
        refreshList();
        // The cache comes first so the list appears at once. The async fetch then rebuilds from
        // fresh data, and its autoPlayStartup does nothing if a channel is already set.
        loadingHome.setVisibility(View.GONE);
        loadCachedChannels();
        fetchRemoteChannels(false);

        // The heart starts hidden. updateFavHomeHeart shows it once playChannel sets an id and a
        // URL.
        if (btnFavHome != null) {
            btnFavHome.setVisibility(View.GONE);
            btnFavHome.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toggleFavoriteCurrent();
                }
            });
        }
        findViewById(R.id.btnShareHome).setVisibility(View.GONE);
        SplashAnim.showOnce(this);

        btnPlayPauseHome.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlayPause();
            }
        });
        // Fullscreen opens only with a non-empty URL. openPlayerIntent sets enteringFullscreen
        // before startActivity, so the onPause that follows leaves the shared session playing.
        findViewById(R.id.btnFullscreenHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (currentUrl != null && !currentUrl.isEmpty()) {
                    startActivity(openPlayerIntent());
                    UiPolish.fadeTransition(MainActivity.this);
                    return;
                }
                Toast.makeText(MainActivity.this, R.string.no_channel_selected, Toast.LENGTH_SHORT).show();
            }
        });
        // Swaps the error for the spinner first. If SharedPlayer.retry throws, startPlaybackSafe
        // replays currentUrl and paints its own error if that fails; it does nothing when no URL
        // is set.
        findViewById(R.id.btnRetryHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                errorHome.setVisibility(View.GONE);
                loadingHome.setVisibility(View.VISIBLE);
                try {
                    SharedPlayer.retry(MainActivity.this, container, homeListener);
                } catch (Throwable t) {
                    startPlaybackSafe();
                }
            }
        });
        findViewById(R.id.btnInfoHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no channel chosen, the dialog is titled with the app name instead.
                String title = currentName == null ? getString(R.string.app_name) : currentName;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(R.string.info_body_generic)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleSearch();
            }
        });
        // Clearing the field fires the text watcher, which resets searchQuery and refilters. No
        // separate filter call is needed here.
        findViewById(R.id.btnClearSearch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                etSearch.setText("");
            }
        });
        // Filtering runs on every change, not only on submit, and each run also replays
        // animateList.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s == null ? "" : s.toString();
                applyFilters();
            }

            @Override public void afterTextChanged(Editable s) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes the editor action, so only the keyboard closes; the watcher
            // has already applied the filter.
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                return true;
            }
        });
        // Both tabs behave like the All and Favorites chips. Tab colors follow from favoriteTab,
        // which selectCategory sets.
        findViewById(R.id.tabChannel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectCategory(KEY_ALL);
            }
        });
        findViewById(R.id.tabFavorite).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectCategory(KEY_FAVORITES);
            }
        });
        chipTodos.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pulseChip(chipTodos);
                selectCategory(KEY_ALL);
            }
        });
        chipPopular.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pulseChip(chipPopular);
                selectCategory(KEY_POPULAR);
            }
        });
        if (chipFavorites != null) {
            chipFavorites.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pulseChip(chipFavorites);
                    selectCategory(KEY_FAVORITES);
                }
            });
        }
        // This chip opens the events screen instead of filtering, so it never becomes
        // currentCategoryKey.
        chipEventos.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                userInteracted = true;
                pulseChip(chipEventos);
                startActivity(new Intent(MainActivity.this, EventsActivity.class));
                UiPolish.fadeTransition(MainActivity.this);
            }
        });
        rebuildChips(new ArrayList<String>());
        // manualClick is true here, so the fetch result ends with a toast. The startup fetch stays
        // silent.
        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(MainActivity.this, R.string.updating_channels, Toast.LENGTH_SHORT).show();
                fetchRemoteChannels(true);
            }
        });
        findViewById(R.id.btnEvents).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                userInteracted = true;
                startActivity(new Intent(MainActivity.this, EventsActivity.class));
                UiPolish.fadeTransition(MainActivity.this);
            }
        });
        // Home only scrolls the content back to the top; this screen is already the home screen.
        findViewById(R.id.navHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                findViewById(R.id.scrollContent).scrollTo(0, 0);
            }
        });
        findViewById(R.id.navTv).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                userInteracted = true;
                startActivity(new Intent(MainActivity.this, EventsActivity.class));
                UiPolish.fadeTransition(MainActivity.this);
            }
        });
        findViewById(R.id.navPelis).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                userInteracted = true;
                startActivity(new Intent(MainActivity.this, VodActivity.class));
                UiPolish.fadeTransition(MainActivity.this);
            }
        });
        // A failure to open the profile is logged and shown as a toast instead of crashing.
        findViewById(R.id.navProfile).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                    UiPolish.fadeTransition(MainActivity.this);
                } catch (Throwable t) {
                    Log.e("LanroLixMain", "No se pudo abrir el Perfil", t);
                    Toast.makeText(MainActivity.this, "No se pudo abrir el Perfil", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a screen in code from literal strings, with no layout or string resources, so it can
     * still appear when inflation failed. fullUiLoaded=false keeps onResume from rerouting or
     * touching the player.
     */
    private void buildFallbackUi(Throwable cause) {
        try {
            fullUiLoaded = false;
            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.setBackgroundColor(COLOR_BLACK);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = dp(20);
            root.setPadding(pad, dp(36), pad, pad);
            TextView title = new TextView(this);
            title.setText("LANROLIX");
            title.setTextColor(COLOR_GOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            root.addView(title);
            TextView msg = new TextView(this);
            // The cause's simple class name is always shown, and its message only when non-null. A
            // NullPointerException without a message, for example, ends with just its class name.
            msg.setText("La interfaz completa no pudo cargar en este teléfono.\n\n"
                    + "Los canales se cargan desde Firebase: vuelve a abrir la app para intentarlo de nuevo.\n\n"
                    + "Motivo: " + cause.getClass().getSimpleName()
                    + (cause.getMessage() != null ? ": " + cause.getMessage() : ""));
            msg.setTextColor(COLOR_WHITE);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            msg.setGravity(Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams mlp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = dp(16);
            msg.setLayoutParams(mlp);
            root.addView(msg);
            setContentView(root);
        } catch (Throwable inner) {
            try {
                // Último recurso: un solo TextView con el motivo del fallo del fallback.
                TextView tv = new TextView(this);
                tv.setText("LANROLIX\n\nNo se pudo cargar la app: " + inner.getClass().getSimpleName());
                tv.setTextColor(COLOR_WHITE);
                tv.setBackgroundColor(COLOR_BLACK);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                setContentView(tv);
            } catch (Throwable ignored2) { /* se deja la pantalla como esté, sin crashear */ }
        }
    }

    /**
     * Converts dp to px with the system density and rounds to the nearest pixel. For example, 12
     * dp at density 2.75 is 12*2.75+0.5 = 33.5, truncated to 33.
     */
    private int dp(int dpValue) {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Medir tiempo en la app.
        UsageTracker.onForeground(this);
        // Al volver, re-rutear si cambió el modo o la activación.
        try {
            // Rechecks routing only when the full UI loaded and no redirect is under way. A throw
            // skips the routing checks and the screen continues to the player steps.
            if (!routing && fullUiLoaded) {
                if (!DeviceMode.hasChoice(this)) {
                    routing = true;
                    startActivity(new android.content.Intent(this, DeviceSetupActivity.class));
                    finish();
                    return;
                }
                if (DeviceMode.isTv(this)) {
                    routing = true;
                    DeviceMode.goHome(this);
                    return;
                }
                // Si la activación se revocó mientras estabas acá, afuera.
                if (!Activation.isPhoneActive(this)) {
                    routing = true;
                    startActivity(new android.content.Intent(this, ActivationActivity.class));
                    finish();
                    return;
                }
            }
        } catch (Throwable ignored) {}
        // Cleared on every return, so a later onPause that is not a fullscreen switch pauses the
        // session normally.
        enteringFullscreen = false;
        try {
            // Requires both the shared view and the listener, which exist only after wireFullUi.
            // The channel is adopted from SharedPlayer whenever it differs from this screen's, so
            // a channel started elsewhere shows its title, heart and row here.
            if (fullUiLoaded && videoViewHome != null && homeListener != null) {
                // Tomar el canal del reproductor compartido si difiere del de esta pantalla.
                if (SharedPlayer.getUrl() != null && !SharedPlayer.getUrl().equals(currentUrl)) {
                    currentUrl = SharedPlayer.getUrl();
                    currentName = SharedPlayer.getName();
                    currentChannelId = SharedPlayer.getChannelId();
                    updateHomePlayerTitle();
                    updateFavHomeHeart();
                    markPlayingPhoneRow(null);
                }

                // Si se está mostrando un error, no se reengancha el reproductor.
                boolean showingError = (errorHome != null
                        && errorHome.getVisibility() == View.VISIBLE);
                // While the error overlay shows, the player is neither reattached nor resumed; the
                // error stays until Retry is tapped.
                if (!showingError) {
                    SharedPlayer.attachTo(playerContainer, MainActivity.this, homeListener);
                    videoViewHome.setOnClickListener(homeSurfaceClick);
                    // Pairs with pauseSystem in onPause. It resumes only what the system pause
                    // stopped, so a session the user paused stays paused.
                    SharedPlayer.resumeIfAutoPaused();
                    updatePlayPauseIcon();
                }
                // Runs whether or not an error shows. It returns at once while the shared session
                // still has a URL.
                restoreIfIdle();
            }
        } catch (Throwable ignored) {}
        // Also runs on the fallback screen. There the clock view is null, so each tick changes
        // nothing.
        startHomeClock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Parar la medición al salir al fondo.
        UsageTracker.onBackground(this);
        stopHomeClock();

        // Al pasar a pantalla completa no se toca la sesión compartida; en otro caso se
        // pausa por el sistema para poder reanudarla al volver.
        try {
            // Any exit other than the fullscreen switch pauses the session as a system pause,
            // which onResume can later undo.
            if (!enteringFullscreen) {
                SharedPlayer.pauseSystem();
                updatePlayPauseIcon();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped before the try, so the dot animation ends even if the player cleanup below
        // throws.
        DotsPulse.stop(tvLoadingDotsHome); // no dejar el pulso corriendo
        try {
            stopHomeClock();

            // Liberamos el player y cancelamos resoluciones pendientes SOLO al cerrar la app. Si
            // se cambia de activity (p.ej. a fullscreen) o se recrea, el player vive.
            if (isFinishing()) { SharedPlayer.cancelChannelResolve(); SharedPlayer.release(); }
        } catch (Throwable ignored) {}
    }


    private void showErrorActions(boolean show) {
        try {
            // El botón de probar otro reproductor ya no se ofrece: siempre queda oculto.
            if (fullUiLoaded) {
                findViewById(R.id.btnTryExoHome).setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    private void startPlaybackSafe() {
        // A null or empty URL makes this a no-op. A throw from startPlayback is turned into the
        // on-screen error with its message, or its class name when it has none.
        if (currentUrl == null || currentUrl.isEmpty()) return;
        try {
            startPlayback(currentUrl);
        } catch (Throwable t) {
            loadingHome.setVisibility(android.view.View.GONE);
            tvErrorDetailHome.setText("No se pudo iniciar el reproductor en este teléfono: "
                    + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName())
                    + ". Toca Reintentar o vuelve a abrir la app.");
            errorHome.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Reads currentName and currentChannelId, so callers set the current fields before calling
     * this.
     */
    private void startPlayback(String url) {
        SharedPlayer.play(MainActivity.this, url, currentName, currentChannelId,
                    playerContainer, homeListener);
    }

    // Canales remotos.

    private void playChannel(RemoteChannel c) {
        // Order matters: the current fields are set first so the queue, the title and the heart
        // see the new channel, and playback starts last, after the overlays are in place.
        if (c == null || c.url.isEmpty()) return;
        // Cualquier tap en un canal cuenta como interacción del usuario.
        userInteracted = true;
        currentUrl = c.url;
        currentName = c.name;
        currentChannelId = c.id;
        // La cola de canales sigue el orden visible.
        SharedPlayer.setChannelQueue(visibleRemoteChannels());
        updateHomePlayerTitle();
        errorHome.setVisibility(View.GONE);
        loadingHome.setVisibility(View.VISIBLE);
        // Logo del canal (o su letra) mientras carga.
        showLoadingLogo(c.logo, c.letter());
        updateFavHomeHeart();
        markPlayingPhoneRow(c);
        startPlaybackSafe();
    }

    /** Pinta el logo del canal actual mientras carga. */
    private void showLoadingLogo(String url, String letter) {
        try {
            // An empty or null letter shows the default letter. LogoLoader then gets both views,
            // so it can choose between the image and the letter.
            if (tvLoadingLetterHome != null)
                tvLoadingLetterHome.setText((letter != null && !letter.isEmpty()) ? letter : "Z");
            if (ivLoadingLogoHome != null)
                LogoLoader.loadInto(ivLoadingLogoHome, tvLoadingLetterHome, url);
        } catch (Throwable ignored) {}
    }

    /** Pinta el corazón dorado (favorito) o gris (no favorito). */
    private void updateFavHeartTint(ImageView heart, boolean isFav) {
        if (heart == null) return;
        // Heart images are tinted rather than swapped: gold for favorite, muted gray otherwise.
        int tint = isFav ? COLOR_GOLD : COLOR_MUTED;
        try {
            heart.setColorFilter(tint);
        } catch (Throwable ignored) {}
    }

    /** Corazón del home: solo se muestra si hay un canal elegido. */
    private void updateFavHomeHeart() {
        try {
            if (btnFavHome == null) return;
            // Both the id and the URL must be non-empty. An id is needed to store the favorite,
            // and a URL marks that a channel is really chosen.
            if (currentChannelId != null && !currentChannelId.isEmpty()
                    && currentUrl != null && !currentUrl.isEmpty()) {
                btnFavHome.setVisibility(View.VISIBLE);
                updateFavHeartTint(btnFavHome, FavoritesStore.isFavorite(this, currentChannelId));
                return;
            }
            btnFavHome.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /** Toggle del favorito del canal actual desde el home. */
    private void toggleFavoriteCurrent() {
        try {
            if (currentChannelId == null || currentChannelId.isEmpty()) return;
            // Refreshes the home heart and every row heart, since the current channel's row shows
            // the same state. In the Favorites tab the list is then refiltered so an unfavorited
            // channel disappears.
            boolean nowFav = FavoritesStore.toggle(this, currentChannelId);
            updateFavHomeHeart();
            refreshFavHearts();
            Toast.makeText(this, nowFav ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();
            if (favoriteTab) applyFilters();
        } catch (Throwable ignored) {}
    }

    /** Re-pinta los corazones de todas las filas. */
    private void refreshFavHearts() {
        try {
            // Finds hearts by the "favHeart" tag rather than by child index, so rows built without
            // a heart are skipped.
            for (View row : remoteRows) {
                if (!(row instanceof LinearLayout)) continue;
                Object tag = row.getTag();
                if (!(tag instanceof RemoteChannel)) continue;
                LinearLayout ll = (LinearLayout) row;
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof ImageView && "favHeart".equals(child.getTag())) {
                        updateFavHeartTint((ImageView) child,
                                FavoritesStore.isFavorite(this, ((RemoteChannel) tag).id));
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    // Al arrancar reproducimos el último canal visto (o el primero visible), solo si nada
    // está sonando y el usuario todavía no interactuó.
    private void autoPlayStartup() {
        try {
            // Four guards must all pass: no local channel, no shared session URL, no user action
            // and at least one visible row. Running after both the cache load and the fetch
            // therefore starts playback at most once.
            if (currentUrl != null && !currentUrl.isEmpty()) return;
            if (SharedPlayer.getUrl() != null && !SharedPlayer.getUrl().isEmpty()) return;
            if (userInteracted) return;
            List<RemoteChannel> remote = visibleRemoteChannels();
            if (!remote.isEmpty()) {
                RemoteChannel saved = findSavedLastChannel(remote);
                playChannel(saved != null ? saved : remote.get(0));
            }
        } catch (Throwable ignored) {}
    }

    // Cuando el reproductor compartido quedó libre, restauramos el último canal visto
    // (guardado por id o url); si no se encuentra, el primero visible.
    private void restoreIfIdle() {
        // Unlike autoPlayStartup, this ignores userInteracted. After the shared session ends,
        // returning here restarts the last channel even if the user had chosen one. Stale current
        // fields are cleared first so playChannel starts clean.
        try {
            if (!fullUiLoaded) return;
            if (SharedPlayer.getUrl() != null && !SharedPlayer.getUrl().isEmpty()) return; // sigue sonando, no tocar
            if (currentUrl != null) {
                currentUrl = null; currentName = null; currentChannelId = null;
                updateHomePlayerTitle();
            }
            List<RemoteChannel> remote = visibleRemoteChannels();
            if (!remote.isEmpty()) {
                RemoteChannel saved = findSavedLastChannel(remote);
                playChannel(saved != null ? saved : remote.get(0));
            }
        } catch (Throwable ignored) {}
    }

    private RemoteChannel findSavedLastChannel(List<RemoteChannel> channels) {
        try {
            String lastId = SharedPlayer.getLastChannelId(this);
            String lastUrl = SharedPlayer.getLastChannelUrl(this);
            // With neither an id nor a URL saved, there is nothing to match and the caller falls
            // back to the first visible row.
            if ((lastId == null || lastId.isEmpty()) && (lastUrl == null || lastUrl.isEmpty())) return null;
            // 1) Match por id.
            for (RemoteChannel c : channels) {
                if (c == null) continue;
                if (lastId != null && !lastId.isEmpty() && lastId.equals(c.id)) return c;
            }
            // 2) Fallback por url.
            for (RemoteChannel c : channels) {
                if (c == null) continue;
                if (lastUrl != null && !lastUrl.isEmpty() && lastUrl.equals(c.url)) return c;
            }
            return null;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Follows remoteRows order, which is play-count order while "Más popular" is active, so the
     * queue and the title index use that order too.
     */
    private List<RemoteChannel> visibleRemoteChannels() {
        List<RemoteChannel> out = new ArrayList<>();
        for (View row : remoteRows) {
            if (row.getVisibility() == View.VISIBLE && row.getTag() instanceof RemoteChannel) {
                out.add((RemoteChannel) row.getTag());
            }
        }
        return out;
    }

    private void updateHomePlayerTitle() {
        try {
            // Nothing changes when currentName is null, so the old title stays after restoreIfIdle
            // clears the fields.
            if (tvHomePlayerTitle != null && currentName != null) {
                // Índice (1-based) del canal actual en la lista visible.
                int idx = -1;
                // The channel's number is matched by URL among the visible rows. For example, the
                // third visible row gives idx 3, painted as "003  ·  Name" with the digits in
                // gold.
                if (currentUrl != null) {
                    java.util.List<RemoteChannel> vis = visibleRemoteChannels();
                    for (int i = 0; i < vis.size(); i++) {
                        RemoteChannel c = vis.get(i);
                        if (c != null && currentUrl.equals(c.url)) {
                            idx = i + 1;
                            break;
                        }
                    }
                }

                // idx stays -1 when the current URL is not among the visible rows, for example
                // when a search hides it, and then only the name is shown.
                if (idx <= 0) {
                    tvHomePlayerTitle.setText(currentName);
                } else {
                    String num = String.format("%03d", idx);
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(num);
                    sb.setSpan(
                            new ForegroundColorSpan(COLOR_GOLD),
                            0, num.length(),
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append("  ·  ").append(currentName);
                    tvHomePlayerTitle.setText(sb);
                }
            }
            // Refrescar el reloj debajo del título en el mismo gesto.
            updateHomePlayerClock();
        } catch (Throwable ignored) {}
    }

    private Intent openPlayerIntent() {
        // Sets enteringFullscreen as a side effect, so this should be called only right before the
        // startActivity it feeds. Empty strings stand in for a null name or id in the extras.
        enteringFullscreen = true;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("channel_url", currentUrl);
        intent.putExtra("channel_name", currentName != null ? currentName : "");
        intent.putExtra("channel_id", currentChannelId != null ? currentChannelId : "");
        return intent;
    }

    private void togglePlayPause() {
        try {
            // A throw from the toggle is swallowed, and the icon then shows whatever state
            // SharedPlayer reports.
            SharedPlayer.togglePlayPause();
        } catch (Throwable ignored) {}
        updatePlayPauseIcon();
        // Si volvió a reproducir, la barra se oculta en un rato; si pausó, se queda visible.
        try {
            // Playing schedules the hide. Paused cancels any pending hide and fades the bar in, so
            // the play button stays reachable.
            if (SharedPlayer.isPlaying()) scheduleHideHomeControls();
            else {
                uiHandler.removeCallbacks(hideHomeControls);
                fadeInView(playerBottomBar);
            }
        } catch (Throwable ignored) {}
    }

    private void updatePlayPauseIcon() {
        try {
            // The icon shows the action a tap would take: pause while playing, play otherwise.
            if (SharedPlayer.isPlaying()) btnPlayPauseHome.setImageResource(android.R.drawable.ic_media_pause);
            else btnPlayPauseHome.setImageResource(android.R.drawable.ic_media_play);
        } catch (Throwable ignored) {}
    }

    // Tabs / chips simples.

    private void updateTabs() {
        // Only the Favorites key sets favoriteTab, so every other category, including dynamic
        // ones, highlights the channel tab.
        int gold = getResources().getColor(R.color.gold);
        int muted = getResources().getColor(R.color.muted);
        tvTabChannel.setTextColor(favoriteTab ? muted : gold);
        tvTabFavorite.setTextColor(favoriteTab ? gold : muted);

        if (favoriteTab) {
            indicatorChannel.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            indicatorFavorite.setBackgroundResource(R.drawable.tab_indicator);
        } else {
            indicatorChannel.setBackgroundResource(R.drawable.tab_indicator);
            indicatorFavorite.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void selectCategory(String categoryKey) {
        // Counts as user interaction, which stops a later cache or fetch from starting playback on
        // its own.
        userInteracted = true;
        currentCategoryKey = categoryKey == null ? KEY_ALL : categoryKey;
        favoriteTab = KEY_FAVORITES.equals(currentCategoryKey);
        updateTabs();
        updateChipStyles();
        refreshList();
    }

    private void updateChipStyles() {
        try {
            // The selected chip gets black text on the selected background; the others get white
            // text on the normal background.
            int selectedTextColor = getResources().getColor(R.color.black);
            int normalTextColor = getResources().getColor(R.color.white);

            styleChip(chipTodos, KEY_ALL.equals(currentCategoryKey), selectedTextColor, normalTextColor);
            styleChip(chipPopular, KEY_POPULAR.equals(currentCategoryKey), selectedTextColor, normalTextColor);
            styleChip(chipFavorites, KEY_FAVORITES.equals(currentCategoryKey), selectedTextColor, normalTextColor);

            // Relies on dynamicChips and dynamicCategoryKeys having the same length and order, as
            // rebuildChips fills them.
            for (int i = 0; i < dynamicChips.size(); i++) {
                styleChip(dynamicChips.get(i), dynamicCategoryKeys.get(i).equals(currentCategoryKey), selectedTextColor, normalTextColor);
            }
        } catch (Throwable ignored) {}
    }

    private void styleChip(TextView chip, boolean selected, int selectedTextColor, int normalTextColor) {
        if (chip == null) return;
        chip.setBackgroundResource(selected ? R.drawable.chip_bg_selected : R.drawable.chip_bg);
        chip.setTextColor(selected ? selectedTextColor : normalTextColor);
    }

    // Lista filtrada.

    private void refreshList() {
        applyFilters();
    }

    private boolean matchesSearch(String name, String desc) {
        // The query is trimmed and lowercased before comparing, so "  Deportes " matches a name or
        // description containing "deportes". An empty query matches every channel.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase();
        if (q.isEmpty()) return true;
        if (name != null && name.toLowerCase().contains(q)) return true;
        if (desc != null && desc.toLowerCase().contains(q)) return true;
        return false;
    }

    private boolean inCurrentCategory(RemoteChannel c) {
        if (c == null) return false;
        // The three fixed keys let every channel through. Favorites are filtered in applyFilters,
        // and the popular view only reorders.
        if (KEY_ALL.equals(currentCategoryKey) || KEY_POPULAR.equals(currentCategoryKey) || KEY_FAVORITES.equals(currentCategoryKey)) return true;
        String key = FirebaseChannels.normalizeCategory(c.categoryRaw);
        return key.equals(currentCategoryKey);
    }

    /**
     * Sets the visibility of each row, reorders rows for the popular view or restores feed order,
     * picks the empty text, renumbers the visible rows and replays the list animation.
     */
    private void applyFilters() {
        boolean any = false;

        for (View row : remoteRows) {
            RemoteChannel c = (RemoteChannel) row.getTag();
            boolean visible = false;
            if (c != null) {
                // In the Favorites tab the category is ignored; a row shows if its channel is a
                // favorite and matches the search.
                if (favoriteTab) {
                    visible = FavoritesStore.isFavorite(this, c.id) && matchesSearch(c.name, c.description());
                } else {
                    visible = inCurrentCategory(c) && matchesSearch(c.name, c.description());
                }
            }
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) any = true;
        }

        // "Más popular" reordena por reproducciones; al salir se restaura el orden original.
        if (!favoriteTab && KEY_POPULAR.equals(currentCategoryKey)) applyPopularOrder();
        else if (popularOrderApplied) restorePanelOrder();

        // The empty text is picked in priority order: no channels at all, then a search with no
        // results, then empty favorites, then an empty category. emptyView is shown only when no
        // row is visible.
        if (remoteChannels.isEmpty()) {
            emptyView.setText(getString(R.string.empty_no_channels));
        } else if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            emptyView.setText(getString(R.string.search_no_results, searchQuery.trim()));
        } else if (favoriteTab) {
            emptyView.setText(getString(R.string.empty_favorites));
        } else {
            emptyView.setText(getString(R.string.empty_category));
        }
        emptyView.setVisibility(any ? View.GONE : View.VISIBLE);

        // El número depende de la posición visible en el listado, no de la posición global.
        renumberVisibleRows();
        animateList();
    }

    /** Reproducciones de un canal según los contadores cargados (0 si no hay dato). */
    private long viewCountOf(RemoteChannel c) {
        // A null channel, a null map or an absent id all give 0L, so the sort never meets a null
        // count.
        try { java.util.Map<String, Long> m = viewCounts; return (c == null || m == null || m.get(c.id) == null) ? 0L : m.get(c.id); }
        catch (Throwable t) { return 0L; }
    }
    /**
     * Singular only for exactly 1; for example 0 reads "0 reproducciones".
     */
    private String viewsText(long n) { return n + (n == 1 ? " reproducción" : " reproducciones"); }

    /** En "Más popular" las filas se reordenan por reproducciones (de mayor a menor)
     *  y muestran su contador. */
    @SuppressWarnings("unchecked")
    private void applyPopularOrder() {
        // Collections.sort is stable, so channels with equal counts keep their current relative
        // order. Counts of 5, 12 and 5 for A, B and C sort to B, A, C.
        try {
        if (listContainer == null || remoteRows.isEmpty()) return;
        java.util.List<View> sorted = new java.util.ArrayList<>(remoteRows);
        java.util.Collections.sort(sorted, new java.util.Comparator<View>() {
            @Override public int compare(View a, View b) {
                RemoteChannel ca = (RemoteChannel) a.getTag(), cb = (RemoteChannel) b.getTag();
                long va = viewCountOf(ca), vb = viewCountOf(cb);
                if (va == vb) return 0; return (va > vb) ? -1 : 1;   // mayor a menor
            }
        });
        remoteRows.clear(); remoteRows.addAll(sorted);
        // All rows are removed and then re-added at emptyIdx+i. Each insertion lands just before
        // emptyView, which keeps the sorted order above it.
        for (View v : sorted) listContainer.removeView(v);
        int emptyIdx = listContainer.indexOfChild(emptyView);
        for (int i = 0; i < sorted.size(); i++) {
            View v = sorted.get(i);
            if (emptyIdx < 0) listContainer.addView(v); else listContainer.addView(v, emptyIdx + i);
            RemoteChannel ch = (RemoteChannel) v.getTag();
            String meta = viewsText(viewCountOf(ch));
            // The meta line becomes, for example, "12 reproducciones • Deportes", and just the
            // count when the channel has no category.
            String cat = ch == null ? "" : ch.categoryRaw.trim();
            if (!cat.isEmpty()) meta += " • " + cat;          // mostrar categoría cuando el feed la trae
            // Numbers every row by its sorted position, hidden ones included. renumberVisibleRows
            // later overwrites the visible rows' numbers.
            updateRowMeta(v, i + 1, meta);
        }
        popularOrderApplied = true;
        } catch (Throwable ignored) {}
    }

    /** Vuelve al orden original de la lista de canales. */
    private void restorePanelOrder() {
        try {
        if (listContainer == null || remoteRows.isEmpty()) { popularOrderApplied = false; return; }
        java.util.List<View> sorted = new java.util.ArrayList<>(remoteRows);
        java.util.Collections.sort(sorted, new java.util.Comparator<View>() {
            @Override public int compare(View a, View b) {
                RemoteChannel ca = (RemoteChannel) a.getTag(), cb = (RemoteChannel) b.getTag();
                // Orders by each channel's position in remoteChannels, which rebuilds the feed
                // order the rows had before the popular sort.
                int ia = remoteChannels.indexOf(ca), ib = remoteChannels.indexOf(cb);
                if (ia == ib) return 0; return (ia < ib) ? -1 : 1;
            }
        });
        remoteRows.clear(); remoteRows.addAll(sorted);
        for (View v : sorted) listContainer.removeView(v);
        int emptyIdx = listContainer.indexOfChild(emptyView);
        for (int i = 0; i < sorted.size(); i++) {
            View v = sorted.get(i);
            if (emptyIdx < 0) listContainer.addView(v); else listContainer.addView(v, emptyIdx + i);
            RemoteChannel ch = (RemoteChannel) v.getTag();
            // Puts back the description that createRemoteRow showed, replacing the play-count
            // text.
            updateRowMeta(v, i + 1, ch == null ? "" : ch.description());
        }
        popularOrderApplied = false;
        } catch (Throwable ignored) {}
    }

    /** Actualiza el número (001…) y la línea de meta de una fila ya pintada. La fila
     *  es un LinearLayout con: [0]=tvNumber, [2]=textCol(nombre, meta). */
    private void updateRowMeta(View row, int n, String meta) {
        try {
            // Reads children by index from the structure built in createRemoteRow: 0 is the number
            // and 2 is the text column, whose child 1 is the meta line. Any other shape is
            // silently left untouched.
            if (!(row instanceof LinearLayout)) return;
            LinearLayout ll = (LinearLayout) row;
            View num = ll.getChildAt(0); if (num instanceof TextView) ((TextView) num).setText(String.format("%03d", n));
            View textCol = ll.getChildAt(2);
            if (textCol instanceof LinearLayout) {
                View metaView = ((LinearLayout) textCol).getChildAt(1);
                if (metaView instanceof TextView) ((TextView) metaView).setText(meta);
            }
        } catch (Throwable ignored) {}
    }

    private void renumberVisibleRows() {
        try {
            // Hidden rows use up no numbers. With rows A visible, B hidden and C visible, A shows
            // 001 and C shows 002.
            int n = 1;
            for (View row : remoteRows) {
                if (row == null) continue;
                if (row.getVisibility() != View.VISIBLE) continue;
                if (row instanceof LinearLayout) {
                    // Layout: [0]=tvNumber, [1]=logo, [2]=textCol(nombre,desc), [3]=heart.
                    LinearLayout ll = (LinearLayout) row;
                    View numView = ll.getChildAt(0);
                    if (numView instanceof TextView) {
                        ((TextView) numView).setText(String.format("%03d", n));
                    }
                }
                n++;
            }
        } catch (Throwable ignored) {}
    }

    /** Reconstruye las filas remotas en el contenedor. */
    private void buildRemoteRows() {
        try {
            if (listContainer == null) return;
            // Checked before the old rows are cleared, so only the very first build with rows gets
            // the staggered entrance.
            boolean firstBuild = remoteRows.isEmpty();
            // Quitar filas previas antes de volver a agregarlas.
            for (View v : remoteRows) listContainer.removeView(v);
            remoteRows.clear();
            popularOrderApplied = false;

            // The counter advances only for rows that built, so a failed row leaves no gap in the
            // numbers.
            int i = 1;
            for (final RemoteChannel c : remoteChannels) {
                View row = createRemoteRow(c, i);
                if (row == null) continue;
                i++;
                row.setTag(c);
                // emptyView's index is looked up again for each row. Each new row goes just before
                // it, so rows stack in feed order above emptyView.
                int emptyIdx = listContainer.indexOfChild(emptyView);
                if (emptyIdx < 0) listContainer.addView(row);
                else listContainer.addView(row, emptyIdx);
                remoteRows.add(row);
            }
            // Entrada escalonada de filas solo en el primer armado.
            if (firstBuild) UiPolish.staggerRows(remoteRows, false);
            // With null, the playing row is matched against currentUrl, so the highlight survives
            // a rebuild.
            markPlayingPhoneRow(null);
        } catch (Throwable ignored) {
            // Si algo falla, no romper la pantalla.
        }
    }

    private void markPlayingPhoneRow(RemoteChannel playing) {
        try {
            if (remoteRows == null) return;
            // Rows are matched by URL rather than by id. Any row whose URL equals the playing one
            // is highlighted.
            String playingUrl = playing != null ? playing.url : currentUrl;
            int gold = getResources().getColor(R.color.gold);
            int white = getResources().getColor(R.color.white);

            for (View row : remoteRows) {
                if (!(row instanceof LinearLayout)) continue;
                Object tag = row.getTag();
                boolean playingRow = tag instanceof RemoteChannel
                        && playingUrl != null
                        && !playingUrl.isEmpty()
                        && playingUrl.equals(((RemoteChannel) tag).url);

                LinearLayout ll = (LinearLayout) row;
                ll.setBackgroundResource(playingRow ? R.drawable.row_playing_soft : R.drawable.row_bg);

                if (tag instanceof RemoteChannel && ll.getChildCount() > 2) {
                    View maybeText = ll.getChildAt(2);
                    if (maybeText instanceof LinearLayout) {
                        LinearLayout textCol = (LinearLayout) maybeText;
                        if (textCol.getChildCount() > 0 && textCol.getChildAt(0) instanceof TextView) {
                            TextView tvName = (TextView) textCol.getChildAt(0);
                            if (playingRow) {
                                // The playing row gets a "▶ " prefix and gold text. Every other
                                // row is reset to its plain name in white, which clears the
                                // previous highlight.
                                tvName.setText("▶ " + ((RemoteChannel) tag).name);
                                tvName.setTextColor(gold);
                            } else {
                                tvName.setText(((RemoteChannel) tag).name);
                                tvName.setTextColor(white);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Fila de canal remoto: [número][logo][nombre / descripción][corazón][flecha]
     *
     * Tap en el corazón alterna favorito; tap en el resto de la fila abre el canal (playChannel).
     */
    private View createRemoteRow(final RemoteChannel channel, int number) {
        // Child order is fixed: 0 number, 1 logo frame, 2 text column (name, description), 3
        // heart, 4 chevron. updateRowMeta, renumberVisibleRows and markPlayingPhoneRow read
        // children by these indexes.
        try {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.row_bg);
            row.setClickable(true);
            row.setFocusable(true);
            // Ripple del tema como foreground.
            try {
                TypedValue tvRipple = new TypedValue();
                // Uses the theme's selectable-item drawable as the foreground only when the
                // attribute resolves; otherwise the row has no ripple.
                if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tvRipple, true)) {
                    row.setForeground(getResources().getDrawable(tvRipple.resourceId));
                }
            } catch (Throwable ignored) {}
            row.setElevation(dp(4));
            int pad = dp(12);
            row.setPadding(pad, pad, pad, pad);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLp);

            // 1) número
            TextView tvNumber = new TextView(this);
            tvNumber.setText(String.format("%03d", number));
            tvNumber.setTextColor(getResources().getColor(R.color.gold));
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.phone_channel_number));
            tvNumber.setTypeface(null, Typeface.BOLD);
            tvNumber.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(tvNumber);

            // 2) logo (letra de respaldo debajo de la imagen)
            FrameLayout logoFrame = new FrameLayout(this);
            logoFrame.setBackgroundResource(R.drawable.logo_ring);
            int logoSize = getResources().getDimensionPixelSize(R.dimen.phone_channel_logo);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoLp.leftMargin = dp(12);
            logoLp.gravity = Gravity.CENTER_VERTICAL;
            logoFrame.setLayoutParams(logoLp);

            TextView tvLetter = new TextView(this);
            tvLetter.setText(channel.letter());
            tvLetter.setBackgroundResource(R.drawable.logo_gold_circle);
            tvLetter.setGravity(Gravity.CENTER);
            tvLetter.setTextColor(getResources().getColor(R.color.black));
            tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            tvLetter.setTypeface(null, Typeface.BOLD);
            tvLetter.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            logoFrame.addView(tvLetter);

            ImageView imgLogo = new ImageView(this);
            imgLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgLogo.setBackgroundResource(R.drawable.logo_white_circle);
            imgLogo.setVisibility(View.GONE);
            int logoPad = dp(3);
            imgLogo.setPadding(logoPad, logoPad, logoPad, logoPad);
            imgLogo.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            logoFrame.addView(imgLogo);
            row.addView(logoFrame);
            LogoLoader.loadInto(imgLogo, tvLetter, channel.logo);

            // 3) nombre + descripción en vertical
            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textLp.leftMargin = dp(12);
            textCol.setLayoutParams(textLp);

            TextView name = new TextView(this);
            name.setText(channel.name);
            name.setTextAppearance(this, R.style.ZukoTextChannelName);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.phone_channel_name));
            textCol.addView(name);

            TextView desc = new TextView(this);
            desc.setText(channel.description());
            desc.setTextAppearance(this, R.style.ZukoTextChannelDesc);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.phone_channel_desc));
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descLp.topMargin = dp(3);
            desc.setLayoutParams(descLp);
            textCol.addView(desc);

            row.addView(textCol);

            // 4) corazón de favorito (tag "favHeart" para poder re-pintarlo después).
            final ImageView fav = new ImageView(this);
            fav.setImageResource(R.drawable.ic_fav);
            // The tag lets refreshFavHearts find this heart without relying on its child index.
            fav.setTag("favHeart");
            int favSize = dp(28);
            LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(favSize, favSize);
            favLp.gravity = Gravity.CENTER_VERTICAL;
            favLp.leftMargin = dp(4); favLp.rightMargin = dp(4);
            fav.setLayoutParams(favLp);
            fav.setClickable(true);
            fav.setFocusable(false);   // el foco va a la fila, no al icono.
            int hit = dp(4);
            fav.setPadding(hit, hit, hit, hit);
            updateFavHeartTint(fav, FavoritesStore.isFavorite(this, channel.id));
            fav.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Updates this heart and the home heart directly. Other rows hold other
                    // channels, so a full refreshFavHearts is not needed here.
                    boolean nowFav = FavoritesStore.toggle(MainActivity.this, channel.id);
                    updateFavHeartTint(fav, nowFav);
                    // Actualizar el corazón del home al instante.
                    updateFavHomeHeart();
                    Toast.makeText(MainActivity.this,
                            nowFav ? R.string.fav_added : R.string.fav_removed,
                            Toast.LENGTH_SHORT).show();
                    // In the Favorites tab a channel that loses its favorite is filtered out of
                    // the list right away.
                    if (favoriteTab) applyFilters();
                }
            });
            row.addView(fav);

            // Flecha al borde para indicar navegación.
            ImageView chevron = new ImageView(this);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            int chevSize = dp(24);
            LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(chevSize, chevSize);
            chevLp.gravity = Gravity.CENTER_VERTICAL;
            chevron.setLayoutParams(chevLp);
            row.addView(chevron);

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    playChannel(channel);
                }
            });
            return row;
        } catch (Throwable t) {
            // No romper la lista por un error en un solo row.
            return null;
        }
    }

    // Carga de canales remotos en dos fases:
    // 1) loadCachedChannels(): monta la lista inmediatamente desde la caché.
    // 2) fetchRemoteChannels(...): Firebase en background; si trae datos, los
    //    reemplaza en memoria.

    private void loadCachedChannels() {
        try {
            // The cached list, counts and category order are applied the same way the fetch
            // callback applies them, so both paths build identical lists.
            remoteChannels = FirebaseChannels.getCached(this);
            viewCounts = FirebaseChannels.getCachedViewCounts(this);
            buildRemoteRows();
            applyFilters();
            rebuildChips(FirebaseChannels.getCachedCategoryOrder(this));
            // Auto-play apenas hay canales, si el usuario no eligió nada.
            autoPlayStartup();
        } catch (Throwable ignored) {}
    }

    private void fetchRemoteChannels(final boolean manualClick) {
        // Both outcomes replace the channel list and counts wholesale. A null list becomes empty,
        // which clears every row.
        FirebaseChannels.fetchAsync(this, new FirebaseChannels.Callback() {
            @Override
            public void onResult(List<RemoteChannel> channels, List<String> categoryOrder, java.util.Map<String, Long> contadores, boolean fromConnection) {
                remoteChannels = channels == null ? new ArrayList<RemoteChannel>() : channels;
                viewCounts = contadores == null ? new java.util.HashMap<String, Long>() : contadores;
                buildRemoteRows();
                applyFilters();
                rebuildChips(categoryOrder);
                autoPlayStartup();
                // A toast appears only for the refresh button. The startup fetch runs silently,
                // and fromConnection chooses between its two messages.
                if (manualClick) {
                    Toast.makeText(MainActivity.this,
                            fromConnection ? R.string.channels_offline : R.string.channels_updated,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void rebuildChips(List<String> categoryOrder) {
        try {
            if (chipRow == null) return;

            if (categoryOrder == null) categoryOrder = new ArrayList<>();

            final List<String> order = categoryOrder;
            java.util.List<String> keys = new ArrayList<>();
            java.util.Map<String, String> labels = new java.util.HashMap<>();

            // Channels are grouped by normalized key; the first raw label seen becomes the chip
            // text. Two channels labelled with raw forms that normalize alike share one chip.
            // Blank raw labels and labels that normalize to empty get no chip.
            for (RemoteChannel c : remoteChannels) {
                if (c == null) continue;
                String raw = c.categoryRaw == null ? "" : c.categoryRaw.trim();
                if (raw.isEmpty()) continue;
                String key = FirebaseChannels.normalizeCategory(raw);
                if (key.isEmpty()) continue;
                if (!labels.containsKey(key)) {
                    keys.add(key);
                    labels.put(key, raw);
                }
            }

            // Sorted by each key's index in the given order. The sort is stable, so keys with
            // equal indexes keep the order in which they first appeared among the channels.
            java.util.Collections.sort(keys, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int ia = FirebaseChannels.categoryOrderIndex(a, order);
                    int ib = FirebaseChannels.categoryOrderIndex(b, order);
                    if (ia == ib) return 0;
                    return (ia < ib) ? -1 : 1;
                }
            });

            dynamicCategoryKeys.clear();
            dynamicCategoryKeys.addAll(keys);
            categoryDisplayNames.clear();
            categoryDisplayNames.putAll(labels);

            // A selected category missing from the new data falls back to All. This is done before
            // styling so a chip for a vanished key is never shown as selected.
            if (!KEY_ALL.equals(currentCategoryKey) && !KEY_POPULAR.equals(currentCategoryKey) && !KEY_FAVORITES.equals(currentCategoryKey) && !dynamicCategoryKeys.contains(currentCategoryKey)) {
                currentCategoryKey = KEY_ALL;
            }

            // The fixed chips are re-added in the order All, Favorites (when present), Popular,
            // Events, and the dynamic chips follow in sorted order.
            chipRow.removeAllViews();
            dynamicChips.clear();
            chipRow.addView(chipTodos);
            if (chipFavorites != null) chipRow.addView(chipFavorites);
            chipRow.addView(chipPopular);
            if (chipEventos != null) chipRow.addView(chipEventos);

            for (final String key : dynamicCategoryKeys) {
                TextView chip = makeDynamicChip(categoryDisplayNames.get(key), key);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pulseChip(v);
                        selectCategory(key);
                    }
                });
                dynamicChips.add(chip);
                chipRow.addView(chip);
            }

            updateChipStyles();
        } catch (Throwable ignored) {}
    }

    private TextView makeDynamicChip(String label, String key) {
        TextView chip = new TextView(this);
        // A missing label gives a blank chip rather than a crash. Spacing comes from the left
        // margin of each chip.
        chip.setText(label == null ? "" : label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.phone_chip_text));
        chip.setTypeface(null, Typeface.BOLD);
        chip.setBackgroundResource(R.drawable.chip_bg);
        chip.setTextColor(getResources().getColor(R.color.white));
        int pad = dp(16);
        int vpad = dp(8);
        chip.setPadding(pad, vpad, pad, vpad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        chip.setLayoutParams(lp);
        return chip;
    }

    // Animación sutil de la lista cuando cambia la pestaña o la categoría.
    private void animateList() {
        // Restarts from transparent and 8 px lower on every filter pass, including each keystroke
        // in the search field.
        try {
            if (listContainer == null) return;
            listContainer.setAlpha(0f);
            listContainer.setTranslationY(8f);
            listContainer.animate()
                    .alpha(1f).translationY(0f)
                    .setDuration(200).start();
        } catch (Throwable ignored) {}
    }

    // Pulso del chip al tocarlo.
    private void pulseChip(final View v) {
        try {
            // Shrinks to 94% in 90 ms, then returns to full size in 120 ms once the first
            // animation ends.
            v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90)
                    .withEndAction(new Runnable() { @Override public void run() {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    }}).start();
        } catch (Throwable ignored) {}
    }

    // Abre/cierra la búsqueda en el home.
    private void toggleSearch() {
        try {
            // Counts as interaction even when the search views are missing.
            userInteracted = true;
            if (searchBar == null || etSearch == null) return;
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Opening fades the bar in, focuses the field and asks for the keyboard. Closing fades
            // it out, sets it GONE at the end of the fade, clears the query and refilters.
            if (!searchOpen) {
                searchOpen = true;
                searchBar.setVisibility(View.VISIBLE);
                searchBar.setAlpha(0f);
                searchBar.setTranslationY(-8f);
                searchBar.animate().alpha(1f).translationY(0f).setDuration(200).start();
                etSearch.requestFocus();
                if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            } else {
                searchOpen = false;
                searchBar.animate().alpha(0f).translationY(-8f).setDuration(150)
                        .withEndAction(new Runnable() { @Override public void run() {
                            searchBar.setVisibility(View.GONE);
                        }}).start();
                searchQuery = "";
                etSearch.setText("");
                applyFilters();
                if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    private void fadeInView(View v) {
        if (v == null) return;
        // Starts from transparent every time, so a bar that is already visible briefly flickers
        // before settling at full opacity.
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(250).start();
    }

    private void fadeOutView(final View v) {
        // Skips views that are not visible. Alpha is set back to 1 after hiding, so a plain
        // setVisibility(VISIBLE) elsewhere shows the view fully opaque.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        v.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override public void run() {
                v.setVisibility(View.GONE);
                v.setAlpha(1f);
            }
        }).start();
    }

    private void toggleHomeControls() {
        try {
            if (playerBottomBar == null) return;
            // Any pending hide is cancelled first. Showing the bar schedules a new hide, and
            // hiding it leaves nothing pending.
            uiHandler.removeCallbacks(hideHomeControls);
            if (playerBottomBar.getVisibility() == View.VISIBLE) fadeOutView(playerBottomBar);
            else { fadeInView(playerBottomBar); scheduleHideHomeControls(); }
        } catch (Throwable ignored) {}
    }

    private void scheduleHideHomeControls() {
        try {
            uiHandler.removeCallbacks(hideHomeControls);
            // No hide is scheduled while paused, so a paused player keeps its controls on screen.
            if (SharedPlayer.isPlaying()) {
                uiHandler.postDelayed(hideHomeControls, CONTROLS_HIDE_DELAY);
            }
        } catch (Throwable ignored) {}
    }

    private void showWelcomeIfFirstRun() {
        try {
            // Any failure in the welcome dialog is swallowed so it cannot stop wireFullUi from
            // finishing.
            showWelcomeIfFirstRunUnsafe();
        } catch (Throwable ignored) {}
    }

    // Modal de bienvenida al primer arranque.
    private void showWelcomeIfFirstRunUnsafe() {
        final android.content.SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_WELCOME_SHOWN, false)) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null);
        // The dialog cannot be cancelled, so the button is the only way out and also the only
        // place where the shown flag is stored.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        Button btn = (Button) dialogView.findViewById(R.id.btnWelcomeEnter);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prefs.edit().putBoolean(KEY_WELCOME_SHOWN, true).apply();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
