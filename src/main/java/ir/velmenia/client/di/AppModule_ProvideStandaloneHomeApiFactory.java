/*
 * Supplies the StandaloneHomeApi binding by giving a Retrofit from its provider to
 * AppModule.INSTANCE.provideStandaloneHomeApi. This class does not decide which Retrofit instance
 * it gets; that depends on how the graph wires retrofitProvider. ClientPortalApi is built the same
 * way from its own Retrofit provider.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ir.velmenia.client.data.remote.StandaloneHomeApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideStandaloneHomeApiFactory implements Factory<StandaloneHomeApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideStandaloneHomeApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StandaloneHomeApi get() {
    return provideStandaloneHomeApi(retrofitProvider.get());
  }

  public static AppModule_ProvideStandaloneHomeApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideStandaloneHomeApiFactory(retrofitProvider);
  }

  public static StandaloneHomeApi provideStandaloneHomeApi(Retrofit retrofit) {
    // A null API from the module is rejected here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideStandaloneHomeApi(retrofit));
  }
}
