package com.selveno.rtk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selveno.rtk.service.RtkForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's host: Robolectric plays the part of Android. It grants the permissions, creates
 * RtkForegroundService and hands its binder to bindService, and runs the start command that
 * startForegroundService asks for. Run alone, it starts the app, prints the main screen and writes
 * target/main-screen.png: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public ServiceController<RtkForegroundService> serviceController;
    public ActivityController<MainActivity> activityController;

    /** Starts the app as a launcher tap does, with the location and notification permissions. */
    public MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Intent serviceIntent = new Intent(app, RtkForegroundService.class);
        serviceController = Robolectric.buildService(RtkForegroundService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RtkForegroundService.class),
                serviceController.get().onBind(serviceIntent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && RtkForegroundService.class.getName().equals(
                started.getComponent().getClassName())) {
            serviceController.withIntent(started).startCommand(0, 1);
        }
        idle();
        return activityController.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showMainScreen() throws Exception {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("Service bound: " + (activity.getService() != null));
        System.out.println("Version: " + ((TextView) activity.findViewById(R.id.tvAppVersion)).getText());
        List<String> breadcrumb = new ArrayList<>();
        ViewGroup trail = activity.findViewById(R.id.breadcrumbContainer);
        for (int i = 0; i < trail.getChildCount(); i++) {
            breadcrumb.add(((TextView) trail.getChildAt(i)).getText().toString());
        }
        System.out.println("Breadcrumb: " + String.join(" > ", breadcrumb));
        TextView empty = activity.findViewById(R.id.emptyStateView);
        ViewGroup list = activity.findViewById(R.id.gnssReceiverRecyclerView);
        System.out.println(empty.getVisibility() == View.VISIBLE
                ? "Receivers: " + empty.getText()
                : "Receivers: " + list.getChildCount() + " shown");

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
