/*
 * Builds ClientSyncWorker instances. It combines two values known only at run time, the Context
 * and WorkerParameters, with a ClientPortalRepository and a ClientSessionStore taken from
 * providers. It does not implement Factory, because get needs those run-time arguments; the
 * assisted factory Impl is what calls get. newInstance builds a worker from values already at
 * hand.
 */
package ir.velmenia.client.notifications;

import android.content.Context;

import androidx.work.WorkerParameters;

import ir.velmenia.client.data.local.ClientSessionStore;
import ir.velmenia.client.data.repository.ClientPortalRepository;

import javax.inject.Provider;

public final class ClientSyncWorker_Factory {
  private final Provider<ClientPortalRepository> repositoryProvider;

  private final Provider<ClientSessionStore> storeProvider;

  public ClientSyncWorker_Factory(Provider<ClientPortalRepository> repositoryProvider,
      Provider<ClientSessionStore> storeProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storeProvider = storeProvider;
  }

  public ClientSyncWorker get(Context appContext, WorkerParameters workerParams) {
    // Both providers are queried on every call, so each new worker gets whatever instances they
    // return at that moment.
    return newInstance(appContext, workerParams, repositoryProvider.get(), storeProvider.get());
  }

  public static ClientSyncWorker_Factory create(
      Provider<ClientPortalRepository> repositoryProvider,
      Provider<ClientSessionStore> storeProvider) {
    return new ClientSyncWorker_Factory(repositoryProvider, storeProvider);
  }

  public static ClientSyncWorker newInstance(Context appContext, WorkerParameters workerParams,
      ClientPortalRepository repository, ClientSessionStore store) {
    return new ClientSyncWorker(appContext, workerParams, repository, store);
  }
}
