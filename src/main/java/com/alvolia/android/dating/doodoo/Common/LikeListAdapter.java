/*
 * Binds the like list to row_like rows, each showing a round photo loaded through the
 * application's image loader, a nickname and a profile text. The adapter keeps the list it is
 * given, not a copy. Its owner changes that list and then calls notifyDataSetChanged to redraw.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.Dating.LikeActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;

/**
 * Rows of the like list. Each row's menu view carries the member's seq as its tag and opens the
 * like screen's choice dialog.
 */
public final class LikeListAdapter extends RecyclerView.Adapter {

    /**
     * Shared with its owner: LikeListResponseListener clears and refills this same list.
     */
    ArrayList<LikeItem> items;

    // 생성자
    public LikeListAdapter(ArrayList<LikeItem> items) {
        super();

        this.items = items;
    }

    // ViewHolder
    public static final class LikeViewHolder extends RecyclerView.ViewHolder {

        ImageRound photoView;
        TextView nicknameView;
        TextView profileView;
        ImageView menuView;

        public LikeViewHolder(View root) {

            super(root);

            photoView = (ImageRound) root.findViewById(R.id.img_photo1);
            nicknameView = (TextView) root.findViewById(R.id.tvw_nickname);
            profileView = (TextView) root.findViewById(R.id.tvw_profile);
            menuView = (ImageView) root.findViewById(R.id.img_menu);

            // The listener is taken from LikeActivity.activityContext when each holder is created,
            // so the cast requires that field to hold a LikeActivity at that moment.
            menuView.setOnClickListener(LikeActivity.getMenuClickListener((LikeActivity) LikeActivity.activityContext));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View v = li.inflate(R.layout.row_like, parent, false);

        return new LikeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LikeViewHolder vh = (LikeViewHolder) holder;

        vh.photoView.setImageUrl(items.get(position).photoUrl, StartApplication.getInstance().getImageLoader());
        vh.nicknameView.setText(items.get(position).nickname);
        vh.profileView.setText(items.get(position).profile);

        // Set on every bind, so a reused row's menu asks about the member it now shows.
        vh.menuView.setTag(items.get(position).seq);
    }

    @Override
    public int getItemCount() {
        // The count follows items directly, so a change to items without a notify call leaves the
        // rows out of step.
        return items.size();
    }
}
