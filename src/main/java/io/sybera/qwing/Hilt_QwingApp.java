/*
 * Builds the app-wide component and injects the application into it. The ComponentSupplier runs
 * only when the ApplicationComponentManager first needs the component, which is at the latest in
 * hiltInternalInject. The injected flag limits that injection to one run.
 */
package io.sybera.qwing;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of QwingApp. It holds the root component, SingletonC, built on first use with this
 * application as its context, and injects QwingApp before its own onCreate runs.
 */
public abstract class Hilt_QwingApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The application itself becomes the ApplicationContextModule's context, so
      // @ApplicationContext bindings resolve to it.
      return DaggerQwingApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_QwingApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // A second call, from onCreate or a subclass, finds the flag set and does nothing.
    if (!injected) {
      injected = true;
      ((QwingApp_GeneratedInjector) generatedComponent()).injectQwingApp(UnsafeCasts.<QwingApp>unsafeCast(this));
    }
  }
}
