/*
 * Tests the stats widget end to end under Robolectric, with a local HTTP server on a free port
 * playing the meter and the "settings" preferences pointing profile 1 at it. Each test places or
 * updates the widget through the shadow widget host, then reads back its labels, colours, chart
 * bitmap, toasts or log lines. The server records each request it receives and answers with
 * whatever status and body the test set last, so a test can change the answer between updates.
 * Waits on the network go through Start.finishRequest, so assertions run after the background
 * request and its main-thread result.
 */
package cz.melvaro.wattconfigmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StatsWidgetProviderTest {
    /**
     * Default answer: surplus 3.50, production 10.00, HT 4.00, LT 2.50; tests build variants with
     * String.replace, so each replaced figure occurs once in it.
     */
    private static final String DAY = "<stat_day><SDS4>3.50</SDS4><SDP4>10.00</SDP4>"
            + "<SDH4>4.00</SDH4><SDL4>2.50</SDL4></stat_day>";

    /** The meter, played by a local HTTP server: it records each request and answers with status and body. */
    private HttpServer meter;
    /**
     * Appended on the server's handler thread and read on the test thread, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read by the handler thread on each request; volatile makes the
     * new value visible there.
     */
    private volatile int status = 200;
    private volatile String body = DAY;

    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port; meterPort reads back the one actually bound.
        meter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        meter.createContext("/", exchange -> {
            // The URI keeps its query, so a widget request is recorded as "GET
            // /stat_day.xml?day=0".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is announced even with status 500, so bad-status answers still
            // carry a full body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        meter.start();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Every test starts with profile 1 active and aimed at this server.
        saveProfile("1", "127.0.0.1", meterPort());
    }

    @After
    public void tearDown() {
        meter.stop(0);
    }

    private String meterPort() {
        return String.valueOf(meter.getAddress().getPort());
    }

    /**
     * Builds the same keys MainActivity writes with "profile%d_ip", as long as the profile string
     * is a plain number such as "1".
     */
    private void saveProfile(String profile, String ip, String port) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("active_profile", profile)
                .putString("profile" + profile + "_ip", ip)
                .putString("profile" + profile + "_port", port)
                .apply();
    }

    private int placeWidget() throws InterruptedException {
        int[] id = new int[1];
        // createWidget triggers the widget's first update and its request; waiting here means the
        // returned id already shows the meter's answer.
        Start.finishRequest(() -> id[0] = widgets.createWidget(StatsWidgetProvider.class, R.layout.widget_stats));
        return id[0];
    }

    /** A scheduled update, as the host broadcasts it */
    private void scheduledUpdate(int id) throws InterruptedException {
        // The explicit component sends the update only to this provider, with the single widget
        // id.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, StatsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        Start.finishRequest(() -> context.sendBroadcast(update));
    }

    private TextView view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * Joins the five label texts in Start.LABELS order, each followed by '|', so the string ends
     * with a bar.
     */
    private String labels(int id) {
        StringBuilder texts = new StringBuilder();
        for (int label : Start.LABELS)
            texts.append(view(id, label).getText()).append('|');
        return texts.toString();
    }

    private int color(int colorId) {
        return context.getResources().getColor(colorId);
    }

    @Test
    public void placedWidgetShowsTodaysFiguresInSeriesColours() throws Exception {
        int id = placeWidget();

        assertEquals(List.of("GET /stat_day.xml?day=0"), requests);
        // Self-consumption 6.50 is production 10.00 minus surplus 3.50.
        assertEquals("3.50 kWh|4.00 kWh|2.50 kWh|10.00 kWh|6.50 kWh|", labels(id));
        int[] colors = {R.color.chartSurplus, R.color.chartHtCons, R.color.chartLtCons,
                R.color.chartProduced, R.color.chartSelfCons};
        for (int i = 0; i < Start.LABELS.length; i++)
            assertEquals(color(colors[i]), view(id, Start.LABELS[i]).getCurrentTextColor());
        // Only the end of the info line, " - ip:port", is fixed; its beginning is not checked.
        assertTrue(view(id, R.id.textInfo).getText().toString().endsWith(" - 127.0.0.1:" + meterPort()));
        ImageView chart = widgets.getViewFor(id).findViewById(R.id.imageChart);
        assertTrue(chart.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void badAnswersLeaveTheWidgetAsItWasWithoutToast() throws Exception {
        int id = placeWidget();
        String before = labels(id) + view(id, R.id.textInfo).getText();

        // Three bad answers follow: an XML declaration before the root, a body missing the LT tag,
        // and status 500 with a good body.
        String other = DAY.replace("3.50", "7.77");
        body = "<?xml version=\"1.0\"?>" + other;
        scheduledUpdate(id);
        body = other.replace("<SDL4>2.50</SDL4>", "");
        scheduledUpdate(id);
        body = other;
        status = 500;
        scheduledUpdate(id);

        // One request from placement plus one per scheduled update: each bad answer was fetched,
        // yet none changed the texts or raised a toast.
        assertEquals(4, requests.size());
        assertEquals(before, labels(id) + view(id, R.id.textInfo).getText());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void valuesMustBeDigitsDotTwoDigits() throws Exception {
        int id = placeWidget();
        // Each value lacks exactly two decimals or has a sign or comma; the assertion message is
        // the bad value, and the label keeps the placed 3.50.
        for (String bad : new String[]{"12", "12.3", "-1.00", "12.345", "1,00"}) {
            body = DAY.replace("3.50", bad);
            scheduledUpdate(id);
            assertEquals(bad, "3.50 kWh", view(id, R.id.textStatsPhaseSurplus).getText().toString());
        }
        // A body over several lines is read whole, and only the first occurrence of a tag counts
        body = DAY.replace("<SDS4>3.50</SDS4>", "\n<SDS4>1.25</SDS4>\n<SDS4>9.99</SDS4>");
        scheduledUpdate(id);
        assertEquals("1.25 kWh", view(id, R.id.textStatsPhaseSurplus).getText().toString());
    }

    @Test
    public void zeroValuesUseTheCommonColourAndSelfConsumptionStopsAtZero() throws Exception {
        // Surplus 12.00 exceeds production 10.00, so self-consumption shows 0.00 rather than
        // -2.00; LT becomes 0.00.
        body = DAY.replace("3.50", "12.00").replace("2.50", "0.00");
        int id = placeWidget();

        assertEquals("12.00 kWh|4.00 kWh|0.00 kWh|10.00 kWh|0.00 kWh|", labels(id));
        assertEquals(color(R.color.chartSurplus), view(id, R.id.textStatsPhaseSurplus).getCurrentTextColor());
        assertEquals(color(R.color.valueCommon), view(id, R.id.textStatsPhaseConsumptionLT).getCurrentTextColor());
        assertEquals(color(R.color.valueCommon), view(id, R.id.textStatsPhaseConsumptionSelf).getCurrentTextColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartSlicesFollowTheSumAndBarsTheLargerValue() throws Exception {
        int id = placeWidget();
        ImageView chart = widgets.getViewFor(id).findViewById(R.id.imageChart);
        Bitmap bitmap = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        int size = bitmap.getHeight();
        // Width is height plus a quarter: a 200-pixel-high chart is 250 wide, the square holding
        // the pie and the strip the two bars.
        assertEquals(size + size / 4, bitmap.getWidth());

        // Sum 13.00 kWh: LT 2.50 is 0-69 degrees, HT 4.00 to 180, self 6.50 to 360 (clockwise from 3 o'clock)
        assertEquals(color(R.color.chartLtCons), pieAt(bitmap, 35));
        // At 80 degrees the LT slice (2.50/13.00 of the circle, about 69 degrees) has ended.
        assertEquals(color(R.color.chartHtCons), pieAt(bitmap, 80));
        assertEquals(color(R.color.chartHtCons), pieAt(bitmap, 170));
        assertEquals(color(R.color.chartSelfCons), pieAt(bitmap, 190));
        // Production 10.00 fills the height, surplus 3.50 a little over a third
        int producedX = (int) (size * 1.085), surplusX = (int) (size * 1.205);
        // Near the top edge at size/20, so the production bar, being the larger value, runs the
        // full height.
        assertEquals(color(R.color.chartProduced), bitmap.getPixel(producedX, size / 20));
        // Surplus 3.50 of 10.00 fills the bottom 35 percent, its top at 0.65 of the height: empty
        // at 0.5, filled at 0.7.
        assertEquals(0, bitmap.getPixel(surplusX, size / 2));
        assertEquals(color(R.color.chartSurplus), bitmap.getPixel(surplusX, size * 7 / 10));
    }

    private static int pieAt(Bitmap bitmap, double degrees) {
        // Samples at 60 percent of the radius around the centre (r, r); with y growing downward,
        // angles run clockwise, so 90 degrees on a 200-pixel chart hits (100, 160).
        double r = bitmap.getHeight() / 2.0, a = Math.toRadians(degrees);
        return bitmap.getPixel((int) (r + 0.6 * r * Math.cos(a)), (int) (r + 0.6 * r * Math.sin(a)));
    }

    @Test
    public void refreshButtonChecksNetworkAndDataSaverThenReportsUnreachableMeter() throws Exception {
        int id = placeWidget();
        View refresh = widgets.getViewFor(id).findViewById(R.id.btnRefresh);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // Data saver is checked before connectivity: with it on, the toast names it even while a
        // network is up.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.msgDataSaverActive), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.msgNetworkNotAvailable), ShadowToast.getTextOfLatestToast());
        // Neither refused refresh reached the meter; the only request is the one from placement.
        assertEquals(1, requests.size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // With the server stopped the connection fails, and the toast appends the profile's
        // ip:port to the message.
        meter.stop(0);
        Start.finishRequest(refresh::performClick);
        assertEquals(context.getString(R.string.msgCannotConnectTo) + " 127.0.0.1:" + meterPort(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnTheWidgetOpensMainActivity() throws Exception {
        int id = placeWidget();
        widgets.getViewFor(id).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void savedSettingsAreAskedByTheWidget() throws Exception {
        // Port 1 has no meter, so the placement request fails and records nothing.
        saveProfile("1", "127.0.0.1", "1");
        int id = placeWidget();
        Activity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", field(settings, R.id.editProfile).getText().toString());
        assertEquals("127.0.0.1", field(settings, R.id.editIp).getText().toString());
        assertEquals("1", field(settings, R.id.editPort).getText().toString());

        field(settings, R.id.editProfile).setText("2");
        field(settings, R.id.editPort).setText(meterPort());
        settings.findViewById(R.id.btnSave).performClick();
        // Runs main-thread work scheduled up to five seconds ahead, then waits for whatever
        // request it started.
        Start.finishRequest(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)));

        // Exactly one recorded request: the profile-2 update reached the meter, the earlier
        // profile-1 attempt did not.
        assertEquals(List.of("GET /stat_day.xml?day=0"), requests);
        assertEquals("3.50 kWh", view(id, R.id.textStatsPhaseSurplus).getText().toString());
        assertTrue(view(id, R.id.textInfo).getText().toString().endsWith(" - 127.0.0.1:" + meterPort()));
    }

    @Test
    public void emptyProfileSavesAsProfileOneAndEmptyAddressAsksNothing() throws Exception {
        Activity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty profile field is saved as profile 1, and the empty IP is stored as an empty
        // string, not left unset.
        field(settings, R.id.editProfile).setText("");
        field(settings, R.id.editIp).setText("");
        settings.findViewById(R.id.btnSave).performClick();

        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("active_profile", null));
        assertEquals("", prefs.getString("profile1_ip", null));
        // No finishRequest here: no request is expected, only the log line saying none was made.
        widgets.createWidget(StatsWidgetProvider.class, R.layout.widget_stats);
        assertTrue(ShadowLog.getLogsForTag("WIDGET").stream()
                .anyMatch(log -> log.msg.equals("No connection prefs, no HTTP request done")));
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void optionsChangedBroadcastIsLogged() {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, StatsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        // The log prints each option as key=value followed by ", ", so one option leaves a
        // trailing separator.
        assertTrue(ShadowLog.getLogsForTag("WIDGET").stream()
                .anyMatch(log -> log.msg.equals("Options changed: appWidgetMinWidth=250, ")));
    }
}
