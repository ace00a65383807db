/*
 * Shows a list of SongScore entries as RecyclerView rows, each with its number, song name, author,
 * duration, play button, unlock hint and five score stars. Backgrounds are built once in the
 * constructor and chosen per row from the entry's selected and unlocked flags. Row and play-button
 * clicks go out as the bound position to listeners set through the setters. The adapter keeps no
 * selection state of its own, so callers change the flags in the list and pass it back through
 * setNotificationData to redraw.
 */
package com.renledor.facedance2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledor.facedance2.R;
import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.model.SongScore;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so changes made to the list elsewhere
     * show only after a notify call.
     */
    private List<SongScore> mDataset;

    /**
     * Either listener may stay null; clicks are then ignored rather than failing.
     */
    private OnItemClickListener mListener;
    private OnPlayClickListener mPlayListener;

    private GradientDrawable shapeRed;
    private GradientDrawable shapeGray;
    private GradientDrawable shapeSelected;
    private GradientDrawable shapeNone;
    private GradientDrawable shapeIndexSelected;
    private GradientDrawable shapeIndexUnSelected;

    private Context mContext;

    public SongAdapter(Context mContext, List<SongScore> myDataset) {
        this.mDataset = myDataset;
        this.mContext = mContext;
        setupBackground();
    }

    /**
     * Builds the six backgrounds once so that binding reuses them instead of allocating a drawable
     * per row. The index shapes take eight radii, an x and y pair per corner from top-left
     * clockwise, so only their left corners round by 15; the other four shapes round every corner
     * by 15.
     */
    private void setupBackground() {
        shapeRed = new GradientDrawable();
        shapeRed.setShape(GradientDrawable.RECTANGLE);
        shapeRed.setColor(Color.RED);
        shapeRed.setCornerRadius(15);

        shapeGray = new GradientDrawable();
        shapeGray.setShape(GradientDrawable.RECTANGLE);
        shapeGray.setColor(Color.parseColor("#7f8c8d"));
        shapeGray.setCornerRadius(15);

        shapeSelected = new GradientDrawable();
        shapeSelected.setShape(GradientDrawable.RECTANGLE);
        shapeSelected.setColor(Color.parseColor("#D94a69bd"));
        shapeSelected.setCornerRadius(15);

        shapeNone = new GradientDrawable();
        shapeNone.setShape(GradientDrawable.RECTANGLE);
        shapeNone.setColor(Color.parseColor("#994a69bd"));
        shapeNone.setCornerRadius(15);

        shapeIndexSelected = new GradientDrawable();
        shapeIndexSelected.setShape(GradientDrawable.RECTANGLE);
        shapeIndexSelected.setColor(Color.parseColor("#FAAF29"));
        shapeIndexSelected.setCornerRadii(new float[]{15, 15, 0, 0, 0, 0, 15, 15});

        shapeIndexUnSelected = new GradientDrawable();
        shapeIndexUnSelected.setShape(GradientDrawable.RECTANGLE);
        shapeIndexUnSelected.setColor(Color.parseColor("#e58e26"));
        shapeIndexUnSelected.setCornerRadii(new float[]{15, 15, 0, 0, 0, 0, 15, 15});
    }


    @Override
    public SongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_song, parent, false);
        return new SongAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SongAdapter.ViewHolder holder, final int position) {

        // Every view below is set on each bind, in both branches, because holders are recycled and
        // a view left unset would keep what an earlier row showed.
        SongScore songScore = mDataset.get(position);
        Song song = songScore.getSong();

        holder.viewIndex.setBackground(songScore.isSelected() ? shapeIndexSelected : shapeIndexUnSelected);
        holder.txtIndex.setText(String.valueOf(position + 1));
        holder.txtViewSongName.setText(song.getName());
        holder.txtViewSongAuthor.setText(song.getAuthor());
        holder.txtDuration.setText(song.getDuration());
        holder.btnPlay.setBackground(songScore.isUnblock() ? shapeRed : shapeGray);
        // Multiplication runs before the string join, so a locked row at position 3 shows three
        // times SCORE_STAR followed by the text; unlocked rows and the row at position 0 show
        // nothing.
        holder.txtUnlock.setText(songScore.isUnblock() ? "" : position == 0 ? "" : position * GamePlayData.SCORE_STAR + " STAR TO UNLOCK");
        holder.lnlRoot.setBackground(songScore.isSelected() ? shapeSelected : shapeNone);

        // The handler sends the position this row was bound with; a later bind replaces it with a
        // handler for the new position.
        holder.lnlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });

        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayListener != null) {
                    mPlayListener.onPlayClick(position);
                }
            }
        });
        // Only the selected row's name runs move_left; clearing it on other rows stops an
        // animation carried over by a recycled holder.
        if (songScore.isSelected()) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_left);
            holder.txtViewSongName.startAnimation(animation);
        } else {
            holder.txtViewSongName.clearAnimation();
        }

        // Star k is lit when the score is at least k, so a score of 3 lights the first three; zero
        // or below lights none, and 5 or above lights all five.
        holder.imgStar1.setImageResource(songScore.getScore() > 0 ? R.mipmap.home_star : R.mipmap.home_unstar);
        holder.imgStar2.setImageResource(songScore.getScore() > 1 ? R.mipmap.home_star : R.mipmap.home_unstar);
        holder.imgStar3.setImageResource(songScore.getScore() > 2 ? R.mipmap.home_star : R.mipmap.home_unstar);
        holder.imgStar4.setImageResource(songScore.getScore() > 3 ? R.mipmap.home_star : R.mipmap.home_unstar);
        holder.imgStar5.setImageResource(songScore.getScore() > 4 ? R.mipmap.home_star : R.mipmap.home_unstar);
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so each bind skips searching
     * the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout viewIndex;
        public TextView txtViewSongName;
        public TextView txtViewSongAuthor;
        public TextView txtIndex;
        public TextView txtDuration;
        public TextView txtUnlock;
        public ImageView imgStar1;
        public ImageView imgStar2;
        public ImageView imgStar3;
        public ImageView imgStar4;
        public ImageView imgStar5;
        public Button btnPlay;
        public LinearLayout lnlRoot;

        public ViewHolder(View itemView) {
            super(itemView);
            viewIndex = itemView.findViewById(R.id.lnlIndex);
            txtViewSongName = itemView.findViewById(R.id.txt_song_name);
            txtViewSongAuthor = itemView.findViewById(R.id.txt_author);
            txtIndex = itemView.findViewById(R.id.txt_index);
            txtDuration = itemView.findViewById(R.id.txt_duration);
            txtUnlock = itemView.findViewById(R.id.txt_unlock);
            imgStar1 = itemView.findViewById(R.id.imgStar1);
            imgStar2 = itemView.findViewById(R.id.imgStar2);
            imgStar3 = itemView.findViewById(R.id.imgStar3);
            imgStar4 = itemView.findViewById(R.id.imgStar4);
            imgStar5 = itemView.findViewById(R.id.imgStar5);
            btnPlay = itemView.findViewById(R.id.btn_play);
            lnlRoot = itemView.findViewById(R.id.lnl_root);

        }
    }

    /**
     * Replaces the list and rebinds every row, which is how selection, unlock and score changes
     * become visible.
     */
    public void setNotificationData(List<SongScore> mDataset) {
        this.mDataset = mDataset;
        notifyDataSetChanged();
    }

    /**
     * One listener of each kind is held; a new call replaces the old one, and null turns those
     * clicks off.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        this.mPlayListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    public interface OnPlayClickListener {
        void onPlayClick(int i);
    }
}
