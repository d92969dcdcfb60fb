/*
 * Supplies the ClientPortalDao binding from the ClientDatabase. get resolves the database from its
 * provider and calls the static providePortalDao, which asks AppModule.INSTANCE for the DAO.
 */
package ir.velmenia.client.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ir.velmenia.client.data.local.ClientDatabase;
import ir.velmenia.client.data.local.ClientPortalDao;

import javax.inject.Provider;

public final class AppModule_ProvidePortalDaoFactory implements Factory<ClientPortalDao> {
  private final Provider<ClientDatabase> dbProvider;

  public AppModule_ProvidePortalDaoFactory(Provider<ClientDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ClientPortalDao get() {
    return providePortalDao(dbProvider.get());
  }

  public static AppModule_ProvidePortalDaoFactory create(Provider<ClientDatabase> dbProvider) {
    return new AppModule_ProvidePortalDaoFactory(dbProvider);
  }

  public static ClientPortalDao providePortalDao(ClientDatabase db) {
    // A null DAO from the module is rejected here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePortalDao(db));
  }
}
