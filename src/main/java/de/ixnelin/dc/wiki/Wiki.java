/*
 * Serves wiki pages over HTTP from an in-memory map that is loaded from a storage directory at
 * startup. Edits are not applied locally; post sends them to the AsynchronousNetwork as "wiki:
 * page|text" messages. received parses such messages back, updates the map and writes the page to
 * disk. Main comes from a bundled resource and is never replaced by either path.
 */
package de.ixnelin.dc.wiki;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.network.AsynchronousNetwork;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.handler.AbstractHandler;

public class Wiki extends AbstractHandler implements AsynchronousNetwork.Callback {
  private Map<String, String> pages = new HashMap<String, String>();
  private final AsynchronousNetwork network;
  private File storage = new File(Config.get("wiki.storage", "wiki-data"));

  public Wiki(AsynchronousNetwork network) {
    this.network = network;

    // Creating the directory first lets listFiles return the directory's entries for the loop
    // below.
    if(!storage.exists()) storage.mkdir();

    // Each file name becomes a page name; a file that cannot be read is skipped after its stack
    // trace is printed.
    for(File f : storage.listFiles()) {
      try {
        pages.put(f.getName(), StreamUtils.read(new FileInputStream(f)));
      } catch(IOException e) {
        e.printStackTrace();
      }
    }

    // Put after loading, so a stored file named Main is overridden by the bundled resource.
    pages.put("Main", StreamUtils.readRessource("/wiki-main.html"));

    network.register(this);
  }

  public void handle(String context, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
    String action = request.getParameter("action");
    // A POST always counts as a post, whatever the action parameter says.
    if(request.getMethod().equals("POST")) action = "post";

    response.setContentType("text/html; charset=UTF-8");
    response.setCharacterEncoding("UTF-8");

    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
    out.print("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body>");
    out.print("<style format='text/css'>");
    out.print(StreamUtils.readRessource("/wiki.css"));
    out.print("</style>");

    // The leading slash is dropped, so "/" becomes Main and "/Foo-Bar" becomes "Foo Bar".
    String page = pageize(context.substring(1));
    out.print("<div class='content'><div class='header'>" + page + "</div>");

    if("edit".equals(action)) {
      out.print(edit(page, request));
    } else if("post".equals(action)) {
      out.print(post(page, request));
    } else {
      out.print(get(page, request));
    }

    out.print("</div></body></html>");
    out.close();
  }

  private String get(String page, HttpServletRequest request) {
    StringBuilder content = new StringBuilder();
    String c = pages.get(page);

    if(c == null) {
      content.append("<div class='links'><a href='?action=edit'>Create " + page + "</a></div>");
    } else {
      if(!page.equals("Main")) {
        content.append("<div class='links'><a href='?action=edit'>Edit</a></div>");
        // pages from the network are shown as text
        c = c.replace("&", "&amp;").replace("<", "&lt;");
      }
      content.append("<p/>" + c);
    }

    return content.toString();
  }

  /**
   * The page is not stored here; it appears only once the message returns through received.
   */
  private String post(String page, HttpServletRequest request) {
    if(page.equals("Main")) {
      return "Sho sho! This page is read only.";
    } else {
      network.send(new Message("wiki: " + page + "|" + request.getParameter("text")));
      return "<div class='links'><a href='?action=get'>Try to view it</a></div>The page has been sent to the network. It will take a while until you can see it.<p/>";
    }
  }

  /**
   * The stored text is escaped for the textarea, and the preview sets textContent, so it shows the
   * draft as plain text.
   */
  private String edit(String page, HttpServletRequest request) {
    String p = pages.get(page);
    if(p == null) p = "";
    return new StringBuilder().
        append("<script>function p(){document.getElementById('preview').textContent=document.forms[0].elements[0].value;}</script><div class='links'><a href=\"javascript:p()\">Preview</a></div><div id='preview'></div><p/>").
        append("<form method='POST'><textarea id='txt' name='text' cols=80 rows=20>").
        append(p.replace("&", "&amp;").replace("<", "&lt;")).
        append("</textarea><p/>").
        append("<input type='submit' /></form>").
        toString();
  }

  /**
   * Null or empty input maps to Main; any character other than a letter, digit, underscore or
   * space becomes a space, e.g. "a/b" becomes "a b". This also limits the file names used in
   * storage.
   */
  private String pageize(String s) {
    if(s == null || s.equals("")) s = "Main";
    return s.replaceAll("[^a-zA-Z0-9_ ]", " ");
  }

  public void received(Message msg) {
    if(msg.isCollision() || msg.isEmpty()) return;

    if(!msg.text.startsWith("wiki: ")) return;

    String page, content;

    try {
      int l = "wiki: ".length();
      // The first "|" ends the page name, so "wiki: Foo|x|y" gives page Foo and content "x|y".
      // Without a "|", substring throws and the message is dropped.
      int sep = msg.text.indexOf("|");
      page = pageize(msg.text.substring(l, sep));
      content = msg.text.substring(sep + 1);
    } catch(RuntimeException e) {
      return;
    }

    // Network messages cannot overwrite the read-only Main page.
    if(page.equals("Main")) return;

    pages.put(page, content);

    // A page name always passes through pageize before it is used to build this path.
    File f = new File(storage.getAbsolutePath() + File.separator + page);
    try {
      if(!f.exists()) f.createNewFile();
      // PrintWriter truncates the file, so each received version replaces the previous one; an
      // IOException is rethrown unchecked.
      PrintWriter out = new PrintWriter(f);
      out.print(content);
      out.close();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The remaining network callbacks need no action for the wiki.
   */
  public void participants(Collection<String> participants) {
  }

  public void relogin() {
  }

  public void broken() {
  }
}
