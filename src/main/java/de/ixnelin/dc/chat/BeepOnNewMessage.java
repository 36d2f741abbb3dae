/*
 * Plays a sound for each received message that is neither empty nor a collision; the other network
 * callbacks do nothing.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.network.AsynchronousNetwork;

import java.applet.Applet;
import java.applet.AudioClip;
import java.util.Collection;

public class BeepOnNewMessage implements AsynchronousNetwork.Callback {

  public void received(Message msg) {
    if (msg.isEmpty() || msg.isCollision())
      return;
    // The clip is looked up at the classpath root and loaded again on every call.
    AudioClip beep = Applet.newAudioClip(MainPanel.class.getResource("/beep.wav"));
    beep.play();
  }

  public void participants(Collection<String> participants) {
  }

  public void relogin() {
  }

  public void broken() {
  }

}
