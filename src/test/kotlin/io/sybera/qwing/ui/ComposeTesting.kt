package io.sybera.qwing.ui

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() launches androidx.activity.ComponentActivity, which Gradle would merge into
 * the manifest from ui-test-manifest. This build merges no manifests, so this rule registers the
 * activity with Robolectric's package manager; give it @get:Rule(order = 0) before the compose rule.
 */
fun componentActivityRegistered(): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}

/**
 * The ViewModelStoreOwner a screen's hiltViewModel() reads outside a Hilt activity: its store
 * already holds the given view models (built by the test as Hilt's factories build them) under
 * the default keys, so no factory is asked for them.
 */
fun viewModelOwner(vararg viewModels: ViewModel): ViewModelStoreOwner = object : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore().apply {
        viewModels.forEach { put("androidx.lifecycle.ViewModelProvider.DefaultKey:" + it.javaClass.canonicalName, it) }
    }
}

/** Waits up to 30 s until [done] holds, letting the main looper's clock run [step] at a time in between. */
fun ComposeTestRule.pumpUntil(step: Duration = Duration.ofMillis(500), done: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(step)
    done()
}
