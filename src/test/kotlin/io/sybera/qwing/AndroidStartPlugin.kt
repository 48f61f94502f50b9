package io.sybera.qwing

import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.TestEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.inject.Injector

/**
 * Readies each Robolectric test's process as a device would be before QwingApp is created: the
 * device-keystore stand-in is installed, and the manifest's content providers (Firebase's init
 * provider among them) are installed ahead of QwingApp.onCreate, as Android installs them.
 */
class AndroidStartPlugin(private val injector: Injector) : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStub.install()
        (injector.getInstance(TestEnvironment::class.java) as AndroidTestEnvironment).setInstallContentProviders(true)
    }
}
