/*
 * Callback for a tap on a download row, given its position, package and holder.
 */
package com.alnora.zjxh.downloadPack;

import com.alnora.zjxh.total.model.DownloadDataPackageObject;

public interface OnDownloadItemOnclickListener {

    void onDownloadItemClick(int position, DownloadDataPackageObject object, DownloadAdapter.ViewHolder holder);

}
