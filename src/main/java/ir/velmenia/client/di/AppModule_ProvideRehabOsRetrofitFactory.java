/*
 * Supplies a second Retrofit binding through AppModule.INSTANCE.provideRehabOsRetrofit, built from
 * both an OkHttpClient and a Json instance. Of the two Retrofit factories, only this one receives
 * an OkHttpClient, so this is the Retrofit whose HTTP behaviour can be shaped by that client.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppModule_ProvideRehabOsRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public AppModule_ProvideRehabOsRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    // On every call the client is resolved first and the Json second, each from its own provider.
    return provideRehabOsRetrofit(clientProvider.get(), jsonProvider.get());
  }

  public static AppModule_ProvideRehabOsRetrofitFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    return new AppModule_ProvideRehabOsRetrofitFactory(clientProvider, jsonProvider);
  }

  public static Retrofit provideRehabOsRetrofit(OkHttpClient client, Json json) {
    // A null result from the module method throws a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRehabOsRetrofit(client, json));
  }
}
