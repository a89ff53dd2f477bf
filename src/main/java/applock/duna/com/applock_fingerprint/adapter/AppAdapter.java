/*
 * RecyclerView adapter that lists apps with a lock or unlock icon and toggles an app's protection
 * in LockPrefs when its row is tapped. It keeps two lists: apps is the source, and filteredApps is
 * what is bound and indexed by position. applyFilter builds the bound list from apps using each
 * app's type, the system-apps setting and lockedOnly; refresh and setLockedOnly apply it, and
 * getFilter narrows the result further by package name. The constructor points both lists at the
 * caller's list, so every entry is shown unfiltered until refresh or a filter result replaces it.
 */
package applock.duna.com.applock_fingerprint.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import applock.duna.com.applock_fingerprint.AppLoader;
import applock.duna.com.applock_fingerprint.R;
import applock.duna.com.applock_fingerprint.appinfo.AppInfo;
import applock.duna.com.applock_fingerprint.util.LockPrefs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements Filterable {

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView packageView;
        ImageView iconView;
        ImageView stateView;
        TextView labelView;


        AppViewHolder(View itemView) {
            super(itemView);

            packageView = itemView.findViewById(R.id.text_item);
            iconView = itemView.findViewById(R.id.image_item);
            stateView = itemView.findViewById(R.id.state_image);
            labelView = itemView.findViewById(R.id.text_app_name);

            itemView.setOnClickListener(this);
        }

        /**
         * NO_POSITION happens while the layout is changing, and the tap is then ignored. The icon
         * is drawn from protection.next() before toggleProtection runs, rather than by reading the
         * state back afterwards.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AppInfo appInfo = filteredApps.get(position);
            String packageName = appInfo.packageName;
            LockPrefs.ProtectionState protection = LockPrefs.INSTANCE.getProtection(packageName);
            setStateIcon(stateView, protection.next());
            LockPrefs.INSTANCE.toggleProtection(packageName);
        }
    }

    /**
     * Static, so every adapter shares them and each new adapter replaces them.
     */
    private static Drawable lockIcon;
    private static Drawable unlockIcon;
    private List<AppInfo> apps = new CopyOnWriteArrayList<>();
    private List<AppInfo> filteredApps = new CopyOnWriteArrayList<>();

    private boolean lockedOnly;

    public AppAdapter(Context context, List<AppInfo> appInfoList){
        lockIcon = ContextCompat.getDrawable(context, R.drawable.lock);
        unlockIcon = ContextCompat.getDrawable(context, R.drawable.unlock);

        // Both fields share the caller's list, so system apps show here even when the setting
        // hides them, until refresh runs.
        apps = appInfoList;
        filteredApps = appInfoList;
    }

    private void setStateIcon(ImageView stateImage, LockPrefs.ProtectionState state) {
        switch (state) {
            case LOCK:
                stateImage.setImageDrawable(lockIcon);
                break;
            case NONE:
                stateImage.setImageDrawable(unlockIcon);
                break;
        }
    }

    /**
     * Example: with lockedOnly true and system apps disabled, a locked user app is kept, an
     * unlocked user app is dropped and every system app is dropped. An entry whose type is neither
     * USER nor SYSTEM is always dropped. Empty or null input gives a new empty list.
     */
    private List<AppInfo> applyFilter(){
        if (apps == null || apps.size() == 0){
            return new CopyOnWriteArrayList<>();
        }

        List<AppInfo> filteredApps = new CopyOnWriteArrayList<>();
        for (AppInfo app : apps) {
            if (app.category == AppLoader.AppType.USER){
                if (lockedOnly){
                    LockPrefs.ProtectionState protection = LockPrefs.INSTANCE.getProtection(app.packageName);
                    if (LockPrefs.ProtectionState.LOCK == protection) {
                        filteredApps.add(app);
                    }
                }else{
                    filteredApps.add(app);
                }
            }else if (app.category == AppLoader.AppType.SYSTEM){
                // System apps are only listed when enabled in the settings
                if (LockPrefs.INSTANCE.isSystemApps()) {
                    if (lockedOnly){
                        LockPrefs.ProtectionState protection = LockPrefs.INSTANCE.getProtection(app.packageName);
                        if (LockPrefs.ProtectionState.LOCK == protection) {
                            filteredApps.add(app);
                        }
                    }else{
                        filteredApps.add(app);
                    }

                }
            }
        }

        return filteredApps;


    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        // The position indexes filteredApps, the same list getItemCount measures.
        AppInfo info = filteredApps.get(position);

        viewHolder.labelView.setText(info.label);
        viewHolder.packageView.setText(info.packageName);
        viewHolder.iconView.setImageDrawable(info.icon);


        LockPrefs.ProtectionState state =
                LockPrefs.INSTANCE.getProtection(filteredApps.get(position).packageName);

        setStateIcon(viewHolder.stateView, state);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.app_item, parent, false);
        return new AppViewHolder(itemView);
    }


    /**
     * Takes effect at once, because refresh rebuilds the list and redraws every row.
     */
    public void setLockedOnly(boolean locked){
        this.lockedOnly = locked;
        refresh();
    }

    public void refresh(){
        // notifyDataSetChanged must run on the main thread, so refresh must be called from there.
        filteredApps = applyFilter();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filteredApps == null ? 0 : filteredApps.size();
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // the bound list is swapped only on the UI thread.
        return new Filter(){

            @Override
            protected FilterResults performFiltering(CharSequence sequence) {

                String charString = sequence.toString();
                List<AppInfo> filteredApps; // the bound list changes only in publishResults
                if (charString.isEmpty()){
                    try{

                        filteredApps = applyFilter();

                    }catch (Exception e){
                        // If applyFilter throws, the whole source list is shown, system apps and
                        // unlocked apps included.
                        filteredApps = apps;
                    }

                }else{
                    List<AppInfo> filtered = new CopyOnWriteArrayList<>();
                    for(AppInfo app : applyFilter()){
                        // Case-insensitive substring match on the package name, not the label; the
                        // query "MAIL" keeps any package whose name contains "mail". The match
                        // runs over the applyFilter result, so lockedOnly and the system-apps
                        // setting still apply.
                        if (app.packageName.toLowerCase().contains(charString.toLowerCase())) {

                            filtered.add(app);
                        }
                    }

                    filteredApps = filtered;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredApps;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence sequence, FilterResults filterResults) {

                filteredApps =
                        (CopyOnWriteArrayList<AppInfo>) filterResults.values;
                notifyDataSetChanged();

            }
        };
    }
}
