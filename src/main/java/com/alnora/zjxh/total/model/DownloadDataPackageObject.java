package com.alnora.zjxh.total.model;

import java.io.Serializable;

/** A package of the download list; its url is a file name under the package server's base URL. */
public class DownloadDataPackageObject implements Serializable {
    private final int id;
    private final int type;
    private final String name;
    private final float audiosize;
    private final String url;

    public DownloadDataPackageObject(int id, int type, String name, float audiosize, String url) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.audiosize = audiosize;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** In bytes. */
    public float getAudiosize() {
        return audiosize;
    }

    public String getUrl() {
        return url;
    }
}
