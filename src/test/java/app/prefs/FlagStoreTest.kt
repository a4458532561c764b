/*
 * Checks that a flag reads true until it is set, that setting it to false is seen by a new store
 * with the same name, and that a store under another name keeps its own default.
 */
package app.prefs

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlagStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun flagIsEnabledUntilSetAndPersistsPerStoreName() {
        val store = FlagStoreFactory.create(FlagStore.Companion, context, "paypal-flags")
        assertTrue(store.getFlag("payment-info"))

        store.setFlag("payment-info", false)

        assertFalse(FlagStoreFactory.create(FlagStore.Companion, context, "paypal-flags").getFlag("payment-info"))
        assertTrue(FlagStoreFactory.create(FlagStore.Companion, context, "venmo-flags").getFlag("payment-info"))
    }
}
