/*
 * Supplies a Retrofit instance built by AppModule.INSTANCE.provideRehabHomeRetrofit, with the Json
 * provider as its only input. Unlike the RehabOs Retrofit factory, it is not handed an
 * OkHttpClient.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import retrofit2.Retrofit;

public final class AppModule_ProvideRehabHomeRetrofitFactory implements Factory<Retrofit> {
  private final Provider<Json> jsonProvider;

  public AppModule_ProvideRehabHomeRetrofitFactory(Provider<Json> jsonProvider) {
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    return provideRehabHomeRetrofit(jsonProvider.get());
  }

  public static AppModule_ProvideRehabHomeRetrofitFactory create(Provider<Json> jsonProvider) {
    return new AppModule_ProvideRehabHomeRetrofitFactory(jsonProvider);
  }

  public static Retrofit provideRehabHomeRetrofit(Json json) {
    // A null Retrofit from the module method fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRehabHomeRetrofit(json));
  }
}
