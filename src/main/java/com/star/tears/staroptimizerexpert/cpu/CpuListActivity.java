/*
 * Shows a list of apps, all ticked by default, while a CPU temperature readout counts up from 0 to
 * a random target between 35 and 42. A Handler drives the count with a message that reposts itself
 * every 10 ms until the target is reached. The app list arrives from ProgressAppService through a
 * bound service connection. The action button passes the target to ListSnowActivity under
 * "tempNum" and closes this screen.
 */
package com.star.tears.staroptimizerexpert.cpu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.bean.AppEntry;
import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;

import java.util.List;
import java.util.Random;

public class CpuListActivity extends BaseActivity {

    private ListView listView;
    private CpuListAdapter adapter;
    private TextView tempText;
    /**
     * Chosen once in onCreate. It is shown by the count-up and also handed on to the next screen.
     */
    private int targetTemp;
    /**
     * Value currently displayed; it only increases, by one per handler message.
     */
    private int currentTemp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cpu_list);

        Random random = new Random();
        // nextInt(8) returns 0 to 7, so the target ranges from 35 to 42.
        targetTemp = random.nextInt(8) + 35;

        tempText = findViewById(R.id.temp_num);

        // Starts the count-up. Each handled message schedules the next one itself.
        handler.sendEmptyMessageDelayed(0, 10);

        findViewById(R.id.cpu_list_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.cpu_list);

        findViewById(R.id.cpu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same target the count-up is heading to, so the next screen starts
                // from that value.
                Navigator.startActivityWithExtra(CpuListActivity.this, ListSnowActivity.class, "tempNum", targetTemp);
                finish();
            }
        });

        bindService(new Intent(this, ProgressAppService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    // Counts the displayed temperature up to the target, one step per message
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    tempText.setText(currentTemp + "");
                    // With a target of 38 the text shows 0, 1, ..., 38, one value per message,
                    // over about 390 ms. Once the target is shown, no further message is posted.
                    if (currentTemp < targetTemp) {
                        currentTemp++;
                        CpuListActivity.this.handler.sendEmptyMessageDelayed(0, 10);
                    }
                    break;
            }
        }
    };


    /**
     * Shows each app entry with its icon, package name and a checkbox that toggles the entry's
     * checked flag.
     */
    class CpuListAdapter extends BaseAdapter {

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
        private List<AppEntry> items;


        public CpuListAdapter(Context context, List<AppEntry> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final CpuViewHolder viewHolder;
            if (view == null) {
                viewHolder = new CpuViewHolder();
                // Reuses the clean screen's row layout; this list has no sizes to show.
                view = inflater.inflate(R.layout.item_clean_list, viewGroup, false);
                viewHolder.iconView = view.findViewById(R.id.item_clean_icon);
                viewHolder.nameText = view.findViewById(R.id.item_clean_name);
                viewHolder.dataText = view.findViewById(R.id.item_clean_data);
                viewHolder.checkBox = view.findViewById(R.id.item_clean_check);
                viewHolder.layout = view.findViewById(R.id.item_clean_layout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (CpuViewHolder) view.getTag();
            }

            final AppEntry entry = items.get(i);
            viewHolder.iconView.setImageDrawable(entry.getIcon());
            viewHolder.nameText.setText(entry.getPackageName());
            viewHolder.checkBox.setChecked(entry.isChecked());
            // Hidden with INVISIBLE rather than GONE, so the row keeps the space the size text
            // would take.
            viewHolder.dataText.setVisibility(View.INVISIBLE);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the toggle in the entry itself, so a recycled row view shows the
                    // right tick.
                    entry.setChecked(!entry.isChecked());
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        class CpuViewHolder {
            TextView nameText;
            TextView dataText;
            ImageView iconView;
            CheckBox checkBox;
            LinearLayout layout;
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ProgressAppService progressAppService = ((ProgressAppService.LocalBinder) iBinder).getService();
            // Once the service reports the app list, the adapter is built straight over the list
            // the service passes in.
            progressAppService.setAppInfoListener(new ProgressAppService.AppInfoListener() {
                @Override
                public void onAppInfosLoaded(List<AppEntry> allApps) {
                    adapter = new CpuListAdapter(CpuListActivity.this, allApps);
                    adapter.notifyDataSetChanged();

                    listView.setAdapter(adapter);

                    // Ticks every entry, so rows drawn from here on read isChecked() as true and
                    // start checked.
                    for (AppEntry entry : allApps) {
                        entry.setChecked(true);
                    }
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
    }
}
