/*
 * Drives the TV home screen. After the routing checks in onCreate, it fills one container with
 * channel rows or event rows that the D-pad can walk, and plays the chosen item through
 * SharedPlayer, either in the embedded preview or in PlayerActivity. Channel data arrives first
 * from the local cache and then from a network fetch. Each arrival rebuilds rows only when a
 * content signature changes, then reapplies the menu, category and search filters by switching row
 * visibility. Event options that need resolving go to SignalSearchActivity and come back through
 * onActivityResult, with pendingTvEvent and pendingTvOptions carrying the context between those
 * two calls. A 30-second handler tick refreshes the clock and the event badges and rechecks
 * pairing every tenth tick.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle callbacks tie the shared player to this screen: onResume reattaches it to the preview,
 * onPause pauses it unless fullscreen is opening, and onDestroy releases it only when the activity
 * is finishing. Most view fields stay null until wireFullUi succeeds, so many methods check
 * fullUiLoaded or catch Throwable.
 */
public class TvActivity extends Activity {

    /**
     * Only showWelcomeIfFirstRun reads and writes this preference file and its key. Once the key
     * holds true, the welcome dialog is never inflated again.
     */
    private static final String PREFS_NAME = "lanrolix_prefs";
    private static final String KEY_WELCOME_SHOWN = "welcome_shown";

    // Paleta: fondo negro + dorado de acento, blanco/gris para los textos.
    private static final int COLOR_GOLD = 0xFFD4AF37;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF9A9A9A;
    /**
     * Besides list text, COLOR_BLACK is the fallback screen background and the text color on the
     * gold phone button and on the featured badge.
     */
    private static final int COLOR_BLACK = 0xFF0A0A0A;

    /**
     * Indexed by currentMenu. selectMenu sets the section title only for index 0 or 1, so any
     * other index leaves the previous title in place.
     */
    private static final int[] MENU_TITLE_RES = {
            R.string.live_now, R.string.events
    };

    /**
     * Hosts the shared video view and receives SharedPlayer's attach and play calls. It is also
     * the last focus target when no list row is visible.
     */
    private FrameLayout previewContainer;
    /**
     * Obtained from SharedPlayer and moved into previewContainer rather than inflated. onResume
     * reattaches the player only when this field is non-null, which requires wireFullUi to have
     * run.
     */
    private TextureView videoViewTv;
    // True mientras se entra a pantalla completa: el onPause no pausa el player.
    private boolean enteringFullscreen = false;
    // True si este dispositivo NO es TV y ya se redirigio a otra pantalla.
    private boolean routing = false;
    // Solo se enfoca automaticamente la primera fila una vez.
    private boolean focusedFirstRow = false;
    // El usuario ya interactuo (D-pad, tap): no forzar foco ni canal.
    private boolean userInteracted = false;

    // Overlay de carga: logo, letra dorada y puntos animados.
    private ImageView ivLoadingLogoTv;
    private TextView tvLoadingLetterTv;
    private TextView tvLoadingDotsTv;
    /**
     * Playback starts hide errorTv and show loadingTv. The listener's onPlaying hides both, and
     * onError does the reverse swap. While errorTv is visible, onResume does not reattach the
     * player.
     */
    private LinearLayout loadingTv, errorTv;
    private TextView tvErrorDetailTv;
    private ImageView btnPlayPauseTv, btnFullscreenTv;
    private TextView tvTvNowName, tvTvClock, tvTvCount;
    private TextView tvSectionTitle, tvFilterLabel;
    /**
     * Holds channel rows and event rows at the same time, plus emptyViewTv. New rows are inserted
     * before emptyViewTv so the empty message stays last. Which set of rows is visible decides
     * which list the user sees.
     */
    private LinearLayout listContainerTv;
    private TextView emptyViewTv;
    private ScrollView scrollTvList;

    // Menus (solo Canales y Eventos en TV).
    private View[] menuItems;
    /**
     * 0 means Channels and 1 means Events. The value indexes menuItems and MENU_TITLE_RES, and
     * applyFilters asks each channel whether it belongs to this menu.
     */
    private int currentMenu = RemoteChannel.TV_MENU_TV;

    // Filtro de categoria dentro del menu "Canales": "" = todos.
    private String tvFilterKey = "";
    /**
     * Holds normalized category keys in server order. tvFilterDisplay maps each key to the first
     * raw category text seen for it, and that text becomes the filter label.
     */
    private List<String> tvFilterCategories = new ArrayList<>();
    private Map<String, String> tvFilterDisplay = new HashMap<>();
    // fila -> indicador de "en reproduccion"
    private Map<View, View> rowDots = new HashMap<>();
    /**
     * The channel row currently styled as playing. It is reset to null whenever the channel rows
     * are rebuilt, then set again by markPlayingRow or by the rebuild's URL match.
     */
    private View currentRowView = null;
    // Agenda de eventos (TV): se muestra al elegir "Eventos".
    private List<EventItem> tvEvents = new ArrayList<>();
    /**
     * eventRows, eventBadges and eventDots are cleared and refilled together by buildEventRows.
     * They hold the rows in list order, each row's status badge for restyling on every tick, and
     * each row's play indicator.
     */
    private List<View> eventRows = new ArrayList<>();
    private Map<View, TextView> eventBadges = new HashMap<>();
    private Map<View, View> eventDots = new HashMap<>();
    /**
     * True only while event rows are on screen. Choosing Events when no events are cached or
     * fetched leaves it false, so the channel list stays visible under the Events menu.
     */
    private boolean showingAgenda = false;
    // evento en reproduccion (para marcar su fila)
    private String currentEventId = null;
    /**
     * Set by playTvOption and sent to PlayerActivity as event_option_label by openFullscreen.
     * resolveTvEvent also uses it as the label of the one-item option list it builds when an event
     * has no options.
     */
    private String currentEventOptionLabel = null;
    private View currentEventRowView = null;
    // evento pendiente de reintento tras un error
    private EventItem retryEvent = null;
    /**
     * The trimmed URL of the last event option tried. The Retry button resolves again with it, or
     * with the first option's URL when it is empty.
     */
    private String lastTvEventUrl = null;
    // La reproduccion pasa por SharedPlayer (un unico player compartido entre activities).
    private ZukoPlayer.Listener tvListener;
    private EventStreamResolver tvResolver;
    // True mientras la busqueda de senal de un evento esta en curso.
    private boolean tvResolving = false;

    // Estado de reproduccion actual
    private List<RemoteChannel> remoteChannels = new ArrayList<>();
    /**
     * A non-empty currentUrl is the single "something is loaded" test used by play/pause,
     * fullscreen, autoplay and row taps. currentChannelId holds either a channel id or an id
     * prefixed with "event:".
     */
    private String currentUrl = null;
    private String currentName = null;
    private String currentChannelId = null;
    private Map<String, Long> viewCounts = new HashMap<>();

    /**
     * onActivityResult matches this request code. Results with any other code are ignored after
     * the super call.
     */
    private static final int REQ_SIGNAL_SEARCH = 9101;
    private static final String TV_FAV_KEY = "favoritos";
    // filas de la lista en orden
    private List<View> channelRows = new ArrayList<>();
    // Huellas de la ultima lista construida (evitan reconstrucciones redundantes).
    private String lastBuiltChannelsSignature = null;
    /**
     * Both signatures start as null, so the first build never matches and always builds; even an
     * empty list's "" differs from null. A matching signature is also ignored while the row list
     * is empty.
     */
    private String lastBuiltEventsSignature = null;
    // Buscador sobre la lista visible (nombre + descripcion).
    private EditText etSearchTv;
    private LinearLayout searchBarTv;
    private boolean searchOpen = false;
    /**
     * Holds the raw text of the search box. It is trimmed and lowercased only at match time, so
     * leading or trailing spaces do not change the results.
     */
    private String searchQuery = "";
    // Handler para el reloj y el estado de los badges.
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 30 seconds. wireFullUi posts it first, and each run posts it again
     * at the end until onDestroy removes it. Ten ticks make 300 seconds, which gives the
     * five-minute pairing check.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            updateClock();
            refreshEventBadges();
            // Cada 10 ticks (~5 min) re-verifica que el equipo siga vinculado.
            pairingCheckTicks++;
            if (pairingCheckTicks >= 10) {
                // The counter resets before the call, so a check that recheckPairing skips (one in
                // flight, or a redirect underway) still waits another ten ticks.
                pairingCheckTicks = 0;
                recheckPairing();
            }
            uiHandler.postDelayed(this, 30 * 1000);
        }
    };
    // Re-verifica la vinculacion contra el servidor cada 10 ticks (~5 min).
    private int pairingCheckTicks = 0;
    // Hay una verificacion en vuelo (evita encimar consultas si una tarda).
    private boolean pairingCheckInFlight = false;
    // Ya se disparo la redireccion a TvPairingActivity (no repetir).
    private boolean pairingRedirecting = false;

    /**
     * Re-chequea que el equipo siga vinculado y, si ya no lo esta, devuelve la
     * app a la pantalla de vinculacion (TvPairingActivity). Requiere que la UI
     * ya este armada (fullUiLoaded).
     */
    private void recheckPairing() {
        // Returns without doing anything in three cases: a check is already in flight, a redirect
        // has already started, or only the fallback UI is loaded, where no pairing check ever
        // runs.
        if (pairingCheckInFlight || pairingRedirecting || !fullUiLoaded) return;
        pairingCheckInFlight = true;
        // The callback clears the in-flight flag first, so a later tick can check again. A true
        // result leaves the screen as it is.
        Activation.checkTvPairing(this, new Activation.BoolCallback() {
            @Override public void onResult(boolean ok) {
                pairingCheckInFlight = false;
                // A second negative result that arrives after the redirect began is ignored here,
                // so TvPairingActivity is started only once.
                if (ok || pairingRedirecting) return;
                pairingRedirecting = true;
                try {
                    startActivity(new Intent(TvActivity.this, TvPairingActivity.class));
                    finish();
                } catch (Throwable ignored) {
                    // Si falla el lanzamiento, se reintenta en el proximo tick.
                    pairingRedirecting = false;
                }
            }
        });
    }

    // True solo si se cargo la UI completa (no el fallback).
    private boolean fullUiLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check returns true, onCreate stops before any content is set or any field is
        // wired. fullUiLoaded stays false, so onResume skips everything past its usage tracking.
        if (SecurityCheck.blockIfTampered(this)) return;
        Notifications.handlePushIntent(this);
        // Sin dispositivo elegido no se toca la sesion ni el player.
        try {
            // The order matters. A device with no recorded choice goes to setup. A non-TV device
            // goes home, with routing set so onResume does not redirect it again. Only a TV device
            // goes on to the pairing check.
            if (!DeviceMode.hasChoice(this)) {
                startActivity(new Intent(this, DeviceSetupActivity.class));
                finish();
                return;
            }
            if (!DeviceMode.isTv(this)) {
                routing = true;
                DeviceMode.goHome(this);
                return;
            }
        } catch (Throwable ignored) {}
        // Each ad network starts and preloads its rewarded ad.
        AdsManager.init(this);
        // Sin vinculacion activa -> pantalla de vinculacion de TV.
        try {
            // Only the locally stored pairing state decides here. The server is consulted later,
            // through recheckPairing on resume and on every tenth tick.
            if (!Activation.isTvPairedActiveLocal(this)) {
                startActivity(new Intent(this, TvPairingActivity.class));
                finish();
                return;
            }
        } catch (Throwable ignored) {}
        // A failure in the update check is swallowed, so it never blocks the rest of startup.
        try { UpdateCheck.checkForStartup(this, uiHandler); } catch (Throwable ignored) {}
        // UI completa; si algo falla se muestra una UI de respaldo.
        try {
            // fullUiLoaded becomes true only if inflating and wiring both finish without throwing.
            // A wireFullUi that fails partway leaves some listeners attached and hands over to the
            // manually built screen.
            setContentView(R.layout.activity_tv);
            wireFullUi();
            fullUiLoaded = true;
        } catch (Throwable t) {
            buildFallbackUi(t);
        }
    }

    /** Conecta todas las vistas de la UI de TV y arranca la carga de canales. */
    private void wireFullUi() {
        // Called once, from onCreate, and its order matters. The views are looked up first, the
        // player listener exists before anything can start playback, and menuItems is set before
        // selectMenu runs. Channel loading comes last, because its autoplay needs all of the
        // above.
        SplashAnim.showOnce(this);
        showWelcomeIfFirstRun();
        // The shared video view is moved into the preview before any listener is attached, so
        // playback started later renders in this container.
        videoViewTv = SharedPlayer.getSharedVideoView(this);
        previewContainer = findViewById(R.id.tvPreviewContainer);
        SharedPlayer.moveVideoViewTo(previewContainer, this);
        loadingTv = findViewById(R.id.loadingTv);
        errorTv = findViewById(R.id.errorTv);
        ivLoadingLogoTv = findViewById(R.id.ivLoadingLogoTv);
        tvLoadingLetterTv = findViewById(R.id.tvLoadingLetterTv);
        tvLoadingDotsTv = findViewById(R.id.tvLoadingDotsTv);
        DotsPulse.start(tvLoadingDotsTv);
        tvErrorDetailTv = findViewById(R.id.tvErrorDetailTv);
        btnPlayPauseTv = findViewById(R.id.btnPlayPauseTv);
        tvTvNowName = findViewById(R.id.tvTvNowName);
        tvTvClock = findViewById(R.id.tvTvClock);
        tvTvCount = findViewById(R.id.tvTvCount);
        tvSectionTitle = findViewById(R.id.tvSectionTitle);
        tvFilterLabel = findViewById(R.id.tvFilterLabel);
        listContainerTv = findViewById(R.id.listContainerTv);
        emptyViewTv = findViewById(R.id.emptyViewTv);
        scrollTvList = findViewById(R.id.scrollTvList);
        searchBarTv = findViewById(R.id.searchBarTv);
        etSearchTv = findViewById(R.id.etSearchTv);

        // The player callbacks only switch overlays and the icon. onError's message becomes the
        // error detail, and retryEvent decides whether Retry resolves an event again or replays a
        // channel.
        tvListener = new ZukoPlayer.Listener() {
            @Override public void onPlaying() {
                loadingTv.setVisibility(View.GONE);
                errorTv.setVisibility(View.GONE);
                updatePlayPauseIcon();
            }
            @Override public void onBuffering(int percent) {
                // Only partial buffering shows the loader. A report of 100 percent leaves the
                // overlay as it is, and onPlaying hides it.
                if (percent < 100) loadingTv.setVisibility(View.VISIBLE);
            }
            @Override public void onError(String message) {
                loadingTv.setVisibility(View.GONE);
                tvErrorDetailTv.setText(message);
                showErrorActions(true);
                errorTv.setVisibility(View.VISIBLE);
            }
            @Override public void onStopped() {}
        };

        // El filtro de categoria es enfocable: OK con el D-pad cicla las categorias.
        tvFilterLabel.setFocusable(true);
        tvFilterLabel.setClickable(true);
        tvFilterLabel.setBackgroundResource(R.drawable.tv_focus);
        // Left from the filter points to the menu active at wiring time. updateListLeftFocus
        // points it again on every menu change.
        tvFilterLabel.setNextFocusLeftId(currentMenuItemId()); // hacia el menu activo
        tvFilterLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cycleTvFilter(); }
        });

        // Menu: 0 Canales, 1 Eventos.
        menuItems = new View[] { findViewById(R.id.menuTv), findViewById(R.id.menuEventos) };
        for (int i = 0; i < menuItems.length; i++) {
            final int idx = i;
            menuItems[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectMenu(idx); }
            });
        }
        // "Peliculas" no es un menu de la lista: abre su propia Activity (VOD).
        findViewById(R.id.menuPelis).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(TvActivity.this, VodActivity.class));
                UiPolish.fadeTransition(TvActivity.this);
            }
        });
        // selectMenu can run up to three times here: first for the default menu, then for Events
        // if StartScreen.consumeEventsAtStartup returns true or the launching intent carries
        // open_events. Each call clears the category filter, and each Events call starts a fetch.
        selectMenu(currentMenu);
        if (StartScreen.consumeEventsAtStartup(this)) {
            selectMenu(RemoteChannel.TV_MENU_EVENTOS);
        }
        // Push para abrir los eventos del dia.
        if (getIntent() != null && getIntent().getBooleanExtra("open_events", false)) {
            selectMenu(RemoteChannel.TV_MENU_EVENTOS);
        }

        previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no current URL, a tap shows a toast; otherwise the tap toggles play and
                // pause on the shared player.
                if (currentUrl == null || currentUrl.isEmpty()) {
                    Toast.makeText(TvActivity.this, R.string.tv_no_channel, Toast.LENGTH_SHORT).show();
                } else {
                    togglePlayPause();
                }
            }
        });
        btnPlayPauseTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlayPause(); }
        });

        btnFullscreenTv = findViewById(R.id.btnFullscreenTv);
        btnFullscreenTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openFullscreen(); }
        });

        findViewById(R.id.btnRetryTv).setOnClickListener(new View.OnClickListener() {
            // Shows the loader first, then chooses what to retry. A failed event goes back through
            // SignalSearchActivity. A channel is retried by SharedPlayer and, if that throws,
            // replayed from currentUrl.
            @Override public void onClick(View v) {
                errorTv.setVisibility(View.GONE);
                loadingTv.setVisibility(View.VISIBLE);
                // Si era un evento, re-resolver; si era un canal, re-play.
                if (retryEvent != null) {
                    EventItem ev = retryEvent;
                    // retryEvent is cleared before resolving, so a second press does not resolve
                    // this event again unless showTvEventError sets it once more.
                    retryEvent = null;
                    String url = lastTvEventUrl;
                    if (url == null || url.isEmpty()) {
                        List<EventItem.Option> o = ev.playOptions();
                        // Example: an event with options A and B and no remembered URL retries
                        // with A's embed URL. With no options at all, the empty string is passed
                        // on.
                        url = o.isEmpty() ? "" : o.get(0).embedUrl;
                    }
                    resolveTvEvent(ev, url);
                    return;
                }
                try { SharedPlayer.retry(TvActivity.this, previewContainer, tvListener); }
                catch (Throwable t) { startPlaybackSafe(); }
            }
        });

        View btnSearch = findViewById(R.id.btnTvSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleSearch(); }
        });
        // Boton Favoritos: vuelve a Canales con el filtro de favoritos.
        findViewById(R.id.btnTvFav).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Switching to channels comes first because selectMenu clears tvFilterKey. Setting
                // the key afterwards keeps favorites selected when the filters are applied.
                if (currentMenu != RemoteChannel.TV_MENU_TV) selectMenu(RemoteChannel.TV_MENU_TV);
                tvFilterKey = TV_FAV_KEY;
                applyFilters();
            }
        });
        findViewById(R.id.btnTvProfile).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTvProfile(); }
        });
        findViewById(R.id.btnClearSearchTv).setOnClickListener(new View.OnClickListener() {
            // Clearing the text fires the watcher below, which reapplies the filters with an empty
            // query.
            @Override public void onClick(View v) { etSearchTv.setText(""); }
        });
        // El buscador filtra la lista en vivo; se combina con el menu/filtro actual.
        etSearchTv.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Every edit reapplies all filters, so the search always combines with the current
                // menu and category. On the agenda it goes to applyAgendaFilters instead.
                searchQuery = s == null ? "" : s.toString();
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Lista cacheada inmediata + refresco en red.
        loadingTv.setVisibility(View.GONE);
        loadCachedChannels();
        fetchRemoteChannels(false);
        updateClock();
        // updateClock above fills the clock at once, so the first scheduled tick can wait a full
        // 30 seconds.
        uiHandler.postDelayed(clockTick, 30 * 1000);
    }

    /** Abre TvProfileActivity desde el menu principal de TV. */
    private void openTvProfile() {
        try {
            // If the profile screen fails to start, the error is logged and reported with a toast
            // instead of taking down the list screen.
            startActivity(new Intent(this, TvProfileActivity.class));
            UiPolish.fadeTransition(this);
        } catch (Throwable t) {
            Log.e("LanroLixTv", "No se pudo abrir el Perfil de TV", t);
            Toast.makeText(this, "No se pudo abrir el Perfil de TV", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * UI de respaldo construida a mano (sin layout): solo se usa si wireFullUi()
     * lanzo cualquier Throwable. Muestra un boton para pasar a modo Celular.
     */
    private void buildFallbackUi(Throwable cause) {
        try {
            // fullUiLoaded is forced to false, so onResume, the pairing check and showErrorActions
            // all skip their full-UI paths.
            fullUiLoaded = false;
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(COLOR_BLACK);
            root.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            int pad = dp(24);
            root.setPadding(pad, dp(48), pad, pad);

            TextView title = new TextView(this);
            title.setText("LANROLIX");
            title.setTextColor(COLOR_GOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setGravity(android.view.Gravity.CENTER);
            root.addView(title);

            TextView msg = new TextView(this);
            // The user sees the cause's simple class name, plus its message when there is one.
            msg.setText("La interfaz de TV no pudo cargar en este dispositivo."
                    + "\n\nMotivo: " + cause.getClass().getSimpleName()
                    + (cause.getMessage() != null ? ": " + cause.getMessage() : ""));
            msg.setTextColor(COLOR_WHITE);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            msg.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = dp(16);
            msg.setLayoutParams(mlp);
            root.addView(msg);

            Button goPhone = new Button(this);
            goPhone.setText(R.string.device_phone);
            goPhone.setTextColor(COLOR_BLACK);
            goPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            goPhone.setTypeface(null, android.graphics.Typeface.BOLD);
            goPhone.setBackgroundResource(R.drawable.btn_gold);
            goPhone.setFocusable(true);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.topMargin = dp(24);
            goPhone.setLayoutParams(plp);
            goPhone.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores "phone" as the chosen device before routing home through DeviceMode.
                    DeviceMode.setDevice(TvActivity.this, "phone", "Celular");
                    DeviceMode.goHome(TvActivity.this);
                }
            });
            root.addView(goPhone);

            setContentView(root);
            // Posted so it runs after layout. The focus request goes to the content root, and as a
            // ViewGroup it can pass focus on to a focusable child such as the button.
            goPhone.post(new Runnable() {
                @Override public void run() {
                    try { findViewById(android.R.id.content).requestFocus(); } catch (Throwable t) {}
                }
            });
        } catch (Throwable t) {
            // Ultimo recurso: pantalla minima, nunca un cierre.
            try {
                TextView tiny = new TextView(this);
                tiny.setText("LANROLIX\n\nNo se pudo cargar la app de TV.");
                tiny.setTextColor(COLOR_WHITE);
                tiny.setBackgroundColor(COLOR_BLACK);
                tiny.setGravity(android.view.Gravity.CENTER);
                tiny.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                setContentView(tiny);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Converts with the system display density and rounds half up. Example: 5 dp at density 1.5
     * gives 7.5 + 0.5 = 8.0, which becomes 8 px; 24 dp at density 2.0 gives 48.5, truncated to 48.
     */
    private int dp(int d) {
        return (int) (d * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent for later reads. Only the
        // open_events extra acts here.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("open_events", false)) {
            selectMenu(RemoteChannel.TV_MENU_EVENTOS); // abre la agenda del dia en TV
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Usage tracking runs first, even on the fallback UI or for a device that is about to be
        // routed away.
        UsageTracker.onForeground(this);
        // Si el dispositivo ya no esta configurado como TV, redirigir.
        try {
            // The device routing checks run again each time the screen returns. They run at most
            // until one redirect sets routing, and never on the fallback UI.
            if (!routing && fullUiLoaded) {
                if (!DeviceMode.hasChoice(this)) {
                    routing = true;
                    startActivity(new Intent(this, DeviceSetupActivity.class));
                    finish();
                    return;
                }
                if (!DeviceMode.isTv(this)) {
                    routing = true;
                    DeviceMode.goHome(this);
                    return;
                }
            }
        } catch (Throwable ignored) {}
        try { if (fullUiLoaded) recheckPairing(); } catch (Throwable ignored) {}
        // Cleared on every resume, so a later pause for any other reason pauses the shared player
        // again.
        enteringFullscreen = false;
        try {
            if (!fullUiLoaded) return;
            // Takes the shared player's URL, name and id whenever SharedPlayer holds another
            // channel than this activity, e.g. after zapping in PlayerActivity.
            String su = SharedPlayer.getUrl();
            if (su != null && !su.equals(currentUrl)) {
                currentUrl = su; currentName = SharedPlayer.getName(); currentChannelId = SharedPlayer.getChannelId();
            }
            // Recuperar el video solo si no hay una pantalla de error visible.
            boolean inError = errorTv != null && errorTv.getVisibility() == View.VISIBLE;
            if (!inError && videoViewTv != null && tvListener != null) {
                SharedPlayer.attachTo(previewContainer, this, tvListener);
                SharedPlayer.resumeIfAutoPaused();
                updatePlayPauseIcon();
            }
            // An empty shared player clears currentUrl so autoPlayFirst can start a channel.
            // autoPlayFirst still does nothing once the user has interacted.
            if (SharedPlayer.getUrl() == null || SharedPlayer.getUrl().isEmpty()) {
                currentUrl = null;
                autoPlayFirst();
            }
            if (getCurrentFocus() == null) restoreFocus();
        } catch (Throwable ignored) {}
    }

    /**
     * Devuelve el foco a una fila de la lista (la del canal o evento en
     * reproduccion, si no la primera visible, si no el preview) para que el
     * D-pad vuelva a navegar.
     */
    private void restoreFocus() {
        // Each focus request is posted so it runs after pending layout, once rebuilt rows are
        // attached. The channel-row fallback skips event rows, so on the agenda, with no playing
        // row, focus goes to the preview.
        try {
            if (currentRowView != null && currentRowView.getVisibility() == View.VISIBLE) {
                final View r = currentRowView;
                r.post(new Runnable() { @Override public void run() { try { r.requestFocus(); } catch (Throwable e) {} } });
                return;
            }
            if (currentEventRowView != null && currentEventRowView.getVisibility() == View.VISIBLE) {
                final View r = currentEventRowView;
                r.post(new Runnable() { @Override public void run() { try { r.requestFocus(); } catch (Throwable e) {} } });
                return;
            }
            for (View row : channelRows) {
                if (row.getVisibility() == View.VISIBLE) {
                    final View t = row;
                    t.post(new Runnable() { @Override public void run() { try { t.requestFocus(); } catch (Throwable e) {} } });
                    return;
                }
            }
            // Sin filas visibles: el foco va al preview.
            if (previewContainer != null) {
                previewContainer.post(new Runnable() { @Override public void run() {
                    try { previewContainer.requestFocus(); } catch (Throwable e) {} } });
            }
        } catch (Throwable e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        UsageTracker.onBackground(this);
        try {
            // No pausar si se esta entrando a pantalla completa.
            if (!enteringFullscreen) SharedPlayer.pauseSystem();
            updatePlayPauseIcon();
        } catch (Throwable t) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DotsPulse.stop(tvLoadingDotsTv);
        // The clock tick, any event resolution and any channel resolution are stopped so that no
        // callback touches this activity's views after destruction.
        uiHandler.removeCallbacks(clockTick);
        cancelTvResolver();
        SharedPlayer.cancelChannelResolve();
        // Liberar el player compartido solo si la Activity termina de verdad.
        try { if (isFinishing()) SharedPlayer.release(); } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar and clears its query. Only a second Back leaves the
        // activity.
        if (searchOpen) {
            toggleSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Repeats of the play/pause key are swallowed, so holding it down does not keep
                // toggling. The key is consumed even when nothing is loaded.
                if (event.getRepeatCount() > 0) return true;
                if (currentUrl != null && !currentUrl.isEmpty()) togglePlayPause();
                return true;
            }
            View focused = getCurrentFocus();
            boolean dpad = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            // Any D-pad or Enter press counts as interaction. That stops autoPlayFirst and the
            // one-time focus on the first row.
            if (dpad) userInteracted = true;
            // With nothing focused, the first directional press only restores focus and is
            // consumed.
            if (focused == null && dpad) {
                restoreFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int dir = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // Desde el filtro: abajo entra a la lista, arriba se queda.
                if (focused == tvFilterLabel) {
                    if (dir > 0) {
                        View first = firstVisibleRow();
                        if (first != null) {
                            first.requestFocus();
                            ensureRowVisible(first);
                        }
                    }
                    return true;
                }
                // Inside a list, the system focus search is bypassed. moveWithinList walks only
                // the visible rows of the list being shown.
                if (channelRows.contains(focused) || eventRows.contains(focused)) {
                    moveWithinList(dir);
                    return true;
                }
            }
            if (focused == previewContainer) {
                // Up from the preview always goes to the channels menu item, even while Events is
                // the active menu.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View menu = findViewById(R.id.menuTv);
                    if (menu != null) menu.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View first = firstVisibleRow();
                    if (first != null) first.requestFocus();
                    return true;
                }
            }
            // Left and Right are always consumed and routed by zone, so focus follows fixed chains
            // instead of the layout's geometry.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                moveFocusToPreviousZone(focused);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                moveFocusToNextZone(focused);
                return true;
            }
        } catch (Throwable ignored) {}
        // Only keys not consumed above, or presses whose handling threw, reach the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    /** Zona de foco: 0 = menu superior, 1 = player y sus controles, 2 = lista. */
    private int focusZone(View v) {
        // A null view counts as the player zone. The list ids are checked first, then the top-bar
        // ids; any other view is zone 1.
        if (v == null) return 1;
        int id = v.getId();
        if (channelRows.contains(v) || eventRows.contains(v) || id == R.id.etSearchTv
                || id == R.id.btnClearSearchTv || id == R.id.tvFilterLabel) {
            return 2;
        }
        if (id == R.id.menuTv || id == R.id.menuEventos || id == R.id.menuPelis
                || id == R.id.btnTvSearch || id == R.id.btnTvFav || id == R.id.btnTvProfile) {
            return 0;
        }
        return 1;
    }

    /** Primera fila visible de la lista actual (canales o eventos). */
    private View firstVisibleRow() {
        // Searches event rows on the agenda and channel rows otherwise, in build order. It returns
        // null when the list is empty or every row is hidden.
        for (View v : showingAgenda ? eventRows : channelRows) {
            if (v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    /** D-pad izquierda: lista -> menu; controles del player hacia atras; botones del menu. */
    private void moveFocusToPreviousZone(View v) {
        try {
            int zone = focusZone(v);
            // From anywhere in the list zone, Left goes to the active menu item, even from the
            // search field.
            if (zone == 2) {
                focusOrRestore(currentMenuItem());
                return;
            }
            // The player zone steps back from fullscreen to play/pause, then to the preview, then
            // to the active menu item. Any other zone-1 view keeps its focus.
            if (zone == 1) {
                if (v == btnFullscreenTv && btnPlayPauseTv != null) {
                    focusOrRestore(btnPlayPauseTv);
                    return;
                }
                if (v == btnPlayPauseTv && previewContainer != null) {
                    focusOrRestore(previewContainer);
                    return;
                }
                if (v == previewContainer) {
                    focusOrRestore(currentMenuItem());
                }
            } else if (zone == 0) {
                // In the top bar only favorites and profile step left. Every other top-bar item
                // keeps its focus, because the key is already consumed.
                if (v != null && v.getId() == R.id.btnTvFav) {
                    focusOrRestore(findViewById(R.id.btnTvSearch));
                    return;
                }
                if (v != null && v.getId() == R.id.btnTvProfile) {
                    focusOrRestore(findViewById(R.id.btnTvFav));
                }
            }
        } catch (Throwable ignored) {}
    }

    /** D-pad derecha: menu -> player -> controles -> lista. */
    private void moveFocusToNextZone(View v) {
        try {
            int zone = focusZone(v);
            // Top-bar chain: search goes to favorites, and favorites goes to profile. Every other
            // top-bar view, including profile and the menu items, jumps to the preview.
            if (zone == 0) {
                if (v != null && v.getId() == R.id.btnTvSearch) {
                    focusOrRestore(findViewById(R.id.btnTvFav));
                    return;
                }
                if (v != null && v.getId() == R.id.btnTvFav) {
                    focusOrRestore(findViewById(R.id.btnTvProfile));
                    return;
                }
                if (previewContainer != null) {
                    focusOrRestore(previewContainer);
                }
            } else if (zone == 1) {
                // Player-zone chain: preview, then play/pause, then fullscreen, then the first
                // visible row. Right inside the list zone moves nothing.
                if (v == previewContainer && btnPlayPauseTv != null) {
                    focusOrRestore(btnPlayPauseTv);
                    return;
                }
                if (v == btnPlayPauseTv && btnFullscreenTv != null) {
                    focusOrRestore(btnFullscreenTv);
                    return;
                }
                if (v == btnFullscreenTv) {
                    View first = firstVisibleRow();
                    if (first != null) focusOrRestore(first);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Cancela la resolucion de evento de TV en curso. */
    private void cancelTvResolver() {
        // The reference is cleared even when cancel throws, so a failed cancel is not attempted
        // again.
        try { if (tvResolver != null) { tvResolver.cancel(); tvResolver = null; } }
        catch (Throwable ignored) { tvResolver = null; }
    }

    /** Reconstruye la lista de categorias del filtro de Canales a partir de los
     *  canales remotos (sin "evento"/"eventos"), ordenada segun el servidor.
     *  Conserva el filtro actual si todavia existe.
     */
    private void rebuildTvFilterCategories(List<String> order) {
        try {
            // A null order becomes an empty list, and FirebaseChannels.categoryOrderIndex then
            // decides where each key is placed.
            List<String> o = order == null ? new ArrayList<String>() : order;
            List<String> cats = new ArrayList<>();
            Map<String, String> display = new HashMap<>();
            for (RemoteChannel c : remoteChannels) {
                if (c == null) continue;
                String disp = c.categoryRaw == null ? "" : c.categoryRaw.trim();
                if (disp.isEmpty()) continue;
                String key = FirebaseChannels.normalizeCategory(disp);
                // Keys are deduplicated after normalization. Two raw texts that normalize to the
                // same key keep only the first one's text as display name.
                if (key.isEmpty() || display.containsKey(key)) continue;
                if ("evento".equals(key) || "eventos".equals(key)) continue;
                cats.add(key);
                display.put(key, disp);
            }
            final List<String> ord = o;
            // Collections.sort is stable, so categories with the same order index keep the order
            // in which they first appear among the channels.
            Collections.sort(cats, new Comparator<String>() {
                @Override public int compare(String a, String b) {
                    int ia = FirebaseChannels.categoryOrderIndex(a, ord);
                    int ib = FirebaseChannels.categoryOrderIndex(b, ord);
                    if (ia != ib) return ia < ib ? -1 : 1;
                    return 0;
                }
            });
            tvFilterCategories.clear();
            tvFilterCategories.addAll(cats);
            tvFilterDisplay.clear();
            tvFilterDisplay.putAll(display);
            // A category filter that is gone from the new data falls back to all channels. The all
            // and favorites keys always survive.
            if (!tvFilterKey.isEmpty() && !TV_FAV_KEY.equals(tvFilterKey)
                    && !tvFilterCategories.contains(tvFilterKey)) {
                tvFilterKey = "";
                applyFilters();
            }
        } catch (Throwable ignored) {}
    }

    /** Cicla el filtro: "Todos" -> Favoritos -> cada categoria -> "Todos". */
    private void cycleTvFilter() {
        try {
            // The filter applies only to Channels, so on Events the cycle does nothing.
            if (currentMenu != RemoteChannel.TV_MENU_TV) return; // el filtro solo aplica a canales
            List<String> keys = new ArrayList<>();
            keys.add("");
            keys.add(TV_FAV_KEY);
            keys.addAll(tvFilterCategories);
            int i = keys.indexOf(tvFilterKey);
            // Example with categories [a, b]: the keys are ["", favoritos, a, b]. From favoritos
            // (index 1) the next is a; from b (index 3) it wraps to ""; an unknown key (index -1)
            // also goes to "".
            tvFilterKey = (i >= 0 && i + 1 < keys.size()) ? keys.get(i + 1) : "";
            applyFilters();
        } catch (Throwable ignored) {}
    }

    /** Coincidencia del buscador sin distinguir mayusculas contra nombre +
     *  descripcion. Busqueda vacia = siempre coincide. */
    private boolean matchesSearch(String name, String desc) {
        // The query is trimmed and both sides are lowercased with the default locale. Example: the
        // query " Fox " becomes "fox" and matches a name "Fox Sports" or any description
        // containing "fox".
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase();
        if (q.isEmpty()) return true;
        return (name != null && name.toLowerCase().contains(q))
                || (desc != null && desc.toLowerCase().contains(q));
    }

    /** Filtros de menu + categoria + busqueda. En Eventos delega en applyAgendaFilters. */
    private void applyFilters() {
        // In Events with the agenda shown, the channel rules below do not apply.
        // applyAgendaFilters shows all event rows instead.
        if (showingAgenda) {
            applyAgendaFilters();
            return;
        }
        // Outside the agenda the event rows are hidden, so only channel rows stay on screen.
        for (View ev : eventRows) ev.setVisibility(View.GONE);
        int visible = 0;
        for (int i = 0; i < channelRows.size(); i++) {
            View row = channelRows.get(i);
            // buildTvRows sets each row's tag to its RemoteChannel. A row without one is always
            // hidden.
            RemoteChannel el = (RemoteChannel) row.getTag();
            boolean matchCategoria = true;
            // Category filtering is skipped on menu 1, so there only the menu membership and the
            // search decide.
            if (currentMenu != RemoteChannel.TV_MENU_EVENTOS && !tvFilterKey.isEmpty()) {
                if (TV_FAV_KEY.equals(tvFilterKey)) {
                    matchCategoria = el != null && FavoritesStore.isFavorite(this, el.id);
                } else {
                    matchCategoria = el != null && FirebaseChannels.normalizeCategory(el.categoryRaw).equals(tvFilterKey);
                }
            }
            // A row is visible only when all three hold: it belongs to the current menu, it passes
            // the category or favorites filter, and it matches the search.
            boolean match = el != null && el.inTvMenu(currentMenu)
                    && matchCategoria && matchesSearch(el.name, el.description());
            row.setVisibility(match ? View.VISIBLE : View.GONE);
            if (match) visible++;
        }
        try {
            tvTvCount.setText(getString(R.string.tv_channels_count, visible));
            // Empty-state text in order of precedence: no channels at all, then a search with no
            // hits, then the Events menu, then an empty category.
            if (remoteChannels.isEmpty()) {
                emptyViewTv.setText(getString(R.string.empty_no_channels));
            } else if (searchQuery != null && !searchQuery.trim().isEmpty()) {
                emptyViewTv.setText(getString(R.string.search_no_results, searchQuery.trim()));
            } else if (currentMenu == RemoteChannel.TV_MENU_EVENTOS) {
                emptyViewTv.setText(getString(R.string.events_empty_title));
            } else {
                emptyViewTv.setText(getString(R.string.empty_category));
            }
            emptyViewTv.setVisibility(visible > 0 ? View.GONE : View.VISIBLE);
            if (tvFilterLabel != null) {
                if (currentMenu == RemoteChannel.TV_MENU_EVENTOS) {
                    tvFilterLabel.setText(R.string.tv_menu_eventos);
                } else if (tvFilterKey.isEmpty()) {
                    tvFilterLabel.setText(R.string.fs_filter_all);
                } else if (TV_FAV_KEY.equals(tvFilterKey)) {
                    tvFilterLabel.setText(R.string.chip_favorites);
                } else {
                    String name = tvFilterDisplay.get(tvFilterKey);
                    tvFilterLabel.setText(name != null ? name : tvFilterKey);
                }
            }
        } catch (Throwable ignored) {}
        // Las filas se recrean al refrescar: re-apuntar la flecha derecha del
        // boton de pantalla completa a la primera fila visible.
        try {
            View first = firstVisibleRow();
            // With no visible row the id is -1 (View.NO_ID), which removes the explicit right
            // target from the fullscreen button.
            int firstId = (first != null) ? first.getId() : -1;
            if (previewContainer != null) previewContainer.setNextFocusRightId(R.id.btnPlayPauseTv);
            if (btnFullscreenTv != null) btnFullscreenTv.setNextFocusRightId(firstId);
        } catch (Throwable ignored) {}
    }

    /** Huella de la lista de canales (id+url+nombre+desc+logo+cat+orden): si no
     *  cambia, los refrescos no reconstruyen las filas. */
    private static String channelsSignature(List<RemoteChannel> list) {
        // Example: one channel with id 7 and order 2 gives "7|url|name|desc|logo|cat|2;". Any
        // field change alters the string and forces a rebuild. Null fields append as "null", null
        // entries are skipped, and any error returns "".
        try {
            final StringBuilder sb = new StringBuilder();
            if (list != null) {
                for (RemoteChannel c : list) {
                    if (c == null) continue;
                    sb.append(c.id).append('|').append(c.url).append('|')
                      .append(c.name).append('|').append(c.description())
                      .append('|').append(c.logo).append('|')
                      .append(c.categoryRaw).append('|').append(c.order)
                      .append(';');
                }
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /** Huella de la agenda de eventos (id+titulo+liga+equipos+inicio+url+opciones).
     *  Mismo criterio que channelsSignature. */
    private static String eventsSignature(List<EventItem> list) {
        // Options are appended as label=url in their order, so reordering the options also counts
        // as a change and rebuilds the agenda.
        try {
            final StringBuilder sb = new StringBuilder();
            if (list != null) {
                for (EventItem e : list) {
                    if (e == null) continue;
                    sb.append(e.id).append('|').append(e.title).append('|')
                      .append(e.league).append('|').append(e.team1).append('|')
                      .append(e.team2).append('|').append(e.startTime).append('|')
                      .append(e.embedUrl).append('|');
                    for (EventItem.Option o : e.playOptions()) {
                        sb.append(o.label).append('=').append(o.embedUrl).append(',');
                    }
                    sb.append(';');
                }
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Rebuilds every channel row from remoteChannels whenever the signature changes, keeping the
     * scroll position, the focused row and the playing mark. New rows are created visible, which
     * is why both callers run applyFilters right afterwards.
     */
    private void buildTvRows() {
        try {
            if (listContainerTv == null) return;
            // Sin cambios en la huella no se reconstruye nada.
            String sig = channelsSignature(remoteChannels);
            // With the same signature and rows already present, this returns at once. A refresh
            // with identical data leaves the row views, focus and animations untouched.
            if (sig.equals(lastBuiltChannelsSignature) && !channelRows.isEmpty()) {
                return;
            }
            lastBuiltChannelsSignature = sig;
            final boolean firstBuild = channelRows.isEmpty();

            // Conservar scroll y foco si la reconstruccion viene de un refresco.
            final int savedScroll = (scrollTvList != null) ? scrollTvList.getScrollY() : 0;
            View focused = getCurrentFocus();
            // Focus and the playing row are remembered by URL, because the old row views are
            // discarded. When two channels share a URL, the first matching row wins.
            final String focusedUrl = (focused != null && focused.getTag() instanceof RemoteChannel) ? ((RemoteChannel) focused.getTag()).url : null;
            final String currentUrlSnap = currentUrl;

            // Only channel rows are removed. Event rows and emptyViewTv stay in the container.
            for (View v : channelRows) {
                listContainerTv.removeView(v);
            }
            channelRows.clear();
            rowDots.clear();
            currentRowView = null;

            for (int i = 0; i < remoteChannels.size(); i++) {
                final RemoteChannel ch = remoteChannels.get(i);
                final View row = createTvRow(ch, i);
                // A row whose creation threw is skipped, so channelRows can be shorter than
                // remoteChannels.
                if (row == null) continue;
                row.setTag(ch);
                // Insertar antes de emptyViewTv para que quede siempre al final.
                int idxEmpty = listContainerTv.indexOfChild(emptyViewTv);
                if (idxEmpty < 0) listContainerTv.addView(row);
                else listContainerTv.addView(row, idxEmpty);
                channelRows.add(row);
            }
            // Entrada en cascada solo cuando la lista se construye por primera vez.
            if (firstBuild) UiPolish.staggerRows(channelRows, true);

            // The scroll restore is posted so it runs after the new rows are laid out. Position 0
            // needs no restore.
            if (scrollTvList != null && savedScroll != 0) {
                scrollTvList.post(new Runnable() {
                    @Override public void run() {
                        try { scrollTvList.scrollTo(0, savedScroll); } catch (Throwable t) {}
                    }
                });
            }

            // Marca el canal que se esta reproduciendo.
            if (currentUrlSnap != null && !currentUrlSnap.isEmpty()) {
                for (View v : channelRows) {
                    if (v.getTag() instanceof RemoteChannel
                            && currentUrlSnap.equals(((RemoteChannel) v.getTag()).url)) {
                        currentRowView = v;
                        setTvRowPlayingStyle(v, true);
                        break;
                    }
                }
            }
            // Devuelve el foco a la fila que lo tenia.
            if (focusedUrl != null && !focusedUrl.isEmpty()) {
                // The focus request is posted, so it runs after the caller's applyFilters has
                // finished setting visibility.
                for (View v : channelRows) {
                    if (v.getVisibility() != View.VISIBLE) continue;
                    if (v.getTag() instanceof RemoteChannel && focusedUrl.equals(((RemoteChannel) v.getTag()).url)) {
                        final View t = v;
                        t.post(new Runnable() { @Override public void run() { try { t.requestFocus(); } catch (Throwable e) {} } });
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Construye UNA fila de canal: logo circular (o inicial) + nombre +
     *  descripcion + indicador de reproduccion + corazon de favorito.
     *  Tap -> play. Long-press -> Favoritos.
     */
    private View createTvRow(final RemoteChannel ch, int idx) {
        try {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.tv_focus);
            row.setClickable(true);
            row.setFocusable(true);
            // ID propio para poder apuntar el foco del D-pad a esta fila.
            row.setId(View.generateViewId());
            // Left points to the menu active at build time. updateListLeftFocus points existing
            // rows again when the menu changes.
            row.setNextFocusLeftId(currentMenuItemId());
            int pad = dp(6);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(4);
            row.setLayoutParams(rowLp);

            // --- Capsula circular con logo (o inicial) ---
            FrameLayout logoWrap = new FrameLayout(this);
            logoWrap.setBackgroundResource(R.drawable.logo_ring);
            LinearLayout.LayoutParams lwLp = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.tv_channel_logo_w),
                    getResources().getDimensionPixelSize(R.dimen.tv_channel_logo_h));
            lwLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            logoWrap.setLayoutParams(lwLp);

            // setTvRowPlayingStyle relies on this child order: the initial at index 0 of logoWrap,
            // logoWrap at index 0 of the row and the text block at index 1.
            TextView initials = new TextView(this);
            initials.setText(ch.letter());
            initials.setBackgroundResource(R.drawable.logo_gold_circle);
            initials.setGravity(android.view.Gravity.CENTER);
            initials.setTextColor(getResources().getColor(R.color.black));
            initials.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            initials.setTypeface(null, android.graphics.Typeface.BOLD);
            initials.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            logoWrap.addView(initials);

            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackgroundResource(R.drawable.logo_white_circle); // logo sobre blanco
            logo.setVisibility(View.GONE);
            int logoPad = dp(4);
            logo.setPadding(logoPad, logoPad, logoPad, logoPad);
            logo.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            logoWrap.addView(logo);
            row.addView(logoWrap);

            // The logo view starts hidden above the initial, and LogoLoader receives both views
            // along with the channel's logo URL.
            LogoLoader.loadInto(logo, initials, ch.logo);

            // --- Bloque de texto: nombre + descripcion ---
            LinearLayout textBlock = new LinearLayout(this);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            textBlock.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams tbLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tbLp.leftMargin = dp(8);
            textBlock.setLayoutParams(tbLp);

            TextView name = new TextView(this);
            name.setText(ch.name);
            name.setTextAppearance(this, R.style.ZukoTextChannelName);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_channel_name));
            textBlock.addView(name);

            TextView desc = new TextView(this);
            desc.setText(ch.description());
            desc.setTextAppearance(this, R.style.ZukoTextChannelDesc);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_channel_desc));
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dLp.topMargin = dp(2);
            desc.setLayoutParams(dLp);
            textBlock.addView(desc);

            row.addView(textBlock);

            // Icono de play (se muestra en el canal en reproduccion).
            ImageView playDot = new ImageView(this);
            playDot.setImageResource(R.drawable.ic_play_dark_circle);
            int ds = dp(24);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(ds, ds);
            dotLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            dotLp.leftMargin = dp(6);
            playDot.setLayoutParams(dotLp);
            playDot.setVisibility(View.GONE);
            row.addView(playDot);
            // rowDots lets setTvRowPlayingStyle find the indicator directly, without counting
            // children.
            rowDots.put(row, playDot);
            // Corazon de favorito al final de la fila. No es enfocable ni clicable:
            // solo el long-press de la fila cambia el favorito.
            ImageView ivFav = new ImageView(this);
            ivFav.setImageResource(R.drawable.ic_fav);
            ivFav.setTag("favHeart");
            LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(ds, ds);
            favLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            favLp.leftMargin = dp(6);
            ivFav.setLayoutParams(favLp);
            ivFav.setClickable(false);
            ivFav.setFocusable(false);
            ivFav.setPadding(dp(3), dp(3), dp(3), dp(3));
            // The tint reflects the stored favorite state at build time. After that, only the
            // long-press handler updates it.
            updateTvFavHeartTint(ivFav, FavoritesStore.isFavorite(this, ch.id));
            row.addView(ivFav);

            // Tap -> reproduce (o pantalla completa si ya es el que esta en juego).
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    userInteracted = true;
                    // Tapping the row of the channel already loaded opens fullscreen instead of
                    // restarting it. The comparison is by URL.
                    if (currentUrl != null && !currentUrl.isEmpty() && currentUrl.equals(ch.url)) {
                        openFullscreen();
                    } else {
                        playChannel(ch);
                    }
                }
            });
            // Long-press = favorito (no cambia canal). Actualiza su corazon.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // toggle returns the new state, which drives both the tint and the toast. Only
                    // the favorites filter depends on that state, so only it needs filtering
                    // again.
                    boolean nowFav = FavoritesStore.toggle(TvActivity.this, ch.id);
                    updateTvFavHeartTint(ivFav, nowFav);
                    Toast.makeText(TvActivity.this,
                            nowFav ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();
                    // Si esta en el filtro Favoritos, refresca la lista.
                    if (TV_FAV_KEY.equals(tvFilterKey)) applyFilters();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            // Al enfocar una fila, actualiza "AHORA" y la mantiene visible.
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Focusing a row only updates the header and the scroll position. The
                        // channel changes only on click.
                        updateNowInfo(ch);
                        ensureRowVisible(v);
                    }
                }
            });
            return row;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Construye UN evento como fila de la lista: liga, estatus, los dos equipos
     *  con sus insignias y la fecha de inicio. onClick = reproducir.
     */
    private View createEventRow(final EventItem event) {
        // Orientation is vertical, which is what marks this as an event row in
        // setTvRowPlayingStyle. That method also expects the league line at index 0, the status
        // line at 1, the match line at 2 and the date at 3.
        try {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.tv_focus);
            row.setClickable(true);
            row.setFocusable(true);
            row.setId(View.generateViewId());
            row.setNextFocusLeftId(currentMenuItemId()); // izq -> al menu activo
            int pad = dp(6);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(4);
            row.setLayoutParams(rowLp);

            // --- LINEA 1: nombre de la liga ---
            LinearLayout leagueLine = new LinearLayout(this);
            leagueLine.setOrientation(LinearLayout.HORIZONTAL);
            leagueLine.setGravity(android.view.Gravity.CENTER_VERTICAL);
            leagueLine.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Logo de la liga (opcional): cuadro chico a la izquierda del nombre.
            if (event.logoLeague != null && !event.logoLeague.isEmpty()) {
                ImageView leagueLogo = new ImageView(this);
                leagueLogo.setVisibility(View.GONE); // se muestra cuando carga
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(24), dp(24));
                llp.rightMargin = dp(6);
                leagueLogo.setLayoutParams(llp);
                leagueLine.addView(leagueLogo);
                LogoLoader.loadInto(leagueLogo, null, event.logoLeague);
            }
            TextView league = new TextView(this);
            // An empty league falls back to the generic Events string.
            league.setText(event.league.isEmpty() ? getString(R.string.events) : event.league);
            league.setTextColor(COLOR_GOLD);
            league.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            league.setTypeface(null, android.graphics.Typeface.BOLD);
            league.setAllCaps(true);
            league.setSingleLine(true);
            league.setEllipsize(TextUtils.TruncateAt.END);
            league.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            leagueLine.addView(league);
            row.addView(leagueLine);

            // --- LINEA 2: estatus, destacado y play ---
            LinearLayout statusLine = new LinearLayout(this);
            statusLine.setOrientation(LinearLayout.HORIZONTAL);
            statusLine.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams slLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slLp.topMargin = dp(4);
            statusLine.setLayoutParams(slLp);
            TextView badge = new TextView(this);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            badge.setTypeface(null, android.graphics.Typeface.BOLD);
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            statusLine.addView(badge);
            // Etiqueta DESTACADO (despues del estatus).
            if (event.featured) statusLine.addView(featuredBadgeTv());
            // eventBadges lets refreshEventBadges restyle this badge on every clock tick without
            // rebuilding the row.
            eventBadges.put(row, badge);
            // Icono de play (se muestra en el evento en reproduccion).
            final ImageView playDot = new ImageView(this);
            playDot.setImageResource(R.drawable.ic_play_dark_circle);
            int dotSize = dp(24);
            LinearLayout.LayoutParams pdLp = new LinearLayout.LayoutParams(dotSize, dotSize);
            pdLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            pdLp.leftMargin = dp(6);
            playDot.setLayoutParams(pdLp);
            playDot.setVisibility(View.GONE);
            statusLine.addView(playDot);
            eventDots.put(row, playDot);
            row.addView(statusLine);

            // --- LINEA 3: insignias + nombres de los 2 equipos ---
            LinearLayout matchLine = new LinearLayout(this);
            matchLine.setOrientation(LinearLayout.HORIZONTAL);
            matchLine.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams mlLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlLp.topMargin = dp(4);
            matchLine.setLayoutParams(mlLp);
            // The match line's children are box, team1, "vs", team2, box. setTvRowPlayingStyle
            // recolors the three TextViews at indexes 1 to 3 and mutes index 2, the "vs".
            matchLine.addView(eventTeamBox(event.logo1, event.team1, true));
            TextView t1 = new TextView(this);
            // An empty team name shows an em dash so the line keeps its shape.
            t1.setText(event.team1.isEmpty() ? "\u2014" : event.team1);
            t1.setTextColor(COLOR_WHITE);
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            t1.setTypeface(null, android.graphics.Typeface.BOLD);
            t1.setMaxLines(3);
            t1.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams rLp1 = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            t1.setLayoutParams(rLp1);
            matchLine.addView(t1);
            TextView vs = new TextView(this);
            vs.setText("vs");
            vs.setTextColor(COLOR_MUTED);
            vs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            vs.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams vsLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vsLp.leftMargin = dp(4);
            vsLp.rightMargin = dp(4);
            vs.setLayoutParams(vsLp);
            matchLine.addView(vs);
            TextView t2 = new TextView(this);
            t2.setText(event.team2.isEmpty() ? "\u2014" : event.team2);
            t2.setTextColor(COLOR_WHITE);
            t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            t2.setTypeface(null, android.graphics.Typeface.BOLD);
            t2.setMaxLines(3);
            t2.setEllipsize(TextUtils.TruncateAt.END);
            t2.setGravity(android.view.Gravity.RIGHT);
            LinearLayout.LayoutParams rLp2 = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            t2.setLayoutParams(rLp2);
            matchLine.addView(t2);
            matchLine.addView(eventTeamBox(event.logo2, event.team2, false));
            row.addView(matchLine);

            // --- LINEA 4: fecha de inicio ---
            TextView dateLine = new TextView(this);
            dateLine.setText(event.startDateLabel());
            dateLine.setTextColor(COLOR_MUTED);
            dateLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dLp.topMargin = dp(2);
            dateLine.setLayoutParams(dLp);
            row.addView(dateLine);

            // The badge's first state comes from the current time. refreshEventBadges keeps it
            // current while the agenda is shown.
            styleTvBadge(badge, event.state(System.currentTimeMillis()));

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onEventRowTap(event, v); }
            });
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    // "AHORA" = el evento enfocado.
                    if (hasFocus) {
                        // Focusing an event shows its title in the header and keeps the row in
                        // view. Playback changes only on click.
                        updateNowInfo(event.displayTitle(), event.league + " \u00b7 " + event.startDateLabel());
                        ensureRowVisible(v);
                    }
                }
            });
            return row;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Insignia circular de 28x28 dp de un equipo: la inicial del nombre como
     * placeholder y el logo encima cuando carga. {@code leftSide}=true deja el
     * margen a la derecha de la insignia.
     */
    private FrameLayout eventTeamBox(String url, String teamName, boolean leftSide) {
        FrameLayout box = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
        lp.gravity = android.view.Gravity.CENTER_VERTICAL;
        // The margin always faces the team name: to the right of the left box and to the left of
        // the right box.
        if (leftSide) lp.rightMargin = dp(4); else lp.leftMargin = dp(4);
        box.setLayoutParams(lp);
        box.setBackgroundResource(R.drawable.logo_ring);

        TextView initials = new TextView(this);  // letra por defecto, se queda si no carga
        initials.setText(EventItem.letterOf(teamName));
        initials.setBackgroundResource(R.drawable.logo_gold_circle);
        initials.setGravity(android.view.Gravity.CENTER);
        initials.setTextColor(getResources().getColor(R.color.black));
        initials.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        initials.setTypeface(null, android.graphics.Typeface.BOLD);
        initials.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(initials);

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundResource(R.drawable.logo_white_circle); // logo sobre blanco
        logo.setVisibility(View.GONE);
        int p = dp(3);
        logo.setPadding(p, p, p, p);
        logo.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(logo);

        LogoLoader.loadInto(logo, initials, url);
        return box;
    }

    /** Estilo del badge de estado: 1 en vivo, 0 por comenzar, otro finalizado. */
    private void styleTvBadge(TextView badge, int state) {
        if (badge == null) return;
        try {
            if (state == 1) { // en curso
                badge.setText(R.string.event_live);
                badge.setBackgroundResource(R.drawable.badge_live);
                badge.setTextColor(COLOR_WHITE);
            } else if (state == 0) { // por comenzar
                badge.setText(R.string.event_upcoming);
                badge.setBackgroundResource(R.drawable.pill_upcoming);
                badge.setTextColor(COLOR_GOLD);
            } else { // finalizado
                badge.setText(R.string.event_finished);
                badge.setBackgroundResource(R.drawable.pill_finished);
                badge.setTextColor(COLOR_MUTED);
            }
        } catch (Throwable ignored) {}
    }

    /** Badge "DESTACADO" (llama + texto) para las filas de eventos. */
    private LinearLayout featuredBadgeTv() {
        // Built new for each featured row and added after the status badge, so the status badge
        // stays first in the status line.
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(android.view.Gravity.CENTER_VERTICAL);
        b.setBackgroundResource(R.drawable.badge_featured);
        b.setPadding(dp(7), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        b.setLayoutParams(lp);
        ImageView bolt = new ImageView(this);
        bolt.setImageResource(R.drawable.ic_flame);
        bolt.setLayoutParams(new LinearLayout.LayoutParams(dp(14), dp(14)));
        b.addView(bolt);
        TextView t = new TextView(this);
        t.setText(R.string.featured_badge);
        t.setTextColor(COLOR_BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.leftMargin = dp(3);
        t.setLayoutParams(tl);
        b.addView(t);
        return b;
    }

    /** Refresca el estatus de las filas de Eventos sin reconstruirlas. */
    private void refreshEventBadges() {
        try {
            if (!showingAgenda) return;
            // One timestamp is used for every row, so all badges agree on the same moment. Each
            // row's event is read back from its tag.
            long now = System.currentTimeMillis();
            for (Map.Entry<View, TextView> e : eventBadges.entrySet()) {
                Object tag = e.getKey().getTag();
                if (!(tag instanceof EventItem)) continue;
                styleTvBadge(e.getValue(), ((EventItem) tag).state(now));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tap en una fila de la agenda TV: avisa si aun no empieza o ya termino;
     * si esta en curso reproduce la opcion (o muestra el selector si hay varias).
     */
    private void onEventRowTap(EventItem ev, View row) {
        try {
            userInteracted = true;
            // Taps are ignored while a resolution is in flight, so a second tap cannot start
            // another signal search.
            if (ev == null || tvResolving) return;
            // State 0 gets a "starts at" toast and state 2 a "finished" toast. Any other value,
            // including live (1), goes on to play.
            int state = ev.state(System.currentTimeMillis());
            if (state == 0) {
                Toast.makeText(this,
                        getString(R.string.event_starts_at, ev.startLabel()),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (state == 2) {
                Toast.makeText(this, R.string.event_finished_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // Evento ya en reproduccion: directo a pantalla completa.
            if (currentEventId != null && currentEventId.equals(ev.id)
                    && currentUrl != null && !currentUrl.isEmpty()) {
                openFullscreen();
                return;
            }
            List<EventItem.Option> opts = ev.playOptions();
            if (opts.isEmpty()) {
                // Sin lista de opciones: usar el campo unico embedUrl.
                if (ev.embedUrl != null && !ev.embedUrl.trim().isEmpty()) {
                    // A lone embedUrl is wrapped as a single option labeled "Opción 1". With
                    // neither options nor embedUrl, the error overlay is shown with Retry armed.
                    playTvOption(ev, new EventItem.Option("Opci\u00f3n 1", ev.embedUrl), row);
                    return;
                }
                showTvEventError(ev);
                return;
            }
            // One option plays directly, and two or more open the picker.
            if (opts.size() == 1) {
                playTvOption(ev, opts.get(0), row);
                return;
            }
            showTvOptionSelector(ev, opts, row);
        } catch (Throwable ignored) {}
    }

    /** Selector de opciones de transmision del evento ({@link OptionPicker}). */
    private void showTvOptionSelector(final EventItem ev, List<EventItem.Option> opts, final View row) {
        try {
            // The picker's choice goes through playTvOption, the same path as a tap on an event
            // with a single option.
            OptionPicker.show(this, ev.displayTitle(), opts, true,
                    new OptionPicker.Listener() {
                        @Override public void onPick(EventItem.Option chosen) {
                            playTvOption(ev, chosen, row);
                        }
                    });
        } catch (Throwable ignored) {}
    }

    /**
     * Reproduce UNA opcion elegida segun su tipo de URL:
     * reproductor de eventos -> se resuelve (SignalSearchActivity);
     * stream directo -> play directo con su referer;
     * cualquier otra -> error.
     */
    private void playTvOption(EventItem ev, EventItem.Option opt, View row) {
        // The URL is trimmed before it is classified. A null option or a blank URL goes straight
        // to the error overlay, with Retry armed for this event.
        String url = opt == null || opt.embedUrl == null ? "" : opt.embedUrl.trim();
        if (opt == null || url.isEmpty()) { showTvEventError(ev); return; }
        // The label and URL are stored before classification, so Retry and PlayerActivity can use
        // them even if resolution fails.
        currentEventOptionLabel = opt.label;
        lastTvEventUrl = url;
        if (EventStreamResolver.isEventPlayerUrl(url)) {
            resolveTvEvent(ev, url);
            return;
        }
        if (EventStreamResolver.isDirectStreamUrl(url)) {
            // An empty referer is passed as null. The referer is set before playback starts so
            // that it applies to this stream.
            SharedPlayer.setEventReferer(opt.referer.isEmpty() ? null : opt.referer);
            playTvEvent(ev, url, row);
            return;
        }
        // A URL that matches neither check is reported as a play error.
        showTvEventError(ev);
    }

    /** Abre la busqueda de senal (SignalSearchActivity) para resolver el
     *  evento; el resultado llega en onActivityResult. */
    private void resolveTvEvent(final EventItem ev, String embedUrl) {
        try {
            // tvResolving is set before leaving this screen, so onEventRowTap ignores taps until
            // onActivityResult clears it.
            tvResolving = true;
            retryEvent = null;
            errorTv.setVisibility(View.GONE);
            cancelTvResolver();
            pendingTvEvent = ev;
            // Todas las opciones, para "mas opciones" si esta no funciona.
            List<EventItem.Option> options = ev.options;
            if (options == null || options.isEmpty()) {
                options = new ArrayList<>();
                options.add(new EventItem.Option(currentEventOptionLabel, embedUrl));
            }
            pendingTvOptions = options;
            // Three parallel arrays of equal length carry labels, URLs and referers by index.
            // Nulls become empty strings.
            String[] labels = new String[pendingTvOptions.size()];
            String[] urls = new String[pendingTvOptions.size()];
            String[] referers = new String[pendingTvOptions.size()];
            for (int i = 0; i < pendingTvOptions.size(); i++) {
                labels[i] = pendingTvOptions.get(i).label == null ? "" : pendingTvOptions.get(i).label;
                urls[i] = pendingTvOptions.get(i).embedUrl == null ? "" : pendingTvOptions.get(i).embedUrl;
                referers[i] = pendingTvOptions.get(i).referer == null ? "" : pendingTvOptions.get(i).referer;
            }
            Intent i = new Intent(this, SignalSearchActivity.class);
            i.putExtra("embed_url", embedUrl);
            i.putExtra("event_title", ev.displayTitle());
            i.putExtra("option_labels", labels);
            i.putExtra("option_urls", urls);
            i.putExtra("option_referers", referers);
            i.putExtra("is_tv", true);
            // The result comes back in onActivityResult under REQ_SIGNAL_SEARCH. pendingTvEvent
            // and pendingTvOptions must be set before this call, as they are above.
            startActivityForResult(i, REQ_SIGNAL_SEARCH);
            UiPolish.fadeTransition(this);
        } catch (Throwable t) {
            // If launching throws, the resolving flag is cleared and the error overlay offers
            // Retry for this event.
            tvResolving = false;
            showTvEventError(ev);
        }
    }

    /** Evento pendiente de resolver y sus opciones, para "mas opciones". */
    private EventItem pendingTvEvent = null;
    /**
     * Not cleared after use. The next resolveTvEvent overwrites both.
     */
    private List<EventItem.Option> pendingTvOptions = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes return before tvResolving is touched.
        if (requestCode != REQ_SIGNAL_SEARCH) return;
        try {
            // The resolving flag is cleared for every outcome with this code, including a plain
            // cancel that leaves the screen as it was.
            tvResolving = false;
            if (resultCode == Activity.RESULT_OK && data != null && pendingTvEvent != null) {
                String resolved = data.getStringExtra("resolved_url");
                if (resolved != null && !resolved.trim().isEmpty()) {
                    // The row is looked up again by event id, because the agenda may have been
                    // rebuilt while the search screen was open. A null row only means that no row
                    // gets marked.
                    View row = findEventRow(pendingTvEvent);
                    playTvEvent(pendingTvEvent, resolved.trim(), row);
                    return;
                }
            }
            // "mas opciones": elegir otra opcion del evento.
            if (resultCode == Activity.RESULT_CANCELED && data != null
                    && data.getBooleanExtra("more_options", false)
                    && pendingTvEvent != null && pendingTvOptions != null && !pendingTvOptions.isEmpty()) {
                View row = findEventRow(pendingTvEvent);
                showTvOptionSelector(pendingTvEvent, pendingTvOptions, row);
            }
        } catch (Throwable ignored) { tvResolving = false; }
    }

    /** La fila de la agenda que corresponde al evento (para marcarla en juego). */
    private View findEventRow(EventItem ev) {
        try {
            for (View v : eventRows) {
                Object tag = v.getTag();
                // Matches by id rather than by instance, so the lookup still works after the rows
                // were rebuilt from new EventItem objects.
                if (tag instanceof EventItem && ((EventItem) tag).id.equals(ev.id)) return v;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private void showTvEventError(EventItem ev) {
        try {
            // The loader is hidden before the error overlay is shown, so the two overlays do not
            // overlap. Retry is then armed to resolve ev again.
            loadingTv.setVisibility(View.GONE);
            retryEvent = ev; // "Reintentar" vuelve a resolver este evento
            tvErrorDetailTv.setText(getString(R.string.error_play));
            errorTv.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
    }

    /** Reproduce un evento con su URL ya resuelta: marca su fila como en juego
     *  y abre la pantalla completa (o reproduce en el preview si no se pudo). */
    private void playTvEvent(EventItem ev, String streamUrl, View clickedRow) {
        // A null event or an empty URL is ignored silently, and the current playback state stays
        // as it was.
        if (ev == null || streamUrl == null || streamUrl.isEmpty()) return;
        currentUrl = streamUrl;
        currentName = ev.displayTitle();
        // Example: event id 42 becomes "event:42", which openFullscreen sends as channel_id and
        // startPlayback passes to SharedPlayer.
        currentChannelId = "event:" + ev.id;
        currentEventId = ev.id;
        retryEvent = null;
        // An empty channel queue replaces the previous channel list on SharedPlayer while an event
        // plays.
        SharedPlayer.setChannelQueue(new ArrayList<RemoteChannel>());
        updateNowInfo(ev.displayTitle(), ev.league + " \u00b7 " + ev.startDateLabel());
        errorTv.setVisibility(View.GONE);
        loadingTv.setVisibility(View.VISIBLE);
        // The channel-row mark is cleared before the event row is marked, so only one row shows as
        // playing.
        markPlayingRow(null);
        markPlayingEventRow(clickedRow);
        // Fullscreen is tried first. Playback starts in the preview only when fullscreen cannot
        // open.
        if (!openFullscreen()) {
            startPlaybackSafe();
        }
    }

    /** Marca la fila del evento en juego y desmarca la anterior. */
    private void markPlayingEventRow(View row) {
        try {
            // The old row loses its style even when the new row is null, which is how playChannel
            // clears the event mark.
            if (currentEventRowView != null) setTvRowPlayingStyle(currentEventRowView, false);
            currentEventRowView = null;
            if (row != null) {
                currentEventRowView = row;
                setTvRowPlayingStyle(row, true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Estilo de fila en reproduccion (canal u evento): fondo row_playing, textos
     * en negro y el indicador de play visible. La inicial del logo del canal se
     * invierte (circulo negro, letra dorada). No dispara play.
     */
    private void setTvRowPlayingStyle(View row, boolean active) {
        try {
            // Works entirely from the child positions and types built by createTvRow and
            // createEventRow. The instanceof checks skip an unexpected layout instead of throwing.
            // Horizontal orientation means a channel row and vertical means an event row.
            if (!(row instanceof LinearLayout)) return;
            LinearLayout l = (LinearLayout) row;
            l.setBackgroundResource(active ? R.drawable.row_playing : R.drawable.tv_focus);
            final int bg = getResources().getColor(R.color.black);
            final int white = getResources().getColor(R.color.white);
            final int gold = getResources().getColor(R.color.gold);
            final int muted = getResources().getColor(R.color.muted);
            if (l.getOrientation() == LinearLayout.HORIZONTAL) {
                // --- CANAL ---
                if (l.getChildCount() > 0 && l.getChildAt(0) instanceof FrameLayout) {
                    FrameLayout wrap = (FrameLayout) l.getChildAt(0);
                    if (wrap.getChildCount() > 0 && wrap.getChildAt(0) instanceof TextView) {
                        TextView init = (TextView) wrap.getChildAt(0);
                        // An active channel row inverts the initial to a black circle with a gold
                        // letter. An inactive row gets back the gold circle with a black letter.
                        init.setBackgroundResource(active ? R.drawable.logo_black_circle : R.drawable.logo_gold_circle);
                        init.setTextColor(active ? gold : bg);
                    }
                }
                if (l.getChildCount() > 1 && l.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout text = (LinearLayout) l.getChildAt(1);
                    if (text.getChildCount() > 0 && text.getChildAt(0) instanceof TextView)
                        ((TextView) text.getChildAt(0)).setTextColor(active ? bg : white);
                    if (text.getChildCount() > 1 && text.getChildAt(1) instanceof TextView)
                        ((TextView) text.getChildAt(1)).setTextColor(active ? bg : muted);
                }
                View dot = rowDots.get(row);
                if (dot != null) dot.setVisibility(active ? View.VISIBLE : View.GONE);
            } else {
                // --- EVENTO: liga, equipos ("vs" en gris) y fecha ---
                if (l.getChildCount() > 0 && l.getChildAt(0) instanceof LinearLayout) {
                    LinearLayout league = (LinearLayout) l.getChildAt(0);
                    // Only the first TextView of the league line is recolored, because an optional
                    // league logo may come before it.
                    for (int i = 0; i < league.getChildCount(); i++) {
                        if (!(league.getChildAt(i) instanceof TextView)) continue;
                        ((TextView) league.getChildAt(i)).setTextColor(active ? bg : gold);
                        break;
                    }
                }
                if (l.getChildCount() > 2 && l.getChildAt(2) instanceof LinearLayout) {
                    LinearLayout match = (LinearLayout) l.getChildAt(2);
                    for (int i = 0; i < match.getChildCount(); i++) {
                        View c = match.getChildAt(i);
                        if (c instanceof TextView) {
                            ((TextView) c).setTextColor(active ? bg : white);
                            // Index 2 of the match line is the "vs" label. When inactive it goes
                            // back to the muted color instead of white.
                            if (i == 2) ((TextView) c).setTextColor(active ? bg : muted);
                        }
                    }
                }
                if (l.getChildCount() > 3 && l.getChildAt(3) instanceof TextView) {
                    ((TextView) l.getChildAt(3)).setTextColor(active ? bg : muted);
                }
                View dot = eventDots.get(row);
                if (dot != null) dot.setVisibility(active ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    /** El menu de TV es fijo: no hay nada que reordenar. */
    private void reorderTvMenu(List<String> order) {}

    /** Desplaza la lista lo minimo para que la fila quede visible. */
    private void ensureRowVisible(final View row) {
        try {
            // Posted so the row bounds reflect the latest layout. Example: with a viewport of 500
            // at scroll 200, a row spanning 650 to 720 scrolls to 720 - 500 = 220, a row at 150 to
            // 210 scrolls to 150, and a row at 300 to 400 stays put.
            if (scrollTvList == null || row == null) return;
            scrollTvList.post(new Runnable() {
                @Override public void run() {
                    try {
                        int rowTop = row.getTop();
                        int rowBottom = row.getBottom();
                        int scrollY = scrollTvList.getScrollY();
                        int viewH = scrollTvList.getHeight();
                        // A height of zero means the scroll view has not been laid out yet, so
                        // nothing is scrolled.
                        if (viewH <= 0) return;
                        if (rowTop < scrollY) {
                            scrollTvList.scrollTo(0, rowTop);
                        } else if (rowBottom > scrollY + viewH) {
                            scrollTvList.scrollTo(0, rowBottom - viewH);
                        }
                    } catch (Throwable t) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    private void loadCachedChannels() {
        // The cached-data path fills the channels and counts, builds and filters the rows,
        // rebuilds the categories from the cached order and may autoplay. fetchRemoteChannels
        // later repeats the same steps with network data.
        try {
            remoteChannels = FirebaseChannels.getCached(this);
            viewCounts = FirebaseChannels.getCachedViewCounts(this);
            buildTvRows();
            applyFilters();
            reorderTvMenu(FirebaseChannels.getCachedCategoryOrder(this));
            rebuildTvFilterCategories(FirebaseChannels.getCachedCategoryOrder(this));
            autoPlayFirst();
        } catch (Throwable ignored) {}
    }

    private void fetchRemoteChannels(final boolean userInitiated) {
        FirebaseChannels.fetchAsync(this, new FirebaseChannels.Callback() {
            @Override
            public void onResult(List<RemoteChannel> channels, List<String> categoryOrder, Map<String, Long> vcs,
                                 boolean offline) {
                // A null channel list becomes empty, whose signature differs from a non-empty one,
                // so every cached channel row is removed.
                remoteChannels = channels != null ? channels : new ArrayList<RemoteChannel>();
                viewCounts = (vcs != null) ? vcs : new HashMap<String, Long>();
                buildTvRows();
                applyFilters();
                reorderTvMenu(categoryOrder);
                rebuildTvFilterCategories(categoryOrder);
                autoPlayFirst();
                // Only refreshes started by the user show the "updated" or "offline" toast. The
                // startup fetch passes false.
                if (userInitiated) {
                    Toast.makeText(TvActivity.this,
                            offline ? R.string.channels_offline : R.string.channels_updated,
                            Toast.LENGTH_SHORT).show();
                }
                // Enfoca la primera fila visible una sola vez, si el usuario aun
                // no interactuo y nada tiene el foco.
                try {
                    // Focus goes to the first row at most once per activity, and only after
                    // network data, never after the cached list alone.
                    if (!focusedFirstRow && !userInteracted && getCurrentFocus() == null) {
                        focusedFirstRow = true;
                        for (final View row : channelRows) {
                            if (row.getVisibility() != View.VISIBLE) continue;
                            row.post(new Runnable() {
                                @Override public void run() {
                                    try { row.requestFocus(); } catch (Throwable e) {}
                                }
                            });
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Arranca un canal si no hay nada en reproduccion y el usuario no eligio
     *  nada: el ultimo canal guardado si sigue visible, si no el primero. */
    private void autoPlayFirst() {
        try {
            // Runs after every list load and on resume. The two guards mean it starts a channel
            // only while nothing is loaded and before the user has pressed a key or tapped a row.
            if (currentUrl != null && !currentUrl.isEmpty()) return;  // ya hay algo en juego
            if (userInteracted) return;                               // el usuario ya eligio algo
            // Only visible channels count, so an active filter or search narrows the candidates.
            // On the agenda every channel row is hidden, so nothing starts.
            List<RemoteChannel> vis = visibleChannels();
            if (vis.isEmpty()) return;
            RemoteChannel saved = findSavedLastChannel(vis);
            playChannel(saved != null ? saved : vis.get(0));
        } catch (Throwable ignored) {}
    }

    /** Busca en la lista visible el ultimo canal reproducido (por id y luego
     *  por url). Null si no hay guardado o ya no esta en la lista. */
    private RemoteChannel findSavedLastChannel(List<RemoteChannel> vis) {
        try {
            String id = SharedPlayer.getLastChannelId(this);
            String url = SharedPlayer.getLastChannelUrl(this);
            boolean hasId = id != null && !id.isEmpty();
            boolean hasUrl = url != null && !url.isEmpty();
            // An id match anywhere in the list wins over a URL match. Example: if the saved id
            // belongs to the third visible channel and the saved URL to the first, the third is
            // returned.
            if (!hasId && !hasUrl) return null;
            for (RemoteChannel c : vis) {               // por id
                if (c != null && hasId && id.equals(c.id)) return c;
            }
            for (RemoteChannel c : vis) {               // por url
                if (c != null && hasUrl && url.equals(c.url)) return c;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Muestra/oculta la barra de busqueda y el teclado virtual. Al cerrar quita
     * el filtro de texto.
     */
    private void toggleSearch() {
        try {
            if (searchBarTv == null || etSearchTv == null) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Opening shows the bar, focuses the field and asks for the soft keyboard. Closing
            // hides the bar, clears the query and the text, applies the filters again and hides
            // the keyboard.
            if (!searchOpen) {
                searchOpen = true;
                searchBarTv.setVisibility(View.VISIBLE);
                etSearchTv.requestFocus();
                if (imm != null) imm.showSoftInput(etSearchTv, InputMethodManager.SHOW_IMPLICIT);
            } else {
                searchOpen = false;
                searchBarTv.setVisibility(View.GONE);
                searchQuery = "";
                etSearchTv.setText("");
                applyFilters();
                if (imm != null) imm.hideSoftInputFromWindow(etSearchTv.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    /** Canales de las filas visibles (con filtro/menu activos). */
    private List<RemoteChannel> visibleChannels() {
        // The order follows the rows, so it matches the list on screen. playChannel hands this
        // list to SharedPlayer as the channel queue.
        List<RemoteChannel> out = new ArrayList<>();
        for (View v : channelRows) {
            if (v.getVisibility() == View.VISIBLE && v.getTag() instanceof RemoteChannel) {
                out.add((RemoteChannel) v.getTag());
            }
        }
        return out;
    }

    /** Reproduce un canal en el preview y marca su fila como en juego. */
    private void playChannel(RemoteChannel ch) {
        // A null channel or an empty URL does nothing. Otherwise the fields are set before the
        // queue and the marks, so later steps see the new channel.
        if (ch == null || ch.url.isEmpty()) return;
        currentUrl = ch.url;
        currentName = ch.name;
        currentChannelId = ch.id;
        currentEventId = null;
        currentEventOptionLabel = null;
        retryEvent = null;
        markPlayingEventRow(null);    // apaga el indicador del evento
        // The queue is the currently visible channels, so a category or search filter limits what
        // SharedPlayer receives.
        SharedPlayer.setChannelQueue(visibleChannels());
        updateNowInfo(ch);
        errorTv.setVisibility(View.GONE);
        loadingTv.setVisibility(View.VISIBLE);
        showLoadingLogo(ch.logo, ch.letter());
        // The row is marked before playback starts, so the indicator shows while loading and stays
        // if the start fails.
        markPlayingRow(ch);
        startPlaybackSafe();
    }

    /** Logo del canal y su inicial en el overlay de carga ("Z" si no hay letra). */
    private void showLoadingLogo(String url, String letter) {
        try {
            if (tvLoadingLetterTv != null) {
                // A null or empty letter shows "Z" on the loading overlay.
                tvLoadingLetterTv.setText(letter == null || letter.isEmpty() ? "Z" : letter);
            }
            if (ivLoadingLogoTv != null) {
                LogoLoader.loadInto(ivLoadingLogoTv, tvLoadingLetterTv, url);
            }
        } catch (Throwable ignored) {}
    }

    /** Tinte del corazon: dorado = favorito, gris = no. */
    private void updateTvFavHeartTint(ImageView iv, boolean isFav) {
        if (iv == null) return;
        int color = isFav ? COLOR_GOLD : COLOR_MUTED;
        try { iv.setColorFilter(color); } catch (Throwable ignored) {}
    }

    /** Marca la fila del canal en juego y desmarca la anterior. */
    private void markPlayingRow(RemoteChannel ch) {
        try {
            if (currentRowView != null) setTvRowPlayingStyle(currentRowView, false);
            currentRowView = null;
            if (ch == null) return;
            for (View v : channelRows) {
                // Rows are matched by RemoteChannel.equals against the row tag, and the first
                // match gets the playing style.
                if (!ch.equals(v.getTag())) continue;
                currentRowView = v;
                setTvRowPlayingStyle(v, true);
                break;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Abre la pantalla completa (PlayerActivity, que comparte SharedPlayer).
     * Devuelve true si la abrio y false si no hay URL o hubo un error.
     */
    private boolean openFullscreen() {
        try {
            if (currentUrl == null || currentUrl.isEmpty()) {
                Toast.makeText(this, R.string.tv_no_channel, Toast.LENGTH_SHORT).show();
                return false;
            }
            // Set before startActivity because this activity's onPause runs during the transition.
            // onResume resets it.
            enteringFullscreen = true; // evita que onPause pause el player
            Intent full = new Intent(this, PlayerActivity.class);
            full.putExtra("channel_url", currentUrl);
            full.putExtra("channel_name", currentName == null ? "" : currentName);
            // Null name, id and label are sent as empty strings, so PlayerActivity always receives
            // all four extras.
            full.putExtra("channel_id", currentChannelId == null ? "" : currentChannelId);
            // Nombre de la opcion elegida del evento.
            full.putExtra("event_option_label", currentEventOptionLabel == null ? "" : currentEventOptionLabel);
            startActivity(full);
            UiPolish.fadeTransition(this);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Play/Pause del SharedPlayer y refresca el boton. */
    private void togglePlayPause() {
        try { SharedPlayer.togglePlayPause(); } catch (Throwable ignored) {}
        updatePlayPauseIcon();
    }

    /** Icono del boton segun el estado real del player. */
    private void updatePlayPauseIcon() {
        try {
            // The icon is read from SharedPlayer's own state rather than toggled locally, so it
            // stays right after a pause by onPause or by the player.
            if (SharedPlayer.isPlaying()) {
                btnPlayPauseTv.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                btnPlayPauseTv.setImageResource(android.R.drawable.ic_media_play);
            }
        } catch (Throwable ignored) {}
    }

    private void startPlaybackSafe() {
        // Does nothing without a URL. Only a synchronous throw from SharedPlayer.play lands in the
        // catch; errors the player reports later arrive through the listener's onError.
        if (currentUrl == null || currentUrl.isEmpty()) return;
        try {
            startPlayback(currentUrl);
        } catch (Throwable t) {
            loadingTv.setVisibility(View.GONE);
            tvErrorDetailTv.setText(
                    "No se pudo iniciar el reproductor en este dispositivo: "
                    + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName())
                    + ". Toca Reintentar o vuelve a abrir la app.");
            errorTv.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayback(String url) {
        SharedPlayer.play(this, url, currentName, currentChannelId, previewContainer, tvListener);
    }

    /** En TV el overlay de error solo ofrece "Reintentar". */
    private void showErrorActions(boolean alt) {
        try {
            // Whenever the full UI is loaded, the btnTryExoTv button is hidden, whatever the
            // argument.
            if (fullUiLoaded) findViewById(R.id.btnTryExoTv).setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /** "AHORA": numero del canal en la lista visible (en dorado) + nombre. */
    private void updateNowInfo(RemoteChannel ch) {
        try {
            if (ch == null || tvTvNowName == null) return;
            // The number is the channel's 1-based position among visible channels, matched by URL.
            // Example: the fifth visible channel shows "005  ·  Name" with the digits in gold. A
            // channel that is not visible shows only its name, and positions above 999 print more
            // digits.
            int num = 0;
            List<RemoteChannel> vis = visibleChannels();
            if (vis != null) {
                for (int i = 0; i < vis.size(); i++) {
                    RemoteChannel c = vis.get(i);
                    if (c != null && ch.url != null && ch.url.equals(c.url)) { num = i + 1; break; }
                }
            }
            if (num <= 0) { tvTvNowName.setText(ch.name); return; }
            String digits = String.format("%03d", num);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(digits);
            sb.setSpan(new ForegroundColorSpan(COLOR_GOLD), 0, digits.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  \u00b7  ").append(ch.name);
            tvTvNowName.setText(sb);
        } catch (Throwable ignored) {}
    }

    /** "AHORA" para cualquier contexto (solo se muestra el titulo). */
    private void updateNowInfo(String title, String detail) {
        try {
            // Only the title is written. A null title leaves the header as it was.
            if (tvTvNowName != null && title != null) tvTvNowName.setText(title);
        } catch (Throwable ignored) {}
    }

    /** Reloj del header. */
    private void updateClock() {
        try {
            if (tvTvClock != null) {
                // A new formatter is built on each call with a Spanish locale: 24-hour time, then
                // the abbreviated weekday, the day number and the abbreviated month.
                SimpleDateFormat f = new SimpleDateFormat(
                        "HH:mm  \u00b7  EEE d MMM", new Locale("es"));
                tvTvClock.setText(f.format(new Date()));
            }
        } catch (Throwable ignored) {}
    }

    private void showWelcomeIfFirstRun() {
        try {
            android.content.SharedPreferences prefs =
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The dialog cannot be cancelled, and the flag is written only when its enter button
            // is pressed. Until then, the dialog shows again on every full-UI startup.
            if (prefs.getBoolean(KEY_WELCOME_SHOWN, false)) return;
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null);
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setView(v)
                    .setCancelable(false)
                    .create();
            Button btnEnter = v.findViewById(R.id.btnWelcomeEnter);
            btnEnter.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit().putBoolean(KEY_WELCOME_SHOWN, true).apply();
                    dlg.dismiss();
                }
            });
            dlg.show();
        } catch (Throwable ignored) {}
    }

    private int currentMenuItemId() {
        try {
            View m = currentMenuItem();
            if (m != null) return m.getId();
        } catch (Throwable t) {}
        // Before menuItems exists, currentMenuItem looks up the channels item by id, so the result
        // is still menuTv.
        return R.id.menuTv;
    }

    /** Vista del menu actual (Canales/Eventos), o Canales. */
    private View currentMenuItem() {
        try {
            if (menuItems != null && currentMenu >= 0 && currentMenu < menuItems.length
                    && menuItems[currentMenu] != null) return menuItems[currentMenu];
        } catch (Throwable t) {}
        return findViewById(R.id.menuTv);
    }

    /** Apunta el D-pad izquierdo del filtro y de cada fila al menu activo. */
    private void updateListLeftFocus() {
        try {
            // Both channel and event rows are pointed again, including hidden ones, so whichever
            // list appears later already sends Left to the active menu.
            int target = currentMenuItemId();
            if (tvFilterLabel != null) tvFilterLabel.setNextFocusLeftId(target);
            if (channelRows != null) for (View r : channelRows) if (r != null) r.setNextFocusLeftId(target);
            if (eventRows != null) for (View r : eventRows) if (r != null) r.setNextFocusLeftId(target);
        } catch (Throwable ignored) {}
    }

    private void focusOrRestore(View v) {
        try {
            if (v != null) v.requestFocus();
            // If the target could not take focus and nothing else holds it, restoreFocus picks a
            // fallback.
            if (getCurrentFocus() == null) restoreFocus();
        } catch (Throwable ignored) {}
    }

    /** Filas visibles de la lista actual (canales o eventos, segun el menu). */
    private List<View> visibleListRows() {
        List<View> src = showingAgenda ? eventRows : channelRows;
        List<View> out = new ArrayList<>();
        for (View v : src) if (v.getVisibility() == View.VISIBLE) out.add(v);
        return out;
    }

    /** Mueve el foco arriba/abajo por las filas visibles sin salir de la lista.
     *  Devuelve true si manejo el movimiento. */
    private boolean moveWithinList(int dir) {
        try {
            View cur = getCurrentFocus();
            if (cur == null) return false;
            List<View> rows = visibleListRows();
            if (rows.isEmpty()) return false;
            int idx = rows.indexOf(cur);
            // The focused view must be one of the visible rows of the current list. Otherwise the
            // method returns false and moves nothing.
            if (idx < 0) return false;
            // Arriba desde la primera fila: al filtro (solo en Canales).
            if (dir < 0 && idx == 0) {
                if (tvFilterLabel != null && !showingAgenda) tvFilterLabel.requestFocus();
                return true;
            }
            if (dir > 0 && idx == rows.size() - 1) return true; // ya en el final
            // Example: with rows [A, B, C] and B focused, dir -1 moves to A and dir +1 moves to C.
            // Down on C is consumed so focus cannot leave below the list.
            View nv = rows.get(idx + dir);
            nv.requestFocus();
            ensureRowVisible(nv);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Enfoca la fila de un canal. */
    private void focusRowFor(RemoteChannel ch) {
        try {
            // Matches with RemoteChannel.equals against the row tag. Only the first match is
            // focused, through a post so it runs after layout.
            for (View v : channelRows) {
                if (ch.equals(v.getTag())) {
                    final View t = v;
                    t.post(new Runnable() { @Override public void run() { try { t.requestFocus(); } catch (Throwable ignored) {} } });
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    // ===== Menu =====
    private void selectMenu(int idx) {
        // Order: set the state, clear the category filter, mark the selected menu view, set the
        // title, show the list, and finally point Left from the list to the new menu.
        currentMenu = idx;
        // Cambiar de seccion siempre quita el filtro de categoria.
        tvFilterKey = "";
        try {
            for (int i = 0; i < menuItems.length; i++) menuItems[i].setSelected(i == idx);
            if (tvSectionTitle != null && idx >= 0 && idx < MENU_TITLE_RES.length) {
                tvSectionTitle.setText(MENU_TITLE_RES[idx]);
            }
        } catch (Throwable ignored) {}
        // Choosing Events can still leave the channel list on screen when no events are available
        // yet; see showAgenda.
        if (idx == RemoteChannel.TV_MENU_EVENTOS) showAgenda();
        else { showingAgenda = false; applyFilters(); }
        updateListLeftFocus();
    }

    /**
     * Menu "Eventos": muestra la agenda cacheada (FirebaseEvents) y la refresca
     * del servidor. Sin cache, se quedan los canales hasta que lleguen datos.
     */
    private void showAgenda() {
        try {
            // The cached agenda shows at once. refreshTvEvents runs in every case, including after
            // an error, and may replace the list later.
            List<EventItem> cached = FirebaseEvents.getCached(this);
            if (cached != null && !cached.isEmpty()) {
                tvEvents = cached;
                showingAgenda = true;
                buildEventRows();
                applyAgendaFilters();
            } else {
                showingAgenda = false;
                applyFilters();
            }
        } catch (Throwable t) {
            showingAgenda = false;
            applyFilters();
        }
        refreshTvEvents();
    }

    /** Trae la agenda del servidor y actualiza las filas si sigue en el menu Eventos. */
    private void refreshTvEvents() {
        FirebaseEvents.fetchAsync(this, new FirebaseEvents.Callback() {
            @Override public void onResult(List<EventItem> events, boolean offline) {
                try {
                    // Results that arrive after the user has left Events are dropped.
                    if (currentMenu != RemoteChannel.TV_MENU_EVENTOS) return; // ya volvio a Canales
                    if (events == null || events.isEmpty()) {
                        // A null result keeps whatever is shown, while an empty list falls back to
                        // the channel list.
                        if (events == null) return;
                        showingAgenda = false;
                        applyFilters();
                        return;
                    }
                    tvEvents = events;
                    showingAgenda = true;
                    buildEventRows();
                    applyAgendaFilters();
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Muestra las filas de eventos y esconde las de canales. */
    private void applyAgendaFilters() {
        try {
            // Every event row is shown; neither the search text nor the category filter applies to
            // events here. The count label reuses the channel-count string.
            for (View ch : channelRows) ch.setVisibility(View.GONE);
            int visible = 0;
            for (View ev : eventRows) { ev.setVisibility(View.VISIBLE); visible++; }
            tvTvCount.setText(getString(R.string.tv_channels_count, visible));
            if (tvEvents == null || tvEvents.isEmpty()) {
                emptyViewTv.setText(getString(R.string.events_empty_title));
            } else {
                emptyViewTv.setText("");
            }
            emptyViewTv.setVisibility(visible > 0 ? View.GONE : View.VISIBLE);
            if (tvFilterLabel != null) tvFilterLabel.setText(R.string.tv_menu_eventos);
        } catch (Throwable ignored) {}

        // Re-apunta la flecha derecha del boton de pantalla completa a la primera fila visible.
        try {
            View first = firstVisibleRow();
            int firstId = (first != null) ? first.getId() : -1;
            if (previewContainer != null) previewContainer.setNextFocusRightId(R.id.btnPlayPauseTv);
            if (btnFullscreenTv != null) btnFullscreenTv.setNextFocusRightId(firstId);
        } catch (Throwable ignored) {}
    }

    /** Construye las filas de la agenda TV (solo si cambio la huella). */
    private void buildEventRows() {
        try {
            if (listContainerTv == null) return;
            String sig = eventsSignature(tvEvents);
            // Uses the same signature check as buildTvRows. An empty row list is always rebuilt,
            // even when the signature matches.
            if (sig.equals(lastBuiltEventsSignature) && !eventRows.isEmpty()) {
                return;
            }
            lastBuiltEventsSignature = sig;
            final boolean firstBuild = eventRows.isEmpty();
            // Conservar scroll y foco al reconstruir.
            final int savedScroll = (scrollTvList != null) ? scrollTvList.getScrollY() : 0;
            View focusedRow = getCurrentFocus();
            final String focusedEventId = (focusedRow != null && focusedRow.getTag() instanceof EventItem)
                    ? ((EventItem) focusedRow.getTag()).id : null;
            for (View v : eventRows) listContainerTv.removeView(v);
            eventRows.clear();
            eventBadges.clear();
            eventDots.clear();
            // With a null list, the old rows are already removed and the signature is already
            // stored, so the agenda stays empty.
            if (tvEvents == null) return;
            for (int i = 0; i < tvEvents.size(); i++) {
                final EventItem ev = tvEvents.get(i);
                View row = createEventRow(ev);
                if (row == null) continue;
                row.setTag(ev);
                int idxEmpty = listContainerTv.indexOfChild(emptyViewTv);
                if (idxEmpty < 0) listContainerTv.addView(row);
                else listContainerTv.addView(row, idxEmpty);
                eventRows.add(row);
            }
            // Entrada en cascada solo en la primera construccion.
            if (firstBuild) UiPolish.staggerRows(eventRows, true);
            if (scrollTvList != null && savedScroll != 0) {
                scrollTvList.post(new Runnable() {
                    @Override public void run() {
                        try { scrollTvList.scrollTo(0, savedScroll); } catch (Throwable t) {}
                    }
                });
            }
            // Devolver el foco por id de evento.
            if (focusedEventId != null && !focusedEventId.isEmpty()) {
                for (final View v : eventRows) {
                    if (v.getVisibility() != View.VISIBLE) continue;
                    if (v.getTag() instanceof EventItem && focusedEventId.equals(((EventItem) v.getTag()).id)) {
                        final View t = v;
                        t.post(new Runnable() { @Override public void run() { try { t.requestFocus(); } catch (Throwable e) {} } });
                        break;
                    }
                }
            }
            // Re-marcar el evento en reproduccion, si lo hay.
            if (currentEventId != null && !currentEventId.isEmpty()) {
                // The playing mark is restored by event id on the new row view, so a rebuild keeps
                // the indicator on the event in play.
                for (View v : eventRows) {
                    Object tag = v.getTag();
                    if (tag instanceof EventItem && currentEventId.equals(((EventItem) tag).id)) {
                        markPlayingEventRow(v);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}
