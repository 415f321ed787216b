/*
 * Shows a list of apps with their sizes, lets the user tick the ones to clean, and keeps a running
 * byte total of the ticked rows that is passed to the result screen. On create it binds to
 * ProgressAppService. Through the connection, the service hands back app entries, which fill the
 * items list behind the adapter, and a label-to-size map that getView reads for each row. Each
 * checkbox click adds or subtracts that row's size from totalSize and refreshes both size labels.
 * The clean button swaps to the second panel and plays a slide-in. When the slide ends, the
 * activity opens ResultActivity with the total and finishes.
 */
package com.star.tears.staroptimizerexpert.clean;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.bean.LabeledAppEntry;
import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CleanStartActivity extends BaseActivity {

    /**
     * Stays null until the service delivers app entries, and is rebuilt each time it does.
     */
    private CleanListAdapter adapter;
    private RelativeLayout cleanOneLayout;
    private RelativeLayout cleanTwoLayout;
    private LinearLayout cleanTwoLinear;
    private TextView cleanDataText;
    private TextView cleanButton;
    private ListView cleanList;
    /**
     * The adapter is given this same list object, so entries added here are what the list shows.
     */
    private List<LabeledAppEntry> items = new ArrayList<>();
    /**
     * Keyed by entry label and set by the service's memory callback; getView reads it for every
     * row, so it must be set before rows are drawn.
     */
    private Map<String, Long> appSizes;
    /**
     * Byte sum of the ticked rows' sizes. It starts at 0 and only checkbox clicks change it.
     */
    private long totalSize;
    private TextView resultNumText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_light_clean);

        initViews();
        // The binding completes later, and the list stays empty until onAppEntriesLoaded runs.
        bindService(new Intent(this, ProgressAppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initViews() {
        cleanOneLayout = findViewById(R.id.clean_one_layout);
        cleanDataText = findViewById(R.id.clean_one_data_text);
        cleanButton = findViewById(R.id.clean_one_button);
        cleanList = findViewById(R.id.clean_one_list);

        cleanTwoLayout = findViewById(R.id.clean_two_layout);
        cleanTwoLinear = findViewById(R.id.clean_two_linear);
        resultNumText = findViewById(R.id.clean_two_layout_num);


        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playCleanAnimation();
            }
        });

        findViewById(R.id.clean_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void playCleanAnimation() {
        cleanTwoLayout.setVisibility(View.VISIBLE);
        cleanOneLayout.setVisibility(View.GONE);

        // Moves the second panel from 500 pixels below its laid-out position up to it over one
        // second, speeding up as it goes.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cleanTwoLinear, "translationY", 500, 0);
        objectAnimator.setDuration(1000);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The total sent is the value of totalSize when the slide finishes, under
                // resultType 2.
                Navigator.startActivityWithExtras(CleanStartActivity.this, ResultActivity.class,
                        "resultType", 2, "cleanSize", totalSize);
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * Binds each entry to a reused row holding its icon, package name, formatted size and a
     * checkbox whose clicks update the activity's running total.
     */
    class CleanListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private LayoutInflater inflater;
        private Context context;
        /**
         * Shadows the activity's items field. When built from the service callback, it is the very
         * same list.
         */
        private List<LabeledAppEntry> items;

        public CleanListAdapter(Context context, List<LabeledAppEntry> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final CleanViewHolder viewHolder;
            if (view == null) {
                viewHolder = new CleanViewHolder();
                view = inflater.inflate(R.layout.item_clean_list, viewGroup, false);
                viewHolder.iconView = view.findViewById(R.id.item_clean_icon);
                viewHolder.nameText = view.findViewById(R.id.item_clean_name);
                viewHolder.dataText = view.findViewById(R.id.item_clean_data);
                viewHolder.checkBox = view.findViewById(R.id.item_clean_check);
                viewHolder.layout = view.findViewById(R.id.item_clean_layout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (CleanViewHolder) view.getTag();
            }
            final LabeledAppEntry entry = items.get(i);
            viewHolder.iconView.setImageDrawable(entry.getIcon());
            viewHolder.nameText.setText(entry.getPackageName());
            viewHolder.checkBox.setChecked(entry.isChecked());

            // Sizes are looked up by label while the row shows the package name. The Long is
            // unboxed into a long, so this label must be present in appSizes.
            final long size = appSizes.get(entry.getLabel());
            String total = Formatter.formatFileSize(context, size);

            // Re-append the unit suffix found in the formatted size
            if (total.indexOf("MB") != -1) {
                // For example, "1.50 MB" loses every "MB" to become "1.50 " and then gets "MB"
                // appended once. The last branch strips every capital B before adding one back.
                String totalDomain = total.replaceAll("MB", "");
                viewHolder.dataText.setText(totalDomain + "MB");
            } else if (total.indexOf("GB") != -1) {
                String totalDomain = total.replaceAll("GB", "");
                viewHolder.dataText.setText(totalDomain + "GB");
            } else if (total.indexOf("KB") != -1) {
                String totalDomain = total.replaceAll("KB", "");
                viewHolder.dataText.setText(totalDomain + "KB");
            } else {
                String totalDomain = total.replaceAll("B", "");
                viewHolder.dataText.setText(totalDomain + "B");
            }

            // The checkbox toggles itself before onClick runs, so isChecked() here is already the
            // new state. Ticking a 2 MB row while a 3 MB row is ticked raises totalSize from 3 MB
            // to 5 MB in bytes.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!viewHolder.checkBox.isChecked()) {
                        totalSize -= size;
                    } else
                        totalSize = totalSize + size;

                    // Both labels get the same text; resultNumText belongs to the second panel
                    // that the clean button reveals.
                    String total = Formatter.formatFileSize(context, totalSize);
                    if (total.indexOf("MB") != -1) {
                        String totalDomain = total.replaceAll("MB", "");
                        cleanDataText.setText(totalDomain + "MB");
                        resultNumText.setText(totalDomain + "MB");
                    } else if (total.indexOf("GB") != -1) {
                        String totalDomain = total.replaceAll("GB", "");
                        cleanDataText.setText(totalDomain + "GB");
                        resultNumText.setText(totalDomain + "GB");
                    } else if (total.indexOf("KB") != -1) {
                        String totalDomain = total.replaceAll("KB", "");
                        cleanDataText.setText(totalDomain + "KB");
                        resultNumText.setText(totalDomain + "KB");
                    } else {
                        String totalDomain = total.replaceAll("B", "");
                        cleanDataText.setText(totalDomain + "B");
                        resultNumText.setText(totalDomain + "B");
                    }
                    // Copies the click into the entry so that getView restores the right tick when
                    // this row view is recycled for another position.
                    entry.setChecked(!entry.isChecked());
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        class CleanViewHolder {
            TextView nameText;
            TextView dataText;
            ImageView iconView;
            CheckBox checkBox;
            LinearLayout layout;
        }
    }

    /**
     * Connects to the local service and registers the two callbacks that supply the list entries
     * and their sizes.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ProgressAppService progressAppService = ((ProgressAppService.LocalBinder) iBinder).getService();
            progressAppService.setAppEntryListener(new ProgressAppService.AppEntryListener() {
                @Override
                public void onAppEntriesLoaded(List<LabeledAppEntry> allApps) {
                    // Entries are appended, not replaced, and a fresh adapter is built over the
                    // shared list on every call.
                    items.addAll(allApps);
                    adapter = new CleanListAdapter(CleanStartActivity.this, items);
                    adapter.notifyDataSetChanged();

                    cleanList.setAdapter(adapter);
                }
            });

            progressAppService.setMemoryListener(new ProgressAppService.MemoryListener() {
                @Override
                public void onMemoryLoaded(Map<String, Long> appMemorys) {
                    appSizes = appMemorys;
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding balances the bindService call in onCreate.
        unbindService(serviceConnection);
        // Clears the checked flag on every loaded entry as the screen goes away.
        if (items != null) {
            for (LabeledAppEntry entry : items) {
                entry.setChecked(false);
            }
        }
    }
}
