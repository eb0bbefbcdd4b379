/*
 * Shows a dialog with a grid of coloured circles, one per AppTheme constant, and saves the tapped
 * theme's name under "theme_app" in the default shared preferences. onCreateDialog builds the
 * GridView, attaches a ThemeAdapter and routes item clicks to onThemeSelected. Grid positions
 * double as indexes into AppTheme.values(), so the adapter and the click handler depend on the
 * same enum order. The adapter marks the currently saved theme with a check icon, and
 * ThemeViewHolder caches each row's two child views for reuse.
 */
package app.feed.tabs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.feed.reader.data.AppPreferences;
import app.feed.core.ui.theme.AppTheme;
import app.feed.core.util.AppUtils;

import udaku.special.app.R;

public class ThemeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without getActivity() no grid can be built, so the base dialog is returned.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        GridView theme_grid = new GridView(getActivity());
        ViewGroup.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        theme_grid.setLayoutParams(params);
        theme_grid.setHorizontalSpacing(AppUtils.dpToPx(getActivity(), 16));
        theme_grid.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16));
        // Sizes are given in dp and converted to pixels; together with AUTO_FIT below, the column
        // count is however many 56dp columns fit across the dialog width.
        theme_grid.setColumnWidth(AppUtils.dpToPx(getActivity(), 56));
        int padding = AppUtils.dpToPx(getActivity(), 22);
        theme_grid.setPadding(padding, padding, padding, padding);
        // Turning off clipping lets the grid's cells draw into the 22dp padding while scrolling
        // instead of being cut at its edge.
        theme_grid.setClipToPadding(false);
        // A transparent selector removes the default press highlight, so the check icon is the
        // only marker of the chosen theme.
        theme_grid.setSelector(android.R.color.transparent);
        theme_grid.setGravity(Gravity.CENTER);
        theme_grid.setNumColumns(GridView.AUTO_FIT);
        ThemeAdapter adapter = new ThemeAdapter(getActivity());
        theme_grid.setAdapter(adapter);
        theme_grid.setOnItemClickListener(this::onThemeSelected);

        Dialog dialog = null;
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(theme_grid);
            String title = getString(R.string.nav_drawer_themes);
            builder.setTitle(title);
            dialog = builder.create();
        }
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public void onThemeSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // The position is taken directly as the enum ordinal, e.g. tapping the first cell selects
        // AppTheme.values()[0]; this lines up because getCount and getView index the same array.
        AppTheme appTheme = AppTheme.values()[pos];

        // Dismiss the dialog
        if (getDialog() != null) {
            getDialog().dismiss();
        }

        FragmentActivity activity = getActivity();
        try {
            // The constant's name is stored, which is the same form getView compares against when
            // choosing which circle gets the check icon; apply() writes in the background without
            // blocking the click.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("theme_app", appTheme.name()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ThemeAdapter extends BaseAdapter {

        public Context context;
        public LayoutInflater inflater;

        public ThemeAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One grid cell per theme constant.
            return AppTheme.values().length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, which is also the index passed on to onThemeSelected.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            AppTheme theme = AppTheme.values()[position];
            ThemeViewHolder holder;

            // A new row is inflated only when there is no recycled view; otherwise the cached
            // holder is read back from the tag, avoiding repeated findViewById calls.
            if (view == null) {

                view = inflater.inflate(R.layout.list_item_theme_dialog, viewGroup, false);

                holder = new ThemeViewHolder();
                holder.colorView = view.findViewById(R.id.theme);
                holder.checkIcon = view.findViewById(R.id.icon);

                view.setTag(holder);

            } else {
                holder = (ThemeViewHolder) view.getTag();
            }
            // A fresh drawable is created on every bind, so setting one row's paint colour never
            // changes another row's circle.
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            if (holder.checkIcon != null) {
                // Only the row whose name matches the saved theme shows the icon, tinted
                // grey_deepen in dark mode and white otherwise.
                if (AppPreferences.getAppTheme(context).equals(theme.name())) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    if (AppUtils.isDarkMode(context)) {
                        holder.checkIcon.setColorFilter(ContextCompat.getColor(context,R.color.grey_deepen));
                    } else {
                        holder.checkIcon.setColorFilter(ContextCompat.getColor(context,android.R.color.white));
                    }
                } else {
                    // Visibility is reset explicitly because a recycled row may still show the
                    // icon from the position it held before.
                    holder.checkIcon.setVisibility(View.GONE);
                }
            }
            if (holder.colorView != null) {
                oval.getPaint().setColor(ContextCompat.getColor(context,theme.colorRes));
                holder.colorView.setBackground(oval);
            }

            return view;
        }
    }

    public static class ThemeViewHolder {
        public View colorView;
        public ImageView checkIcon;
    }
}
