/*
 * Forwards each tab selection from the bottom navigation to MainActivity.onTabSelected, casting
 * the argument to the navigation model and returning null as the Kotlin function result.
 */
package com.renbetro.nonton.bola.activities;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;

import kotlin.jvm.functions.Function1;

public final class MainNavigationListener implements Function1 {
    public final MainActivity mainActivity;

    public MainNavigationListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invoke(Object tab) {
        mainActivity.onTabSelected((MeowBottomNavigation.Model) tab);
        return null;
    }
}
