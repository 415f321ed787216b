/*
 * Shows the threats held by VirusService and lets the user uninstall them. onCreate binds the
 * service, and when it connects, the same list object feeds the issue count and ResultAdapter. Row
 * buttons and the jump button start the system uninstall prompt through ACTION_DELETE intents. A
 * receiver for package-removed broadcasts then drops the matching entry and updates the count,
 * finishing the screen when the last one goes. The receiver and the binding are both undone in
 * onDestroy.
 */
package com.star.tears.staroptimizerexpert.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.VirusService;
import com.star.tears.staroptimizerexpert.utils.ThreatItem;

import java.util.Iterator;
import java.util.List;

public class LightScanResultActivity extends BaseActivity {

    private List<ThreatItem> threats;
    private TextView issueCountText;
    private ResultAdapter adapter;
    private ListView resultList;

    ServiceConnection virusConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VirusService.VirusBinder virusBinder = (VirusService.VirusBinder) service;
            VirusService virusService = virusBinder.getService();
            threats = virusService.getVirusInfos();
            if (threats != null){
                // The adapter is created only here, so the list stays empty and adapter stays null
                // until the service connects. The adapter keeps this same list, so later removals
                // from threats show up in it.
                adapter = new ResultAdapter(LightScanResultActivity.this,threats);
                issueCountText.setText(threats.size()+" ISSUES");
                adapter.notifyDataSetChanged();
                resultList.setAdapter(adapter);
            }

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void initViews(){
        resultList = findViewById(R.id.scan_result_list);
        issueCountText = findViewById(R.id.scan_result_num);
        findViewById(R.id.scan_result_jump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens one uninstall prompt per listed package, in list order. Before the service
                // connects there is no list yet, so nothing opens.
                if (threats != null){
                    for (ThreatItem item:threats) {
                        uninstallApp(LightScanResultActivity.this,item.getPackageName());
                    }
                }
            }
        });
        findViewById(R.id.scan_result_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Builds a "package:" URI from the name and starts ACTION_DELETE, which opens the system
     * uninstall prompt. The removal itself arrives later through the package-removed broadcast.
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(uninstallIntent);
    }
    /**
     * Receives ACTION_PACKAGE_REMOVED for any package on the device. Names that are not in the
     * list are ignored by removeThreatByPackage.
     */
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        private String packageName;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // The data URI has the form "package:<name>", so the scheme-specific part is the
                // bare package name used for matching.
                packageName = intent.getData().getSchemeSpecificPart();
                removeThreatByPackage(packageName);
            }
        }
    };
    /**
     * Removes only the first item whose package name matches and shows the new count. It does
     * nothing when the list is null or empty.
     */
    private void removeThreatByPackage(String packageName) {
        if (threats != null){
            if (threats.isEmpty()) {
                return;
            }
            Iterator<ThreatItem> iterator = threats.iterator();
            while (iterator.hasNext()) {
                ThreatItem item = iterator.next();
                if (packageName.equals(item.getPackageName())) {
                    // Finishing when the match is the only item closes the screen once the list is
                    // about to become empty. The removal below still runs.
                    if (threats.size() == 1){
                        finish();
                    }
                    adapter.notifyDataSetChanged();
                    iterator.remove();
                    issueCountText.setText(threats.size()+" ISSUES");
                    break;
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_scan_result);

        Intent bindIntent = new Intent(this, VirusService.class);
        bindService(bindIntent, virusConnection, Context.BIND_AUTO_CREATE);

        // Package broadcasts carry a "package:" data URI, and a filter with no data scheme does
        // not match intents that have data, so the scheme is required.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver,filter);


        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(virusConnection);
        unregisterReceiver(packageRemovedReceiver);
    }

    /**
     * Holds the activity's list by reference, so items removed from threats disappear from the
     * rows on the next refresh. Item ids are simply positions.
     */
    class ResultAdapter extends BaseAdapter {
        private Context context;
        private List<ThreatItem> items;
        private LayoutInflater inflater;
        public ResultAdapter(Context context, List<ThreatItem> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_scan_list, parent, false);
                holder.appNameText = convertView.findViewById(R.id.item_scan_app_name);
                holder.firstDetailText = convertView.findViewById(R.id.item_scan__text_two);
                holder.secondDetailText = convertView.findViewById(R.id.item_scan_text_three);
                holder.uninstallButton = convertView.findViewById(R.id.item_scan_uninstall);
                holder.iconView = convertView.findViewById(R.id.item_scan_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ThreatItem item = items.get(position);
            holder.appNameText.setText(item.getAppName());
            holder.firstDetailText.setText(item.getFirstDetail());
            holder.secondDetailText.setText(item.getSecondDetail());
            String packageName = item.getPackageName();
            // The listener is replaced on every bind, so a recycled row always uninstalls the
            // package at its current position.
            holder.uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uninstallApp(context,packageName);

                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView appNameText;
            TextView firstDetailText;
            TextView secondDetailText;
            TextView uninstallButton;
            ImageView iconView;
        }
    }
}
