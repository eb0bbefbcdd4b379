package app.feed.tabs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.feed.reader.ui.adapters.ShareTargetAdapter;
import app.feed.reader.ui.model.ShareTarget;
import app.feed.core.util.AppUtils;

import udaku.special.app.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ShareAppDialog extends DialogFragment {

    public String subject;
    public String body;



    /**
     * Returns super.onCreateDialog when getActivity() is null. Otherwise it returns an AlertDialog whose custom view is
     * a grid of share targets.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }


            GridView gridView = new GridView(getActivity());

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);

            gridView.setLayoutParams(layoutParams);

            gridView.setHorizontalSpacing(AppUtils.dpToPx(getActivity(), 16));
            gridView.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16));

            // AUTO_FIT below works out the column count from this width, so changing 42 changes
            // how many targets fit on one row.
            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), 42));
            int nPad = AppUtils.dpToPx(getActivity(),22);
            gridView.setPadding(nPad, nPad, nPad, nPad);

            // Lets items draw into the 22 padding area instead of being cut off at its edge while
            // scrolling.
            gridView.setClipToPadding(false);

            // A transparent selector removes the default highlight behind a tapped item.
            gridView.setSelector(android.R.color.transparent);

            // center
            gridView.setGravity(Gravity.CENTER);

            // always fill the maximum horizontal space
            gridView.setNumColumns(GridView.AUTO_FIT);

            // adapter
            gridView.setAdapter(new ShareTargetAdapter(getActivity()));

            // Both listeners use the position as an index into ShareTarget.values(). The adapter
            // must list targets in enum declaration order.
            gridView.setOnItemClickListener(this::onItemClick);
            gridView.setOnItemLongClickListener(this::onItemLongClick);

        if(getActivity() != null) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // For example, with "Share" and an app name of "News", the title is "Share: News".
            String title = String.format("%s: %s", getString(R.string.share), subject);


                builder.setView(gridView);
                builder.setTitle(title);

            return builder.create();

        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ShareTarget shareTarget = ShareTarget.values()[position];

        Bundle bundle =  AppUtils.createShareBundle(subject, body, "", "", "");



            // ANDROID goes through the system chooser. Every other target is sent straight to its
            // packageName.
            if(shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())){
                AppUtils.shareWithChooser(getActivity(), bundle);

            } else {
                AppUtils.shareToApp(getActivity(), bundle, shareTarget.packageName);

            }



        Dialog dialog = this.getDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Returning true reports the long press as consumed, so that no click follows on release.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        final ShareTarget shareTarget = ShareTarget.values()[position];

        AppUtils.showToast(getActivity(), getString(shareTarget.nameRes), false);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subject is always the app name. Body stays null when getArguments() is null or has no
        // "shareBody".
        subject = getString(R.string.app_name);

        if(getArguments() != null){
            body = getArguments().getString("shareBody");
        }

    }
}
