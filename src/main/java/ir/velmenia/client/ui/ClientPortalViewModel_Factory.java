/*
 * Builds ClientPortalViewModel instances for Dagger. Each get() call pulls a Context, a
 * ClientPortalRepository and a ClientSessionStore from the three providers and passes them to the
 * constructor through newInstance. create only wraps the providers, while newInstance builds from
 * values that are already resolved.
 */
package ir.velmenia.client.ui;

import android.content.Context;

import dagger.internal.Factory;

import ir.velmenia.client.data.local.ClientSessionStore;
import ir.velmenia.client.data.repository.ClientPortalRepository;

import javax.inject.Provider;

public final class ClientPortalViewModel_Factory implements Factory<ClientPortalViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ClientPortalRepository> repositoryProvider;

  private final Provider<ClientSessionStore> storeProvider;

  public ClientPortalViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ClientPortalRepository> repositoryProvider,
      Provider<ClientSessionStore> storeProvider) {
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public ClientPortalViewModel get() {
    // Every call asks all three providers again and constructs a new view model. Whether the
    // dependencies are shared between view models depends on how each provider is scoped.
    return newInstance(appContextProvider.get(), repositoryProvider.get(), storeProvider.get());
  }

  public static ClientPortalViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ClientPortalRepository> repositoryProvider,
      Provider<ClientSessionStore> storeProvider) {
    return new ClientPortalViewModel_Factory(appContextProvider, repositoryProvider, storeProvider);
  }

  public static ClientPortalViewModel newInstance(Context appContext,
      ClientPortalRepository repository, ClientSessionStore store) {
    return new ClientPortalViewModel(appContext, repository, store);
  }
}
