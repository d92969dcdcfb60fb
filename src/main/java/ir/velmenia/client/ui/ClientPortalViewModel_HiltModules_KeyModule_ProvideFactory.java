/*
 * Exposes the KeyModule flag as a Dagger factory. get() and the static provide() both forward to
 * KeyModule.provide(), so the value is always true.
 */
package ir.velmenia.client.ui;

import dagger.internal.Factory;

public final class ClientPortalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ClientPortalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ClientPortalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder creates one shared factory the first time create() runs, and class initialization
   * makes sure it is created only once.
   */
  private static final class InstanceHolder {
    private static final ClientPortalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClientPortalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
