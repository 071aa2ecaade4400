package com.lordatra.freezone.model;

/**
 * An app in FreeZone's app list: its package and the label shown for it.
 */
public final class AppModel {

    private final String packageName;
    private final String label;

    public AppModel(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }
}
