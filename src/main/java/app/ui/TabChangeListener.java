/*
 * Routes both selection and reselection of a tab to openInfo, which starts InfoActivity with the
 * tab index under the pos extra. Tapping the tab that is already selected therefore still opens
 * the page. Unselecting does nothing.
 */
package app.ui;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import cu.citmatel.libreravirtual.InfoActivity;
import cu.citmatel.libreravirtual.MainActivity;

/**
 * MainActivity's tabs: selecting or reselecting a tab opens InfoActivity at the tab's position.
 */
public final class TabChangeListener implements TabLayout.OnTabSelectedListener {
    public final MainActivity mainActivity;

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        openInfo(tab);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        openInfo(tab);
    }

    public final void openInfo(TabLayout.Tab tab) {
        Intent intent = new Intent(mainActivity, InfoActivity.class);
        intent.putExtra("pos", tab.getPosition());
        mainActivity.startActivity(intent);
        // Zero for both animations makes the switch to InfoActivity instant, with no slide or
        // fade.
        mainActivity.overridePendingTransition(0, 0);
    }

    public TabChangeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
