/*
 * Holds a copy-on-write listener set and one separately published volatile listener.
 */
package app.listener;

import androidx.activity.g_2;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry {

  public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
  public volatile g_2 listener;

}
