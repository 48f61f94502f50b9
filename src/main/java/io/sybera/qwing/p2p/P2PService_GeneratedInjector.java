/*
 * Declares the hook a component implements to fill the injected fields of a P2PService.
 */
package io.sybera.qwing.p2p;

public interface P2PService_GeneratedInjector {
  void injectP2PService(P2PService p2PService);
}
