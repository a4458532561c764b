/*
 * Initialises ReaderModuleCoreState and checks what its Toothpick scope builds. The
 * ReaderCoreManager must have every field starting with m set, and the AutoReceiptFeatureFlag must
 * report off.
 */
package com.fenvevo.merchant.reader

import android.content.Context
import com.fenvevo.merchant.reader.autoreceipt.AutoReceiptFeatureFlag
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import toothpick.Toothpick

@RunWith(RobolectricTestRunner::class)
class ReaderModuleCoreStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Toothpick.reset()

    @Test
    fun factoriesBuildTheModuleObjectsFromItsScope() {
        val state = ReaderModuleCoreState.init(context, "https://localhost/", false)

        val manager = state.get(ReaderCoreManager::class.java)
        ReaderCoreManager::class.java.declaredFields.filter { it.name.startsWith("m") }.forEach {
            it.isAccessible = true
            // The field name is the assertion message, so a failure names the unset field.
            assertNotNull(it.name, it.get(manager))
        }
        // Toothpick's generated factory builds the flag; with no merchant logged in it stays off.
        assertFalse(state.get(AutoReceiptFeatureFlag::class.java).isAutoReceiptFeatureEnabled())
    }
}
