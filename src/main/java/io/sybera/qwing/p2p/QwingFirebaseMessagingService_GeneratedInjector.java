/*
 * Declares the hook a component implements to fill the injected fields of a
 * QwingFirebaseMessagingService.
 */
package io.sybera.qwing.p2p;

public interface QwingFirebaseMessagingService_GeneratedInjector {
  void injectQwingFirebaseMessagingService(QwingFirebaseMessagingService qwingFirebaseMessagingService);
}
