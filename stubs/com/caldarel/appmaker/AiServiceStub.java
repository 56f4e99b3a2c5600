/*
 * Stand-in for the AI service that MainActivity.askAi calls; the real service is not rebuilt.
 * It listens on loopback and takes what askAi sends, POST with JSON {"userPrompt", "image"}, and
 * answers {"response": html}: one complete HTML file made from the prompt. For a build prompt the
 * page's title and heading are the user's request; for a change prompt it is the current app's
 * HTML with the requested change shown in its body. A body without userPrompt gets 400.
 */
package com.caldarel.appmaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** A plain AI-service stand-in on 127.0.0.1. */
public final class AiServiceStub {
  private static final String BUILD = "Build this app requested by the user (in Darija): ";
  private static final String CURRENT = "Here is the current app HTML:\n";
  private static final String CHANGE = "\nApply this change requested by the user (in Darija): ";

  private final HttpServer server;

  private AiServiceStub(HttpServer server) { this.server = server; }

  /** Starts the stand-in on the given loopback port; 0 picks a free one. */
  public static AiServiceStub start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", AiServiceStub::handle);
    server.start();
    return new AiServiceStub(server);
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private static void handle(HttpExchange ex) throws IOException {
    int code = 200;
    String body;
    try {
      String prompt = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          .getString("userPrompt");
      body = new JSONObject().put("response", answer(prompt)).toString();
    } catch (Exception e) {
      code = 400;
      body = "{\"error\":\"userPrompt missing\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }

  /** The HTML file for a prompt as MainActivity.buildPrompt writes it. */
  static String answer(String prompt) {
    int current = prompt.indexOf(CURRENT), change = prompt.indexOf(CHANGE);
    if (current >= 0 && change > current) {
      String html = prompt.substring(current + CURRENT.length(), change);
      String request = prompt.substring(change + CHANGE.length()).split("\n", 2)[0];
      String note = "<p class=\"change\">" + HtmlUtil.escape(request) + "</p>";
      int end = html.toLowerCase().lastIndexOf("</body>");
      return end < 0 ? html : html.substring(0, end) + note + html.substring(end);
    }
    int build = prompt.indexOf(BUILD);
    String request = HtmlUtil.escape(build < 0 ? prompt.trim() : prompt.substring(build + BUILD.length()).trim());
    return "<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + request
        + "</title></head><body style=\"background:#0A0A0A;color:#fff\"><h1>" + request + "</h1></body></html>";
  }
}
