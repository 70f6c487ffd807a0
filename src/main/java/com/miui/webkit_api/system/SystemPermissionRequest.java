/*
 * Wraps a platform PermissionRequest as the library's PermissionRequest and translates resource
 * identifiers between the platform's android.webkit.resource.* strings and the library's
 * com.miui.webkit.resource.* strings. getResources turns platform names into library names before
 * returning them, and grant turns them back before passing them to the platform, so callers deal
 * only in library names. Four resources are mapped: video capture, audio capture, protected media
 * ID and MIDI SysEx. Any other string, including null, passes through unchanged.
 */
package com.miui.webkit_api.system;

import android.net.Uri;

import com.miui.webkit_api.PermissionRequest;

class SystemPermissionRequest extends PermissionRequest {
    private static final String RESOURCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";

    private static final String RESOURCE_VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";

    private static final String RESOURCE_PROTECTED_MEDIA_ID =
            "android.webkit.resource.PROTECTED_MEDIA_ID";

    private static final String RESOURCE_MIDI_SYSEX = "android.webkit.resource.MIDI_SYSEX";

    private android.webkit.PermissionRequest mPermissionRequest;

    SystemPermissionRequest(android.webkit.PermissionRequest request) {
        mPermissionRequest = request;
    }

    /**
     * Calls equals on each literal, so a null input matches nothing and comes back as null. For
     * example, "com.miui.webkit.resource.AUDIO_CAPTURE" becomes RESOURCE_AUDIO_CAPTURE.
     */
    private static String toAndroidPermissionResource(String miuiPermissionResource) {
        if ("com.miui.webkit.resource.VIDEO_CAPTURE".equals(miuiPermissionResource)) {
            return RESOURCE_VIDEO_CAPTURE;
        }

        if ("com.miui.webkit.resource.AUDIO_CAPTURE".equals(miuiPermissionResource)) {
            return RESOURCE_AUDIO_CAPTURE;
        }

        if ("com.miui.webkit.resource.PROTECTED_MEDIA_ID".equals(miuiPermissionResource)) {
            return RESOURCE_PROTECTED_MEDIA_ID;
        }

        if ("com.miui.webkit.resource.MIDI_SYSEX".equals(miuiPermissionResource)) {
            return RESOURCE_MIDI_SYSEX;
        }

        return miuiPermissionResource;
    }

    private static String toMiuiPermissionResource(String androidPermissionResource) {
        if (RESOURCE_VIDEO_CAPTURE.equals(androidPermissionResource)) {
            return "com.miui.webkit.resource.VIDEO_CAPTURE";
        }

        if (RESOURCE_AUDIO_CAPTURE.equals(androidPermissionResource)) {
            return "com.miui.webkit.resource.AUDIO_CAPTURE";
        }

        if (RESOURCE_PROTECTED_MEDIA_ID.equals(androidPermissionResource)) {
            return "com.miui.webkit.resource.PROTECTED_MEDIA_ID";
        }

        if (RESOURCE_MIDI_SYSEX.equals(androidPermissionResource)) {
            return "com.miui.webkit.resource.MIDI_SYSEX";
        }

        return androidPermissionResource;
    }

    @Override
    public void deny() {
        mPermissionRequest.deny();
    }

    /**
     * Package-private accessor for the wrapped platform request.
     */
    android.webkit.PermissionRequest getObject() {
        return mPermissionRequest;
    }

    @Override
    public Uri getOrigin() {
        return mPermissionRequest.getOrigin();
    }

    @Override
    public String[] getResources() {
        // Entries of the array the platform returned are rewritten in place, and that same array
        // is returned. A null array is returned as null.
        String[] resources = mPermissionRequest.getResources();
        if (resources != null) {
            for (int i = 0; i < resources.length; i++) {
                resources[i] = toMiuiPermissionResource(resources[i]);
            }
        }

        return resources;
    }

    @Override
    public void grant(String[] resources) {
        // resources must not be null, because its length is read before any mapping. The output
        // keeps the same length and order.
        String[] androidPermissionResources = new String[resources.length];
        for (int i = 0; i < androidPermissionResources.length; i++) {
            androidPermissionResources[i] = toAndroidPermissionResource(resources[i]);
        }

        mPermissionRequest.grant(androidPermissionResources);
    }
}
