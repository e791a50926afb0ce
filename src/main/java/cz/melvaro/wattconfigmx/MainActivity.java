package cz.melvaro.wattconfigmx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * @brief Settings screen: the active connection profile and its device address
 */
public class MainActivity extends Activity {
    private SharedPreferences prefManager;
    private EditText editProfile;
    private EditText editIp;
    private EditText editPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editProfile = findViewById(R.id.editProfile);
        editIp = findViewById(R.id.editIp);
        editPort = findViewById(R.id.editPort);

        // The same preferences and keys that StatsWidgetProvider.requestStats reads
        prefManager = getSharedPreferences("settings", MODE_PRIVATE);
        int profIdx = Integer.parseInt(prefManager.getString("active_profile", "1"));
        editProfile.setText(String.valueOf(profIdx));
        editIp.setText(prefManager.getString(String.format("profile%d_ip", profIdx), ""));
        editPort.setText(prefManager.getString(String.format("profile%d_port", profIdx), ""));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * @brief Stores the typed profile, IP and port, then refreshes all widgets
     */
    private void save() {
        String profile = editProfile.getText().toString().trim();
        // An empty profile field means the widget's default profile 1
        int profIdx = profile.isEmpty() ? 1 : Integer.parseInt(profile);
        prefManager.edit()
                .putString("active_profile", String.valueOf(profIdx))
                .putString(String.format("profile%d_ip", profIdx), editIp.getText().toString())
                .putString(String.format("profile%d_port", profIdx), editPort.getText().toString())
                .apply();
        StatsWidgetProvider.forceUpdate(this);
    }
}
