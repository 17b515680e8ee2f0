/*
 * Callback that CountDownView calls from its timer thread when the countdown's duration runs out.
 */
package com.seltalin.omnicfglib.callback;

public interface CountdownFinishListener {
  void onCountdownFinished();
}
