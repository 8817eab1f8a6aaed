package com.alnora.zjxh.guidedevice;

/**
 * Lets an activity opt in to the config-file orientation lock when it is created.
 */
public interface DeviceConfigInterface {
    /** 是否 应用 配置文件 的 设置
     * true 是
     * false 否 */
    boolean isApplyDeviceConfig();

}
