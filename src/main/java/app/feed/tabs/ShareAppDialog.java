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
import app.feed.reader.util.AppUtils;

import udaku.special.app.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ShareAppDialog extends DialogFragment {

    public String subject;
    public String body;



    /**
     * Returns super.A0 when r() is null. Otherwise it returns an AlertDialog whose custom view is
     * a grid of share targets.
     */
    @Override
    public Dialog A0(Bundle savedInstanceState) {

        if (r() == null) {
            return super.A0(savedInstanceState);
        }


            GridView gridView = new GridView(r());

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);

            gridView.setLayoutParams(layoutParams);

            gridView.setHorizontalSpacing(AppUtils.dpToPx(r(), 16));
            gridView.setVerticalSpacing(AppUtils.dpToPx(r(), 16));

            // AUTO_FIT below works out the column count from this width, so changing 42 changes
            // how many targets fit on one row.
            gridView.setColumnWidth(AppUtils.dpToPx(r(), 42));
            int nPad = AppUtils.dpToPx(r(),22);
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
            gridView.setAdapter(new ShareTargetAdapter(r()));

            // Both listeners use the position as an index into ShareTarget.values(). The adapter
            // must list targets in enum declaration order.
            gridView.setOnItemClickListener(this::onItemClick);
            gridView.setOnItemLongClickListener(this::onItemLongClick);

        if(r() != null) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(r());
            // For example, with "Share" and an app name of "News", the title is "Share: News".
            String title = String.format("%s: %s", C(R.string.share), subject);


                builder.a.w = gridView;
                builder.a.v = 0;
                builder.a.x = false;
                builder.a.f = title;

            return builder.a();

        } else {
            return super.A0(savedInstanceState);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final ShareTarget shareTarget = ShareTarget.values()[i];

        Bundle bundle =  AppUtils.createShareBundle(subject, body, "", "", "");



            // ANDROID goes through the system chooser. Every other target is sent straight to its
            // packageName.
            if(shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())){
                AppUtils.shareWithChooser(r(), bundle);

            } else {
                AppUtils.shareToApp(r(), bundle, shareTarget.packageName);

            }



        Dialog d = this.g0;
        if (d != null)
            d.dismiss();
    }

    /**
     * Returning false reports the long press as not consumed.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

        final ShareTarget shareTarget = ShareTarget.values()[i];

        AppUtils.showToast(r(), C(shareTarget.nameRes), false);

        return false;
    }

    @Override
    public void P(Bundle savedInstanceState) {
        super.P(savedInstanceState);

        // The subject is always the app name. Body stays null when g is null or has no
        // "shareBody".
        subject = C(R.string.app_name);

        if(g != null){
            body = g.getString("shareBody");
        }

    }
}
