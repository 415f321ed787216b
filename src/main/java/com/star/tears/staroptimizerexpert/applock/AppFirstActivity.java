/*
 * First-run screen of the app lock, shown before any pattern exists. onCreate reads the saved
 * package list from the "lockServiceList" prefs and resolves each name through PackageManager into
 * a ParcelableAppEntry with its icon and label. The ticked packages are collected in
 * selectedPackages. The protect button marks the first run as done in the "firstEnterLock" prefs
 * and hands both lists to AppLockActivity. The back arrow and the system back key both open
 * ConfirmDialogFragment, whose buttons are wired through the DialogActionListener callbacks.
 */
package com.star.tears.staroptimizerexpert.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.bean.ParcelableAppEntry;
import com.star.tears.staroptimizerexpert.app.Application;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.utils.LockListPrefs;

import java.util.ArrayList;
import java.util.List;

public class AppFirstActivity extends BaseActivity implements ConfirmDialogFragment.DialogActionListener {

    private ListView listView;
    private ImageView backButton;
    private Button protectButton;
    /**
     * Number shown on the protect button. Each checkbox click raises or lowers it by one.
     */
    private int selectedCount;

    private List<ParcelableAppEntry> appList;
    private List<String> allPackages;
    /**
     * Package names the user has ticked, in click order. They are passed on as the selectBean
     * extra.
     */
    private List<String> selectedPackages = new ArrayList<>();

    /**
     * Set only by showLockDialog, so the cancel handler in setButtons relies on it having run
     * first.
     */
    private ConfirmDialogFragment lockDialog;
    private SharedPreferences firstEnterPrefs;

    class AppListAdapter extends BaseAdapter {
        private List<ParcelableAppEntry> items;
        private LayoutInflater inflater;

        public AppListAdapter(List<ParcelableAppEntry> items, Context context){
            this.items=items;
            inflater=LayoutInflater.from(context);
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

        class ViewHolder{
            ImageView iconView;
            CheckBox checkBox;
            TextView nameText;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ParcelableAppEntry entry=items.get(position);
            final ViewHolder holder;
            // Rows are recycled. A view is inflated only when none is passed in, and the holder
            // kept in its tag avoids repeating the findViewById lookups.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=inflater.inflate(R.layout.item_first_lv_layout,parent,false);
                holder.iconView=convertView.findViewById(R.id.item_first_recycler_icon);
                holder.checkBox=convertView.findViewById(R.id.item_first_recycler_check);
                holder.nameText=convertView.findViewById(R.id.item_first_recycler_name);

                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }

            holder.iconView.setImageDrawable(entry.getIcon());
            holder.nameText.setText(entry.getLabel());
            // The checked state comes from the entry, not from the recycled view, so a reused row
            // shows its own entry's box.
            holder.checkBox.setChecked(entry.isChecked());
            // The listener is replaced on every bind, so it always refers to the entry now shown
            // in this row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CheckBox toggles itself before onClick runs, so isChecked already gives the
                    // new state: unchecked removes the package, checked adds it.
                    if(!holder.checkBox.isChecked()){
                        selectedCount--;
                        selectedPackages.remove(entry.getPackageName());
                    }else{
                        selectedCount++;
                        selectedPackages.add(entry.getPackageName());
                    }
                    protectButton.setText("Protect ("+String.valueOf(selectedCount)+")");
                    // The entry is flipped to match the box, so later rebinds show the same state.
                    entry.setChecked(!entry.isChecked());
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

    }

    private void initViews(){
        listView=findViewById(R.id.app_first_lv);
        View header=View.inflate(this,R.layout.item_first_head,null);
        // The header is added before setAdapter is called.
        listView.addHeaderView(header);
        backButton=findViewById(R.id.app_first_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockDialog();
            }
        });
        protectButton=findViewById(R.id.app_first_button);
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor=firstEnterPrefs.edit();
                // clear removes every other key in "firstEnterLock" before lockNum is set to 1.
                // AppLockActivity reads lockNum and routes here only while it is 0.
                editor.clear();
                editor.putInt("lockNum",1);
                editor.apply();
                final Intent intent=new Intent(AppFirstActivity.this,AppLockActivity.class);
                // These casts require readList to return an ArrayList. Any other List type would
                // throw ClassCastException here.
                intent.putStringArrayListExtra("allBean",(ArrayList<String>)allPackages);
                intent.putStringArrayListExtra("selectBean",(ArrayList<String>)selectedPackages);
                startActivity(intent);
                // Finishing keeps this screen off the back stack once the user moves on to drawing
                // a pattern.
                finish();
            }
        });
        listView.setAdapter(new AppListAdapter(appList,this));
    }



    public void showLockDialog() {
        lockDialog = new ConfirmDialogFragment();
        lockDialog.show(getFragmentManager(),"LockDialog");
    }

    @Override
    public void setButtons(Button cancelButton,Button exitButton) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockDialog.dismiss();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onBackPressed() {
        showLockDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_first);
        firstEnterPrefs=getSharedPreferences("firstEnterLock",MODE_PRIVATE);
        SharedPreferences listLoader=getSharedPreferences("lockServiceList",MODE_PRIVATE);
        // Every package in the stored list is offered, and each starts unchecked.
        allPackages = LockListPrefs.readList(listLoader, "lockJson");
        appList=new ArrayList<>();
        // Packages that PackageManager cannot find are logged and skipped. appList can then be
        // shorter than allPackages, but allPackages is still passed on whole.
        for(int i=0;i<allPackages.size();i++){
            ApplicationInfo appInfo=null;
            // Relies on Application.onCreate having already set the instance.
            PackageManager pm=Application.getInstance().getPackageManager();
            ParcelableAppEntry appEntry;
            try {
                appInfo=pm.getApplicationInfo(allPackages.get(i),0);
                appEntry=new ParcelableAppEntry();
                appEntry.setPackageName(allPackages.get(i));
                appEntry.setIcon(appInfo.loadIcon(pm));
                appEntry.setLabel(appInfo.loadLabel(pm).toString());
                appList.add(appEntry);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        initViews();
    }
}
