package de.belsanex.g4b;

import android.view.View;

/**
 * This interface defines the callback methods of an Actionbar.
 * */
public interface IActionBar {

    /**
     * Each action callback receives the view that was clicked; implementations may leave it empty.
     */
    void onSecondActionClick(View view);

    void onFirstActionClick(View view);

    void onThirdActionClick(View view);

}
