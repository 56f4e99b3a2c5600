/*
 * Turns a typed, tapped or spoken request into a single-file HTML app, shows it in an embedded
 * WebView and keeps each result as a file in app storage. The text field, the example chips and
 * speech recognition all feed submit. It answers greetings, help and thanks with fixed replies and
 * sends every other request to build. build calls the AI service on a background thread. When no
 * HTML comes back, it uses the current HTML or a local template instead, then posts to the main
 * thread to set the shared currentHtml and currentName, reload the preview and save and relist
 * projects. Download, share and copy work only on that current app, and each refuses to act until
 * one exists.
 */
package com.caldarel.appmaker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Voice-enabled Darija chat that builds single-file HTML apps with an AI service,
 * previews them, and keeps the generated apps as saved projects.
 */
public class MainActivity extends Activity {

  // Vision-capable AI endpoint: takes a prompt plus an image and returns text. The system property
  // appmaker.ai.url points it elsewhere, e.g. at a service on this machine.
  private static final String AI_URL = System.getProperty("appmaker.ai.url", "https://freeapi.pro/api/imgchat");

  /**
   * REQ_SPEECH is matched in onActivityResult and REQ_MIC in onRequestPermissionsResult, so the
   * two values must stay distinct.
   */
  private static final int REQ_SPEECH = 11, REQ_MIC = 12;

  // colors (dark theme matching the app)
  private static final int BG = Color.parseColor("#0A0A0A"), CARD = Color.parseColor("#14141C");
  private static final int PURPLE = Color.parseColor("#A855F7"), CYAN = Color.parseColor("#22D3EE");
  private static final int MUTED = Color.parseColor("#9CA3AF");

  /**
   * Bound to the main looper so the build thread and the retry notice in askAi can hand view
   * updates back to the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * busy is set when build starts and cleared only in its posted callback, which blocks
   * overlapping builds. ttsReady turns true only after engine init succeeds with a usable Arabic
   * locale. voiceOn is flipped by the header toggle.
   */
  private TextToSpeech tts; private boolean ttsReady = false, voiceOn = true, busy = false;

  private LinearLayout chatBox, projectsBox; private ScrollView chatScroll;
  private EditText input; private Button buildBtn, voiceToggle;
  private WebView preview; private TextView currentTitle; private ProgressBar progress;

  /**
   * A non-null currentHtml means an app is loaded. It decides whether detectIntent may report a
   * modification, it is the base for modify prompts, and download, share and copy use it. Only
   * build and openProject assign these two fields.
   */
  private String currentHtml = null, currentName = null;   // state of the app being edited

  // ───────── lifecycle ─────────
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Forces right-to-left layout for the Arabic UI, so START and END gravities below resolve to
    // right and left.
    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    ScrollView root = new ScrollView(this); root.setBackgroundColor(BG);
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    // dp converts density-independent values to pixels, for example at density 2.75, dp(16) =
    // round(44.0) = 44 px.
    col.setPadding(dp(16), dp(20), dp(16), dp(28)); root.addView(col);

    // header
    LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("🤖 سمير صانع التطبيقات", 24, Color.WHITE, true);
    // Width 0 with weight 1 gives the title all the row width the voice toggle does not take.
    title.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT, 1));
    voiceToggle = chip("🔊 الصوت");
    // Switching voice off also stops speech already playing. Switching it back on does not replay
    // anything.
    voiceToggle.setOnClickListener(v -> { voiceOn = !voiceOn; voiceToggle.setText(voiceOn ? "🔊 الصوت" : "🔇 ساكت");
        if (!voiceOn && tts!=null) tts.stop(); });
    head.addView(title); head.addView(voiceToggle); col.addView(head);
    col.addView(text("أنا خوخة، مساعدتك. قول ليا شنو بغيتي نجاد ليك، بالصوت ولا بالكتابة، وغادي نصايب ليك تطبيق خدام.",
        15, MUTED, false));

    // chat history card
    chatScroll = new ScrollView(this);
    // Full width but a fixed 230dp height, so a long history scrolls inside its own card
    // instead of pushing the preview down.
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(230));
    chatScroll.setLayoutParams(clp); chatScroll.setBackground(roundRect(CARD, 18));
    chatScroll.setPadding(dp(12),dp(12),dp(12),dp(12));
    chatBox = new LinearLayout(this); chatBox.setOrientation(LinearLayout.VERTICAL);
    chatScroll.addView(chatBox); col.addView(spacer(12)); col.addView(chatScroll);

    // example suggestions
    col.addView(spacer(12)); col.addView(text("جرّب مثال:", 14, MUTED, true));
    LinearLayout chips = chipRow(); LinearLayout chips2 = chipRow();
    String[] ex = {"آلة حاسبة","لائحة مهام","لعبة تخمين الرقم","ساعة توقيت","محول عملات","مذكرة ملاحظات"};
    // Each chip captures its own label in e. A tap fills the input and calls submit, so chips go
    // through the same busy check and intent routing as typed text. The first three chips go in
    // the first row and the rest in the second.
    for (int i=0;i<ex.length;i++){ Button c = chip(ex[i]); final String e = ex[i];
      c.setOnClickListener(v -> { input.setText("جاد ليا "+e); submit(); });
      (i<3?chips:chips2).addView(c); }
    col.addView(chips); col.addView(chips2);

    // input row: mic + edittext + build button
    col.addView(spacer(12));
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    Button mic = chip("🎤"); mic.setTextSize(20);
    mic.setOnClickListener(v -> startListening());
    input = new EditText(this); input.setHint("مثلا: جاد ليا تطبيق مصاريف…");
    input.setHintTextColor(MUTED); input.setTextColor(Color.WHITE); input.setTextSize(16);
    input.setBackground(roundRect(Color.parseColor("#0F0F16"), 14)); input.setPadding(dp(14),dp(12),dp(14),dp(12));
    input.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    buildBtn = gradientButton("جاد ✨"); buildBtn.setOnClickListener(v -> submit());
    row.addView(mic); row.addView(input); row.addView(buildBtn); col.addView(row);

    progress = new ProgressBar(this); progress.setVisibility(View.GONE); col.addView(progress);

    // FULL-WIDTH preview
    col.addView(spacer(16));
    currentTitle = text("👀 معاينة التطبيق", 17, Color.WHITE, true); col.addView(currentTitle);
    preview = new WebView(this); LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(460));
    preview.setLayoutParams(wlp); preview.setBackground(roundRect(CARD, 18));
    // JavaScript and DOM storage are enabled because generated apps carry inline scripts and the
    // prompt asks them to use localStorage.
    preview.getSettings().setJavaScriptEnabled(true); preview.getSettings().setDomStorageEnabled(true);
    col.addView(preview); showWelcome();

    // actions for current app
    col.addView(spacer(12));
    LinearLayout acts1 = new LinearLayout(this); acts1.setOrientation(LinearLayout.HORIZONTAL);
    Button dl = gradientButton("⬇️ حمّل HTML"); dl.setLayoutParams(weight()); dl.setOnClickListener(v -> downloadHtml());
    Button share = chip("📤 شارك"); share.setLayoutParams(weight()); share.setOnClickListener(v -> shareHtml());
    Button copy = chip("📋 نسخ الكود"); copy.setLayoutParams(weight()); copy.setOnClickListener(v -> copyCode());
    acts1.addView(dl); acts1.addView(share); acts1.addView(copy); col.addView(acts1);

    // saved projects list (the history)
    col.addView(spacer(18)); col.addView(text("💾 مشاريعي المحفوظة", 17, Color.WHITE, true));
    projectsBox = new LinearLayout(this); projectsBox.setOrientation(LinearLayout.VERTICAL); col.addView(projectsBox);
    // Lists projects already on disk at startup, so apps from earlier sessions show up before any
    // new build.
    refreshProjects();

    setContentView(root);
    initTts();
    // Passed with speak=false, so the greeting is only shown. The TTS engine started just above
    // initializes asynchronously.
    assistantSay("سلام سمير! أنا خوخة. قول ليا شنو بغيتي نجاد ليك اليوم، مثلا آلة حاسبة ولا لائحة مهام، وغادي نصايبو ليك في الحين.", false);
  }

  // ───────── chat / build ─────────
  private void submit(){
    // The busy check comes first, so a request made during a build is refused with a toast and the
    // input text stays in place.
    if (busy){ toast("صبر شوية سمير، باقي كنخدم على الطلب اللي قبل"); return; }
    String q = input.getText().toString().trim();
    if (q.isEmpty()){ toast("كتب ولا قول شنو بغيتي نجاد ليك"); return; }
    // The input is cleared and echoed before classification. detectIntent is told whether an app
    // is loaded, since a change request only makes sense then.
    input.setText(""); userSay(q);
    switch (HtmlUtil.detectIntent(q, currentHtml!=null)){
      case GREETING: assistantSay("سلام سمير، لاباس عليك؟ أنا واجدة. شنو بغيتي نجاد ليك اليوم؟", true); break;
      case HELP:     assistantSay("ساهلة سمير: كتب ولا قول بالصوت شنو بغيتي، مثلا «جاد ليا تطبيق مصاريف» ولا «لعبة تخمين الرقم»، وأنا غادي نصايب ليك تطبيق خدام، تشوفو في المعاينة، وتحملو ولا تشاركو. وإلا بغيتي تبدل شي حاجة في التطبيق اللي باين، قول ليا مثلا «بدل اللون للأخضر».", true); break;
      case THANKS:   assistantSay("الله يرضي عليك سمير، مرحبا بيك في أي وقت. شنو آخر بغيتي نجادو؟", true); break;
      // Only MODIFY edits the current app. Any other result, including ones not listed, builds a
      // new app.
      case MODIFY:   build(q, true); break;
      default:       build(q, false); break;
    }
  }

  private void build(String request, boolean modify){
    busy = true; progress.setVisibility(View.VISIBLE); buildBtn.setEnabled(false);
    // A modification keeps the current name so the title and saved file stay recognizable. If
    // currentName is null, a new name is derived from the request even when modify is true.
    String name = modify && currentName!=null ? currentName : HtmlUtil.projectName(request);
    assistantSay(modify ? "واخا سمير، كنبدل ليك «"+name+"» كيف ما قلتي…" 
        : "واخا سمير، كنجاد ليك «"+name+"» دابا. صبر عليا شوية، الذكاء الاصطناعي كيكتب الكود…", true);
    // Network work runs off the UI thread. Everything that touches views is posted back through
    // ui.
    // The prompt and the current app are read here, before a project opened during the build can
    // replace them.
    String prompt = buildPrompt(request, modify), before = currentHtml;
    new Thread(() -> {
      String html = null; boolean viaAi = false;
      try {
        String reply = askAi(prompt);
        html = HtmlUtil.extractHtml(reply); if (html != null) viaAi = true;
      } catch (Exception e) { /* fall back to local generation below */ }
      // Fallback order: AI HTML first, then the unchanged current app when modifying, otherwise a
      // local template chosen by the request. A failed edit therefore leaves the app as it was but
      // still saves it again.
      if (html == null){   // no usable AI reply → keep the current app or use a local template
        if (modify && before!=null) html = before; else html = Templates.build(HtmlUtil.templateKey(request), request);
      }
      // Copied into effectively final locals because the posted lambda cannot capture the
      // reassigned html and viaAi variables.
      String finalHtml = HtmlUtil.normalize(html, name); final boolean finalViaAi = viaAi;
      ui.post(() -> {
        busy = false; progress.setVisibility(View.GONE); buildBtn.setEnabled(true);
        currentHtml = finalHtml; currentName = name;
        currentTitle.setText("👀 معاينة: " + name);
        preview.loadDataWithBaseURL(null, finalHtml, "text/html", "UTF-8", null);
        // Every build, fallbacks included, saves a new timestamp-prefixed file, so repeated edits
        // add projects rather than overwrite one.
        if (!saveProject(name, finalHtml)) toast("ما قدرتش نحفظ المشروع");
        refreshProjects();
        assistantSay(finalViaAi ? "صافي سمير، وجد «"+name+"»! شوفو في المعاينة لتحت، جرّبو، وإلا عجبك حمّلو ولا شاركو. وبغيتي نبدل فيه شي حاجة؟ غير قولها ليا."
                                : "وجد «"+name+"» سمير! الخدمة ديال الذكاء الاصطناعي كانت معطلة شوية، فصايبتو ليك من قالب محلي خدام. شوفو في المعاينة وحمّلو إلا عجبك.", true);
      });
    }).start();
  }

  private String buildPrompt(String request, boolean modify){
    String rules =
      "You are an expert web app builder. Reply with ONLY one complete HTML file, no markdown, no explanation.\n"+
      "Rules: single file, inline CSS and JS only, NO external resources or CDN, works offline.\n"+
      "Mobile-first, <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">, UTF-8.\n"+
      "UI language: Moroccan Darija in Arabic script, dir=\"rtl\" lang=\"ar\", big touch buttons.\n"+
      "Dark theme: background #0A0A0A, purple #A855F7 and cyan #22D3EE accents, rounded cards.\n"+
      "The app must be fully functional with real logic (not a mockup). Use localStorage to save user data when useful.\n"+
      "Keep the whole file under 12000 characters.\n";
    // The current app goes into the prompt so the service returns an edited version. It is cut to
    // its first 9000 characters to keep the prompt bounded, so a 12000-character app sends only
    // that prefix.
    if (modify && currentHtml!=null){
      String prev = currentHtml.length()>9000 ? currentHtml.substring(0,9000) : currentHtml;
      return rules + "\nHere is the current app HTML:\n" + prev + "\nApply this change requested by the user (in Darija): " + request + "\nReturn the complete updated HTML file only.";
    }
    return rules + "\nBuild this app requested by the user (in Darija): " + request;
  }

  /** Multimodal call: json{userPrompt,image(dataURI)} → {response}; tried up to twice. */
  private String askAi(String userPrompt) throws Exception {
    // a small blank JPEG is sent along with the prompt as the image part
    Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); bmp.eraseColor(BG);
    // JPEG quality 65. The bitmap is recycled as soon as its bytes are in the buffer.
    ByteArrayOutputStream out = new ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 65, out); bmp.recycle();
    // NO_WRAP keeps the Base64 on one line, as a data URI inside a JSON string needs.
    String dataUri = "data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    JSONObject body = new JSONObject().put("userPrompt", userPrompt).put("image", dataUri);

    Exception last=null;
    // The same request body is posted on at most two attempts, each over a new connection. After
    // the first failure a retry notice is posted to the chat, and the loop catches every failure
    // so the second attempt always runs.
    for (int attempt=1; attempt<=2; attempt++){
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(AI_URL).openConnection(); c.setRequestMethod("POST");
        // 30 s to connect but up to 240 s to read, since the service writes a whole app before
        // replying.
        c.setConnectTimeout(30000); c.setReadTimeout(240000); c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android) SamirAppMaker/1.0");
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // On a non-2xx status the error stream is read instead, and it may be null, hence the
        // check below.
        int code = c.getResponseCode(); InputStream is = code>=200&&code<300 ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so the body is joined without newlines before JSON parsing.
        if (is!=null) try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))){ String l; while((l=br.readLine())!=null) sb.append(l); }
        if (code<200||code>=300) throw new Exception("AI service error "+code);
        // optString yields an empty string when "response" is missing. A body that is not JSON
        // throws, and that counts as a failed attempt.
        String text = new JSONObject(sb.toString()).optString("response","").trim();
        if (text.isEmpty()) throw new Exception("empty AI reply");
        return text;
      } catch (Exception ex){ last=ex; if (attempt==1) ui.post(() -> assistantSay("الخدمة تعطلات شوية، كنعاود المحاولة…", false)); }
    }
    // Rethrows the last attempt's failure. The generic exception only covers a loop that never
    // ran.
    throw last==null? new Exception("AI failed") : last;
  }

  // ───────── voice ─────────
  private void userSay(String s){ addBubble("🧑 سمير: "+s, false); }
  /**
   * Every assistant message is shown. It is spoken only when speak is true and speak() itself lets
   * it through.
   */
  private void assistantSay(String s, boolean speak){ addBubble("🤖 خوخة: "+s, true); if (speak) speak(s); }
  private void addBubble(String s, boolean assistant){
    TextView t = text(s, 15, Color.WHITE, false); t.setPadding(dp(12),dp(10),dp(12),dp(10));
    t.setBackground(roundRect(Color.parseColor(assistant?"#221638":"#0E2A33"), 14));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.setMargins(0,0,0,dp(8));
    // Assistant bubbles sit at START and user bubbles at END, which under RTL means right and
    // left.
    lp.gravity = assistant?Gravity.START:Gravity.END; t.setLayoutParams(lp); chatBox.addView(t);
    // Posted so the scroll runs after the new bubble has been laid out. Scrolling at once would
    // stop short of it.
    chatScroll.post(() -> chatScroll.fullScroll(ScrollView.FOCUS_DOWN));
  }

  private void initTts(){
    // The callback arrives asynchronously. It tries Moroccan Arabic first, then generic Arabic,
    // and leaves ttsReady false if both lack data or support.
    tts = new TextToSpeech(this, status -> { if (status==TextToSpeech.SUCCESS){
      int r = tts.setLanguage(new Locale("ar","MA"));
      if (r==TextToSpeech.LANG_MISSING_DATA || r==TextToSpeech.LANG_NOT_SUPPORTED) r = tts.setLanguage(new Locale("ar"));
      ttsReady = r!=TextToSpeech.LANG_MISSING_DATA && r!=TextToSpeech.LANG_NOT_SUPPORTED;
      tts.setSpeechRate(0.98f);
    }});
  }
  private void speak(String s){
    if (!voiceOn || !ttsReady || tts==null) return;
    // Removes characters in the Unicode "other symbol" and "unassigned" categories so the engine
    // does not read them out.
    String clean = s.replaceAll("[\\p{So}\\p{Cn}]","").trim();   // remove emojis
    // QUEUE_FLUSH cuts off any message still playing, so only the latest reply is heard.
    tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "khoakha");
  }

  private void startListening(){
    // Without microphone permission it asks and returns. onRequestPermissionsResult calls this
    // method again once access is granted.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC); return; }
    Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-MA");
    in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-MA");
    in.putExtra(RecognizerIntent.EXTRA_PROMPT, "قول شنو بغيتي نجاد ليك…");
    // Launching fails on devices with no speech recognizer, and the catch turns that into a hint
    // to type instead.
    try { startActivityForResult(in, REQ_SPEECH); }
    catch (Exception e){ toast("التعرف على الصوت ما متوفرش في هاد الهاتف، كتب الأمر"); }
  }
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res){
    super.onRequestPermissionsResult(req, perms, res);
    // Retries listening only for the mic request and only on grant. A denial or an empty result
    // array shows the explanation toast.
    if (req==REQ_MIC && res.length>0 && res[0]==PackageManager.PERMISSION_GRANTED) startListening();
    else if (req==REQ_MIC) toast("خاصك تسمح بالميكروفون باش نهضر معاك بالصوت");
  }
  @Override protected void onActivityResult(int req, int res, Intent data){
    super.onActivityResult(req, res, data);
    if (req==REQ_SPEECH && res==RESULT_OK && data!=null){
      ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // Only the top recognition result is used, and it is submitted straight away like typed
      // text.
      if (r!=null && !r.isEmpty()){ input.setText(r.get(0)); submit(); }
    }
  }
  /**
   * Stops and releases the TTS engine before the activity is torn down.
   */
  @Override protected void onDestroy(){ if (tts!=null){ tts.stop(); tts.shutdown(); } super.onDestroy(); }

  // ───────── preview / projects / share ─────────
  private void showWelcome(){
    preview.loadDataWithBaseURL(null,
      "<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"+
      "<body style=\"margin:0;background:#0A0A0A;color:#fff;font-family:system-ui;display:flex;flex-direction:column;align-items:center;justify-content:center;min-height:100vh;text-align:center;padding:24px\">"+
      "<div style=\"font-size:64px\">🤖</div><h1 style=\"background:linear-gradient(90deg,#a855f7,#22d3ee);-webkit-background-clip:text;background-clip:text;color:transparent\">سمير صانع التطبيقات</h1>"+
      "<p style=\"color:#9ca3af;line-height:1.9\">قول ليا شنو بغيتي نجاد ليك،<br>والتطبيق ديالك غادي يبان هنا 👆</p></body></html>", "text/html", "UTF-8", null);
  }

  /**
   * Projects live in a "projects" folder under internal app storage, which is created on first
   * use.
   */
  private File projectsDir(){ File d = new File(getFilesDir(), "projects"); if (!d.exists()) d.mkdirs(); return d; }
  private boolean saveProject(String name, String html){
    try {
      // The prefix is 8 digits, a dash and 6 digits, the exact shape that refreshProjects strips
      // to rebuild the label. Two saves of the same name within one second map to the same file.
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      // Each run of characters other than letters, digits, dot, underscore or hyphen becomes one
      // underscore, so "my app!" becomes "my_app_".
      String safe = name.replaceAll("[^\\p{L}\\p{N}._-]+","_");
      File f = new File(projectsDir(), stamp+"__"+safe+".html");
      try (FileOutputStream os = new FileOutputStream(f)){ os.write(html.getBytes(StandardCharsets.UTF_8)); }
      return true;
    } catch (Exception e){ return false; }
  }
  private void refreshProjects(){
    projectsBox.removeAllViews();
    File[] files = projectsDir().listFiles((d,n)->n.endsWith(".html"));
    if (files==null || files.length==0){ projectsBox.addView(text("ما كاين حتى مشروع محفوظ بعد. جاد أول تطبيق ديالك 👆", 14, MUTED, false)); return; }
    // Sorted newest first by modification time, with b compared before a.
    Arrays.sort(files, (a,b)->Long.compare(b.lastModified(), a.lastModified()));
    for (File f : files){
      // Reverses the file naming: strip the timestamp prefix, drop ".html" and turn underscores
      // into spaces. "my_app_" shows as "my app ", which may differ from the original name.
      String label = f.getName().replaceFirst("^\\d{8}-\\d{6}__","").replace(".html","").replace("_"," ");
      LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
      Button open = chip("📱 "+label); open.setLayoutParams(weight()); open.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      open.setOnClickListener(v -> openProject(f, label));
      // The list is rebuilt only when the delete succeeds. Deleting does not clear an app that is
      // open in the preview.
      Button del = chip("🗑️"); del.setOnClickListener(v -> { if (f.delete()){ refreshProjects(); toast("تحذف «"+label+"»"); }});
      row.addView(open); row.addView(del); projectsBox.addView(row);
    }
  }
  private void openProject(File f, String label){
    try {
      try (FileInputStream is = new FileInputStream(f)){
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n=is.read(buf))>0) bos.write(buf,0,n);
        // The opened project becomes the current app, so later change requests build on it and
        // save under this label.
        currentHtml = bos.toString("UTF-8"); currentName = label;
        currentTitle.setText("👀 معاينة: "+label);
        preview.loadDataWithBaseURL(null, currentHtml, "text/html", "UTF-8", null);
        assistantSay("فتحت ليك «"+label+"» سمير. بغيتي نبدل فيه شي حاجة؟", true);
      }
    } catch (Exception e){ toast("ما قدرتش نفتح المشروع"); }
  }

  /**
   * Shared guard for download, share and copy. With no app loaded it explains in chat and returns
   * false.
   */
  private boolean requireApp(){ if (currentHtml==null){ assistantSay("باقي ما جادنا حتى تطبيق سمير. قول ليا شنو بغيتي أولا.", true); return false; } return true; }
  /**
   * Uses the same sanitizing as saveProject, and "my-app" when nothing has been built or opened
   * yet.
   */
  private String fileName(){ String base = currentName==null?"my-app":currentName; return base.replaceAll("[^\\p{L}\\p{N}._-]+","_")+".html"; }

  private void downloadHtml(){
    if (!requireApp()) return;
    try {
      // From API 29 the file goes through MediaStore into the shared Downloads collection. Older
      // versions write to the app-specific external Downloads folder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        ContentValues v = new ContentValues(); v.put(MediaStore.Downloads.DISPLAY_NAME, fileName());
        v.put(MediaStore.Downloads.MIME_TYPE, "text/html"); v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        // insert can return null, and that is turned into an exception so the failure toast shows.
        if (uri==null) throw new Exception("no uri");
        try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(currentHtml.getBytes(StandardCharsets.UTF_8)); }
      } else {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File f = new File(dir, fileName());
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(currentHtml.getBytes(StandardCharsets.UTF_8)); }
      }
      assistantSay("تحمّل «"+currentName+"» في ملف "+fileName()+" في التنزيلات. افتحو في أي متصفح وغادي يخدم.", true);
    } catch (Exception e){ toast("التحميل ما نجحش، جرّب المشاركة"); }
  }

  private void shareHtml(){
    if (!requireApp()) return;
    try {
      // Written to a "shared" cache subfolder. Sharing the same app name again overwrites the
      // previous copy.
      File tmp = new File(getCacheDir(), "shared"); if (!tmp.exists()) tmp.mkdirs();
      File f = new File(tmp, fileName());
      try (FileOutputStream os = new FileOutputStream(f)) { os.write(currentHtml.getBytes(StandardCharsets.UTF_8)); }
      // The content URI is built by hand from the package name plus ".provider" and the encoded
      // file name. The read-grant flag lets the chosen app open it.
      Uri uri = Uri.parse("content://" + getPackageName() + ".provider/" + Uri.encode(f.getName()));
      Intent sh = new Intent(Intent.ACTION_SEND); sh.setType("text/html");
      sh.putExtra(Intent.EXTRA_STREAM, uri); sh.putExtra(Intent.EXTRA_SUBJECT, currentName);
      sh.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(sh, "شارك التطبيق"));
    } catch (Exception e){ toast("المشاركة ما نجحاتش"); }
  }

  /**
   * Copies the full current HTML as plain text, labelled with the app name.
   */
  private void copyCode(){
    if (!requireApp()) return;
    ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(currentName, currentHtml));
    toast("تنسخ كود «"+currentName+"»");
  }

  // ───────── ui helpers ─────────
  private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
  private TextView text(String s, int sp, int color, boolean bold){
    TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    // The if covers only the bold typeface. The vertical padding applies to every label.
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(0,dp(4),0,dp(4)); return t;
  }
  private GradientDrawable roundRect(int color, int radiusDp){
    GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
  }
  /**
   * Wrap-sized rounded button with 4dp margins, used for secondary actions, example suggestions
   * and project rows.
   */
  private Button chip(String s){
    Button b = new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setAllCaps(false);
    b.setBackground(roundRect(Color.parseColor("#1E1E2E"), 14));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.setMargins(dp(4),dp(4),dp(4),dp(4));
    b.setLayoutParams(lp); return b;
  }
  private Button gradientButton(String s){
    Button b = new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(16);
    b.setTypeface(Typeface.DEFAULT_BOLD); b.setAllCaps(false);
    // Fills the primary buttons with a left-to-right purple-to-cyan gradient.
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{PURPLE,CYAN});
    g.setCornerRadius(dp(14)); b.setBackground(g);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.setMargins(dp(4),dp(4),dp(4),dp(4));
    b.setLayoutParams(lp); return b;
  }
  private LinearLayout chipRow(){ LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r; }
  /**
   * Width 0 with weight 1, so buttons sharing a row split its width equally.
   */
  private LinearLayout.LayoutParams weight(){ LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); p.setMargins(dp(4),dp(4),dp(4),dp(4)); return p; }
  /**
   * A 1-pixel-wide view whose only job is vertical spacing of dpH density-independent pixels.
   */
  private View spacer(int dpH){ View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dpH))); return v; }
  private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
