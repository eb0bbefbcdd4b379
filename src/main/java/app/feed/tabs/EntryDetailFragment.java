/*
 * Inflates the detail layout and sets the body text size from preferences. It observes the entry
 * by id for as long as its view lives, and fills the title, date and HTML body on every change.
 */
package app.feed.tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import app.feed.core.data.model.Entry;
import app.feed.reader.data.AppPreferences;
import feed.reader.app.MyApplication;
import udaku.special.app.R;

/**
 * One page of EntryPagerFragment: the entry of the entry_id argument, at the text size
 * entry_detail_font_size.
 */
public class EntryDetailFragment extends Fragment {

    public TextView title, date, content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_detail, container, false);
        title = view.findViewById(R.id.entry_title);
        date = view.findViewById(R.id.entry_date);
        content = view.findViewById(R.id.entry_content);
        content.setTextSize(AppPreferences.getEntryDetailFontSize(getActivity()));
        // Without arguments, nothing is observed and the page stays empty.
        if (getArguments() != null) {
            ((MyApplication) getActivity().getApplication()).getDataComponent().appDatabase.entryDatabase()
                    .loadEntry(getArguments().getInt("entry_id")).observe(getViewLifecycleOwner(), this::showEntry);
        }
        return view;
    }

    public void showEntry(Entry entry) {
        // Room posts null while no row has the id; the text already shown is left in place.
        if (entry == null) {
            return;
        }
        title.setText(entry.title);
        date.setText(entry.date);
        // The full content is shown when present, else the excerpt. An entry with neither gets an
        // empty body, not a null passed to fromHtml.
        String html = TextUtils.isEmpty(entry.content) ? entry.excerpt : entry.content;
        content.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }
}
