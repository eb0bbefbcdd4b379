/*
 * Binds paged YoutubeVideoItem rows to title and date views, and opens a tapped video by its watch
 * address. DIFF and the stable ids both key on the row id, so paging updates move and rebind only
 * the rows that changed. openVideo reads the player preference on every tap, so a changed setting
 * takes effect at once.
 */
package app.feed.core.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.core.util.AnalyticsAndIntents;
import app.feed.core.util.AppUtils;
import app.feed.reader.data.AppPreferences;
import udaku.special.app.R;

/**
 * The paged videos of a YouTube type. A tap opens the video as the stored player mode says: 0 in
 * the YouTube app, 1 in the browser.
 */
public class VideoListAdapter extends PagedListAdapter<YoutubeVideoItem, VideoListAdapter.VideoViewHolder> {

    /**
     * Implemented by the screens that list videos.
     */
    public interface VideoListListener {
    }

    /**
     * Two items are the same when their ids match. Their contents are the same by
     * YoutubeVideoItem.equals, which looks at id and title only.
     */
    public static final DiffUtil.ItemCallback<YoutubeVideoItem> DIFF = new DiffUtil.ItemCallback<YoutubeVideoItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull YoutubeVideoItem oldItem, @NonNull YoutubeVideoItem newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull YoutubeVideoItem oldItem, @NonNull YoutubeVideoItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    public final Context context;
    public final VideoListListener listener;
    /**
     * Whether the rows are a channel's videos rather than a playlist's.
     */
    public boolean isChannel;

    public VideoListAdapter(Context context, VideoListListener listener) {
        super(DIFF);
        this.context = context;
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        YoutubeVideoItem item = getItem(position);
        // Placeholders, whose items are null, get -1 - position. Position 0 gives -1 and position
        // 4 gives -5, which keeps them apart from each other and from real ids as long as those
        // are not negative.
        return item == null ? -1 - position : item.id;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VideoViewHolder holder = new VideoViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_item_video, parent, false));
        // The position is read when the row is tapped, since the holder is reused for other rows.
        holder.itemView.setOnClickListener(v -> openVideo(getItem(holder.getAdapterPosition())));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        YoutubeVideoItem item = getItem(position);
        // Null placeholders are shown blank until their page loads.
        holder.title.setText(item == null ? "" : item.title);
        holder.date.setText(item == null ? "" : item.date);
    }

    public void openVideo(YoutubeVideoItem item) {
        if (item == null) {
            return;
        }
        String url = "https://www.youtube.com/watch?v=" + item.videoId;
        if ("0".equals(AppPreferences.getYoutubePlayerMode(context))) {
            try {
                // The intent is pinned to the YouTube app's package, so only that app can take it.
                // The calling package goes along as an extra.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(AnalyticsAndIntents.getYoutubePackageName(context));
                // NEW_TASK lets a non-activity context start it.
                context.startActivity(AnalyticsAndIntents.putCallingPackage(intent, context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException ignored) {
                // no YouTube app: the browser opens it
            }
        }
        // Reached for any mode other than "0", and when the app is missing. openUrl shows the
        // address in a toast if nothing can open it.
        AppUtils.openUrl(context, url);
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public final TextView title, date;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.video_title);
            date = itemView.findViewById(R.id.video_date);
        }
    }
}
