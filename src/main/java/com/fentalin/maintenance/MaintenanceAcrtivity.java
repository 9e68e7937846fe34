/*
 * Maintenance screen started by WebViewBridge; it only inflates its layout and holds no other
 * logic.
 */
package com.fentalin.maintenance;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fentalin.R;

public class MaintenanceAcrtivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_acrtivity);
    }
}
