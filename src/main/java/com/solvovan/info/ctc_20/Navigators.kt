package com.solvovan.info.ctc_20

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/** Start destination that does nothing (the library's NoOpNavigator is @RestrictTo). */
@Navigator.Name("placeholder")
class PlaceholderNavigator : Navigator<NavDestination>() {
    override fun createDestination() = NavDestination(this)
}

/**
 * Handles <fragment> destinations with the same plain transaction the rest of the app uses:
 * replace into the container and addToBackStack(null). Returning null keeps the entry out of
 * the NavController's back stack, so the FragmentManager alone owns Back. (androidx's
 * FragmentNavigator cannot share a FragmentManager with plain addToBackStack transactions:
 * "The fragment ... is unknown to the FragmentNavigator".)
 */
@Navigator.Name("fragment")
class PlainFragmentNavigator(
    private val fragmentManager: FragmentManager,
    @IdRes private val containerId: Int,
) : Navigator<FragmentNavigator.Destination>() {
    override fun createDestination() = FragmentNavigator.Destination(this)

    override fun navigate(
        destination: FragmentNavigator.Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Extras?,
    ): NavDestination? {
        val fragment = fragmentManager.fragmentFactory.instantiate(
            javaClass.classLoader!!, destination.className
        )
        fragment.arguments = args
        fragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .addToBackStack(null)
            .commit()
        return null
    }
}
