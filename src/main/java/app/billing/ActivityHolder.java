package app.billing;

import com.quasavex.rhino.viewer.MainActivity;

/** Holds a reference to the main activity. */
public final class ActivityHolder {

    /**
     * This is set once in the constructor and never replaced.
     */
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
