package com.renbetro.nonton.bola.activities;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;

import g.e.a.a_2;

public final class MainNavigationListener implements a_2 {
    public final MainActivity mainActivity;

    public MainNavigationListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Forwards the selected bottom-navigation item to MainActivity.onTabSelected; the return value
     * is always null.
     */
    @Override
    public final Object a(Object obj) {
        mainActivity.onTabSelected((MeowBottomNavigation.Model) obj);
        return null;
    }
}
