/*
 * Turns free-form text into a standalone HTML page and routes chat prompts, using only stateless
 * static methods. extractHtml strips Markdown code fences, cuts from the doctype or opening html
 * tag to the last closing html tag, and keeps the result only if isValidHtml accepts it. normalize
 * then adds a doctype, viewport and charset meta tags and an escaped title where each is missing.
 * The remaining methods read the user's prompt: projectName derives a short name, detectIntent
 * picks an Intent by keyword patterns, and templateKey maps keywords to a template key.
 */
package com.caldarel.appmaker;

import java.util.Locale;
import java.util.regex.Matcher;

/** Extraction and normalisation helpers for generated HTML. */
public final class HtmlUtil {
    private HtmlUtil() {}

    /** Intent detected from the user's message (offline router). */
    public enum Intent { BUILD, MODIFY, GREETING, HELP, THANKS }

    public static String extractHtml(String text) {
        if (text == null) return null;
        // The regex removes each opening fence, with an optional html tag and the whitespace after
        // it, and the replace drops leftover closing fences, so "```html\n<html>…</html>\n```"
        // becomes "<html>…</html>".
        String cleaned = text.trim()
                .replaceAll("(?s)```(?:html)?\\s*", "")
                .replace("```", "")
                .trim();
        // Tags are searched in a lowercased copy so any letter case matches, and the indices found
        // are then applied to cleaned.
        String lower = cleaned.toLowerCase(Locale.US);
        int start = lower.indexOf("<!doctype html");
        if (start < 0) start = lower.indexOf("<html");
        if (start < 0) return null;
        // lastIndexOf keeps everything up to the final closing tag and drops any text after it.
        int end = lower.lastIndexOf("</html>");
        if (end < 0) return null;
        String html = cleaned.substring(start, end + "</html>".length()).trim();
        return isValidHtml(html) ? html : null;
    }

    public static boolean isValidHtml(String html) {
        // Anything shorter than 80 characters is rejected even if it has all four tags.
        if (html == null || html.length() < 80) return false;
        String lower = html.toLowerCase(Locale.US);
        return lower.contains("<html") && lower.contains("</html>")
                && lower.contains("<body") && lower.contains("</body>");
    }

    public static String normalize(String html, String fallbackTitle) {
        if (html == null) return null;
        String out = html.trim();
        if (!out.toLowerCase(Locale.US).startsWith("<!doctype")) out = "<!DOCTYPE html>\n" + out;
        if (!out.toLowerCase(Locale.US).contains("name=\"viewport\"")
                && !out.toLowerCase(Locale.US).contains("name='viewport'")) {
            // $1 keeps the head tag's attributes, and if there is no head tag the string is left
            // unchanged.
            out = out.replaceFirst("(?i)<head([^>]*)>",
                    "<head$1><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
        }
        // Any occurrence of "charset" counts as present; because this insert also goes right after
        // the head tag, the charset meta ends up before the viewport meta.
        if (!out.toLowerCase(Locale.US).contains("charset")) {
            out = out.replaceFirst("(?i)<head([^>]*)>",
                    "<head$1><meta charset=\"utf-8\">");
        }
        if (fallbackTitle != null && !fallbackTitle.trim().isEmpty()
                && !out.toLowerCase(Locale.US).contains("<title>")) {
            // The title goes just before the first closing head tag, and a blank fallback title
            // adds nothing.
            out = out.replaceFirst("(?i)</head>",
                    Matcher.quoteReplacement("<title>" + escape(fallbackTitle) + "</title></head>"));
        }
        return out;
    }

    public static String escape(String input) {
        // Ampersands are replaced first so the entities produced by the later replacements are not
        // escaped again; input must not be null.
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    public static String projectName(String prompt) {
        if (prompt == null) return "تطبيقي";
        // Strips one leading request phrase built from the listed Arabic words, then turns
        // characters not allowed in file names into spaces.
        String name = prompt.trim()
                .replaceAll("^(جاد|صايب|صنع|دير|بغيت|اعمل|اصنع|أنشئ|انشئ)(\\s+ليا|\\s+لي)?\\s+(واحد\\s+)?(تطبيق\\s+)?", "")
                .replaceAll("[\\\\/:*?\"<>|]", " ")
                .trim();
        if (name.isEmpty()) name = "تطبيقي";
        // A 50-character name keeps its first 40 characters and is trimmed again, so a cut just
        // after a space leaves no trailing blank.
        return name.length() > 40 ? name.substring(0, 40).trim() : name;
    }

    /** Offline router: decides whether this turn is a build, edit, or just 
     *  chat. */
    public static Intent detectIntent(String prompt, boolean hasCurrentApp) {
        if (prompt == null) return Intent.BUILD;
        String n = prompt.trim().toLowerCase(Locale.US);
        // Greetings / small talk (short messages with no build request).
        if (n.matches("(?s).*(السلام|سلام عليكم|صباح الخير|مساء الخير|اهلا|أهلا|لاباس|كيداير).*")
                && n.length() < 40) return Intent.GREETING;
        // The length limit under 40 applies only to greetings and thanks, so a longer message
        // containing a greeting falls through to the later checks, while help matches at any
        // length.
        if (n.matches("(?s).*(شنو تقدر|اش تقدر|شنو كتدير|كيفاش نخدم|مساعدة|help).*")) return Intent.HELP;
        if (n.matches("(?s).*(شكرا|الله يرضي|بارك الله|مزيان بزاف).*") && n.length() < 40)
            return Intent.THANKS;
        // An edit keyword gives MODIFY only when an app already exists and the excluding phrase is
        // absent; every other case builds.
        if (hasCurrentApp && n.matches("(?s).*(بدل|زيد|نقص|حيد|كبر|صغر|غير|صلح|عدل).*")
                && !n.contains("تطبيق جديد")) return Intent.MODIFY;
        return Intent.BUILD;
    }

    /** Picks a template key for a request by keyword. Returns "generic" when
     *  nothing matches. */
    public static String templateKey(String prompt) {
        if (prompt == null) return "generic";
        String n = prompt.toLowerCase(Locale.US);
        if (n.contains("حاسب") || n.contains("calculator")) return "calculator";
        if (n.contains("مهام") || n.contains("لائحة") || n.contains("todo")
                || n.contains("قائمة")) return "todo";
        if (n.contains("تخمين") || n.contains("لعبة") || n.contains("guess")) return "guess";
        if (n.contains("توقيت") || n.contains("كرونو") || n.contains("stopwatch")
                || n.contains("مؤقت")) return "stopwatch";
        if (n.contains("عملات") || n.contains("صرف") || n.contains("currency")
                || n.contains("دولار") || n.contains("أورو") || n.contains("يورو"))
            return "currency";
        if (n.contains("مذكرة") || n.contains("ملاحظات") || n.contains("notes")
                || n.contains("دفتر")) return "notes";
        if (n.contains("سبحة") || n.contains("عداد") || n.contains("تسبيح")
                || n.contains("counter")) return "counter";
        if (n.contains("مصاريف") || n.contains("ميزانية") || n.contains("حسابات")
                || n.contains("expenses")) return "expenses";
        return "generic";
    }
}
