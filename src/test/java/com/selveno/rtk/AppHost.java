package com.selveno.rtk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtklib.gnssReceiver.InternalGnssReceiver;
import com.selveno.rtklib.gnssReceiver.RT8GnssReceiver;
import com.selveno.rtklib.gnssReceiver.X6ProGnssReceiver;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.nmea.NmeaLocationParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's host: Robolectric plays the part of Android. It grants the permissions, creates
 * RtkForegroundService and hands its binder to bindService, and runs the start command that
 * startForegroundService asks for. Run alone, it starts the app, prints the main screen and writes
 * target/main-screen.png: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** One epoch of a receiver with an RTK fix: 5 GPS and 2 GLONASS satellites, 4 + 2 used. */
    public static final String[] EPOCH = {
            nmea("GPGGA,123519.00,4807.0380,N,01131.0000,E,4,06,0.9,545.4,M,46.9,M,1.0,0000"),
            nmea("GPRMC,123519.00,A,4807.0380,N,01131.0000,E,10.0,84.4,181226,,,D"),
            nmea("GPGST,123519.00,0.5,0.02,0.01,45.0,0.012,0.016,0.030"),
            nmea("GNGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5,1"),
            nmea("GNGSA,A,3,65,66,,,,,,,,,,,1.8,0.9,1.5,2"),
            nmea("GPGSV,2,1,05,04,45,120,42,05,30,200,38,09,60,310,45,12,15,045,30"),
            nmea("GPGSV,2,2,05,25,10,090,20"),
            nmea("GLGSV,1,1,02,65,50,100,40,66,20,250,35"),
    };

    public ServiceController<RtkForegroundService> serviceController;
    public ActivityController<MainActivity> activityController;

    /** Adds the leading '$' and the checksum. */
    public static String nmea(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        return String.format("$%s*%02X", body, checksum);
    }

    /** An empty file that stands for the receiver's serial line; see {@link #send}. */
    public static File portFile() throws IOException {
        File file = File.createTempFile("receiver", ".port");
        file.deleteOnExit();
        return file;
    }

    /** The receiver sends one epoch down its line. */
    public static void send(File port) throws IOException {
        Files.write(port.toPath(), (String.join("\r\n", EPOCH) + "\r\n").getBytes(),
                StandardOpenOption.APPEND);
    }

    /** Starts the app as a launcher tap does, with the location and notification permissions. */
    public MainActivity start() {
        // The repository is a process-wide singleton; each run of the app starts with a new one.
        ReflectionHelpers.setStaticField(RtkRepository.class, "instance", null);
        // So are the receivers' parsers, which keep the last epoch's values.
        for (Class<?> receiver : new Class<?>[]{InternalGnssReceiver.class,
                X6ProGnssReceiver.class, RT8GnssReceiver.class}) {
            NmeaLocationParser parser = ReflectionHelpers.getStaticField(receiver, "locationParser");
            ReflectionHelpers.setField(parser, "ggaBuilder", new Location.Builder());
            ReflectionHelpers.setField(parser, "gnsBuilder", new Location.Builder());
        }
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

    /** Ends the app: the activity goes, and the service with its ports and servers. */
    public void stop() {
        if (activityController == null) return;
        activityController.pause().stop().destroy();
        serviceController.destroy();
        idle();
    }

    public MainActivity activity() {
        return activityController.get();
    }

    public RtkForegroundService service() {
        return serviceController.get();
    }

    public NavController nav() {
        return Navigation.findNavController(activity(), R.id.navHostFragment);
    }

    /** The fragment that the navigation host shows now. */
    public Fragment fragment() {
        idle();
        NavHostFragment host = (NavHostFragment) activity().getSupportFragmentManager()
                .findFragmentById(R.id.navHostFragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public <T extends View> T view(int id) {
        return fragment().requireView().findViewById(id);
    }

    /** Taps row {@code position} of the list {@code listId}, or its view {@code childId}. */
    public void tapRow(int listId, int position, int childId) {
        clickRow(listId, position, childId);
        idle();
    }

    /** Taps as tapRow does, without running the main looper after the tap. */
    public void clickRow(int listId, int position, int childId) {
        RecyclerView list = view(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
    }

    public String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** Connects the stored receiver in row 0, an X6 Pro reading {@code port}, to LISTENING. */
    public void connectX6Pro(File port) throws IOException {
        tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        advance(2000);
        send(port);
        awaitStatusScreen();
    }

    /** Connects the stored receiver in row 0, the phone's own, and waits for its status screen. */
    public void connectInternal() {
        tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        awaitStatusScreen();
    }

    public void awaitStatusScreen() {
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.gnssReceiverStatusFragment);
    }

    /** The phone's own receiver hands these sentences to the app. */
    public static void feedInternal(String... sentences) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String sentence : sentences) {
            shadowOf(lm).simulateNmeaMessage(sentence, 0);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, as time passes on a device. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    public static void waitFor(BooleanSupplier condition) {
        waitWithoutLooper(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    /** Waits for other threads alone: the main looper's posts stay queued. */
    public static void waitWithoutLooper(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met within 10 s");
    }

    /** Taps a button of the dialog that shows now. */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Picks an item of the popup menu that shows now. */
    public static void clickPopupItem(int id) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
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
