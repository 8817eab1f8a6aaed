/*
 * Lists the packages read from the packages.json asset and starts DownloadService. It redraws the
 * list on every progress, queue or finish broadcast from the service. Progress broadcasts also
 * store their values in the public fields for the adapter to read. A long press on a row deletes
 * that package's downloaded file.
 */
package com.alnora.zjxh.downloadPack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alnora.zjxh.R;
import com.alnora.zjxh.data.TourDataTool;
import com.alnora.zjxh.guidedevice.BaseNormalActivity;
import com.alnora.zjxh.total.download.DownloadService;
import com.alnora.zjxh.total.model.DownloadDataPackageObject;

/** The list of tour packages to download. */
public class DownloadActivity extends BaseNormalActivity {

    /** Progress of the package downloading now, read by the adapter. */
    public int percent;
    /**
     * The nowLength float extra of the last progress broadcast, 0 when the extra is absent.
     */
    public float nowLength;
    private DownloadAdapter adapter;

    public interface OnDownloadItemOnLongClickListener {
        void onDownloadItemLongClick(int position, DownloadDataPackageObject object);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only progress broadcasts carry values; queue and finish broadcasts just cause the
            // redraw below.
            if (DownloadService.ACTION_PROGRESS.equals(intent.getAction())) {
                percent = intent.getIntExtra("percent", 0);
                nowLength = intent.getFloatExtra("nowLength", 0);
            }
            // Redraws every row for each of the three actions.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadAdapter(this, TourDataTool.getPackageList(this));
        adapter.setOnDownloadItemOnLongClickListener(new OnDownloadItemOnLongClickListener() {
            @Override
            public void onDownloadItemLongClick(int position, DownloadDataPackageObject object) {
                // The delete result is ignored; redrawing the row lets the adapter show the
                // package's current file state.
                TourDataTool.deletePackage(object.getId(), object.getType());
                adapter.notifyItemChanged(position);
            }
        });
        recyclerView.setAdapter(adapter);
        startService(new Intent(this, DownloadService.class));

        IntentFilter filter = new IntentFilter(DownloadService.ACTION_PROGRESS);
        filter.addAction(DownloadService.ACTION_QUEUE);
        filter.addAction(DownloadService.ACTION_FINISH);
        // Registered here and unregistered in onDestroy, so broadcasts are received only while
        // this activity exists.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
