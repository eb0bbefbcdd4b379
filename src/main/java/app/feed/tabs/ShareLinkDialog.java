package app.feed.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.feed.reader.AppConfig;
import app.feed.reader.ui.adapters.ShareTargetAdapter;
import app.feed.reader.ui.model.ShareTarget;
import app.feed.core.util.AnalyticsAndIntents;
import app.feed.core.util.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import udaku.special.app.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ShareLinkDialog extends DialogFragment {

    public String subject;
    public String body;


    /**
     * Same grid dialog as ShareAppDialog, but the subject shown in the title is plain text.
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

            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), 42));
            int nPad = AppUtils.dpToPx(getActivity(),22);
            gridView.setPadding(nPad, nPad, nPad, nPad);

            gridView.setClipToPadding(false);

            gridView.setSelector(android.R.color.transparent);

            // center
            gridView.setGravity(Gravity.CENTER);

            // always fill the maximum horizontal space
            gridView.setNumColumns(GridView.AUTO_FIT);

            // adapter
            gridView.setAdapter(new ShareTargetAdapter(getActivity()));

            gridView.setOnItemClickListener(this::onItemClick);
            gridView.setOnItemLongClickListener(this::onItemLongClick);

        if(getActivity() != null) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The subject may hold HTML markup, and text() keeps only its visible text. Because
            // the field itself is overwritten, the plain text is also what gets shared later. Any
            // exception leaves the subject unchanged.
            try {
                subject = Jsoup.parse(subject, "",
                        Parser.htmlParser()).text();
            } catch (Exception ignored){}
            String title = String.format("%s: %s", getString(R.string.share), subject);


                builder.setView(gridView);
                builder.setTitle(title);

            return builder.create();

        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Does nothing when getArguments() is null. Sharing only happens in the completion listener, which is tied
     * to the activity and so is removed when that activity stops.
     */
    public final void shareLinkTo(final Activity activity, final ShareTarget shareTarget){
        if(getArguments() == null) {
            return;
        }
        final Uri uri = AppUtils.buildShareUri(getArguments());

        // get short link using firebase dynamic links
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(uri)
                .buildShortDynamicLink()
                .addOnFailureListener(activity, (e) -> {
            // failures are handled by the completion listener
        }) .addOnCompleteListener(activity, (task) -> onShortLinkComplete(uri, shareTarget, activity, task));

    }

    /**
     * On success the body becomes the short link, unless that link is missing or empty, in which
     * case the body read in onCreate is kept. On failure the long uri is shared instead.
     */
    public void onShortLinkComplete(Uri uri, ShareTarget shareTarget, Activity activity, Task<ShortDynamicLink> task) {

            String shortLink = "";

            if (task.isSuccessful() && task.getResult() != null) {
                if(task.getResult().getShortLink() != null) {
                    shortLink = task.getResult().getShortLink().toString();
                }
                if(task.getResult().getPreviewLink() != null) {
                    task.getResult().getPreviewLink().toString();
                }

                if(!TextUtils.isEmpty(shortLink)) {
                    body = shortLink;
                }
            } else {
                body = uri.toString();
            }

            Bundle bundle =  AppUtils.createShareBundle(subject, body, "", "", "");



            // FACEBOOK and SMS have their own paths, ANDROID uses the chooser, and every other
            // target goes straight to its packageName.
            if(shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())){
                AppUtils.shareToFacebook(activity, bundle, shareTarget.packageName);

            } else if(shareTarget.name().equalsIgnoreCase(ShareTarget.SMS.name())) {
                AppUtils.shareViaSms(activity, bundle);

            } else if(shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())){
                AppUtils.shareWithChooser(activity, bundle);

            } else {
                AppUtils.shareToApp(activity, bundle, shareTarget.packageName);

            }

    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ShareTarget shareTarget = ShareTarget.values()[position];

        // With dynamic links on, sharing is asynchronous and finishes after this dialog is
        // dismissed. With them off, getArguments() is passed on unchanged.
        if(AppConfig.isDynamicLinksEnabled()) {
            shareLinkTo(getActivity(), shareTarget);
        }
        else {
            if(shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())){
                AppUtils.shareToFacebook(getActivity(), getArguments(), shareTarget.packageName);

            } else if(shareTarget.name().equalsIgnoreCase(ShareTarget.SMS.name())) {
                AppUtils.shareViaSms(getActivity(), getArguments());

            } else if(shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())){
                AppUtils.shareWithChooser(getActivity(), getArguments());

            } else {
                AppUtils.shareToApp(getActivity(), getArguments(), shareTarget.packageName);

            }
        }



        // Runs before any short link arrives, so it gets the body as read in onCreate, not the short
        // link.
        AnalyticsAndIntents.logShare(getActivity(), subject, body);


        Dialog dialog = this.getDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        final ShareTarget shareTarget = ShareTarget.values()[position];

        AppUtils.showToast(getActivity(), getString(shareTarget.nameRes), false);

        // Consumed, so that no click follows on release.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without getArguments(), subject and body stay null. Missing keys give empty strings.
        if(getArguments() == null){
            return;
        }

        subject = getArguments().getString("shareSubject", "");
        body = getArguments().getString("shareBody", "");

    }



}
