/*
 * Registers the ClientSyncWorker assisted factory in a map of worker factories. The entry is keyed
 * by a string, so looking up that string yields this factory.
 */
package ir.velmenia.client.notifications;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ClientSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("ir.velmenia.client.notifications.ClientSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(ClientSyncWorker_AssistedFactory factory);
}
