package cz.melvaro.wattconfigmx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief WATTSensMeter Widget provider class
 *
 */
public class StatsWidgetProvider extends AppWidgetProvider {
    /**
     * This same string is set on the refresh PendingIntent and matched in onReceive, so both must
     * stay equal.
     */
    final static private String BTN_REFRESH_ACTION = "refreshAction";
    final static private int CHART_BITMAP_SIZE_DP = 200;
    /**
     * Default IP address to be used
     */
    final static private String DEFAULT_IP_ADDRESS = "192.168.2.200";

    /**
     * Default network port
     */
    final static private String DEFAULT_PORT = "80";

    /**
     * Format of the current date and time
     */
    final static private DateFormat dateFormat = new SimpleDateFormat("E HH:mm:ss", Locale.getDefault());

    /**
     * Text value to be displayed when there is no data value
     */
    final static private String EMPTY_VALUE = "---";

    /**
     * PendingIntent flags; API level 31 (Android 12) requires an explicit mutability flag
     */
    private int pendingFlags = 0;

    /**
     * Default constructor
     */
    public StatsWidgetProvider() {
        // Starting with API 31, PendingIntent creation requires a mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * All values stay NaN until parseXml succeeds.
     */
    private static class PhaseStats {
        private double surplus = Double.NaN,
                produced = Double.NaN,
                consumptionHT = Double.NaN,
                consumptionLT = Double.NaN;

        public double getSurplus()
        {
            return surplus;
        }
        public double getProduced()
        {
            return produced;
        }
        public double getConsumptionHT()
        {
            return consumptionHT;
        }
        public double getConsumptionLT()
        {
            return consumptionLT;
        }
        /**
         * Self-consumption is production minus surplus, clamped at zero. For example, produced
         * 10.00 and surplus 3.50 give 6.50, and surplus above production gives 0.
         */
        public double getConsumptionSelf() { return Math.max(0.0, getProduced() - getSurplus()); }
        /**
         * This is the pie total. It is NaN if any part is NaN, which parseXml rules out before any
         * drawing.
         */
        public double getConsumptionSum() { return getConsumptionSelf() + getConsumptionHT() + getConsumptionLT(); }

        /**
         * @brief Parses double value in special XML
         * @param xml XML code
         * @param tag Tag to search
         * @return double Value of the tag in the XML code
         */
        private double parseValue(String xml, String tag) {
            // The value must be digits, a dot and exactly two decimals, so "<SDS4>12.34</SDS4>"
            // gives 12.34, while "12", "12.3" or "-1.00" do not match and give NaN. Only the first
            // occurrence of the tag is used.
            Matcher matcher = Pattern.compile(String.format("<%s>(\\d{1,}\\.\\d{2})</%s>", tag, tag)).matcher(xml);
            if (matcher.find()) {
                try {
                    return Double.parseDouble(matcher.group(1));
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }
            }
            return Double.NaN;
        }

        /**
         * @brief Parses XML response and loads parameters
         * @param xml XML code
         * @return boolean True if the code is correct
         */
        public boolean parseXml(String xml) {
            // The body must begin exactly with "<stat_day>", with no leading whitespace or XML
            // declaration. Line breaks are already gone, because readAllFromStream joins lines
            // without separators.
            if (!xml.startsWith("<stat_day>")) {
                return false;
            }
            this.surplus = parseValue(xml, "SDS4");
            this.produced = parseValue(xml, "SDP4");
            this.consumptionHT = parseValue(xml, "SDH4");
            this.consumptionLT = parseValue(xml, "SDL4");
            // The result is true only when all four values parsed. A single missing tag rejects
            // the whole response, and the widget keeps its previous contents.
            return ((!Double.isNaN(this.surplus)) && (!Double.isNaN(this.produced)) && (!Double.isNaN(this.consumptionHT)) && (!Double.isNaN(this.consumptionLT)));
        }
    }

    /**
     * @brief Callback from widget engine on update
     * @param context Context
     * @param manager App widget manager
     * @param appWidgetIds Widget list
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        Log.i("WIDGET", "UPDATE");
        super.onUpdate(context, manager, appWidgetIds);
        updateWidget(context, manager, appWidgetIds, false);
    }

    /**
     * @brief Callback from widget engine on enabled
     * @param context Context
     */
    @Override
    public void onEnabled(Context context) {
        Log.i("WIDGET", "ENABLED");
        super.onEnabled(context);
    }

    /**
     * @brief Callback from widget engine on disabled
     * @param context Context
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
       super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
       if (newOptions != null) {
           String info = "";
           for (String key : newOptions.keySet())
               info += key + "=" + newOptions.get(key).toString() + ", ";
           Log.d("WIDGET", "Options changed: " + info);
       }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive dispatches the standard widget actions. Only the custom refresh action
        // is handled here, and it refreshes all instances of this provider with failure toasts
        // enabled.
        if (BTN_REFRESH_ACTION.equals(intent.getAction())) {
            Log.d("WIDGET", "Refresh button clicked");
            if (isNetworkAvailable(context)) {
                // The Data Saver status exists only from API 24 (N). On older versions this check
                // is always false.
                if (checkBackgroundDataRestricted(context)) {
                    Toast.makeText(context, R.string.msgDataSaverActive, Toast.LENGTH_SHORT).show();
                } else {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatsWidgetProvider.class));
                    updateWidget(context, appWidgetManager, ids, true);
                }
            } else {
                Toast.makeText(context, R.string.msgNetworkNotAvailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager!=null)
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing connectivity service or no active network both count as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private boolean checkBackgroundDataRestricted(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isBackgroundDataRestricted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isBackgroundDataRestricted = connMgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return isBackgroundDataRestricted;
    }

    /**
     * @class RequestResult
     * @brief Response data container
     *
     * Simple class responsible for response data processing
     */
    public static class RequestResult extends AbstractMap.SimpleImmutableEntry<Boolean, String> {
        /**
         * The key is the success flag. The value is the response body on success, or the error
         * body or exception text on failure.
         */
        public RequestResult(boolean key, String value) {
            super(key, value);
        }
    }

    /**
    * Drawing resources
    */
    private Paint chartPaint;
    private int chartSizePx;

    private int consSelfColor;
    private int consHtColor;
    private int consLtColor;
    private int emptyColor;
    private int producedColor;
    private int surplusColor;
    private int valueColor;


    private void setup(Context context) {
        chartPaint = new Paint();
        chartPaint.setAntiAlias(true);
        // This converts dp to pixels for the current screen. For example, 200 dp at density 2.0 is
        // 400 px.
        chartSizePx = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, CHART_BITMAP_SIZE_DP, context.getResources().getDisplayMetrics()
        );
        consSelfColor = context.getResources().getColor(R.color.chartSelfCons);
        consHtColor = context.getResources().getColor(R.color.chartHtCons);
        consLtColor = context.getResources().getColor(R.color.chartLtCons);
        emptyColor = context.getResources().getColor(R.color.chartEmpty);
        producedColor = context.getResources().getColor(R.color.chartProduced);
        surplusColor = context.getResources().getColor(R.color.chartSurplus);
        valueColor = context.getResources().getColor(R.color.valueCommon);
    }

    /**
     * @class StatsRequest
     * @brief Asynchronous processing of the background HTTP requests.
     *
     * HTTP requests are usually intended for background processing, so we call them using an
     * asynchronous mechanism that is inherited from the AsyncTask<Params, Progress, Result>.
     */
    public class StatsRequest extends AsyncTask<String, String, RequestResult> {
        private String ipAddress;
        private String port;
        private Context context;
        private RemoteViews views;
        private AppWidgetManager manager;
        private int[] appWidgetIds;
        private boolean showResult;

        /**
         * @brief Class constructor
         */
        StatsRequest(Context context, RemoteViews views, AppWidgetManager manager,
                     int[] appWidgetIds, boolean showResult) {
            this.context = context;
            this.views = views;
            this.manager = manager;
            this.appWidgetIds = appWidgetIds;
            this.showResult = showResult;
        }

        /**
         * @brief Reads whole stream to the String
         * @param is InputStream The input stream to be read
         * @return String All stream contents
         */
        private String readAllFromStream(InputStream is) {
            // Lines are concatenated without separators. A read error stops the loop and returns
            // whatever was read so far.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String result = "";
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    result += line;
                }
            } catch (Throwable t) {
            }
            return result;
        }

        /**
         * @brief Executes the HTTP request
         * @param args In this mode we expect only 2 parameters (IP and port)
         */
        @Override
        protected RequestResult doInBackground(String... args) {
            InputStream stream = null;
            HttpURLConnection connection = null;

            String address;

            ipAddress = args[0];
            port = args[1];
            address = String.format("http://%s:%s/", ipAddress, port) + "stat_day.xml?day=0";
            try {
                Log.i("WIDGET", "Request Address: " + address);
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000 /*milliseconds*/);
                connection.setConnectTimeout(5000 /* milliseconds */);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                // Any status other than 200 is a failure, so onPostExecute logs it and skips
                // parsing.
                int response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    stream = connection.getInputStream();
                    // Get all response string
                    return new RequestResult(true, readAllFromStream(stream));
                } else {
                    stream = connection.getErrorStream();
                    // Get all response string
                    return new RequestResult(false, readAllFromStream(stream));
                }

            } catch (Exception ex) {
                Log.e("WIDGET", "Request error: " + ex.toString());
                return new RequestResult(false, ex.toString());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * @brief Asynchronous callback on completion of HTTP request
         * @param result RequestResult in the format (success, response)
         */
        @Override
        public void onPostExecute(RequestResult result) {
            // Parse device response
            Log.i("WIDGET", "Request result: success=" + result.getKey() + " response=" + result.getValue());
            // The widget is updated only when the request succeeded and all four values parsed.
            if (result.getKey()) {
                PhaseStats resultStats = new PhaseStats();

                if (!resultStats.parseXml(result.getValue())) {
                    Log.e("WIDGET", "Failed to parse XML response: " + result.getValue());
                } else {
                    for (int appWidgetId : appWidgetIds) {
                        // The timestamp is the completion time of the request, not the time it was
                        // sent.
                        String info = dateFormat.format(new Date()) + " - " + ipAddress + ":" + port;
                        views.setTextViewText(R.id.textInfo, info);

                        updateDataItems(context, views, resultStats);
                        updateCharts(context, views, resultStats);

                        // Update the widgets via the service
                        manager.updateAppWidget(appWidgetId, views);
                    }
                }

            } else {
                Log.e("WIDGET", "Request failed: " + result.getValue());
                // A toast appears only for refresh-button requests, so scheduled updates fail
                // silently.
                if (showResult) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.msgCannotConnectTo) + " " + ipAddress + ":" + port,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * @brief Text labels refresh handler
     * @param context Context
     * @param views RemoteViews
     */
    private void updateDataItems(Context context, RemoteViews views, PhaseStats stats) {
        setTextView(context, views, R.id.textStatsPhaseSurplus, stats.getSurplus(), surplusColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionHT, stats.getConsumptionHT(), consHtColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionLT, stats.getConsumptionLT(), consLtColor);
        setTextView(context, views, R.id.textStatsPhaseProduction, stats.getProduced(), producedColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionSelf, stats.getConsumptionSelf(), consSelfColor);
    }

    private void updateCharts(Context context, RemoteViews views, PhaseStats stats) {
        // The bitmap is the square pie plus a quarter of its width for the two bars. With
        // chartSizePx 400 it is 500 x 400.
        Bitmap bitmap = Bitmap.createBitmap(chartSizePx + (chartSizePx / 4), chartSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // This is degrees per kWh. A sum of 20.00 kWh gives 18 degrees per kWh, so LT 5.00 becomes
        // a 90-degree slice.
        double kwhToAngle = 360.0 / stats.getConsumptionSum();

        // Slices start at 0 degrees (3 o'clock on a Canvas) and run clockwise in the order LT, HT,
        // self. Each one starts where the previous ended, so together they cover 360 degrees.
        double previousAngle = 0, newAngle;
        newAngle = stats.getConsumptionLT() * kwhToAngle;
        previousAngle = drawSlice(canvas, newAngle, previousAngle, consLtColor);

        newAngle = stats.getConsumptionHT() * kwhToAngle;
        previousAngle = drawSlice(canvas, newAngle, previousAngle, consHtColor);

        newAngle = stats.getConsumptionSelf() * kwhToAngle;
        previousAngle = drawSlice(canvas, newAngle, previousAngle, consSelfColor);

        drawBars(canvas, stats.getProduced(), stats.getSurplus());

        views.setImageViewBitmap(R.id.imageChart, bitmap);
    }

    private double drawSlice(Canvas canvas, double newAngle, double previousAngle, int sliceColor) {
        chartPaint.setColor(sliceColor);
        // useCenter=true draws closed wedges rather than bare arcs. The return value is the start
        // angle for the next slice.
        canvas.drawArc(new RectF(0, 0, chartSizePx, chartSizePx), (float)previousAngle, (float)newAngle, true, chartPaint);
        previousAngle += newAngle;
        return previousAngle;
    }

    private void drawBars(Canvas canvas, double produced, double surplus) {
        // Bars start just right of the pie at 1.04 x size, are 0.09 x size wide, and the second is
        // offset by 0.12. With size 400 the bars span 416-452 and 464-500, so the second ends
        // exactly at the bitmap edge (1.04 + 0.12 + 0.09 = 1.25).
        float zero = chartSizePx * 1.04f;
        float x0;

        // This scale makes the larger of the two values fill the full height. For example,
        // produced 10, surplus 4 and size 400 give 40 px per kWh, so the bars are 400 and 160 px
        // tall.
        double max = Math.max(produced, surplus), kwhToPx = chartSizePx / max;

        chartPaint.setColor(producedColor);
        x0 = zero;
        canvas.drawRect(x0, (float)(chartSizePx - produced * kwhToPx), x0 + chartSizePx * 0.09f, chartSizePx, chartPaint);
        x0 = zero + chartSizePx * 0.12f;
        chartPaint.setColor(surplusColor);
        canvas.drawRect(x0, (float)(chartSizePx - surplus * kwhToPx), x0 + chartSizePx * 0.09f, chartSizePx, chartPaint);
    }

    /**
     * @brief Sends requests to the wattsmeter device and handles responses.
     * @param context Context
     * @param views RemoteViews
     * @param manager AppWidgetManager
     * @param appWidgetIds int[]
     */
    private void requestStats(Context context, RemoteViews views, AppWidgetManager manager,
                              int[] appWidgetIds, boolean showResult) {
        // Get connection preferences
        SharedPreferences prefManager = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The active profile index is stored as a string. For example, "2" selects the keys
        // "profile2_ip" and "profile2_port".
        int profIdx = Integer.parseInt(prefManager.getString("active_profile", "1"));
        String ip = prefManager.getString(String.format("profile%d_ip", profIdx), DEFAULT_IP_ADDRESS);
        String port = prefManager.getString(String.format("profile%d_port", profIdx), DEFAULT_PORT);
        ip = ip.replaceAll("\"", "");
        port = port.replaceAll("\"", "");
        Log.d("WIDGET", String.format("Connection profile = idx: %d, ip: %s, port: %s",
                profIdx, ip, port));
        // When the IP or port is empty, no request is made, and the widget only gets its click
        // handlers.
        if (!ip.isEmpty() && !port.isEmpty()) {
            new StatsRequest(context, views, manager, appWidgetIds, showResult).execute(ip, port); // request this device
        } else {
            Log.d("WIDGET", "No connection prefs, no HTTP request done");
        }
    }

    /**
     * @brief Sends refresh requests and rebuilds widget contents
     * @param context Context
     * @param manager AppWidgetManager
     * @param appWidgetIds All widget Ids in array format
     */
    private void updateWidget(Context context, AppWidgetManager manager, int[] appWidgetIds, boolean showResult) {
        // This must run before any request is started, because StatsRequest draws with this
        // provider's paint, size and colours when it completes.
        setup(context);

        // RemoteViews form definition
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stats);
        // One RemoteViews instance serves every widget id. Click handlers are pushed before the
        // request, so the buttons work even if the device never answers.
        for (int appWidgetId : appWidgetIds) {
            // Set click handlers for the widget body and the refresh button
            views.setOnClickPendingIntent(R.id.main, PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), pendingFlags));
            // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one refresh
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.btnRefresh, getPendingSelfIntent(context, BTN_REFRESH_ACTION));
            manager.updateAppWidget(appWidgetId, views);
        }

        // Request values
        requestStats(context, views,
                manager,
                appWidgetIds,
                showResult
        );
    }

    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);

        return PendingIntent.getBroadcast(context, 0, intent, pendingFlags);
    }

    /**
     * @brief Convert double value to widget string value
     * @param value double Value to be converted
     * @param precision int Number of decimal digits
     * @return String Value as string with the given number of decimal digits
     */
    static public String formatValueAsString(double value, int precision) {
        if (Double.isNaN(value)) {
            return EMPTY_VALUE;
        } else {
            // A precision of 2 builds "%.2f", so 3.456 becomes "3.46". The default locale decides
            // the decimal separator.
            return String.format("%." + precision + "f", value);
        }
    }

    /**
     * This matches NaN ("---") and anything that rounds to "0.00", such as 0.001.
     */
    static public boolean isEmptyValue(String value) {
        return (value.startsWith("0.00")) || (value.startsWith(EMPTY_VALUE));
    }
    /**
     * @brief Helper method. Sets specific view to value given
     * @param context Context
     * @param views RemoteViews
     * @param viewId int ID of the view that is to be set
     * @param value double Value that should be shown
     */
    private void setTextView(Context context, RemoteViews views, int viewId, double value, int seriesColor) {
        String valueString = formatValueAsString(value, 2) + " " + context.getResources().getString(R.string.diKWH);
        views.setTextViewText(viewId, valueString);
        // Empty, zero or rounded-to-zero values use the common value colour instead of their
        // series colour.
        views.setTextColor(viewId, (isEmptyValue(valueString) || (value == 0.0)) ? valueColor : seriesColor);
    }

    /**
     * @brief Forces widget update in 5 seconds.
     * @param ctx Context
     */
    static public void forceUpdate(Context ctx) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ctx, StatsWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(ctx)
                        .getAppWidgetIds(new ComponentName(ctx, StatsWidgetProvider.class));
                // Broadcasting the standard update action with all ids leads to onUpdate, which
                // refreshes without toasts.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                ctx.sendBroadcast(intent);
            }
        }, 5000);
    }
}
