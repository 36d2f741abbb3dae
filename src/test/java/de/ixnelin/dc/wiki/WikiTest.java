/*
 * Tests the wiki by starting Main with settings such as wiki.storage, then reading and posting
 * pages over HTTP on localhost through http. pages checks rendering, edit forms and a page posted
 * over the network, and window checks the Shutdown button. receivedPages calls Wiki.received
 * directly, with a network whose methods do nothing, and checks which pages get stored.
 */
package de.ixnelin.dc.wiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnelin.dc.Dc;
import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.network.AsynchronousNetwork;
import de.ixnelin.dc.network.KeyExchangeManager;
import de.ixnelin.dc.util.StreamUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;

public class WikiTest {

  /**
   * A non-null post turns the request into a POST with a UTF-8 body; an error status makes
   * getInputStream throw.
   */
  static String http(String path, String post) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:9454" + path).openConnection();
    if(post != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(post.getBytes("UTF-8"));
    }
    return StreamUtils.read(c.getInputStream());
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** Job 22: Main, stored pages, Create and Edit links, the edit form; a posted page goes over the DC net. */
  @Test
  public void pages() throws Exception {
    File storage = Files.createTempDirectory("wiki").toFile();
    // This page exists before the start, and its markup is expected back escaped.
    Files.write(new File(storage, "Stored").toPath(), "kept <i>text</i>".getBytes());
    Dc.run(WikiTest.class, "wikiPages", "loginname=wiki", "nogui=true", "wiki.storage=" + storage);
    // The posted page must have been written to storage once it came back over the network.
    assertEquals("sent <b>page</b>", read(new File(storage, "Posted")));
    Dc.gone("wiki-");
  }

  public static void wikiPages() throws Exception {
    Main.main(new String[0]);
    String main = http("/", null);
    // The main page should contain the bundled wiki-main.html and no edit link.
    assertTrue(main, main.contains(StreamUtils.readRessource("/wiki-main.html")) && !main.contains("action=edit"));
    assertTrue(http("/Stored", null).contains("<a href='?action=edit'>Edit</a></div><p/>kept &lt;i>text&lt;/i>"));
    assertTrue(http("/Nope", null).contains("Create Nope"));
    String form = http("/Stored?action=edit", null);
    assertTrue(form, form.contains("Preview") && form.contains(">kept &lt;i>text&lt;/i></textarea>"));
    // Posting to the main page is refused as read only.
    assertTrue(http("/", "text=x").contains("read only"));
    assertTrue(http("/Posted", "text=" + URLEncoder.encode("sent <b>page</b>", "UTF-8")).contains("sent to the network"));
    Dc.until(() -> http("/Posted", null).contains("<p/>sent &lt;b>page&lt;/b>"));
  }

  /** Job 23: the wiki's window and its Shutdown button. */
  @Test
  public void window() throws Exception {
    Dc.server();
    // The shutdown run is expected to end through the button with exit code 0.
    assertEquals(0, new Dc.Child(WikiTest.class, "shutdown", "loginname=wiki", "wiki.storage=" + Files.createTempDirectory("wiki")).exit());
    Dc.gone("wiki-");
  }

  public static void shutdown() throws Exception {
    Main.main(new String[0]);
    Dc.click(Dc.window("Wiki server should run at http://localhost:9454"), "Shutdown");
    // If Shutdown ends the process this sleep never finishes; reaching fail means the wiki kept
    // running.
    Thread.sleep(30000);
    fail("still running");
  }

  /** Only "wiki: page|text" lines are pages, names are made plain, and Main stays as it is. */
  @Test
  public void receivedPages() throws Exception {
    File storage = Files.createTempDirectory("wiki").toFile();
    // The storage setting is made before the Wiki is built, so received pages are written to the
    // temporary directory.
    System.setProperty("wiki.storage", storage.getPath());
    Wiki wiki = new Wiki(new AsynchronousNetwork() {
      public void send(Message packet) {
      }

      public void register(Callback callback) {
      }

      public void close() {
      }

      public KeyExchangeManager getKeyManager() {
        return null;
      }
    });
    // Only the first | separates name from text, so the text keeps "|y", and the / in the name is
    // expected to become a space.
    wiki.received(new Message("wiki: a/b|<i>x</i>|y"));
    wiki.received(new Message("wiki: Main|replaced"));
    wiki.received(new Message("wiki: no separator"));
    wiki.received(new Message("carol: wiki: c|d"));
    // Main was not replaced, the line without | and the one not starting with "wiki:" were
    // ignored, so "a b" is the only file.
    assertArrayEquals(new String[]{"a b"}, storage.list());
    assertEquals("<i>x</i>|y", read(new File(storage, "a b")));
  }
}
