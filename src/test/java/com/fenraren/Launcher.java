/*
 * Runs the app under Robolectric the way a launcher would open it, then prints a text picture of
 * its first screen. It starts a local ShortenerServer and adds one Google account. It resolves the
 * activity this package declares for ACTION_MAIN with CATEGORY_LAUNCHER, builds it with that
 * intent and drains the main looper. It then prints any action bar tabs and walks the view tree
 * from the decor view with print.
 */
package com.fenraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import urlshortener.ShortenerServer;

/**
 * Starts the app as a device would, with Robolectric as its host and the API stand-in running:
 * resolves the manifest's launcher activity, starts it and prints what its screen shows. Not a
 * test (the normal test run skips it): run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ShortenerServer api = TestSupport.startApi();
        try {
            // the device's one Google account, as its user would have added it
            TestSupport.addAccount("user@example.com", "launcher-token");
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(main, 0);
            // asSubclass throws ClassCastException when the resolved class is not an Activity, so
            // a wrong manifest entry fails here rather than in buildActivity.
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, main).setup().get();
            // Runs the work the activity posted during setup before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Started " + launcher.activityInfo.name + " (API stand-in at "
                    + api.root() + ")");
            ActionBar bar = activity.getActionBar();
            // The bar != null test skips the loop for an activity without an action bar; the
            // selected tab gets a marker.
            for (int i = 0; bar != null && i < bar.getTabCount(); i++)
                System.out.println("tab: " + bar.getTabAt(i).getText()
                        + (bar.getSelectedTab() == bar.getTabAt(i) ? " (selected)" : ""));
            print(activity.getWindow().getDecorView());
        } finally {
            // Stops the server and clears the root property even when starting the activity
            // throws.
            TestSupport.stopApi(api);
        }
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown())
            return;
        // A view with text prints as class and text, for example "TextView: Anonymous". Other leaf
        // views print only their class, and only when they have an id. Containers print nothing
        // themselves but are descended into.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view.getId() > 0 && !(view instanceof ViewGroup))
            System.out.println(view.getClass().getSimpleName());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
