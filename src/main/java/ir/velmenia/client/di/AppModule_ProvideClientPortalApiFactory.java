/*
 * Supplies the ClientPortalApi binding. get takes a Retrofit from its provider and hands it to the
 * static provideClientPortalApi, which delegates to AppModule.INSTANCE. The graph can also call
 * the static method directly with a Retrofit it already holds.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ir.velmenia.client.data.remote.ClientPortalApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideClientPortalApiFactory implements Factory<ClientPortalApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideClientPortalApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ClientPortalApi get() {
    return provideClientPortalApi(retrofitProvider.get());
  }

  public static AppModule_ProvideClientPortalApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideClientPortalApiFactory(retrofitProvider);
  }

  public static ClientPortalApi provideClientPortalApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null. A
    // null binding therefore fails here instead of later, where the API is used.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideClientPortalApi(retrofit));
  }
}
