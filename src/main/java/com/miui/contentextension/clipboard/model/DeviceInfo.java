/*
 * Describes one paired remote device for the clipboard feature. The id, name and source list are
 * fixed at construction. The numeric type and the three FromMiuiPlus fields are set afterwards and
 * keep their Java defaults (0, null or 0L) until then. ClipboardCardUtils fills the FromMiuiPlus
 * fields only for devices taken from the MIUI+ list.
 */
package com.miui.contentextension.clipboard.model;

import java.util.HashMap;

public class DeviceInfo {
    private String deviceId;
    private String deviceName;
    /**
     * No constructor argument sets this field. ClipboardCardUtils assigns 1 for AndroidPhone, 2
     * for AndroidPad, 3 for Windows and 4 for AndroidPadCar, and sorts the device list on it.
     */
    private int deviceType;
    /**
     * ClipboardCardUtils passes 1 for entries from the MIUI+ list and 2 for entries from the CC
     * trusted-device list.
     */
    private int deviceSource;

    // 只有MIUI+设备才有的参数
    private String idFromMiuiPlus;
    private HashMap<String, String> deviceCapabilitiesFromMiuiPlus;
    private long devicePcAppVersionFromMiuiPlus;


    public DeviceInfo(String deviceId, String deviceName, int deviceSource) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceSource = deviceSource;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public int getDeviceSource() {
        return this.deviceSource;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public void setIdFromMiuiPlus(String idFromMiuiPlus) {
        this.idFromMiuiPlus = idFromMiuiPlus;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public String getIdFromMiuiPlus() {
        return this.idFromMiuiPlus;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public void setDeviceCapabilitiesFromMiuiPlus(HashMap<String, String> deviceCapabilitiesFromMiuiPlus) {
        // The caller's map is stored as is, so later changes to it show through the getter.
        this.deviceCapabilitiesFromMiuiPlus = deviceCapabilitiesFromMiuiPlus;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public HashMap<String, String> getDeviceCapabilitiesFromMiuiPlus() {
        return this.deviceCapabilitiesFromMiuiPlus;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public void setDevicePcAppVersionFromMiuiPlus(long devicePcAppVersionFromMiuiPlus) {
        this.devicePcAppVersionFromMiuiPlus = devicePcAppVersionFromMiuiPlus;
    }

    /**
     * 只有MIUI+设备才可以调用此参数
     */
    public long getDevicePcAppVersionFromMiuiPlus() {
        return this.devicePcAppVersionFromMiuiPlus;
    }

    @Override
    public String toString() {
        // Unset references print as null, so a device from the CC list shows null for the MIUI+ id
        // and capabilities.
        return "DeviceInfo{"
                + "deviceId='" + deviceId
                + '\''
                + ", deviceName='" + deviceName
                + '\''
                + ", deviceType=" + deviceType
                + ", deviceSource=" + deviceSource
                + ", idFromMiuiPlus='" + idFromMiuiPlus
                + '\''
                + ", deviceCapabilitiesFromMiuiPlus=" + deviceCapabilitiesFromMiuiPlus
                + ", devicePcAppVersionFromMiuiPlus=" + devicePcAppVersionFromMiuiPlus
                + '}';
    }
}
