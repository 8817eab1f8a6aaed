/*
 * Acts as the launcher screen. When the config names another front page, it opens that page
 * through ApplyConfigClass and closes itself. Otherwise it shows the guide layout with a download
 * button, starts the floating guide service if the config asks for it, and starts the beacon scan
 * unless the guider mode is 2. Between resume and pause it marks the guide screen as in front in
 * GuideManager.
 */
package com.alnora.zjxh.total;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alnora.zjxh.R;
import com.alnora.zjxh.downloadPack.DownloadActivity;
import com.alnora.zjxh.floatwindow.FenceTool;
import com.alnora.zjxh.floatwindow.FloatWindowService;
import com.alnora.zjxh.guidedevice.ApplyConfigClass;
import com.alnora.zjxh.guidedevice.BaseDeviceAppCompatActivity;
import com.alnora.zjxh.guidedevice.ConfigReader;
import com.alnora.zjxh.util.GuideManager;

/** The guide screen, or a hand-over to the front page the config names. */
public class MainActivity extends BaseDeviceAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class frontPage = ConfigReader.getFrontPage();
        if (frontPage != MainActivity.class) {
            startActivity(new Intent(this, ApplyConfigClass.getTrueClassWithConfig(frontPage)));
            finish();
            // Returning here skips the layout, the service start and the beacon start for a screen
            // that is already finishing.
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DownloadActivity.class));
            }
        });
        if (ConfigReader.isMapAutoGuideStart()) {
            startService(new Intent(this, FloatWindowService.class));
        }
        if (FenceTool.getGuiderMode() != 2) {
            FloatWindowService.startBeacon();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GuideManager.getInstance().setIsEnterGuideUI(true);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so it is already false while the rest of the
        // pause runs.
        GuideManager.getInstance().setIsEnterGuideUI(false);
        super.onPause();
    }

    @Override
    public boolean isApplyDeviceConfig() {
        return true;
    }
}
