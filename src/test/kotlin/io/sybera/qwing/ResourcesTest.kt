package io.sybera.qwing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appNameComesFromTheAppsOwnResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Qwing", context.getString(R.string.app_name))
    }
}
