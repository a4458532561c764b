/*
 * Checks that `FragmentTransitionHelper.beginTransaction` tells the outgoing fragment which class
 * comes next and tells the incoming fragment which class it replaces. It also checks that the
 * transit choice is asked with both classes. `Step` records these calls, and its `hideFragment`
 * requires an attached context, so a recorded hide also shows the incoming fragment was attached
 * by then. The test chains three replacements in one activity and checks each fragment's call list
 * after every commit.
 */
package app.reader3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentTransitionHelperTest {

    /** Records what the helper tells it; hideFragment reads its context, as the reader fragments do. */
    class Step : Fragment(), FragmentRegistry {
        /**
         * Calls are recorded in order as text, for example "show Step".
         */
        val calls = mutableListOf<String>()

        /**
         * The layout holds a view whose transition name matches the tag from `getFragmentTags`, so
         * the named view exists once the fragment is shown.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(requireContext()).apply {
                addView(View(requireContext()).also { ViewCompat.setTransitionName(it, "readerImage-1") })
            }

        override fun getFragmentTags(): Set<String> = setOf("readerImage-1")

        override fun showFragment(fragmentClass: Class<out Fragment>) {
            calls.add("show ${fragmentClass.simpleName}")
        }

        override fun hideFragment(fragmentClass: Class<out Fragment>) {
            // `requireContext()` throws if the fragment is not attached, which would fail the
            // commit rather than record the call.
            requireContext()
            calls.add("hide ${fragmentClass.simpleName}")
        }
    }

    class Other : Fragment()

    @Test
    fun outgoingIsToldWhatComesNextAndIncomingWhatItReplacesOnceAttached() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        val first = Step()
        /**
         * The first fragment is added without the helper, so its call list starts empty.
         */
        fm.beginTransaction().replace(android.R.id.content, first, "first").commitNow()

        val second = Step()
        val asked = mutableListOf<Pair<Class<*>, Class<*>>>()
        /**
         * The lambda receives the outgoing and incoming classes and returns the transit. The
         * returned transaction is completed here by the test.
         */
        FragmentTransitionHelper.beginTransaction(fm, activity, first, second) { from, to ->
            asked.add(from to to)
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        }.replace(android.R.id.content, second, "second").commitNow()

        /**
         * The transit lambda is asked exactly once, with `Step` for both sides.
         */
        assertEquals(listOf<Pair<Class<*>, Class<*>>>(Step::class.java to Step::class.java), asked)
        assertEquals(listOf("show Step"), first.calls)
        assertEquals(listOf("hide Step"), second.calls)

        // A plain fragment in between is neither told nor tells.
        val other = Other()
        FragmentTransitionHelper.beginTransaction(fm, activity, second, other) { _, _ -> FragmentTransaction.TRANSIT_NONE }
            .replace(android.R.id.content, other, "other").commitNow()
        val third = Step()
        FragmentTransitionHelper.beginTransaction(fm, activity, other, third) { _, _ -> FragmentTransaction.TRANSIT_NONE }
            .replace(android.R.id.content, third, "third").commitNow()
        /**
         * `second` was told it replaces `Step`, and then that `Other` follows. `third` was told
         * only that it replaces `Other`.
         */
        assertEquals(listOf("hide Step", "show Other"), second.calls)
        assertEquals(listOf("hide Other"), third.calls)
    }
}
