/*
 * Launches this package's launcher activity under Robolectric and prints the text its main screen
 * shows. start gets the launch intent from the package manager, loads the class that intent names
 * as an Activity subclass, and brings it through setup. It then hands the content root to wypisz,
 * which walks the view tree depth-first in child order. Buttons print their bracketed text
 * followed by "aktywny" or "nieaktywny", other TextViews print their text, and views of any other
 * kind print nothing.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the app under Robolectric, its host here: launches this package's launcher activity
 * and prints what the main screen shows. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        // The package manager returns null when the package declares no launcher activity, so the
        // getComponent call below would then throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pl.obrodex.ars.ster_hc05_2rel");
        Class<? extends Activity> klasa =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(klasa, launch).setup().get();
        wypisz(activity.findViewById(android.R.id.content));
    }

    private static void wypisz(View view) {
        // Button is tested before TextView because Button extends TextView; in the other order,
        // buttons would print without brackets or enabled state.
        if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println("[" + button.getText() + "] " + (button.isEnabled() ? "aktywny" : "nieaktywny"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the output follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                wypisz(group.getChildAt(i));
            }
        }
    }
}
