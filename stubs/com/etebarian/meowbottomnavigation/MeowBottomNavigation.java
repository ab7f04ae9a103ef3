// Stand-in for MeowBottomNavigation (com.etebarian.meowbottomnavigation), which no registry here
// serves: a bottom bar with one MeowBottomNavigationCell per added Model, side by side; a click on
// a cell clears the other cells' circles and calls the menu listener with that cell's model.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MeowBottomNavigation extends LinearLayout {

    private Function1<? super Model, Unit> onClickedListener;

    public MeowBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void add(Model model) {
        MeowBottomNavigationCell cell = new MeowBottomNavigationCell(getContext());
        cell.setId(generateViewId());
        cell.setImageResource(model.icon);
        cell.model = model;
        cell.setOnClickListener(v -> {
            // Only the chosen cell keeps its circle.
            for (int i = 0; i < getChildCount(); i++)
                if (getChildAt(i) != cell) getChildAt(i).setBackground(null);
            if (onClickedListener != null) onClickedListener.invoke(model);
        });
        addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** The cell of the model with this id, or null when no model has it. */
    public MeowBottomNavigationCell getCellById(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            MeowBottomNavigationCell cell = (MeowBottomNavigationCell) getChildAt(i);
            if (cell.model.getId() == id) return cell;
        }
        return null;
    }

    public void setOnClickMenuListener(Function1<? super Model, Unit> listener) {
        onClickedListener = listener;
    }

    public static class Model {

        private final int id;
        final int icon;

        public Model(int id, int icon) {
            this.id = id;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }
    }
}
