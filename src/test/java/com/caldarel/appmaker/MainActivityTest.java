/*
 * Drives MainActivity end to end under Robolectric, with a fresh activity for each test. Helpers
 * find views by type or exact label in a depth-first walk of the decor view, type into the first
 * EditText, click, and pump the main looper until the build button is enabled again. Tests that
 * need the AI service start the stub on the port named by appmaker.ai.url and stop it in finally.
 * Tests that never start it rely on the service call failing, so the local template path runs.
 * Robolectric shadows capture toasts, started intents, permission requests, spoken text, content
 * inserts and the preview's last loaded page for the assertions.
 */
package com.caldarel.appmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, through the real MainActivity as the manifest launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;

  @Before public void start() {
    // setup takes the activity through create, start and resume, so the screen is fully built
    // before each test.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Every view of the given type on screen, in layout order. */
  private <T extends View> List<T> all(Class<T> type) {
    // The tree is walked anew on every call, so results reflect views added since the last call.
    List<T> out = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, out);
    return out;
  }

  private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
    // isInstance counts subclasses too, so Buttons, which extend TextView, also show up in texts()
    // and shows().
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }
  }

  private List<String> texts() {
    List<String> out = new ArrayList<>();
    for (TextView t : all(TextView.class)) out.add(t.getText().toString());
    return out;
  }

  private boolean shows(String part) {
    // This is a substring match, so a prefix of a longer message is enough.
    for (String t : texts()) if (t.contains(part)) return true;
    return false;
  }

  private Button button(String label) {
    // The label must match exactly, and the first match in layout order wins; failing to find one
    // fails the test with the label.
    for (Button b : all(Button.class)) if (b.getText().toString().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }

  /** Types q into the input, presses the build button and waits until the build has ended. */
  private void ask(String q) throws InterruptedException {
    // The first EditText on screen is taken as the request input.
    all(EditText.class).get(0).setText(q);
    button("جاد ✨").performClick();
    finish();
  }

  /** Runs the main looper until the build button is enabled again. */
  private void finish() throws InterruptedException {
    Button build = button("جاد ✨");
    // The build is capped at 30 seconds. idle runs the work the background job has posted to the
    // main thread, and the short sleep lets that job make progress between passes.
    long until = System.currentTimeMillis() + 30000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (build.isEnabled()) return;
      Thread.sleep(10);
    } while (System.currentTimeMillis() < until);
    throw new AssertionError("the build did not end");
  }

  /** The AI stand-in on the port that the appmaker.ai.url setting names. */
  private static AiServiceStub stub() throws IOException {
    // The port comes from the same setting the app's AI URL uses, so the app's requests land on
    // this stub.
    return AiServiceStub.start(URI.create(System.getProperty("appmaker.ai.url")).getPort());
  }

  private String previewData() {
    // The first WebView is the preview, and its last loadDataWithBaseURL data is the page shown.
    return shadowOf(all(WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
  }

  @Test public void startShowsGreetingChipsWelcomeAndNoProjects() {
    assertTrue(shows("🤖 سمير صانع التطبيقات"));
    assertTrue(shows("🤖 خوخة: سلام سمير! أنا خوخة."));
    String[] examples = {"آلة حاسبة", "لائحة مهام", "لعبة تخمين الرقم", "ساعة توقيت", "محول عملات", "مذكرة ملاحظات"};
    List<String> buttons = new ArrayList<>();
    for (Button b : all(Button.class)) buttons.add(b.getText().toString());
    for (String e : examples) assertTrue(e, buttons.contains(e));
    assertTrue(previewData().contains("سمير صانع التطبيقات"));
    assertTrue(shows("ما كاين حتى مشروع محفوظ بعد"));
    // The provider answers getType for an .html name without the file needing to exist.
    assertEquals("text/html", activity.getContentResolver().getType(
        Uri.parse("content://com.caldarel.appmaker.provider/x.html")));
  }

  @Test public void buildShowsTheServicePageAndSavesIt() throws Exception {
    AiServiceStub ai = stub();
    try {
      ask("جاد ليا آلة حاسبة");
    } finally {
      // The stub is stopped before the assertions; ask has already waited for the build, so its
      // results are on screen.
      ai.stop();
    }
    String page = previewData();
    // The stub's reply has no viewport tag, so finding one here shows the app normalized the
    // reply.
    assertTrue(page, page.startsWith("<!DOCTYPE html>"));
    // The heading keeps the whole request, while the preview and project labels below use the
    // shortened project name.
    assertTrue(page, page.contains("<h1>جاد ليا آلة حاسبة</h1>"));
    assertTrue(page, page.contains("name=\"viewport\""));
    assertTrue(shows("👀 معاينة: آلة حاسبة"));
    assertTrue(shows("📱 آلة حاسبة"));
    assertTrue(shows("صافي سمير، وجد «آلة حاسبة»"));
  }

  @Test public void failedServiceGivesTheLocalTemplate() throws Exception {
    ask("بغيت لائحة مهام");
    assertTrue(shows("الخدمة تعطلات شوية، كنعاود المحاولة…"));
    assertTrue(previewData().contains("زيد مهامك وكملها وحدة بوحدة"));
    assertTrue(shows("فصايبتو ليك من قالب محلي"));
  }
  @Test public void changeKeepsTheNameAndAFailedChangeKeepsTheApp() throws Exception {
    AiServiceStub ai = stub();
    try {
      ask("جاد ليا آلة حاسبة");
      ask("زيد زر أحمر");
    } finally {
      ai.stop();
    }
    String changed = previewData();
    // The stub's change answer puts a paragraph before the closing body tag of the HTML it was
    // sent. The original heading surviving shows the current app was sent along, and the project
    // name stayed the same.
    assertTrue(changed, changed.contains("<h1>جاد ليا آلة حاسبة</h1>"));
    assertTrue(changed, changed.contains("<p class=\"change\">زيد زر أحمر</p>"));
    assertTrue(shows("كنبدل ليك «آلة حاسبة»"));
    assertTrue(shows("👀 معاينة: آلة حاسبة"));
    // The stub is stopped by now, so this change fails, and the preview must stay byte-for-byte
    // the same as before.
    ask("بدل اللون للأخضر");
    assertEquals(changed, previewData());
    assertTrue(shows("👀 معاينة: آلة حاسبة"));
  }

  @Test public void greetingHelpAndThanksAreAnsweredWithoutABuild() throws Exception {
    ask("السلام");
    assertTrue(shows("🤖 خوخة: سلام سمير، لاباس عليك؟"));
    ask("شنو تقدر دير؟");
    assertTrue(shows("🤖 خوخة: ساهلة سمير"));
    ask("شكرا");
    assertTrue(shows("🤖 خوخة: الله يرضي عليك سمير"));
    // None of the three messages triggered the reply that starts a build, and no project was
    // saved.
    assertFalse(shows("واخا سمير"));
    assertTrue(shows("ما كاين حتى مشروع محفوظ بعد"));
  }

  @Test public void emptyInputAndARequestDuringABuildAreRefused() throws Exception {
    EditText input = all(EditText.class).get(0);
    input.setText("   ");
    button("جاد ✨").performClick();
    // Blank input is refused with a toast and adds no user line to the chat.
    assertEquals("كتب ولا قول شنو بغيتي نجاد ليك", ShadowToast.getTextOfLatestToast());
    assertFalse(shows("🧑 سمير:"));
    input.setText("جاد ليا آلة حاسبة");
    // No stub runs, so this build goes to the template path, and the chip click below lands while
    // it is still busy.
    button("جاد ✨").performClick();
    button("لائحة مهام").performClick();
    assertEquals("صبر شوية سمير، باقي كنخدم على الطلب اللي قبل", ShadowToast.getTextOfLatestToast());
    // The chip fills the input even though its request is refused, and the finished build must not
    // have sent it.
    assertEquals("جاد ليا لائحة مهام", input.getText().toString());
    finish();
    assertFalse(shows("🧑 سمير: جاد ليا لائحة مهام"));
  }

  @Test public void exampleChipSubmitsItsRequest() throws Exception {
    button("ساعة توقيت").performClick();
    // A chip submits at once: the user's line is on screen before the build has been waited for.
    assertTrue(shows("🧑 سمير: جاد ليا ساعة توقيت"));
    finish();
    assertTrue(shows("👀 معاينة: ساعة توقيت"));
  }
  @Test public void voiceAsksForTheMicStartsTheRecognizerAndSubmitsItsResult() throws Exception {
    button("🎤").performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("خاصك تسمح بالميكروفون باش نهضر معاك بالصوت", ShadowToast.getTextOfLatestToast());
    // The one started-for-result entry carries the permission request's code. The queue is empty
    // after it, so the denial started no recognizer.
    assertEquals(asked.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // The permission is granted in the shadow as well, so the app's own permission check agrees
    // with the granted result passed in.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    assertEquals("ar-MA", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // Of the two candidates, the first is the one submitted, as the chat line below shows.
    Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<>(List.of("شكرا بزاف", "شكرا")));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, heard);
    assertTrue(shows("🧑 سمير: شكرا بزاف"));
    assertTrue(shows("🤖 خوخة: الله يرضي عليك سمير"));

    // With checkActivities on, Robolectric fails to start intents that nothing handles, so the
    // recognizer looks absent and the mic falls back to a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    button("🎤").performClick();
    assertEquals("التعرف على الصوت ما متوفرش في هاد الهاتف، كتب الأمر", ShadowToast.getTextOfLatestToast());
  }

  @Test public void repliesAreSpokenInArabicUntilTheVoiceIsOff() throws Exception {
    // ar-MA is made available before init is triggered by hand, so the app can set it as the
    // speech language.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "MA"));
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(new Locale("ar", "MA"), tts.getCurrentLanguage());
    ask("شكرا");
    assertEquals("الله يرضي عليك سمير، مرحبا بيك في أي وقت. شنو آخر بغيتي نجادو؟", tts.getLastSpokenText());
    Button toggle = button("🔊 الصوت");
    toggle.performClick();
    assertEquals("🔇 ساكت", toggle.getText().toString());
    // Turning the voice off stops any speech in progress and changes the toggle's label.
    assertTrue(tts.isStopped());
    // The last spoken text is cleared so that null afterwards proves the next reply was not
    // spoken.
    tts.clearLastSpokenText();
    ask("السلام");
    assertNull(tts.getLastSpokenText());
  }

  private List<String> projects() {
    List<String> out = new ArrayList<>();
    // Saved-project rows are the Buttons whose label starts with the phone emoji prefix.
    for (Button b : all(Button.class)) if (b.getText().toString().startsWith("📱 ")) out.add(b.getText().toString());
    return out;
  }

  @Test public void projectsAreListedNewestFirstOpenedAndDeleted() throws Exception {
    ask("جاد ليا آلة حاسبة");
    String calculator = previewData();
    ask("جاد ليا لائحة مهام");
    // Both builds come from local templates since no stub runs, and the newest project is listed
    // first.
    assertEquals(List.of("📱 لائحة مهام", "📱 آلة حاسبة"), projects());
    button("📱 آلة حاسبة").performClick();
    assertEquals(calculator, previewData());
    assertTrue(shows("👀 معاينة: آلة حاسبة"));
    assertTrue(shows("فتحت ليك «آلة حاسبة»"));
    button("🗑️").performClick();
    assertEquals("تحذف «لائحة مهام»", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("📱 آلة حاسبة"), projects());
  }

  @Test public void downloadWritesTheHtmlThroughMediaStore() throws Exception {
    ask("جاد ليا آلة حاسبة");
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    // The insert gets id 1, so the stream registered for that URI before the click captures what
    // the app writes.
    ByteArrayOutputStream written = new ByteArrayOutputStream(); // Robolectric numbers inserts from 1
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
    button("⬇️ حمّل HTML").performClick();
    ContentValues file = resolver.getInsertStatements().get(0).getContentValues();
    // The space in the project name becomes an underscore, and .html is appended.
    assertEquals("آلة_حاسبة.html", file.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("text/html", file.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals(previewData(), written.toString(StandardCharsets.UTF_8));
    assertTrue(shows("تحمّل «آلة حاسبة» في ملف آلة_حاسبة.html"));
  }

  @Test public void shareOffersTheProvidersCopyAndTheProviderRefusesBadNames() throws Exception {
    ask("جاد ليا آلة حاسبة");
    button("📤 شارك").performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared file is a content URI from the app's provider, not a file path.
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    ContentResolver resolver = activity.getContentResolver();
    assertEquals("text/html", resolver.getType(uri));
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals(previewData(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // The encoded slashes arrive as one path segment that decodes to a parent or subdirectory
    // path; together with a name that does not exist, each must be refused.
    for (String bad : new String[] {"..%2Fshared%2F" + uri.getLastPathSegment(), "shared%2Fx.html", "missing.html"}) {
      try {
        resolver.openInputStream(Uri.parse("content://com.caldarel.appmaker.provider/" + bad)).close();
        // Reaching this line means the open succeeded, which fails the test for that name.
        throw new AssertionError(bad);
      } catch (FileNotFoundException refused) {
        // the provider serves direct children of cache/shared that exist, nothing else
      }
    }
  }

  @Test public void copyPutsTheHtmlOnTheClipboard() throws Exception {
    ask("جاد ليا آلة حاسبة");
    button("📋 نسخ الكود").performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard's first item holds exactly the HTML shown in the preview.
    assertEquals(previewData(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("تنسخ كود «آلة حاسبة»", ShadowToast.getTextOfLatestToast());
  }

  @Test public void withNoAppDownloadShareAndCopyOnlyExplain() {
    for (String action : new String[] {"⬇️ حمّل HTML", "📤 شارك", "📋 نسخ الكود"}) button(action).performClick();
    int explained = 0;
    for (String t : texts()) if (t.equals("🤖 خوخة: باقي ما جادنا حتى تطبيق سمير. قول ليا شنو بغيتي أولا.")) explained++;
    // Each of the three actions adds the same explanation line, so exactly three copies appear.
    assertEquals(3, explained);
    assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    assertNull(shadowOf(activity).getNextStartedActivity());
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertFalse(clipboard.hasPrimaryClip());
  }
}
