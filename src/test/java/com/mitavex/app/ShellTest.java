/*
 * Robolectric tests of MainActivity's shell: window flags and hidden bars, the start page, link
 * handling, console logging, the list file chooser, BACK forwarding, the device facts the bridge
 * reports, and exit. web and bridge are shared with the other test classes. They assume the
 * WebView is the first child of the content root's single child, and they fetch the bridge as the
 * object registered under AndroidRV3.
 */
package com.mitavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 a 7: a shell, a pagina e o bridge AndroidRV3. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  static WebView web(Activity a) {
    return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(Activity a) {
    // The cast fails if another type is registered under that name, and the result is null if
    // nothing is.
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("AndroidRV3");
  }

  @Test public void start() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    // Tests the flag bit, not equality, because the window carries other flags too.
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Zero requested-visible system-bar bits after focus returns means both status and navigation
    // bars were hidden.
    assertEquals(0, a.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    WebView w = web(a);
    assertEquals(0xFF04060C, shadowOf(w).getBackgroundColor());
    assertNotNull(bridge(a));
    assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
    // open throws if the asset is not packaged, so the loaded URL points at a real file.
    a.getAssets().open("www/index.html").close();
  }

  @Test public void linksAndConsole() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView w = web(a);
    // Links under the asset folder are loaded in the same WebView and reported as handled.
    assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "file:///android_asset/www/b.html"));
    assertEquals("file:///android_asset/www/b.html", shadowOf(w).getLastLoadedUrl());
    // Any other URL leaves the app as an ACTION_VIEW intent carrying the same data.
    shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://example.com/x");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("http://example.com/x", i.getDataString());

    shadowOf(w).getWebChromeClient().onConsoleMessage(new ConsoleMessage("oi", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RV3JS");
    // The format is level, then source:line, then the message, under the tag RV3JS.
    assertEquals("LOG app.js:7 oi", logs.get(logs.size() - 1).msg);
  }

  @Test public void chooseList() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView w = web(a);
    final List<Object> got = new ArrayList<>();
    ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() {
      // Records v[0], or null when the delivery is null, so got lists each callback delivery in
      // order.
      public void onReceiveValue(Uri[] v) { got.add(v == null ? null : v[0]); }
    };
    assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null));
    Intent c = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, c.getAction());
    assertEquals("Escolher lista", c.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(Intent.ACTION_GET_CONTENT, c.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    // um novo chooser cancela o pendente
    shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
    Uri u = Uri.parse("content://docs/lista.m3u");
    shadowOf(a).receiveResult(c, Activity.RESULT_OK, new Intent().setData(u));
    shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
    shadowOf(a).receiveResult(c, Activity.RESULT_CANCELED, null);
    // Trace: the second chooser cancels the first (null), the OK result gives u, and the cancelled
    // third gives null, hence [null, u, null].
    assertEquals(Arrays.asList(null, u, null), got);
  }

  // true quando o BACK chegou a pagina como keydown ESC
  static boolean esc(WebView w) {
    String js = shadowOf(w).getLastEvaluatedJavascript();
    // Clears the last evaluated script, so the next esc call sees only new dispatches.
    w.evaluateJavascript(null, null);
    // The ESC dispatch is recognised by its "return 27;" fragment, 27 being the DOM key code for
    // Escape.
    return js != null && js.contains("return 27;");
  }

  @org.robolectric.annotation.Config(instrumentedPackages = "com.mitavex.app")
  @Test public void back() {
    // o manifesto pede enableOnBackInvokedCallback; o aapt do Debian (API 29) nao o compila
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView w = web(a);
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);  // o relogio do Robolectric parte de ~100 ms
    // A hardware BACK key press reaches the page as an ESC keydown.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(esc(w));
    a.onBackPressed();
    // A back arriving with no looper time passed since the key press is dropped, so no script
    // runs.
    assertFalse(esc(w));
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    a.onBackPressed();
    // After 300 ms of looper time, back is forwarded again.
    assertTrue(esc(w));
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    // The window's top OnBackInvokedCallback takes the same path as onBackPressed.
    a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
    assertTrue(esc(w));
  }

  @Test public void deviceFacts() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge b = bridge(a);
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    // The id is ANDROID_ID unchanged; a null setting comes back as an empty string.
    assertEquals("a1b2c3", b.getDeviceId());
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    assertEquals("", b.getDeviceId());

    // By default Robolectric reports a touchscreen and normal UI mode, so the device is not a TV.
    assertFalse(b.isTV());  // toque
    shadowOf(a.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertTrue(b.isTV());
    shadowOf(a.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    // The leanback feature alone is enough, even in normal UI mode.
    assertTrue(b.isTV());
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
    assertFalse(b.isTV());
    shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.touchscreen", false);
    assertTrue(b.isTV());  // sem toque, PC nem ARC
  }

  @Test public void exit() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge(a).exit();
    // exit only finishes the activity, which isFinishing confirms.
    assertTrue(a.isFinishing());
  }
}
