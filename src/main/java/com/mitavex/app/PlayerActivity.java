/*
 * Full-screen activity that plays the stream named by the "url" extra and shows the "title" extra
 * in the top-left corner over the video. onCreate builds the view tree once and reads the url.
 * Each onStart builds a fresh ExoPlayer, binds it to the PlayerView and starts preparing it. Each
 * onStop releases that player and unbinds it, so every visible period owns exactly one player. The
 * system bars are hidden on create and again whenever the window regains focus.
 */
package com.mitavex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Player ao vivo (Bridge.playLive): toca "url" em tela cheia com controles e mostra "title".
 */
public class PlayerActivity extends Activity {

  /**
   * Created once in onCreate and kept across stop/start cycles; only the player attached to it
   * changes.
   */
  private PlayerView view;
  private ExoPlayer player;
  /**
   * A null or empty url makes onStart return early, leaving only the title on a dark background.
   */
  private String url;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Tela sempre ativa
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    MainActivity.hideSystemBars(getWindow());
    url = getIntent().getStringExtra("url");

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF04060C);
    view = new PlayerView(this);
    root.addView(view, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // titulo do canal sobre o video
    TextView title = new TextView(this);
    title.setText(getIntent().getStringExtra("title"));
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setShadowLayer(4, 0, 1, Color.BLACK);
    // These padding values are raw pixels, so the gap around the title changes with screen
    // density.
    title.setPadding(32, 24, 32, 24);
    root.addView(title, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    setContentView(root);
  }

  @Override public void onWindowFocusChanged(boolean h) {
    super.onWindowFocusChanged(h);
    // Only on gaining focus, because losing focus needs no change to the bars.
    if (h) MainActivity.hideSystemBars(getWindow());
  }

  // onStart prepara o stream; onStop solta o player
  @Override protected void onStart() {
    super.onStart();
    if (url == null || url.isEmpty()) return;
    // A new instance on every start, since onStop released the previous one and a released player
    // cannot be reused.
    player = new ExoPlayer.Builder(this).build();
    view.setPlayer(player);
    player.setMediaSource(MainActivity.mediaSource(url));
    player.setPlayWhenReady(true);
    player.prepare();
  }

  @Override protected void onStop() {
    super.onStop();
    // Nulling the field keeps a second onStop from releasing twice, and detaching the view stops
    // it from holding the released player.
    if (player != null) { player.release(); player = null; view.setPlayer(null); }
  }
}
