/*
 * Checks the offline pages from Templates.build. Each known kind gets its own emoji and subtitle
 * under the request with its build phrase stripped and HTML-escaped, and every page passes
 * HtmlUtil.isValidHtml. An unknown kind and a null kind both give the same generic page.
 */
package com.caldarel.appmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The offline pages that the build job falls back to. */
public class TemplatesTest {
  @Test public void eachKindGetsItsOwnPageUnderTheEscapedName() {
    String[][] cases = {
      {"calculator", "🧮", "آلة حاسبة سريعة"}, {"todo", "✅", "زيد مهامك وكملها وحدة بوحدة"},
      {"guess", "🎯", "خمن الرقم بين 1 و100"}, {"stopwatch", "⏱️", "ساعة توقيت بالميلي ثانية"},
      {"currency", "💱", "حول بين الدرهم"}, {"notes", "📝", "ملاحظاتك محفوظة في هاتفك"},
      {"counter", "📿", "عداد بسيط"}, {"expenses", "💰", "سجل مصاريفك"}
    };
    for (String[] c : cases) {
      String page = Templates.build(c[0], "جاد ليا دفتر & قلم");
      // The build phrase is removed from the heading, and the ampersand is escaped to &amp; in
      // both heading and title.
      assertTrue(c[0], page.contains("<h1>" + c[1] + " دفتر &amp; قلم</h1><div class=\"sub\">" + c[2]));
      assertTrue(c[0], page.contains("<title>دفتر &amp; قلم</title>"));
      assertTrue(c[0], HtmlUtil.isValidHtml(page));
    }
  }

  @Test public void anUnknownOrMissingKindGivesTheGenericPage() {
    String generic = "<h1>✨ الطقس</h1><div class=\"sub\">جاد ليا الطقس</div>";
    assertTrue(Templates.build("weather", "جاد ليا الطقس").contains(generic));
    // A null kind gives a page identical to an unknown kind's.
    assertEquals(Templates.build("weather", "جاد ليا الطقس"), Templates.build(null, "جاد ليا الطقس"));
  }
}
