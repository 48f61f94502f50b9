/*
 * Declares the hook a component implements to fill the injected fields of a SignalingService.
 */
package io.sybera.qwing.p2p;

public interface SignalingService_GeneratedInjector {
  void injectSignalingService(SignalingService signalingService);
}
