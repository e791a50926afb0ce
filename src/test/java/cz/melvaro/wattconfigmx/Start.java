package cz.melvaro.wattconfigmx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: Robolectric is the host, and this class does what the launcher, the user's fingers
 * and the home screen do, each through the app's own classes.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dprofile=N -Dip=IP -Dport=PORT
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The five kWh labels: surplus, HT, LT, production, self-consumption */
    static final int[] LABELS = {R.id.textStatsPhaseSurplus, R.id.textStatsPhaseConsumptionHT,
            R.id.textStatsPhaseConsumptionLT, R.id.textStatsPhaseProduction, R.id.textStatsPhaseConsumptionSelf};

    /** Runs what starts a meter request, waits (5 s at most) for the request, then delivers its result */
    static void finishRequest(Runnable action) throws InterruptedException {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long finished = requests.getCompletedTaskCount();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && requests.getCompletedTaskCount() == finished; i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // 1. The launcher opens the settings screen; the user types the profile and taps Save
        Activity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editProfile)).setText(System.getProperty("profile", "1"));
        ((EditText) settings.findViewById(R.id.editIp)).setText(System.getProperty("ip", "127.0.0.1"));
        ((EditText) settings.findViewById(R.id.editPort)).setText(System.getProperty("port", "8099"));
        settings.findViewById(R.id.btnSave).performClick();

        // 2. The home screen places the widget
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int[] id = new int[1];
        finishRequest(() -> id[0] = home.createWidget(StatsWidgetProvider.class, R.layout.widget_stats));
        View widget = home.getViewFor(id[0]);
        System.out.println("textInfo: " + ((TextView) widget.findViewById(R.id.textInfo)).getText());
        printLabels(widget);

        // 3. The home screen draws it
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 260);
        Bitmap picture = Bitmap.createBitmap(480, 260, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        try (OutputStream png = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("picture: target/widget.png");

        // 4. The user taps Refresh
        finishRequest(widget.findViewById(R.id.btnRefresh)::performClick);
        printLabels(widget);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null)
            System.out.println("toast: " + toast);

        // 5. The user taps the widget body
        widget.performClick();
        System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void printLabels(View widget) {
        for (int label : LABELS)
            System.out.println(widget.getResources().getResourceEntryName(label) + ": "
                    + ((TextView) widget.findViewById(label)).getText());
    }
}
