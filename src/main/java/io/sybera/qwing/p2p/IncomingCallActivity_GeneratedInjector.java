/*
 * Declares the hook a component implements to fill the injected fields of an IncomingCallActivity.
 */
package io.sybera.qwing.p2p;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
