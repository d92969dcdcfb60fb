/*
 * Builds a ClientPortalRepository from five providers: two remote APIs, a local DAO, a session
 * store and a Json instance. The graph calls create once to wrap the providers, then calls get
 * whenever it needs a repository. get takes a value from each provider in a fixed order (api,
 * standalone API, DAO, store, Json) and passes them to newInstance, which calls the constructor
 * directly. Because newInstance is static, code that already holds the five dependencies can build
 * a repository without any provider.
 */
package ir.velmenia.client.data.repository;

import dagger.internal.Factory;

import ir.velmenia.client.data.local.ClientPortalDao;
import ir.velmenia.client.data.local.ClientSessionStore;
import ir.velmenia.client.data.remote.ClientPortalApi;
import ir.velmenia.client.data.remote.StandaloneHomeApi;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class ClientPortalRepository_Factory implements Factory<ClientPortalRepository> {
  private final Provider<ClientPortalApi> apiProvider;

  private final Provider<StandaloneHomeApi> standaloneApiProvider;

  private final Provider<ClientPortalDao> daoProvider;

  private final Provider<ClientSessionStore> storeProvider;

  private final Provider<Json> jsonProvider;

  public ClientPortalRepository_Factory(Provider<ClientPortalApi> apiProvider,
      Provider<StandaloneHomeApi> standaloneApiProvider, Provider<ClientPortalDao> daoProvider,
      Provider<ClientSessionStore> storeProvider, Provider<Json> jsonProvider) {
    this.apiProvider = apiProvider;
    this.standaloneApiProvider = standaloneApiProvider;
    this.daoProvider = daoProvider;
    this.storeProvider = storeProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public ClientPortalRepository get() {
    // Nothing is cached here, so each call to get constructs a new repository and queries all five
    // providers again.
    return newInstance(apiProvider.get(), standaloneApiProvider.get(), daoProvider.get(), storeProvider.get(), jsonProvider.get());
  }

  public static ClientPortalRepository_Factory create(Provider<ClientPortalApi> apiProvider,
      Provider<StandaloneHomeApi> standaloneApiProvider, Provider<ClientPortalDao> daoProvider,
      Provider<ClientSessionStore> storeProvider, Provider<Json> jsonProvider) {
    return new ClientPortalRepository_Factory(apiProvider, standaloneApiProvider, daoProvider, storeProvider, jsonProvider);
  }

  public static ClientPortalRepository newInstance(ClientPortalApi api,
      StandaloneHomeApi standaloneApi, ClientPortalDao dao, ClientSessionStore store, Json json) {
    return new ClientPortalRepository(api, standaloneApi, dao, store, json);
  }
}
