/*
 * Lets the user choose which installed apps the pattern lock protects. onCreate builds a list of
 * package names in one of two ways: from the "allBean" and "selectBean" extras when jumpNum is 0,
 * or otherwise from the "jumpList" extra plus the saved selection. It moves the selected packages
 * to the top, turns each name into an icon and label, and hands the entries to ProtectAppAdapter.
 * The adapter's checkboxes edit selectedList in place. Both the back icon and the back key write
 * allList and selectedList to the "appLockList" preferences, but only the back key clears the file
 * first and starts ProtectService.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.bean.ParcelableAppEntry;
import com.star.tears.staroptimizerexpert.app.Application;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.ProtectService;
import com.star.tears.staroptimizerexpert.utils.LockListPrefs;

import java.util.ArrayList;
import java.util.List;

/*
 * 密码保护保护的app列表
 */

public class AppProtectActivity extends BaseActivity {
    private ImageView backButton;
    private List<String> allList;
    /**
     * Package names the user has checked. The adapter shares this list and adds or removes names
     * as checkboxes change, and it is saved under "protectSelectList".
     */
    private List<String> selectedList;
    /**
     * Display entries in the same order as allList after reordering, without any package the
     * PackageManager cannot find.
     */
    private List<ParcelableAppEntry> appList = new ArrayList<>();
    /**
     * Set to selectedList.size() in initViews, then moves up or down by one on each checkbox
     * click.
     */
    private int selectedCount;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_protect);

//        为了判断是从哪个activity传递过来
        preferences = getSharedPreferences("appLockList", MODE_PRIVATE);
        Intent intent = getIntent();
        // A missing "jumpNum" extra reads as 0, so only callers that pass a non-zero value reach
        // the second branch.
        int jumpNum = intent.getIntExtra("jumpNum", 0);

        if (jumpNum == 0) {
            allList = intent.getStringArrayListExtra("allBean");
            selectedList = intent.getStringArrayListExtra("selectBean");

            // remove followed by add(0) keeps the size fixed, so reading it once is enough. A
            // selected package found at index i moves to index 0, and the items before it shift
            // right by one, so index i+1 is not disturbed. With [a,b,c] and a and c selected, the
            // loop gives [a,b,c] and then [c,a,b], so selected packages end up first in the
            // reverse of their original order.
            int size = allList.size();
            for (int i = 0; i < size; i++) {
                String data = allList.get(i);
//                    判断selectedList的集合中是否包含allList的元素,如果有则置顶
                if (selectedList.contains(data)) {
                    allList.remove(data);
                    allList.add(0, data);
                }
            }

            // Each package name becomes an icon and label here. A package that is no longer
            // installed throws NameNotFoundException, is logged and skipped, so appList can be
            // shorter than allList.
            for (int i = 0; i < size; i++) {
                PackageManager manager = Application.getInstance().getPackageManager();
                try {
                    ApplicationInfo applicationInfo = manager.getApplicationInfo(allList.get(i), 0);
                    ParcelableAppEntry entry = new ParcelableAppEntry();
                    entry.setPackageName(allList.get(i));
                    entry.setIcon(applicationInfo.loadIcon(manager));
                    entry.setLabel(applicationInfo.loadLabel(manager).toString());
                    appList.add(entry);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            initViews();
        } else {
            allList = intent.getStringArrayListExtra("jumpList");
            // This branch takes the selection saved by an earlier visit rather than one passed in
            // the intent.
            selectedList = LockListPrefs.readList(preferences, "protectSelectList");
            for (int i = 0; i < allList.size(); i++) {
                String data = allList.get(i);
//                    判断selectedList的集合中是否包含allList的元素,如果有则置顶
                if (selectedList.contains(data)) {
                    allList.remove(data);
                    allList.add(0, data);
                }
            }
            for (int i = 0; i < allList.size(); i++) {
                PackageManager manager = Application.getInstance().getPackageManager();
                try {
                    ApplicationInfo applicationInfo = manager.getApplicationInfo(allList.get(i), 0);
                    ParcelableAppEntry entry = new ParcelableAppEntry();
                    entry.setPackageName(allList.get(i));
                    entry.setIcon(applicationInfo.loadIcon(manager));
                    entry.setLabel(applicationInfo.loadLabel(manager).toString());
                    appList.add(entry);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            initViews();

        }
    }

    @Override
    public void onBackPressed() {
        // clear() drops every key in "appLockList" before both lists are rewritten, so no other
        // value stored in that file survives this save.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        LockListPrefs.saveList(editor, "protectAllList", allList);
        // The toast text is just the number of selected packages, for example "3".
        Toast.makeText(AppProtectActivity.this, "" + selectedList.size(), Toast.LENGTH_SHORT).show();
        LockListPrefs.saveList(editor, "protectSelectList", selectedList);
        editor.apply();
        // The service is started after apply(), which has already updated the in-memory
        // preferences, so a service reading them sees the new selection.
        Intent proIntent = new Intent(this, ProtectService.class);
        startService(proIntent);
        finish();
    }

    private void initViews() {
        selectedCount = selectedList.size();
        backButton = findViewById(R.id.protect_back);

        ListView listView = findViewById(R.id.lock_list_view);
        ProtectAppAdapter adapter = new ProtectAppAdapter(appList, this);
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key, this path neither clears the preferences nor starts
                // ProtectService; it saves the two lists and closes.
                SharedPreferences.Editor editor = preferences.edit();
                LockListPrefs.saveList(editor, "protectAllList", allList);
                LockListPrefs.saveList(editor, "protectSelectList", selectedList);
                editor.apply();
                finish();
            }
        });
    }

    /**
     * Binds appList to rows of icon, label and checkbox, reading and writing the activity's
     * selectedList directly.
     */
    class ProtectAppAdapter extends BaseAdapter {
        private Context context;
        private List<ParcelableAppEntry> items;
        private LayoutInflater inflater;

        public ProtectAppAdapter(List<ParcelableAppEntry> list, Context context) {
            this.context = context;
            this.items = list;
            inflater = LayoutInflater.from(context);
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so a new view is inflated, and its child views cached in a
            // ViewHolder tag, only when convertView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_protect_recycler_layout,
                        parent, false);
                holder.iconView = convertView.findViewById(R.id.item_protect_recycler_icon);
                holder.checkBox = convertView.findViewById(R.id.item_protect_recycler_check);
                holder.nameView = convertView.findViewById(R.id.item_protect_recycler_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ParcelableAppEntry entry = items.get(position);

            holder.iconView.setImageDrawable(entry.loadAppIcon());
            holder.nameView.setText(entry.getLabel());

            // The checked state is reset from selectedList on every bind, because a recycled row
            // still shows the state of the app it held before.
            if (selectedList.contains(entry.getPackageName())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // A new listener is set on each bind so a click acts on this row's entry. A CheckBox
            // toggles before its click listener runs, so isChecked() here is the new state:
            // unchecked removes the package and checked adds it.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!holder.checkBox.isChecked()) {
                        selectedCount -= 1;
                        selectedList.remove(entry.getPackageName());
                    } else {
                        selectedCount += 1;
                        selectedList.add(entry.getPackageName());
                    }
                    // Redraws the rows so every checkbox is read again from the updated
                    // selectedList.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            CheckBox checkBox;
            TextView nameView;
        }
    }
}
