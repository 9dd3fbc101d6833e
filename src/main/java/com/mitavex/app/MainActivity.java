/*
 * Hosts a full-screen WebView running the bundled www/index.html, plus a native ExoPlayer box that
 * the page drives through the AndroidRV3 bridge. pvPlay passes a pixel rectangle and a fullscreen
 * flag. ensureBox builds the box, pvLayout places it, and pvPrepare loads the stream. Playback
 * states go back to the page through js() as RV3.pvEvent calls. Every back source ends in
 * sendBack, which sends Escape to the document. pvUrl, pvRectPx and pvIsFull survive onStop, which
 * only releases the player, so onStart can re-prepare the same stream.
 */
package com.mitavex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

/**
 * RV3Play — Shell WebView que carrega www/index.html do asset.
 */
public class MainActivity extends Activity {

  /**
   * User agent sent on every stream request built by mediaSource, for both the preview and
   * PlayerActivity.
   */
  private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36";
  /**
   * Request code that links onActivityResult back to the chooser opened in onShowFileChooser.
   */
  private static final int REQ_FILE = 1001;

  private WebView web;
  private FrameLayout root;

  /**
   * Pending callback of the page's file input; the code always answers it, with null on cancel or
   * failure, before dropping it.
   */
  private ValueCallback<Uri[]> fileCb;

  // player nativo ExoPlayer. Preview = 1 PlayerView reposicionavel.
  private PlayerView pvView;
  /**
   * Player container, created once by ensureBox as a hidden 1x1 child of root, then sized and
   * placed by pvLayout.
   */
  private FrameLayout pvBox;
  /**
   * Centered message over the video, shown only after retries run out; hidden whenever a stream is
   * prepared or reaches READY.
   */
  private TextView pvMsg;
  // overlay do fullscreen
  private LinearLayout pvBanner;     // bloco inferior (titulo/progresso/PROXIMO)
  private TextView pvBTitle;         // titulo do canal
  private ProgressBar pvBBar;        // barra de progresso do programa atual
  private TextView pvBNow;           // programa atual
  private TextView pvBNext;          // proximo programa
  private TextView pvBack;           // botao ← voltar (so aparece em touch)
  /**
   * Main-thread handler carrying the banner auto-hide timer and the delayed player retries.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Cached result for isTouchUi; null until first use, so the device check runs once.
   */
  private Boolean touchUi = null;

  /**
   * URL loaded in the box; null means no stream, which also blocks retries, pvHide and the
   * re-prepare in onStart.
   */
  private String pvUrl = null;
  /**
   * Last rectangle from the page as {x, y, width, height} in device pixels, applied only outside
   * fullscreen.
   */
  private int[] pvRectPx = null;
  private boolean pvIsFull = false;

  /**
   * Retries used on the current stream; reset by every prepare and on READY, capped at 3 in
   * onPlayerError.
   */
  private int pvRetries = 0;

  /**
   * Hides the fullscreen banner and back button; pvInfo posts it 5 s after showing them, and it is
   * cancelled when the box leaves fullscreen or stops.
   */
  private final Runnable hideBanner = new Runnable() { public void run() {
    if (pvBanner != null) pvBanner.setVisibility(View.GONE);
    if (pvBack != null) pvBack.setVisibility(View.GONE);
  }};

  // dedup de BACK: repeticoes em menos de 250ms sao ignoradas
  private long lastBack = 0;

  /**
   * Touch UI is the negation of isTvDevice, computed on the first call only.
   */
  private boolean isTouchUi() {
    if (touchUi == null) touchUi = !isTvDevice();
    return touchUi;
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Tela sempre ativa
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Immersive mode is set before any content; onWindowFocusChanged repeats it whenever focus
    // returns.
    hideSystemBars(getWindow());

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    try { s.setAllowUniversalAccessFromFileURLs(true); } catch (Exception ignored) {}
    try { s.setAllowFileAccessFromFileURLs(true); } catch (Exception ignored) {}
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    // Pins text scaling at 100% so the system font size does not reflow the page.
    s.setTextZoom(100);

    // paginas do app (asset www) navegam dentro do proprio WebView; demais links abrem fora (sem customizacao de SSL)
    web.setWebViewClient(new WebViewClient() {
      // Only pages under the bundled www folder load in this WebView; any other URL goes to an
      // external ACTION_VIEW handler. true is returned in both cases, so the WebView never
      // navigates by itself.
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        if (url != null && url.startsWith("file:///android_asset/www/")) {
          v.loadUrl(url);
          return true;
        }
        // If no app handles the URL, the exception is swallowed and the click does nothing.
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(i);
        } catch (Exception ignored) {}
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        // Copies page console output to logcat under the RV3JS tag, with level, source and line.
        Log.i("RV3JS", m.messageLevel() + " " + m.sourceId() + ":" + m.lineNumber() + " " + m.message());
        return true;
      }

      // INPUT type=file → abre chooser do Android
      @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A chooser still pending is answered with null before the new callback replaces it.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
          Intent i = new Intent(Intent.ACTION_GET_CONTENT);
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.setType("*/*");
          // The picked file comes back in onActivityResult under REQ_FILE.
          startActivityForResult(Intent.createChooser(i, "Escolher lista"), REQ_FILE);
          return true;
        } catch (Exception e) {
          // If the chooser cannot start, the callback is answered with null right away and false
          // is returned.
          fileCb = null;
          cb.onReceiveValue(null);
          return false;
        }
      }
    });

    // fundo escuro do app (#04060C)
    root = new FrameLayout(this);
    root.setBackgroundColor(0xFF04060C);
    web.setBackgroundColor(0xFF04060C);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFF04060C));

    // bridge JS → Android
    web.addJavascriptInterface(new Bridge(), "AndroidRV3");

    // Remote debugging of the page is turned on only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // Registra no logcat o pacote e a versao do WebView do sistema
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        PackageInfo wi = WebView.getCurrentWebViewPackage();
        Log.i("RV3JS", "WebView " + (wi == null ? "?" : (wi.packageName + " " + wi.versionName)));
      } catch (Exception ignored) {}
    }

    root.addView(web, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    setContentView(root);
    // On API 33 and up, back gestures also reach sendBack; older levels rely on onKeyDown and
    // onBackPressed.
    registerBack();

    // Loaded last, after the bridge is attached, so AndroidRV3 exists for the page's first script.
    web.loadUrl("file:///android_asset/www/index.html");
  }

  /**
   * Checks in order: the current UI mode, then the configuration UI mode, then the leanback or
   * television feature. If none match, a touchscreen, PC or ARC feature means not TV, and a device
   * with none of these counts as TV. Exceptions in the UI-mode checks fall through to the feature
   * checks.
   */
  private boolean isTvDevice() {
    try {
      UiModeManager umm = (UiModeManager) getSystemService(UI_MODE_SERVICE);
      if (umm != null && umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
      if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) return true;
    } catch (Exception ignored) {}
    PackageManager pm = getPackageManager();
    // leanback/TELEVISION = TV
    boolean isTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
      || pm.hasSystemFeature("android.hardware.type.television");
    if (isTv) return true;
    // touchscreen, PC ou Android-on-Chrome-OS = nao e TV; sem nenhum deles = TV
    if (pm.hasSystemFeature("android.hardware.touchscreen")
        || pm.hasSystemFeature("android.hardware.type.pc")
        || pm.hasSystemFeature("org.chromium.arc")) return false;
    return true;
  }

  // usado tambem pelo PlayerActivity
  static void hideSystemBars(Window w) {
    // API 30+ hides the bars through WindowInsetsController and lets a swipe show them briefly.
    // Older levels set the legacy immersive-sticky flags. Any exception leaves the bars as they
    // were.
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        w.setDecorFitsSystemWindows(false);
        WindowInsetsController c = w.getInsetsController();
        if (c != null) {
          c.hide(WindowInsets.Type.systemBars());
          c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else {
        View d = w.getDecorView();
        d.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
    } catch (Exception ignored) {}
  }

  @Override public void onWindowFocusChanged(boolean h) {
    super.onWindowFocusChanged(h);
    // Hides the bars again each time the window regains focus.
    if (h) hideSystemBars(getWindow());
  }

  // BACK (tecla, onBackPressed ou OnBackInvokedCallback) vira um keydown ESC no documento
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // BACK is consumed here so the system never finishes the activity; the page decides what back
    // means.
    if (keyCode == KeyEvent.KEYCODE_BACK) { sendBack(); return true; }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Drops calls within 250 ms of the last accepted one, so one press reported by both the key
   * event and a back callback gives a single Escape. Example: t=1000 is accepted, t=1200 is
   * dropped (200 < 250), and t=1300 is accepted (300 >= 250).
   */
  private void sendBack() {
    long now = System.currentTimeMillis();
    if (now - lastBack < 250) return;
    lastBack = now;
    if (web == null) return;
    // keyCode and which are overridden with getters returning 27 (Escape), so handlers reading the
    // legacy fields see it; the event bubbles from document.
    web.evaluateJavascript("(function(){var e=new KeyboardEvent('keydown',{bubbles:true,cancelable:true});Object.defineProperty(e,'keyCode',{get:function(){return 27;}});Object.defineProperty(e,'which',{get:function(){return 27;}});document.dispatchEvent(e);})();", null);
  }

  private void registerBack() {
    // The dispatcher API is absent below 33, so back arrives only through onKeyDown and
    // onBackPressed there.
    if (Build.VERSION.SDK_INT < 33) return;
    try {
      final OnBackInvokedDispatcher d = ActivityBackDispatcher.dispatcherOf(this);
      d.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        new OnBackInvokedCallback() {
          @Override public void onBackInvoked() { sendBack(); }
        });
    } catch (Exception ignored) {}
  }

  /**
   * Also routed to sendBack, so back never finishes the activity directly.
   */
  @Override public void onBackPressed() { sendBack(); }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Ignores other request codes and results that arrive with no pending callback.
    if (req != REQ_FILE || fileCb == null) return;
    Uri[] r = null;
    // Passes back only the single picked URI; a cancelled or empty result answers null.
    if (res == RESULT_OK && data != null && data.getData() != null) r = new Uri[]{data.getData()};
    fileCb.onReceiveValue(r);
    fileCb = null;
  }

  @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

  // onStop so solta o player; o box e o estado persistem.
  @Override protected void onStop() { super.onStop(); releasePlayer(); }
  /**
   * Rebuilds the player that onStop released, only when a URL is set, the box is not GONE and no
   * player exists. The media source is new, so the stream restarts from its default position.
   */
  @Override protected void onStart() {
    super.onStart();
    // box ainda visivel (preview/fullscreen) -> re-prepara o stream do zero.
    if (pvUrl != null && pvBox != null && pvBox.getVisibility() != View.GONE && pv == null) {
      pvPrepare(pvUrl);
    }
  }
  /**
   * After onStop, pv is already null, so this release usually does nothing.
   */
  @Override protected void onDestroy() { super.onDestroy(); releasePlayer(); }

  /* ═══════════════ PLAYER NATIVO ═══════════════ */
  private ExoPlayer pv;

  /**
   * Converts dp to whole device pixels at the current density; e.g. 16 dp at density 2.0 gives 32
   * px.
   */
  private int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

  /**
   * Builds the box once. The PlayerView from rv3_preview fills it, and the message, the bottom
   * gradient banner and the round back button are stacked above in that add order. The box starts
   * GONE as a 1x1 child of root until pvLayout sizes it.
   */
  private void ensureBox() {
    if (pvBox != null) return;
    pvBox = new FrameLayout(this);
    pvBox.setBackgroundColor(Color.BLACK);
    // sem foco proprio; FOCUS_BLOCK_DESCENDANTS impede o foco ir pro PlayerView/TextView no D-pad.
    pvBox.setFocusable(false);
    pvBox.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    // toque na box avisa o JS
    pvBox.setOnClickListener(new View.OnClickListener() {
      // Tapping anywhere on the box sends a tap event to the page.
      public void onClick(View v) { js("tap"); }
    });

    // PlayerView inflado do layout rv3_preview
    pvView = (PlayerView) getLayoutInflater().inflate(R.layout.rv3_preview, pvBox, false);
    pvView.setFocusable(false);
    pvView.setClickable(false);
    pvBox.addView(pvView, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    pvMsg = new TextView(this);
    pvMsg.setTextColor(0xFFC3CBDB);
    pvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    pvMsg.setGravity(Gravity.CENTER);
    pvMsg.setPadding(dp(16), dp(16), dp(16), dp(16));
    pvMsg.setVisibility(View.GONE);
    FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mp.gravity = Gravity.CENTER;
    pvBox.addView(pvMsg, mp);

    // bloco inferior em degrade vertical (escuro embaixo -> transparente em cima)
    pvBanner = new LinearLayout(this);
    pvBanner.setOrientation(LinearLayout.VERTICAL);
    pvBanner.setPadding(dp(40), dp(56), dp(40), dp(28));
    GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
      new int[]{0xF0050A18, 0xC0050A18, 0x00050A18});
    pvBanner.setBackground(grad);
    pvBTitle = new TextView(this);
    pvBTitle.setTextColor(Color.WHITE);
    pvBTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    pvBTitle.setTypeface(Typeface.DEFAULT_BOLD);
    pvBTitle.setSingleLine(true);
    pvBNow = new TextView(this);
    pvBNow.setTextColor(0xFFEEF2FA);
    pvBNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    pvBNow.setSingleLine(true);
    pvBNow.setPadding(0, dp(8), 0, dp(6));
    pvBBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    pvBBar.setMax(100);
    try {
      pvBBar.setProgressTintList(ColorStateList.valueOf(0xFF2F8CFF));
      pvBBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x40FFFFFF));
    } catch (Exception ignored) {}
    pvBNext = new TextView(this);
    pvBNext.setTextColor(0xFF9AA5BD);
    pvBNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    pvBNext.setSingleLine(true);
    pvBNext.setPadding(0, dp(6), 0, 0);
    pvBanner.addView(pvBTitle);
    pvBanner.addView(pvBNow);
    pvBanner.addView(pvBBar, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
    pvBanner.addView(pvBNext);
    pvBanner.setVisibility(View.GONE);
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bp.gravity = Gravity.BOTTOM;
    pvBox.addView(pvBanner, bp);

    // botao ← voltar: so aparece em touch
    pvBack = new TextView(this);
    pvBack.setText("\u2190");
    pvBack.setTextColor(Color.WHITE);
    pvBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    pvBack.setTypeface(Typeface.DEFAULT_BOLD);
    pvBack.setGravity(Gravity.CENTER);
    pvBack.setIncludeFontPadding(false);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(0xA0050A18);
    bg.setStroke(dp(1), 0x66FFFFFF);
    pvBack.setBackground(bg);
    pvBack.setFocusable(false);
    pvBack.setVisibility(View.GONE);
    pvBack.setOnClickListener(new View.OnClickListener() {
      // Sends back to the page directly instead of calling sendBack, so the 250 ms dedup does not
      // apply.
      public void onClick(View v) { js("back"); }
    });
    FrameLayout.LayoutParams bbk = new FrameLayout.LayoutParams(dp(52), dp(52));
    bbk.gravity = Gravity.TOP | Gravity.START;
    bbk.leftMargin = dp(20);
    bbk.topMargin = dp(20);
    pvBox.addView(pvBack, bbk);

    pvBox.setVisibility(View.GONE);
    root.addView(pvBox, new FrameLayout.LayoutParams(1, 1));  // placeholder invisivel
  }

  /** Reposiciona a box usando pvRectPx (px de device) ou tela cheia se pvIsFull */
  private void pvLayout() {
    // Does nothing until ensureBox has run.
    if (pvBox == null) return;
    FrameLayout.LayoutParams lp;
    if (!pvIsFull && pvRectPx != null) {
      // Width and height are clamped to at least 2 px; with top-start gravity the margins make x
      // and y absolute within root.
      lp = new FrameLayout.LayoutParams(Math.max(2, pvRectPx[2]), Math.max(2, pvRectPx[3]));
      lp.gravity = Gravity.TOP | Gravity.START;
      lp.leftMargin = pvRectPx[0];
      lp.topMargin = pvRectPx[1];
      // canto arredondado no preview via outline provider
      final float rad = Math.max(6f, pvRectPx[2] * 0.018f);
      pvBox.setOutlineProvider(new ViewOutlineProvider() {
        public void getOutline(View v, Outline o) {
          o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
        }
      });
      pvBox.setClipToOutline(true);
    } else {
      // Fullscreen, or no rectangle received yet: fill root with no corner clipping.
      lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      pvBox.setClipToOutline(false);
    }
    pvBox.setLayoutParams(lp);
    // fora do fullscreen -> some banner/back na hora
    if (!pvIsFull) {
      ui.removeCallbacks(hideBanner);
      pvBanner.setVisibility(View.GONE);
      pvBack.setVisibility(View.GONE);
    }
    // Message text is 20 sp in fullscreen and 14 sp in the preview.
    pvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, pvIsFull ? 20 : 14);
    // Keeps the box above the WebView, which was added to root first.
    pvBox.bringToFront();
  }

  /**
   * The ExoPlayer and its listener are built only on first use or after releasePlayer. Later calls
   * reuse the player and just swap the media source, resetting retries and hiding the message.
   */
  private void pvPrepare(String url) {
    ensureBox();
    if (pv == null) {
      DefaultLoadControl lc = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(15000, 50000, 1000, 2500).build();
      pv = new ExoPlayer.Builder(this).setLoadControl(lc).build();
      pv.addListener(new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
          // READY e BUFFERING sao repassados ao JS
          if (state == Player.STATE_READY) {
            pvRetries = 0;
            if (pvMsg != null) pvMsg.setVisibility(View.GONE);
            js("playing");
          } else if (state == Player.STATE_BUFFERING) {
            js("buffering");
          }
        }
        @Override public void onPlayerError(PlaybackException e) {
          // Errors 1 to 3 each schedule a restart at the default position after 1.5 s. The fourth
          // error shows the message and sends error to the page. READY resets the count, so a
          // stream that recovers gets three fresh retries.
          if (pvUrl != null && pvRetries < 3) {
            pvRetries++;
            // ate 3 novas tentativas, 1,5s apos cada erro
            ui.postDelayed(new Runnable() { public void run() {
              // Skips the retry if the player was released or the stream stopped during the delay.
              if (pv != null && pvUrl != null) {
                try { pv.seekToDefaultPosition(); pv.prepare(); pv.play(); } catch (Exception er) {}
              }
            }}, 1500);
            return;
          }
          if (pvMsg != null) { pvMsg.setText("Canal indisponível no momento"); pvMsg.setVisibility(View.VISIBLE); }
          js("error");
        }
      });
      pvView.setPlayer(pv);
    }
    pvRetries = 0;
    if (pvMsg != null) pvMsg.setVisibility(View.GONE);
    pv.setMediaSource(mediaSource(url));
    pv.setPlayWhenReady(true);
    // Playback starts by itself once prepared, because play-when-ready is set.
    pv.prepare();
  }

  // fonte do stream (preview e PlayerActivity): HLS ou progressivo
  static BaseMediaSource mediaSource(String url) {
    // Follows redirects between http and https and keeps POST on 302; connect and read timeouts
    // are 20 s each.
    DefaultHttpDataSource.Factory df = new DefaultHttpDataSource.Factory()
      .setUserAgent(UA).setAllowCrossProtocolRedirects(true).setKeepPostFor302Redirects(true)
      .setConnectTimeoutMs(20000).setReadTimeoutMs(20000);
    String lw = url.toLowerCase();
    // URL bruta pro Uri.parse; HLS detectado pelo caminho sem query, por "m3u8" ou por "/hls/"
    MediaItem mi = new MediaItem.Builder().setUri(Uri.parse(url)).build();
    BaseMediaSource src;
    String urlPath = lw.split("\\?")[0];
    boolean isHLS = urlPath.contains(".m3u8") || lw.contains("m3u8") || urlPath.contains("/hls/");
    if (isHLS) src = new HlsMediaSource.Factory(df).createMediaSource(mi);
    else src = new ProgressiveMediaSource.Factory(df).createMediaSource(mi);
    return src;
  }

  private void releasePlayer() {
    // Also detaches the view; setting pv to null is what tells pvPrepare, pvPlay and onStart to
    // build a new player.
    if (pv != null) { try { pv.release(); } catch (Exception e) {} pv = null; if (pvView != null) pvView.setPlayer(null); }
  }

  /**
   * Clears the URL and fullscreen flag before releasing, so onStart will not re-prepare. Hides the
   * banner at once instead of waiting for the timer.
   */
  private void pvStopNow() {
    pvUrl = null; pvIsFull = false;
    releasePlayer();
    ui.removeCallbacks(hideBanner);
    if (pvBox != null) { hideBanner.run(); pvBox.setVisibility(View.GONE); }
  }

  /**
   * Posts to the WebView so player callbacks can call it. The page gets the event only if
   * window.RV3.pvEvent exists; events sent are tap, back, playing, buffering and error.
   */
  private void js(final String ev) {
    if (web == null) return;
    web.post(new Runnable() { public void run() {
      web.evaluateJavascript("window.RV3&&RV3.pvEvent&&RV3.pvEvent('" + ev + "')", null);
    }});
  }

  /** Bridge JS → APK (chamado via window.AndroidRV3.*) */
  public class Bridge {
    /**
     * Bridge methods run off the UI thread, so each one that touches views posts through
     * runOnUiThread. This one returns ANDROID_ID, or an empty string if it is missing or
     * unreadable.
     */
    @JavascriptInterface public String getDeviceId() {
      try {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
      } catch (Exception e) { return ""; }
    }
    /**
     * Calls isTvDevice directly, without the cache used by isTouchUi.
     */
    @JavascriptInterface public boolean isTV() {
      return isTvDevice();
    }
    @JavascriptInterface public void exit() { runOnUiThread(new Runnable() { public void run() { finish(); } }); }
    /**
     * Opens PlayerActivity with url and title extras; this activity's onStop then releases the
     * inline player but keeps the box state.
     */
    @JavascriptInterface public void playLive(String url, String title) {
      runOnUiThread(new Runnable() { public void run() {
        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
      }});
    }
    // player nativo ExoPlayer.
    @JavascriptInterface public void pvPlay(final String url, final String urlAlt, final int x, final int y, final int w, final int h, final boolean full) {
      runOnUiThread(new Runnable() { public void run() {
        if (url == null || url.isEmpty()) return;
        ensureBox();
        pvRectPx = new int[]{x, y, w, h};
        pvIsFull = full;
        pvLayout();
        pvBox.setVisibility(View.VISIBLE);
        // Re-prepara se a URL mudou ou se o player foi liberado
        if (!url.equals(pvUrl) || pv == null) { pvUrl = url; pvPrepare(url); }
      }});
    }
    /**
     * Always stores the rectangle but applies it only outside fullscreen; a later pvFull(false)
     * uses the stored value.
     */
    @JavascriptInterface public void pvRect(final int x, final int y, final int w, final int h) {
      runOnUiThread(new Runnable() { public void run() {
        pvRectPx = new int[]{x, y, w, h};
        if (!pvIsFull) pvLayout();
      }});
    }
    /**
     * Ignored until the box exists.
     */
    @JavascriptInterface public void pvFull(final boolean on) {
      runOnUiThread(new Runnable() { public void run() {
        if (pvBox == null) return;
        pvIsFull = on;
        // a troca de layout nao libera o player
        pvLayout();
      }});
    }
    @JavascriptInterface public void pvStop() {
      runOnUiThread(new Runnable() { public void run() { pvStopNow(); } });
    }
    // esconde/mostra a box sem parar o stream
    @JavascriptInterface public void pvHide(final boolean hide) {
      runOnUiThread(new Runnable() { public void run() {
        // INVISIBLE rather than GONE, so the layout slot stays and onStart still re-prepares after
        // a stop. Nothing happens without a current URL.
        if (pvBox != null && pvUrl != null) pvBox.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
      }});
    }
    // barra inferior do fullscreen: titulo + programa atual + progresso + PROXIMO; some apos 5s
    @JavascriptInterface public void pvInfo(final String title, final String now, final String next, final int prog) {
      runOnUiThread(new Runnable() { public void run() {
        // Dropped unless the box exists and is fullscreen.
        if (pvBox == null || !pvIsFull) return;
        pvBTitle.setText(title == null ? "" : title);
        pvBNow.setText(now == null ? "" : now);
        pvBNow.setVisibility(now == null || now.isEmpty() ? View.GONE : View.VISIBLE);
        // The bar value is clamped to 0..100, and any negative value hides the bar; e.g. 130 shows
        // a full bar, -1 hides it.
        pvBBar.setProgress(Math.max(0, Math.min(100, prog)));
        pvBBar.setVisibility(prog < 0 ? View.GONE : View.VISIBLE);
        pvBNext.setText(next == null ? "" : next);
        pvBNext.setVisibility(next == null || next.isEmpty() ? View.GONE : View.VISIBLE);
        pvBanner.setVisibility(View.VISIBLE);
        // The back button appears only on touch devices and is raised above the banner.
        if (isTouchUi()) { pvBack.setVisibility(View.VISIBLE); pvBack.bringToFront(); }
        ui.removeCallbacks(hideBanner);
        // Each call restarts the 5 s timer, so frequent updates keep the banner visible.
        ui.postDelayed(hideBanner, 5000);
      }});
    }
    /**
     * Lets the page detect that the native player bridge is present.
     */
    @JavascriptInterface public boolean pvAvailable() { return true; }
  }
}
