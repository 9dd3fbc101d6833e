/*
 * Robolectric smoke run that resolves the package's launcher intent to its activity class, builds
 * that activity through setup(), and prints the page its WebView loaded and the class registered
 * as AndroidRV3. It asserts nothing. A null launch intent or an absent bridge fails with a
 * NullPointerException.
 */
package com.mitavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Abre o app no Robolectric pelo intent do launcher e mostra o que ele abriu: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void run() throws Exception {
    Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mitavex.app");
    Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    WebView w = ShellTest.web(a);
    System.out.println(a.getLocalClassName() + " abriu " + shadowOf(w).getLastLoadedUrl()
      + " com o bridge AndroidRV3 = " + shadowOf(w).getJavascriptInterface("AndroidRV3").getClass().getName());
  }
}
