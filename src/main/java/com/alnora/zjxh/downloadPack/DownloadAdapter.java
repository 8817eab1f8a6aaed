/*
 * Binds a list of downloadable data packages to RecyclerView rows, each showing a name, a size, a
 * section header and a download state. Each row's state is worked out at bind time by asking
 * TourDataTool whether the package is complete and DownloadService for its place in the wait list.
 * Live progress comes from the owning activity's percent and nowLength fields. The row button
 * sends add or delete broadcasts to DownloadService, and a long press on a completed row goes to
 * the activity's long-click listener. Listeners must be set before rows are created, because each
 * holder captures them in its constructor.
 */
package com.alnora.zjxh.downloadPack;

import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnora.zjxh.R;
import com.alnora.zjxh.data.TourDataTool;
import com.alnora.zjxh.total.download.DownloadService;
import com.alnora.zjxh.total.model.DownloadDataPackageObject;

import java.text.DecimalFormat;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    /**
     * Owning activity; it supplies strings, display metrics, the broadcast context and the current
     * download's percent and nowLength.
     */
    private DownloadActivity activity;
    /**
     * Rows in display order; the header logic compares neighbouring rows by type, and the click
     * handlers index this list by layout position.
     */
    private List<DownloadDataPackageObject> list;
    private int normalColor;
    private int screenWidth;
    private OnDownloadItemOnclickListener onDownloadItemOnclickListener;
    private DownloadActivity.OnDownloadItemOnLongClickListener onDownloadItemOnLongClickListener;
    private DecimalFormat decimalFormat;

    public DownloadAdapter(DownloadActivity activity, List<DownloadDataPackageObject> list) {
        this.list = list;
        this.activity = activity;
        // Grey used for the status text each time a row is bound.
        normalColor = Color.parseColor("#a9a9a9");
        init();
    }

    /**
     * Reads the display width once so every row can be sized to it, and builds the two-decimal
     * formatter used for sizes.
     */
    private void init() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        decimalFormat = new DecimalFormat("0.00");
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download_item, parent, false);
        // Forces each row to the full display width measured in init, with its height following
        // the content.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        // The holder keeps the listeners set at this moment; setting them later does not reach
        // rows already created.
        return new ViewHolder(v, onDownloadItemOnclickListener, onDownloadItemOnLongClickListener);
    }

    public void setOnDownloadItemOnclickListener(OnDownloadItemOnclickListener onDownloadItemOnclickListener) {
        this.onDownloadItemOnclickListener = onDownloadItemOnclickListener;
    }

    public void setOnDownloadItemOnLongClickListener(DownloadActivity.OnDownloadItemOnLongClickListener onDownloadItemOnLongClickListener) {
        this.onDownloadItemOnLongClickListener = onDownloadItemOnLongClickListener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows are recycled, so every view this method may change is first reset to the idle state
        // before the package's own state is applied.
        holder.progressBar.setVisibility(View.GONE);
        holder.tv_status.setText(getString(R.string.DOWNLOAD_NOT_MESSAGE));
        holder.tv_status.setTextColor(normalColor);
        holder.btn_cancel.setVisibility(View.GONE);

        DownloadDataPackageObject object = list.get(position);
        // Type 0 rows get the city header and type 2 rows the spot header; any other type shows no
        // header.
        if (position == 0) {
            if (object.getType() == 0) {
                holder.ll_title_city.setVisibility(View.VISIBLE);
                holder.ll_title_spot.setVisibility(View.GONE);
            } else if (object.getType() == 2) {
                holder.ll_title_spot.setVisibility(View.VISIBLE);
                holder.ll_title_city.setVisibility(View.GONE);
            } else {
                holder.ll_title_city.setVisibility(View.GONE);
                holder.ll_title_spot.setVisibility(View.GONE);
            }
        } else {
            // A header shows only where the type differs from the row above, so each run of
            // same-type rows gets one header; e.g. types 0,0,2 show the city header on row 0 and
            // the spot header on row 2.
            if (list.get(position - 1).getType() != object.getType()) {
                if (object.getType() == 0) {
                    holder.ll_title_city.setVisibility(View.VISIBLE);
                    holder.ll_title_spot.setVisibility(View.GONE);
                } else if (object.getType() == 2) {
                    holder.ll_title_spot.setVisibility(View.VISIBLE);
                    holder.ll_title_city.setVisibility(View.GONE);
                } else {
                    holder.ll_title_city.setVisibility(View.GONE);
                    holder.ll_title_spot.setVisibility(View.GONE);
                }
            } else {
                holder.ll_title_city.setVisibility(View.GONE);
                holder.ll_title_spot.setVisibility(View.GONE);
            }
        }

        holder.tv_data_name.setText(object.getName());

        // Size is shown in K below 1024 K and in M from there; e.g. 512000 bytes gives 500.00K,
        // and 3145728 bytes gives 3072 K, shown as 3.00M.
        float s = object.getAudiosize() / 1024;// KB
        if (s >= 1024) {
            s = s / 1024;
            holder.tv_size.setText(decimalFormat.format(s) + "M");
        } else {
            holder.tv_size.setText(decimalFormat.format(s) + "K");
        }
        // Completed packages show only the complete status, with the button and the bar hidden and
        // progress cleared.
        if (TourDataTool.isAllAudioDataComplete(object.getId(), object.getType())) {//全部操作完成
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(getString(R.string.DOWNLOAD_COMPLETE_TITLE));
            holder.btn_cancel.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(0);
        } else {
            // A value of -1 means the package is not in DownloadService's wait list; 0 is the head
            // of the list, and higher values are still waiting.
            int queuePosition = DownloadService.getWaitListPosition(object.getId(), object.getType());
            if (queuePosition > -1) {
                Log.e("download_debug", queuePosition + "," + object.getName());
                holder.btn_cancel.setVisibility(View.VISIBLE);
                // The head row shows determinate progress taken from the activity and a cancel
                // label.
                if (queuePosition == 0) {
                    holder.btn_cancel.setText(getString(R.string.cancel));
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setMax(100);
                    holder.progressBar.setProgress(activity.percent);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    // Reads back the total set above, so this must run after the size text is set;
                    // the row then reads like 1.50M/3.00M.
                    String totalSize = holder.tv_size.getText().toString();
                    if (activity.nowLength / 1024 >= 1024) {
                        float nowMb = activity.nowLength / 1024 / 1024;
                        holder.tv_size.setText(decimalFormat.format(nowMb) + "M" + "/" + totalSize);
                    } else {
                        holder.tv_size.setText(decimalFormat.format(activity.nowLength / 1024) + "K" + "/" + totalSize);
                    }

                } else {
                    // Rows further back in the queue show an indeterminate bar and a waiting
                    // label, and the button stays visible so the wait can be dropped.
                    holder.progressBar.setMax(100);
                    holder.progressBar.setIndeterminate(true);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.btn_cancel.setText(getString(R.string.download_wait_text));
                }
            } else {
                // Neither queued nor complete, so the button offers to start the download.
                holder.btn_cancel.setVisibility(View.VISIBLE);
                holder.btn_cancel.setText(getString(R.string.menu_download));
                holder.progressBar.setVisibility(View.GONE);
            }
            // Status text is hidden whenever the package is incomplete.
            holder.tv_status.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Holds the row's views and wires up the button and the long press; both handlers look up the
     * package by layout position when the event happens.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_data_name;
        public LinearLayout ll_title_city;
        public LinearLayout ll_title_spot;
        public TextView tv_size;
        public TextView tv_status;
        public ProgressBar progressBar;
        public Button btn_cancel;
        public RelativeLayout rl_main;

        public OnDownloadItemOnclickListener listener;
        public DownloadActivity.OnDownloadItemOnLongClickListener longClickListener;

        public ViewHolder(View itemView, OnDownloadItemOnclickListener listener, final DownloadActivity.OnDownloadItemOnLongClickListener longClickListener) {
            super(itemView);
            ll_title_city = itemView.findViewById(R.id.ll_title_city);
            ll_title_spot = itemView.findViewById(R.id.ll_title_spot);
            tv_data_name = itemView.findViewById(R.id.tv_data_name);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setProgress(0);
            tv_size = itemView.findViewById(R.id.tv_size);
            tv_status = itemView.findViewById(R.id.tv_status);
            rl_main = itemView.findViewById(R.id.rl_main);
            btn_cancel = itemView.findViewById(R.id.btn_cancel);
            this.listener = listener;
            this.longClickListener = longClickListener;

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is checked again at click time rather than trusting what was bound; a
                    // completed package ignores the click.
                    DownloadDataPackageObject object = list.get(getLayoutPosition());
                    if (!TourDataTool.isAllAudioDataComplete(object.getId(), object.getType())) {
                        int queuePosition = DownloadService.getWaitListPosition(object.getId(), object.getType());
                        // Any queued package, including the head of the list, is removed by a
                        // delete broadcast.
                        if (queuePosition > -1) {//等待下载
                            DownloadService.sendDeleteDownloadItemBroadcast(activity, object.getId(), object.getType());
                        } else {
                            DownloadService.sendAddDownloadBroadcast(activity, object);
                            // Redraws the row after 100 ms so the bind can pick up the queue state
                            // that follows the add broadcast.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(getLayoutPosition());
                                }
                            }, 100);
                        }
                    }
                }
            });

            rl_main.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only completed packages reach the long-click listener; returning true
                    // consumes the press either way.
                    DownloadDataPackageObject object = list.get(getLayoutPosition());
                    if (TourDataTool.isAllAudioDataComplete(object.getId(), object.getType())) {//全部操作完成
                        longClickListener.onDownloadItemLongClick(getLayoutPosition(), object);
                    }
                    return true;
                }
            });

        }


    }


}
