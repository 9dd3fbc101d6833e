/*
 * Robolectric tests for the live PlayerActivity and for the inline preview player driven through
 * MainActivity's bridge. Before each test a loopback HTTP server starts on a free port and records
 * every requested path in hits. It serves a generated AAC file for paths ending in .aac and a
 * one-segment HLS playlist for every other path. Tests call bridge methods, then poll with until,
 * which advances the main looper and sleeps so ExoPlayer's own threads can progress. Events sent
 * to the page are read from the last JavaScript evaluated on the WebView.
 */
package com.mitavex.app;

import static com.mitavex.app.ShellTest.bridge;
import static com.mitavex.app.ShellTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8 a 12: o player ao vivo e o player nativo (preview, eventos, banner, ciclo de vida). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  /**
   * Bound to port 0 so the system picks a free port; url() reads the chosen port back.
   */
  private HttpServer srv;
  /**
   * Concurrent set because the server's dispatcher thread adds paths while the test thread reads
   * them.
   */
  private final Set<String> hits = ConcurrentHashMap.newKeySet();

  // midia gerada pelo teste: 100 quadros ADTS (AAC, 44,1 kHz, estereo) de silencio, ~2,3 s
  @Before public void serve() throws IOException {
    // Each frame is 71 bytes: a 7-byte header copied at every 71-byte step, then 64 zero bytes, so
    // 100 frames make 7100 bytes.
    final byte[] aac = new byte[100 * 71];
    for (int i = 0; i < aac.length; i += 71) {
      System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x08, (byte) 0xFF, (byte) 0xFC}, 0, aac, i, 7);
    }
    // Served for every non-.aac path: one 2.3 s segment, seg.aac, resolved relative to the
    // playlist URL, with ENDLIST so the list is not reloaded.
    final byte[] m3u8 = "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.3,\nseg.aac\n#EXT-X-ENDLIST\n".getBytes();
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        hits.add(p);
        // So /live.m3u8 returns the playlist and the seg.aac it names returns the audio, which
        // preview checks through hits.
        byte[] body = p.endsWith(".aac") ? aac : m3u8;
        // The body length is known in advance, so the response carries a fixed Content-Length
        // instead of chunked encoding.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
      }
    });
    srv.start();
  }

  /**
   * A delay of 0 closes the server at once without waiting for open exchanges.
   */
  @After public void close() { srv.stop(0); }

  private String url(String path) { return "http://127.0.0.1:" + srv.getAddress().getPort() + path; }

  // avanca o relogio do Robolectric ate c valer; player e rede rodam em threads proprias
  static void until(BooleanSupplier c) throws InterruptedException {
    // At most 2000 rounds of 100 ms looper time plus a 5 ms real sleep, giving about 200 s of
    // simulated time and at least 10 s of wall time.
    for (int i = 0; i < 2000 && !c.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(5);
    }
    // Rechecked so that running out of rounds fails the test instead of returning silently.
    assertTrue(c.getAsBoolean());
  }

  static BooleanSupplier event(final WebView w, final String ev) {
    // True only while the newest evaluated script ends with ('ev'), so an event followed by
    // another one no longer matches.
    return new BooleanSupplier() { public boolean getAsBoolean() { return js(w).endsWith("('" + ev + "')"); } };
  }

  static String js(WebView w) {
    // Runs pending main-thread tasks first, so scripts queued by player callbacks have been
    // evaluated before the read.
    ShadowLooper.idleMainLooper();
    String s = shadowOf(w).getLastEvaluatedJavascript();
    // An empty string before any script lets callers use endsWith without a null check.
    return s == null ? "" : s;
  }

  static FrameLayout box(Activity a) {
    // Assumes the content root's child holds the WebView first and the preview box second; a
    // change to that view order breaks every helper built on this.
    return (FrameLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
  }

  /**
   * Box child 0 is the PlayerView; the result is null after pvStop or onStop, as lifecycle
   * asserts.
   */
  static Player player(Activity a) { return ((PlayerView) box(a).getChildAt(0)).getPlayer(); }

  static List<Integer> rect(View v) {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
    // Ordered as left, top, width, height, the same order pvPlay and pvRect take them.
    return Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height);
  }

  @Test public void playLive() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // playLive only starts the activity, and Robolectric records the intent without launching it,
    // so the test builds PlayerActivity from that intent.
    bridge(a).playLive(url("/a.aac"), "Canal 1");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(url("/a.aac"), i.getStringExtra("url"));
    assertEquals("Canal 1", i.getStringExtra("title"));

    // setup() runs through onStart, so the player already exists and is preparing.
    PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Canal 1", ((TextView) root.getChildAt(1)).getText().toString());
    final Player pl = ((PlayerView) root.getChildAt(0)).getPlayer();
    // Reaching READY needs the .aac file fetched from the local server and parsed, which proves
    // the url reached the player.
    until(new BooleanSupplier() { public boolean getAsBoolean() { return pl.getPlaybackState() == Player.STATE_READY; } });
  }

  @Test public void preview() throws Exception {
    // HLS: caminho com .m3u8 ou /hls/, ou m3u8 na url; senao progressivo
    assertTrue(MainActivity.mediaSource("http://h/tv/hls/1") instanceof HlsMediaSource);
    assertTrue(MainActivity.mediaSource("http://h/get.php?type=m3u8") instanceof HlsMediaSource);
    assertTrue(MainActivity.mediaSource("http://h/live/1.ts") instanceof ProgressiveMediaSource);

    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge b = bridge(a);
    assertTrue(b.pvAvailable());
    // The four numbers become the box's left and top margins, width and height, as rect reads
    // back.
    b.pvPlay(url("/a.aac"), "", 10, 20, 300, 200, false);
    FrameLayout box = box(a);
    assertEquals(View.VISIBLE, box.getVisibility());
    assertEquals(Arrays.asList(10, 20, 300, 200), rect(box));
    assertTrue(box.getClipToOutline());
    until(event(web(a), "playing"));
    Player p = player(a);
    MediaItem item = p.getCurrentMediaItem();
    // Repeating the same url must keep the same MediaItem instance, so the stream is not
    // restarted.
    b.pvPlay(url("/a.aac"), "", 10, 20, 300, 200, false);
    assertSame(item, p.getCurrentMediaItem());

    b.pvRect(5, 6, 70, 80);
    assertEquals(Arrays.asList(5, 6, 70, 80), rect(box));
    // While full screen, a pvRect leaves the width at MATCH_PARENT, and the same player instance
    // survives the switch.
    b.pvFull(true);
    b.pvRect(1, 2, 30, 40);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, box.getLayoutParams().width);
    assertSame(p, player(a));
    // Hiding only sets INVISIBLE and keeps playWhenReady, unlike pvStop, which sets GONE and drops
    // the player.
    b.pvHide(true);
    assertEquals(View.INVISIBLE, box.getVisibility());
    assertSame(p, player(a));
    assertTrue(p.getPlayWhenReady());
    b.pvStop();
    assertEquals(View.GONE, box.getVisibility());
    assertNull(player(a));

    // A playlist path; the hit on /seg.aac proves the HLS source was chosen and followed to its
    // segment.
    b.pvPlay(url("/live.m3u8"), "", 0, 0, 100, 100, true);
    until(event(web(a), "playing"));
    assertTrue(hits.contains("/seg.aac"));
  }

  @Test public void events() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    int port;
    // Binding and closing a socket yields a port with no listener, so each load fails with a
    // connection error.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    bridge(a).pvPlay("http://127.0.0.1:" + port + "/nada", "", 0, 0, 100, 100, false);
    final List<Long> errors = new ArrayList<>();
    final List<Long> retries = new ArrayList<>();
    // Adding the listener after pvPlay misses nothing, because errors are only delivered once
    // until advances the looper.
    player(a).addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException e) { errors.add(SystemClock.uptimeMillis()); }
      @Override public void onPlaybackStateChanged(int s) {
        if (s == Player.STATE_BUFFERING) retries.add(SystemClock.uptimeMillis());
      }
    });
    until(event(web(a), "error"));
    // Four errors against three retries means one first attempt plus three retries, after which
    // "error" reaches the page.
    assertEquals(4, errors.size());
    assertEquals(3, retries.size());
    // Example: an error at t is followed by BUFFERING at t + 1500. This holds exactly because
    // uptime moves only when the main looper is idled.
    for (int i = 0; i < 3; i++) assertEquals(1500, retries.get(i) - errors.get(i));
    // Box child 1 is the message view shown after the last failed retry.
    TextView msg = (TextView) box(a).getChildAt(1);
    assertEquals(View.VISIBLE, msg.getVisibility());
    assertEquals("Canal indisponível no momento", msg.getText().toString());

    // The tap event is sent synchronously by the click; js() inside event only idles the looper
    // before reading it.
    box(a).performClick();
    assertTrue(event(web(a), "tap").getAsBoolean());
  }

  @Test public void banner() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge b = bridge(a);
    b.pvPlay(url("/a.aac"), "", 0, 0, 100, 100, false);
    // Box children 2 and 3 are the info banner and the back button.
    LinearLayout banner = (LinearLayout) box(a).getChildAt(2);
    TextView back = (TextView) box(a).getChildAt(3);
    // Outside full screen, pvInfo leaves the banner GONE.
    b.pvInfo("Canal 1", "Agora", "Depois", 50);
    assertEquals(View.GONE, banner.getVisibility());

    b.pvFull(true);
    // Empty texts and -1 hide banner rows 1 to 3, leaving only the title row and the back button
    // visible.
    b.pvInfo("Canal 1", "", "", -1);
    assertEquals("Canal 1", ((TextView) banner.getChildAt(0)).getText().toString());
    assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE), Arrays.asList(banner.getVisibility(),
      banner.getChildAt(1).getVisibility(), banner.getChildAt(2).getVisibility(), banner.getChildAt(3).getVisibility(), back.getVisibility()));
    // A value of 150 reads back as 100, capped at the top of the bar.
    b.pvInfo("Canal 1", "Agora", "Depois", 150);
    assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
    assertEquals(View.VISIBLE, banner.getChildAt(3).getVisibility());
    assertEquals(100, ((ProgressBar) banner.getChildAt(2)).getProgress());
    back.performClick();
    assertTrue(event(web(a), "back").getAsBoolean());
    // After 5 s of looper time, both the banner and the back button have hidden themselves.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertEquals(View.GONE, banner.getVisibility());
    assertEquals(View.GONE, back.getVisibility());

    b.pvInfo("Canal 1", "Agora", "Depois", 50);
    // Leaving full screen hides both at once, without waiting for that timeout.
    b.pvFull(false);
    assertEquals(View.GONE, banner.getVisibility());
    assertEquals(View.GONE, back.getVisibility());
    // pvStop tambem sai do fullscreen: o botao nao volta com o proximo pvPlay
    b.pvFull(true);
    b.pvInfo("Canal 1", "", "", -1);
    b.pvStop();
    b.pvPlay(url("/a.aac"), "", 0, 0, 100, 100, true);
    assertEquals(View.GONE, back.getVisibility());

    // TV (sem toque): sem botao voltar
    shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.touchscreen", false);
    // A fresh activity is built after the feature change, so it sees no touchscreen from the
    // start.
    MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge(tv).pvPlay(url("/a.aac"), "", 0, 0, 100, 100, true);
    bridge(tv).pvInfo("Canal 1", "", "", 10);
    assertEquals(View.GONE, box(tv).getChildAt(3).getVisibility());
  }

  @Test public void lifecycle() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    // The WebView is paused and resumed together with the activity.
    c.pause();
    assertTrue(shadowOf(web(a)).wasOnPauseCalled());
    c.resume();
    assertTrue(shadowOf(web(a)).wasOnResumeCalled());

    bridge(a).pvPlay(url("/a.aac"), "", 0, 0, 100, 100, false);
    until(event(web(a), "playing"));
    // Stopping releases the player but leaves the box VISIBLE, so the layout is still in place on
    // return.
    c.pause().stop();
    assertNull(player(a));
    assertEquals(View.VISIBLE, box(a).getVisibility());
    // Start rebuilds a player for the same url; it is only BUFFERING because the looper has not
    // run since.
    c.start();
    assertNotNull(player(a));
    assertEquals(url("/a.aac"), player(a).getCurrentMediaItem().localConfiguration.uri.toString());
    assertEquals(Player.STATE_BUFFERING, player(a).getPlaybackState());

    // After pvStop no url is kept, so a stop/start cycle creates no player.
    bridge(a).pvStop();
    c.stop().start();
    assertNull(player(a));
  }
}
