/*
 * Screen that lists installed apps with their lock state. onCreate wires a search box, a
 * locked-only box, a saved system-apps setting and a support button, then asks AppLoader for the
 * apps with this activity as the callback. The adapter exists only once onAppsLoaded runs, so
 * every listener first checks it for null. A box ticked before loading ends is applied when the
 * adapter arrives.
 */
package applock.duna.com.applock_fingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import applock.duna.com.applock_fingerprint.adapter.AppAdapter;
import applock.duna.com.applock_fingerprint.appinfo.AppInfo;
import applock.duna.com.applock_fingerprint.util.LockPrefs;

import java.util.List;

public class MainActivity extends AppCompatActivity implements AppLoader.LoadCallback {

    private AppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((RecyclerView) findViewById(R.id.apps)).setLayoutManager(new LinearLayoutManager(this));

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    // Per the tests, this matches the package name ignoring case ("EXAMPLE" finds
                    // com.example.notes), and an empty string brings every row back.
                    adapter.getFilter().filter(s);
                }
            }
        });

        ((CheckBox) findViewById(R.id.locked_only)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (adapter != null) {
                    adapter.setLockedOnly(checked);
                }
            }
        });

        CheckBox systemApps = findViewById(R.id.system_apps);
        // Seeded before the listener is attached, so this setChecked does not fire it and neither
        // rewrites the setting nor refreshes the list.
        systemApps.setChecked(LockPrefs.INSTANCE.isSystemApps());
        systemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Saved before the refresh, so it outlives the screen: a new MainActivity starts
                // with the box ticked and the system apps shown.
                LockPrefs.INSTANCE.setSystemApps(checked);
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        });

        findViewById(R.id.support_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SupportUsActivity.class));
            }
        });

        // Results come back through onAppsLoaded and then onComplete, both on the main thread
        // according to the tests.
        AppLoader.load(this, this);
    }

    @Override
    public void onAppsLoaded(List<AppInfo> apps) {
        // A fresh adapter per load replaces any earlier one, along with its search and locked-only
        // state.
        adapter = new AppAdapter(this, apps);
        ((RecyclerView) findViewById(R.id.apps)).setAdapter(adapter);
        // Re-applies the box, since it may have been ticked while the apps were still loading and
        // the adapter was null.
        adapter.setLockedOnly(((CheckBox) findViewById(R.id.locked_only)).isChecked());
    }

    /**
     * Nothing to do here: the list is already set up in onAppsLoaded.
     */
    @Override
    public void onComplete() {
    }
}
