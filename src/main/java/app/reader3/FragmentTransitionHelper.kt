package app.reader3

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * Begins the transaction that replaces the shown reader fragment: the animation comes from the
 * (from, to) table, the outgoing FragmentRegistry fragment is told which fragment is shown next
 * (showFragment: it sets its exit) and the incoming one which fragment it hides (hideFragment: it
 * sets its shared-element enter), and the outgoing fragment's named views go along as shared
 * elements.
 */
object FragmentTransitionHelper {
    fun beginTransaction(
        fragmentManager: FragmentManager,
        context: Context,
        currentFragment: Fragment?,
        nextFragment: Fragment,
        transitionFor: (Class<out Fragment>, Class<out Fragment>) -> Int
    ): FragmentTransaction {
        val transaction = fragmentManager.beginTransaction()
        if (currentFragment == null) return transaction
        transaction.setTransition(transitionFor(currentFragment.javaClass, nextFragment.javaClass))
        if (currentFragment is FragmentRegistry) {
            currentFragment.showFragment(nextFragment.javaClass)
            val root = currentFragment.view
            if (root != null) {
                transaction.setReorderingAllowed(true)
                currentFragment.fragmentTags.forEach { name ->
                    findByTransitionName(root, name)?.let { transaction.addSharedElement(it, name) }
                }
            }
        }
        if (nextFragment is FragmentRegistry) {
            // The incoming fragment needs its context for this, so it is told once it is attached,
            // which is before the transaction's transitions start.
            val hidden = currentFragment.javaClass
            fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                    if (f !== nextFragment) return
                    fm.unregisterFragmentLifecycleCallbacks(this)
                    nextFragment.hideFragment(hidden)
                }
            }, false)
        }
        return transaction
    }

    private fun findByTransitionName(view: View, name: String): View? {
        if (ViewCompat.getTransitionName(view) == name) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findByTransitionName(view.getChildAt(i), name)?.let { return it }
            }
        }
        return null
    }
}
