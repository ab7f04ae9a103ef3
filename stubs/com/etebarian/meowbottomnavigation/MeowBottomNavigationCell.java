// Stand-in for MeowBottomNavigation's cell (com.etebarian.meowbottomnavigation), which no registry
// here serves: shows its model's icon over a circle of the set colour.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatImageView;

public class MeowBottomNavigationCell extends AppCompatImageView {

    MeowBottomNavigation.Model model;

    MeowBottomNavigationCell(Context context) {
        super(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public void setCircleColor(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }
}
