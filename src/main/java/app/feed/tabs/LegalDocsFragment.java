/*
 * Shows the terms in an alert dialog built from string resources. The read_only argument picks
 * between a single OK button and a pair of accept and decline buttons.
 */
package app.feed.tabs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.feed.reader.data.AppPreferences;
import udaku.special.app.R;

/**
 * The YouTube terms. Accepting them sets youtube_terms_and_privacy, which loads the YouTube tabs.
 */
public class LegalDocsFragment extends DialogFragment {

    /**
     * readOnly shows the terms without the choice to accept them.
     */
    public static LegalDocsFragment newInstance(boolean readOnly) {
        // The flag goes in the arguments Bundle, so it survives when the system recreates the
        // fragment.
        LegalDocsFragment fragment = new LegalDocsFragment();
        Bundle args = new Bundle();
        args.putBoolean("read_only", readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.youtube_api_service)
                .setMessage(R.string.youtube_terms_text);
        if (getArguments() != null && getArguments().getBoolean("read_only")) {
            builder.setPositiveButton(R.string.ok, null);
        } else {
            // Only accepting writes the preference. Declining or dismissing changes nothing, so
            // the flag keeps its previous value.
            builder.setPositiveButton(R.string.accept, (dialog, which) ->
                    AppPreferences.setYoutubeTermsAccepted(getActivity(), true));
            builder.setNegativeButton(R.string.decline, null);
        }
        return builder.create();
    }
}
