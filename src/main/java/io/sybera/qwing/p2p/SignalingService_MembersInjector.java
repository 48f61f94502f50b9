/*
 * Assigns the one injected field of an existing SignalingService, a SignalingSocket, by reading
 * its provider and writing the field directly.
 */
package io.sybera.qwing.p2p;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.sybera.qwing.data.remote.SignalingSocket;

public final class SignalingService_MembersInjector implements MembersInjector<SignalingService> {
  private final Provider<SignalingSocket> signalingSocketProvider;

  public SignalingService_MembersInjector(Provider<SignalingSocket> signalingSocketProvider) {
    this.signalingSocketProvider = signalingSocketProvider;
  }

  public static MembersInjector<SignalingService> create(
      Provider<SignalingSocket> signalingSocketProvider) {
    return new SignalingService_MembersInjector(signalingSocketProvider);
  }

  @Override
  public void injectMembers(SignalingService instance) {
    // Each injection reads the provider again, so whether the service shares its socket with other
    // consumers depends on the provider's scoping.
    injectSignalingSocket(instance, signalingSocketProvider.get());
  }

  public static void injectSignalingSocket(SignalingService instance,
      SignalingSocket signalingSocket) {
    instance.signalingSocket = signalingSocket;
  }
}
