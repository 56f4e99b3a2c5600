/*
 * Runs the real MainActivity under Robolectric from a plain main method. main hands its arguments
 * to the test through a system property, because JUnitCore builds the test class itself and passes
 * it no arguments. run then finds the input, the build button and the preview by walking the view
 * tree, submits each request, and pumps the main looper until the build button is enabled again.
 * Afterwards it walks the tree again to print chat and project lines and writes the preview's last
 * loaded HTML to disk.
 */
package com.caldarel.appmaker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android host (see the README): each argument is typed into
 * the input and built with the app's own button; the screen is then printed and the current app's
 * HTML written to target/app.html. Unless appmaker.ai.url is given, the AI stand-in from stubs/
 * answers on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /**
   * Key for the newline-joined requests, so an argument that itself holds a newline becomes
   * several requests.
   */
  private static final String REQUESTS = "appmaker.launcher.requests";

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.setProperty(REQUESTS, String.join("\n", args));
    Result result = JUnitCore.runClasses(Launcher.class);
    // Failure traces go to stderr, and the exit code is 0 only if the run passed, so a shell can
    // test the outcome.
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    AiServiceStub ai = null;
    // The stub service is started only when no URL is configured. Port 0 takes a free port, and
    // the URL is then built from the port actually bound, so the app's calls reach the stub.
    if (System.getProperty("appmaker.ai.url") == null) {
      ai = AiServiceStub.start(0);
      System.setProperty("appmaker.ai.url", "http://127.0.0.1:" + ai.port() + "/api/imgchat");
    }
    // An autoflushing UTF-8 stream on the raw stdout descriptor, so the Arabic text and emoji
    // print the same whatever the platform's default charset is.
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      List<View> views = new ArrayList<>();
      collect(activity.getWindow().getDecorView(), views);
      EditText input = null;
      Button build = null;
      WebView preview = null;
      // The first EditText is taken as the request input, and the build button is matched by its
      // exact label; if either is missing, the loop below fails with a NullPointerException.
      for (View v : views) {
        if (v instanceof EditText && input == null) input = (EditText) v;
        if (v instanceof Button && ((Button) v).getText().toString().equals("جاد ✨")) build = (Button) v;
        if (v instanceof WebView) preview = (WebView) v;
      }
      for (String request : System.getProperty(REQUESTS).split("\n")) {
        // With no arguments, String.join gives an empty string whose split yields one empty entry,
        // which is skipped here.
        if (request.isBlank()) continue;
        input.setText(request);
        build.performClick();
        // Each request gets up to 60 seconds. idle runs the work the background job has posted to
        // the main thread, and the re-enabled build button marks the end. On timeout the loop
        // moves on without failing.
        long until = System.currentTimeMillis() + 60000;
        do {
          shadowOf(Looper.getMainLooper()).idle();
          if (build.isEnabled()) break;
          Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
      }
      // The tree is collected again, because chat bubbles and project rows were added after the
      // first scan.
      views.clear();
      collect(activity.getWindow().getDecorView(), views);
      out.println("— المحادثة —");
      for (View v : views) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // These prefixes pick out the user's lines, the assistant's lines and the preview notices
        // from all the other text views.
        if (s.startsWith("🧑 سمير: ") || s.startsWith("🤖 خوخة: ") || s.startsWith("👀")) out.println(s);
      }
      out.println("— 💾 مشاريعي المحفوظة —");
      for (View v : views) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (s.startsWith("📱 ") || s.startsWith("ما كاين حتى مشروع")) out.println(s);
      }
      Path html = Path.of("target", "app.html");
      Files.createDirectories(html.getParent());
      // The data of the preview's last loadDataWithBaseURL call is the HTML currently shown.
      Files.writeString(html, shadowOf(preview).getLastLoadDataWithBaseURL().data);
      out.println("HTML: " + html.toAbsolutePath());
    } finally {
      if (ai != null) ai.stop();
    }
  }

  /**
   * Depth-first and pre-order, so parents come before their children and the list follows layout
   * order.
   */
  private static void collect(View v, List<View> out) {
    out.add(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
  }
}
