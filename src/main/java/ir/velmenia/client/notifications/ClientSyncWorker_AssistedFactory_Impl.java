/*
 * Implements the assisted factory. Each create call forwards its Context and WorkerParameters to a
 * ClientSyncWorker_Factory, which adds the injected repository and store. Both static methods wrap
 * one Impl in an InstanceFactory, so every lookup through the returned provider yields that same
 * Impl. The two methods differ only in the Provider type they return.
 */
package ir.velmenia.client.notifications;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ClientSyncWorker_AssistedFactory_Impl implements ClientSyncWorker_AssistedFactory {
  private final ClientSyncWorker_Factory delegateFactory;

  ClientSyncWorker_AssistedFactory_Impl(ClientSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ClientSyncWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<ClientSyncWorker_AssistedFactory> create(
      ClientSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ClientSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ClientSyncWorker_AssistedFactory> createFactoryProvider(
      ClientSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ClientSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
