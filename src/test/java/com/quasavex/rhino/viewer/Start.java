/*
 * Launches MainActivity through its package's launch intent, with full Robolectric setup, then
 * walks the content view depth-first and prints each text view's text, or the class name of any
 * other leaf view.
 */
package com.quasavex.rhino.viewer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches MainActivity under Robolectric the way the launcher
 * does and prints the texts the screen shows. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the screen is the one the user would first see.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Containers print nothing of their own and recurse in child order; a TextView subclass such
     * as a Button prints its text.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view != null) {
            System.out.println("[" + view.getClass().getSimpleName() + "]");
        }
    }
}
