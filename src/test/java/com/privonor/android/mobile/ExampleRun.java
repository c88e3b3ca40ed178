/*
 * Drives the example activity through an unpaid payment page and checks that it reports a purchase
 * update for the cancelled flow.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privonor.android.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the README's example Activity and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void runExample() {
        final List<String> lines = new CopyOnWriteArrayList<>();
        // report is a static hook on the example; each line is echoed to standard output and kept
        // for the checks.
        ExampleActivity.report = line -> {
            System.out.println(line);
            lines.add(line);
        };
        final Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The page is run unpaid, so the flow the example launched ends cancelled.
        TestSupport.runPaymentPage(activity, false);
        TestSupport.awaitTrue(() -> lines.stream().anyMatch(line -> line.startsWith("Purchase update")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Purchase update: 1 Payment flow has been canceled")));
    }
}
