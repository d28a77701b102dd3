/*
 * Starts the launcher activity named by the package's launch intent under a SecurityManager that
 * records System.exit and throws instead. It then checks that the activity exited with status 0
 * and is finishing. The result is printed as well as asserted, so a run reports what the launch
 * did.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1, and the README's start command: launches the manifest's launcher activity as Android
 * does and reports what happens. System.exit becomes an exception here, so the JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void unsignedLaunchClosesTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers from the app's manifest, so this finds the activity marked as
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = launch.getComponent().getClassName();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch);
        // Stays -1 when System.exit is never called, which fails the status check.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit is stopped.
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // create runs the activity's onCreate, where the exit is expected to happen.
            controller.create();
        } catch (RuntimeException expected) {
            // System.exit, turned into an exception
        } finally {
            // Restored in finally so that later tests run with the JVM's usual exit behaviour.
            System.setSecurityManager(previous);
        }
        boolean finishing = controller.get().isFinishing();
        System.out.println("Started " + name + " (launcher): "
                + (exitStatus[0] == 0 && finishing
                ? "the signature check failed on this unsigned build, so the app closed itself "
                        + "(finishAffinity, System.exit(0))."
                : "exit status " + exitStatus[0] + ", finishing " + finishing + "."));
        assertEquals(0, exitStatus[0]);
        assertTrue(finishing);
    }
}
