/*
 * Declares the dependency-injection component tree: a singleton root with nested components for
 * activity-retained, activity, ViewModel, fragment, view and service lifetimes. Each child is
 * attached to its parent through a small module whose subcomponents attribute names the child and
 * whose @Binds method exposes the child's Builder under the matching Hilt builder interface, so
 * the component managers get a builder without knowing the concrete class. Bindings from a parent
 * are visible to all its descendants, so objects from CryptoModule, DatabaseModule and
 * NetworkModule reach activities, services and ViewModels. Which classes receive injection or
 * entry points is set by the interfaces each component implements.
 */
package io.sybera.qwing;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import io.sybera.qwing.di.CryptoModule;
import io.sybera.qwing.di.DatabaseModule;
import io.sybera.qwing.di.NetworkModule;
import io.sybera.qwing.p2p.DeclineCallReceiver;
import io.sybera.qwing.p2p.IncomingCallActivity_GeneratedInjector;
import io.sybera.qwing.p2p.P2PService_GeneratedInjector;
import io.sybera.qwing.p2p.QwingConnectionService;
import io.sybera.qwing.p2p.QwingFirebaseMessagingService_GeneratedInjector;
import io.sybera.qwing.p2p.SignalingService_GeneratedInjector;
import io.sybera.qwing.ui.navigation.CallRepoEntryPoint;
import io.sybera.qwing.ui.screens.auth.AuthViewModel_HiltModules;
import io.sybera.qwing.ui.screens.auth.RecoveryViewModel_HiltModules;
import io.sybera.qwing.ui.screens.call.CallViewModel_HiltModules;
import io.sybera.qwing.ui.screens.calls.CallHistoryViewModel_HiltModules;
import io.sybera.qwing.ui.screens.chats.ChatListViewModel_HiltModules;
import io.sybera.qwing.ui.screens.chats.ChatViewModel_HiltModules;
import io.sybera.qwing.ui.screens.chats.CreateGroupViewModel_HiltModules;
import io.sybera.qwing.ui.screens.chats.GroupInfoViewModel_HiltModules;
import io.sybera.qwing.ui.screens.chats.JoinGroupViewModel_HiltModules;
import io.sybera.qwing.ui.screens.contacts.ContactsViewModel_HiltModules;
import io.sybera.qwing.ui.screens.migration.MoveToNewDeviceViewModel_HiltModules;
import io.sybera.qwing.ui.screens.migration.ScanMigrationQRViewModel_HiltModules;
import io.sybera.qwing.ui.screens.onboarding.OnboardingViewModel_HiltModules;
import io.sybera.qwing.ui.screens.settings.EnrollViewModel_HiltModules;
import io.sybera.qwing.ui.screens.settings.RecoveryPhraseViewModel_HiltModules;
import io.sybera.qwing.ui.screens.settings.SettingsViewModel_HiltModules;
import io.sybera.qwing.ui.screens.vault.VaultViewModel_HiltModules;
import io.sybera.qwing.ui.screens.wallet.WalletViewModel_HiltModules;
import io.sybera.qwing.ui.theme.HiltWrapper_ThemeEntryPoint;

import javax.inject.Singleton;

public final class QwingApp_HiltComponents {
  /**
   * Private so the class serves only as a namespace for the nested component declarations.
   */
  private QwingApp_HiltComponents() {
  }

  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * FragmentCBuilderModule binds this type to FragmentComponentBuilder, the only type the
     * component managers see.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Attaches FragmentC as a child of whichever component installs this module, here ActivityC.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent, P2PService_GeneratedInjector, QwingFirebaseMessagingService_GeneratedInjector, SignalingService_GeneratedInjector {
    /**
     * Bound to ServiceComponentBuilder so ServiceComponentManager can build this component.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Installed in SingletonC, so a service's component sits straight below the root, not below any
   * activity.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Component that outlives configuration changes of an activity, a child of SingletonC. It holds
   * each ViewModel's KeyModule, which registers the ViewModel classes Hilt can construct. The
   * matching BindsModule entries sit in ViewModelC, so the two lists must name the same
   * ViewModels. It also installs the builder modules for ActivityC and ViewModelC, making both its
   * children, and adds the lifecycle and SavedStateHandle modules.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          CallHistoryViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatListViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          ContactsViewModel_HiltModules.KeyModule.class,
          CreateGroupViewModel_HiltModules.KeyModule.class,
          EnrollViewModel_HiltModules.KeyModule.class,
          GroupInfoViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          JoinGroupViewModel_HiltModules.KeyModule.class,
          MoveToNewDeviceViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          RecoveryPhraseViewModel_HiltModules.KeyModule.class,
          RecoveryViewModel_HiltModules.KeyModule.class,
          ScanMigrationQRViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          VaultViewModel_HiltModules.KeyModule.class,
          WalletViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    // Bound to ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-activity component, a child of ActivityRetainedC. Because it implements
   * MainActivity_GeneratedInjector and IncomingCallActivity_GeneratedInjector, those two
   * activities receive their fields here and can use bindings from the activity, retained and
   * singleton levels. It installs the builder modules for FragmentC and ViewC, so fragments and
   * views hang below it.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MainActivity_GeneratedInjector, IncomingCallActivity_GeneratedInjector {
    // Bound to ActivityComponentBuilder by ActivityCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Carries the same scope annotation as ViewC but is a child of FragmentC, so views inside a
   * fragment can also use fragment-level bindings, which ViewC cannot.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed only by FragmentC.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by SingletonC, which makes ActivityRetainedC the root's child, so ActivityC is
   * reached only through this retained level.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder impl);
  }

  /**
   * Installed by ActivityRetainedC, not SingletonC, so an activity component always sits under a
   * retained component.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder impl);
  }

  /**
   * Also installed by ActivityRetainedC, which makes ViewModelC a sibling of ActivityC: a
   * ViewModel can use retained and singleton bindings but none of the activity-scoped ones.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityC.
   */
  @dagger.Module(
      subcomponents = QwingApp_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          CallHistoryViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatListViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          ContactsViewModel_HiltModules.BindsModule.class,
          CreateGroupViewModel_HiltModules.BindsModule.class,
          EnrollViewModel_HiltModules.BindsModule.class,
          GroupInfoViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          JoinGroupViewModel_HiltModules.BindsModule.class,
          MoveToNewDeviceViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          RecoveryPhraseViewModel_HiltModules.BindsModule.class,
          RecoveryViewModel_HiltModules.BindsModule.class,
          ScanMigrationQRViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          VaultViewModel_HiltModules.BindsModule.class,
          WalletViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          CryptoModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, QwingApp.CleanupEntryPoint, QwingApp.FcmEntryPoint, QwingApp.ImageLoaderEntryPoint, QwingApp.NetworkEntryPoint, QwingApp_GeneratedInjector, DeclineCallReceiver.DeclineEntryPoint, QwingConnectionService.CallRepoEntryPoint, CallRepoEntryPoint, HiltWrapper_ThemeEntryPoint {
  }
}
