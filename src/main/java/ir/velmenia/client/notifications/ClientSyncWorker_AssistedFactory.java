/*
 * Assisted factory type through which ClientSyncWorker instances are created from run-time worker
 * arguments.
 */
package ir.velmenia.client.notifications;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ClientSyncWorker_AssistedFactory extends WorkerAssistedFactory<ClientSyncWorker> {
}
