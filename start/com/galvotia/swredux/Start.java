// The start: launches the manifest's launcher activity under Robolectric, this project's Android
// host, and prints what its screen shows. With -Dstart.allow=true the user then allows storage
// access, and the host runs the download service that the app starts, printing each new screen
// until the dialogs are done. The README's start command runs it.
package com.galvotia.swredux;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        String screen = screen(activity);
        System.out.print(screen);
        if (!Boolean.getBoolean("start.allow"))
            return;

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        View download = activity.findViewById(R.id.welcome_obb_download_frame);
        View error = activity.findViewById(R.id.welcome_obb_download_error);
        ObbDownloadService service = null;
        for (int i = 0; i < 3000; ++i) {
            service = runService(app, service);
            String next = screen(activity);
            if (!next.equals(screen))
                System.out.print(screen = next);
            if (!download.isShown() || error.isShown())
                break;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the download service as the system does: starts it for each intent that the app sent,
     * and destroys it when the app or the service itself stops it. Returns the running service.
     */
    static ObbDownloadService runService(Application app, ObbDownloadService service) {
        if (service != null &&
                (shadowOf(app).getNextStoppedService() != null || shadowOf(service).isStoppedBySelf())) {
            service.onDestroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(ObbDownloadService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    private static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + " shows:\n");
        show(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void show(View view, StringBuilder screen) {
        if (!view.isShown())
            return;
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            CharSequence text = ((TextView) view).getText();
            screen.append(view instanceof Button ? "  [" + text + "]" + state : "  " + text).append('\n');
        } else if (view instanceof ImageButton) {
            screen.append("  episode button").append(state).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                show(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
