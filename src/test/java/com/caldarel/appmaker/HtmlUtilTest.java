/*
 * Unit tests for the pure string rules in HtmlUtil. They cover pulling a whole page out of a model
 * reply, filling in doctype, meta and title tags, deriving a project name, sorting a chat message
 * into an Intent, and mapping a request to a template key. Each check feeds a literal input and
 * compares it with an exact expected output, so no Android host is needed.
 */
package com.caldarel.appmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldarel.appmaker.HtmlUtil.Intent;
import org.junit.Test;

/** The rules the chat, build and save jobs rest on. */
public class HtmlUtilTest {
  /**
   * A small complete page that extractHtml accepts whole. The much shorter bare page in the first
   * test is rejected, so cutting PAGE's text or tags can change which cases pass.
   */
  private static final String PAGE =
      "<html><head></head><body><p>مرحبا بك في التطبيق ديالك، هادي صفحة كاملة.</p></body></html>";

  @Test public void extractHtmlKeepsOnlyTheWholePage() {
    // A fenced code block is unwrapped to exactly the page, with the fence and its newlines gone.
    assertEquals(PAGE, HtmlUtil.extractHtml("```html\n" + PAGE + "\n```"));
    // Prose before and after the page is dropped, but a leading doctype is kept as part of the
    // page.
    assertEquals("<!DOCTYPE html>" + PAGE,
        HtmlUtil.extractHtml("هاهو الكود:\n<!DOCTYPE html>" + PAGE + "\nبالتوفيق"));
    // A page without its closing html tag counts as incomplete and yields null rather than a
    // partial page.
    assertNull(HtmlUtil.extractHtml(PAGE.replace("</html>", "")));
    assertNull(HtmlUtil.extractHtml("<html><body>قصير</body></html>"));
  }

  @Test public void normalizeAddsWhatIsMissingAndLeavesTheRest() {
    String out = HtmlUtil.normalize(PAGE, "<b>حاسبة</b>");
    // The title is HTML-escaped, so the tags in the name become entities, and doctype, charset,
    // viewport and title are all inserted ahead of the existing head content.
    assertTrue(out.startsWith("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>&lt;b&gt;حاسبة&lt;/b&gt;</title></head>"));
    String full = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<meta name='viewport' content='width=300'><title>قديم</title></head><body></body></html>";
    // A page that already has a doctype (in lower case), charset, viewport and title comes back
    // unchanged, even though the given title differs.
    assertEquals(full, HtmlUtil.normalize(full, "جديد"));
    // A dollar sign and a backslash followed by a digit are special in java.util.regex replacement
    // strings; this checks that they reach the title literally.
    assertTrue(HtmlUtil.normalize(PAGE, "محول 100$ \\1").contains("<title>محول 100$ \\1</title></head>"));
  }

  @Test public void projectNameStripsTheRequestCutsAt40AndDefaults() {
    assertEquals("آلة حاسبة", HtmlUtil.projectName("جاد ليا واحد تطبيق آلة حاسبة"));
    String longName = "a".repeat(39) + " " + "b".repeat(10);
    // The first 40 characters are the 39 a's plus the space; once trimmed, that leaves the 39 a's,
    // and the b's are dropped.
    assertEquals("a".repeat(39), HtmlUtil.projectName(longName));
    // Whitespace-only input falls back to the default name.
    assertEquals("تطبيقي", HtmlUtil.projectName("   "));
  }

  @Test public void detectIntentKeepsChatShortAndEditsForAnExistingApp() {
    assertEquals(Intent.GREETING, HtmlUtil.detectIntent("سلام عليكم", false));
    // A greeting followed by a real request is classed as BUILD, so the request outweighs the
    // greeting; the thanks and change pair below follows the same rule.
    assertEquals(Intent.BUILD, HtmlUtil.detectIntent("سلام عليكم، جاد ليا آلة حاسبة فيها أزرار كبار", false));
    assertEquals(Intent.THANKS, HtmlUtil.detectIntent("شكرا بزاف", true));
    assertEquals(Intent.MODIFY, HtmlUtil.detectIntent("شكرا بزاف، دابا زيد ليا زر كبير ديال المسح لتحت", true));
    assertEquals(Intent.HELP, HtmlUtil.detectIntent("بغيت مساعدة باش نفهم كيفاش نصايب تطبيق ديالي بوحدي", false));
    assertEquals(Intent.MODIFY, HtmlUtil.detectIntent("زيد زر أحمر", true));
    // A newline between a polite opener and the change does not stop the message being read as
    // MODIFY.
    assertEquals(Intent.MODIFY, HtmlUtil.detectIntent("عافاك\nزيد زر أحمر", true));
    // The same change text is BUILD when there is no current app, because MODIFY needs the second
    // argument to be true.
    assertEquals(Intent.BUILD, HtmlUtil.detectIntent("زيد زر أحمر", false));
    // An explicit request for a new app stays BUILD even when an app exists.
    assertEquals(Intent.BUILD, HtmlUtil.detectIntent("بدل ليا وجاد تطبيق جديد ديال الملاحظات", true));
  }

  @Test public void templateKeyFindsEachKind() {
    String[][] cases = {
      {"آلة حاسبة", "calculator"}, {"لائحة مهام", "todo"}, {"لعبة تخمين", "guess"},
      {"ساعة توقيت", "stopwatch"}, {"محول عملات", "currency"}, {"مذكرة ملاحظات", "notes"},
      {"سبحة إلكترونية", "counter"}, {"ميزانية الشهر", "expenses"}, {"طقس", "generic"}
    };
    // The request is passed as the assertion message so a failure names its case; the last case
    // has no matching kind and falls to generic.
    for (String[] c : cases) assertEquals(c[0], c[1], HtmlUtil.templateKey(c[0]));
  }
}
