/*
 * AppCompat base activity that runs the device config step after super.onCreate; it returns false
 * by default, so subclasses must override isApplyDeviceConfig to get the orientation lock.
 */
package com.alnora.zjxh.guidedevice;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class BaseDeviceAppCompatActivity  extends AppCompatActivity implements DeviceConfigInterface {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplyConfigClass.onCreate(this , this.isApplyDeviceConfig());
    }

    @Override
    public boolean isApplyDeviceConfig() {
        return false;
    }
}
