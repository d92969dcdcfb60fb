/*
 * Registers ClientPortalViewModel with Hilt's view model maps. BindsModule adds the instance to a
 * ViewModel map keyed lazily by its class, and KeyModule puts a true flag under the same key.
 * Private constructors stop anything from instantiating the holder or its modules.
 */
package ir.velmenia.client.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ClientPortalViewModel_HiltModules {
  private ClientPortalViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ClientPortalViewModel.class)
    public abstract ViewModel binds(ClientPortalViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ClientPortalViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
