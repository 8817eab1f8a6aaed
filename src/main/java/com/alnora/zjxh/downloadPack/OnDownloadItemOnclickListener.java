package com.alnora.zjxh.downloadPack;

public interface OnDownloadItemOnclickListener {

    /**
     * Row tap callback, given the row's position, its object and its holder.
     */
    void onDownloadItemClick(int poosition, DownloadSceneObject object, DownloadAdapter.ViewHolder holder);

}
