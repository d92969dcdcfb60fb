/*
 * Supplies the OkHttpClient binding. get takes the ClientSessionStore from its provider and passes
 * it through the static provideOkHttp to AppModule.INSTANCE.provideOkHttp. The store is the only
 * input, so any link between the client and session data is decided inside that module method.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ir.velmenia.client.data.local.ClientSessionStore;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<ClientSessionStore> sessionStoreProvider;

  public AppModule_ProvideOkHttpFactory(Provider<ClientSessionStore> sessionStoreProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttp(sessionStoreProvider.get());
  }

  public static AppModule_ProvideOkHttpFactory create(
      Provider<ClientSessionStore> sessionStoreProvider) {
    return new AppModule_ProvideOkHttpFactory(sessionStoreProvider);
  }

  public static OkHttpClient provideOkHttp(ClientSessionStore sessionStore) {
    // If the module method returns null, this throws a NullPointerException, and callers never
    // receive a null client.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttp(sessionStore));
  }
}
