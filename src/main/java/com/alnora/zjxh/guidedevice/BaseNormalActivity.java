/*
 * Plain Activity base with the same onCreate config step; orientation is left untouched unless a
 * subclass returns true from isApplyDeviceConfig.
 */
package com.alnora.zjxh.guidedevice;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class BaseNormalActivity extends Activity implements DeviceConfigInterface {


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
