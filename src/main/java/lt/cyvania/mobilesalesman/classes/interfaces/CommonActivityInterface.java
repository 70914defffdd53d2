package lt.cyvania.mobilesalesman.classes.interfaces;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Host activity contract for BaseFragment. Java, so that Kotlin callers can read
 * {@code parent.activity} while the activities override {@code getActivity()}.
 * BaseActivity and BasePanesActivity already hold requestActionBar and setAbTitleRes.
 */
public interface CommonActivityInterface {

    Activity getActivity();

    ActionBar requestActionBar();

    void setAbTitleRes(int titleRes, int subtitleRes);
}
