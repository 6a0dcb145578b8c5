/*
 * Abstract BroadcastReceiver base that adds no members of its own.
 */
package app.receiver;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {}
