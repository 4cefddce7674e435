/*
 * Binds the dating screens' data to views: a photo pager plus three RecyclerView adapters whose
 * item classes hold only strings. PhotoPagerAdapter builds one page per photo URL, loads it
 * through the application's shared ImageLoader and starts PhotoActivity with that URL on tap; on
 * each notifyDataSetChanged it repaints five step dots on the screen its step value names, reached
 * through that activity's static instance. The RecyclerView adapters keep the caller's list, so
 * the caller changes the list and then notifies the adapter. Premium and connection rows answer
 * taps by calling PremiumActivity.itemSelect or starting MessageActivity with the tapped
 * connection's id.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageBasic;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.Dating.MessageActivity;
import com.alvolia.android.dating.doodoo.Dating.PhotoActivity;
import com.alvolia.android.dating.doodoo.Dating.ProfileActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import java.util.ArrayList;

public final class Adapters {

    public static final class PhotoPagerAdapter extends PagerAdapter {

        /**
         * The caller's list itself, not a copy: getCount reads its size on every call, so pages
         * added to it appear after notifyDataSetChanged.
         */
        ArrayList<String> photoUrls;
        private Context context;
        private LayoutInflater inflater;

        private int step = 0;   // 1 : matching screen, 2 : profile screen

        /**
         * A step other than 1 or 2 still lets notifyDataSetChanged refresh the pages but leaves
         * every step indicator alone.
         */
        public PhotoPagerAdapter(Context context, ArrayList<String> urls, int step) {
            this.context = context;
            this.photoUrls = urls;
            this.step = step;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // pairs a page with its key; the cast holds while layout_photo's root is a
            // LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated with attachToRoot false and added explicitly below, because PagerAdapter
            // leaves adding the page to the container to the adapter.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View photoView = inflater.inflate(R.layout.layout_photo, container, false);

            // get ImageBasic
            final ImageBasic imageBasic = (ImageBasic) photoView.findViewById(R.id.img_photo);
            ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();
            // All pages use the single ImageLoader held by the application object, and the URL is
            // taken by position from the shared list.
            imageBasic.setImageUrl(photoUrls.get(position).toString(), imageLoader);


            imageBasic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(v.getContext(), PhotoActivity.class);
                    // position is captured when the page is built, but the list is read at tap
                    // time, so the extra carries whatever URL sits at that index then.
                    intent.putExtra("img_url", photoUrls.get(position).toString());

                    v.getContext().startActivity(intent);
                }
            });

            container.addView(photoView);
            return photoView;
        }

        // removes a page that the pager drops, the counterpart of instantiateItem
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // redraw the container after an update
        @Override
        public void finishUpdate(ViewGroup container) {
            container.invalidate();
        }

        // refreshes the photo step indicator of the screen that shows this adapter
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Any failure below, such as an unset static instance, a failed cast or a missing
            // view, is caught and ignored, leaving the dots as they were while the page refresh
            // from super still stands.
            try {
                if (step == 1) {

                    // The dots are looked up in the card currently shown by MatchingActivity's
                    // profileFlipper, reached through its static instance, so these view ids must
                    // exist in that card's layout.
                    View root = ((MatchingActivity) MatchingActivity.instance).profileFlipper.getCurrentView();

                    // get views
                    ViewPager photoPager    = (ViewPager) root.findViewById(R.id.vie_photo);
                    ImageView iv_step1      = (ImageView) root.findViewById(R.id.img_step1);
                    ImageView iv_step2      = (ImageView) root.findViewById(R.id.img_step2);
                    ImageView iv_step3      = (ImageView) root.findViewById(R.id.img_step3);
                    ImageView iv_step4      = (ImageView) root.findViewById(R.id.img_step4);
                    ImageView iv_step5      = (ImageView) root.findViewById(R.id.img_step5);

                    // update step indicator
                    int pos = photoPager.getCurrentItem();
                    iv_step1.setBackgroundResource(pos == 0 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    iv_step2.setBackgroundResource(pos == 1 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    iv_step3.setBackgroundResource(pos == 2 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    iv_step4.setBackgroundResource(pos == 3 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    iv_step5.setBackgroundResource(pos == 4 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);

                } else if (step == 2) {

                    ProfileActivity activity = (ProfileActivity) ProfileActivity.instance;
                    // ProfileActivity keeps its pager and dots as fields, so no view lookup is
                    // needed; the same rule applies, e.g. item 0 lights stepImage1 only.
                    int pos = activity.photoPager.getCurrentItem();

                    // step icons for up to five photos
                    activity.stepImage1.setBackgroundResource(pos == 0 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    activity.stepImage2.setBackgroundResource(pos == 1 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    activity.stepImage3.setBackgroundResource(pos == 2 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    activity.stepImage4.setBackgroundResource(pos == 3 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                    activity.stepImage5.setBackgroundResource(pos == 4 ? R.drawable.ic_photo_step_on : R.drawable.ic_photo_step_off);
                }
            } catch (Exception e) {
                // nothing
            }
        }
    }

    /* Store Activity */
    public static final class PremiumAdapter extends RecyclerView.Adapter {

        Context context;
        ArrayList<PremiumProduct> products;

        /**
         * Empty means nothing chosen yet; onBindViewHolder fills it with a default product, and
         * each row's background comes from comparing its productId with this value. It is public,
         * so other code can change the choice, which rows show once rebound.
         */
        public String selectedProductId = "";

        // 생성자
        public PremiumAdapter(Context context, ArrayList<PremiumProduct> products) {
            super();

            this.products = products;
            this.context = context;
        }

        // ViewHolder
        public static final class PremiumViewHolder extends RecyclerView.ViewHolder {

            /**
             * Handed to PremiumActivity.itemSelect on tap; the product id is not on this view but
             * on premiumBox's tag, set at each bind.
             */
            View rootView;
            TextView titleView;
            TextView priceView;
            TextView saleView;
            LinearLayout premiumBox;

            public PremiumViewHolder(View root) {

                super(root);

                rootView = root;

                titleView = (TextView) root.findViewById(R.id.tvw_title);
                priceView = (TextView) root.findViewById(R.id.tvw_price);
                saleView = (TextView) root.findViewById(R.id.tvw_sale);
                premiumBox = (LinearLayout) root.findViewById(R.id.lin_premium);

                // Set once per holder, not per bind, so the listener knows no position; the tapped
                // product can only be found from the view it passes on.
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PremiumActivity activity = (PremiumActivity) PremiumActivity.instance;
                        activity.itemSelect(rootView);
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they move with the row; RecyclerView uses them only when
            // stable ids are turned on.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View v = li.inflate(R.layout.item_recyclerview_premium, null);

            PremiumViewHolder holder = new PremiumViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            PremiumViewHolder vh = (PremiumViewHolder) holder;

            vh.titleView.setText(products.get(position).title);
            vh.priceView.setText(products.get(position).priceText);
            vh.saleView.setText(products.get(position).saleText);
            vh.premiumBox.setTag(products.get(position).productId);

            // Default pick: while nothing is selected, the first row bound whose isDefault is "1"
            // becomes the selection. Rows bind as they come on screen, so with A("0"), B("1"),
            // C("1") B is chosen and C never is; if no product has "1", the value stays empty and
            // every row shows the off colour.
            if (selectedProductId.equals("") && products.get(position).isDefault.equals("1")) {
                selectedProductId = products.get(position).productId;
            }

            // Runs after the default step, so a row that just became the default is drawn as
            // selected in the same bind; both branches set a colour because holders are reused.
            if (products.get(position).productId.equals(selectedProductId)) {
                vh.premiumBox.setBackgroundResource(R.color.premiumProductOn);
            } else {
                vh.premiumBox.setBackgroundResource(R.color.premiumProductOff);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    /**
     * Plain data for one store row; isDefault is compared with "1" to find the preselected
     * product, and productId is what each row stores as its tag.
     */
    public static final class PremiumProduct {

        String productId;
        String title;
        String saleText;
        String priceText;
        String isDefault;

        public PremiumProduct(String productId, String title, String saleText, String priceText, String isDefault) {
            this.productId = productId;
            this.title = title;
            this.saleText = saleText;
            this.priceText = priceText;
            this.isDefault = isDefault;
        }
    }

    /* Chat messages */
    public static final class MessageAdapter extends RecyclerView.Adapter {

        Context context;
        /**
         * Public and not copied, so the owning screen can append messages and notify the adapter
         * directly.
         */
        public ArrayList<MessageItem> messages;
        int selectedPosition = 0;

        // 생성자
        public MessageAdapter(Context context, ArrayList<MessageItem> items) {
            super();

            this.messages = items;
            this.context = context;
        }

        // ViewHolder
        public static final class MessageViewHolder extends RecyclerView.ViewHolder {

            TextView dateView;
            TextView dateRightView;
            TextView messageView;

            LinearLayout messageLayout;

            public MessageViewHolder(View root) {

                super(root);

                dateView = (TextView) root.findViewById(R.id.tvw_date);
                dateRightView = (TextView) root.findViewById(R.id.tvw_date_right);
                messageView = (TextView) root.findViewById(R.id.tvw_message);
                messageLayout = (LinearLayout) root.findViewById(R.id.lin_message);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id string is parsed as a long, so every message id must be numeric or this
            // throws NumberFormatException; RecyclerView calls it only when stable ids are on.
            return Long.parseLong(messages.get(position).id);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View v = li.inflate(R.layout.item_recyclerview_message, null);

            MessageViewHolder holder = new MessageViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            MessageViewHolder vh = (MessageViewHolder) holder;
            StartApplication.getInstance().getImageLoader();

            vh.messageView.setText(messages.get(position).text);

            // isMine "1" marks an own message: right-aligned, "me" bubble, date in tvw_date. Any
            // other value gets the other person's style: left-aligned, "you" bubble, date in
            // tvw_date_right.
            if (messages.get(position).isMine.equals("1")) {
                vh.messageView.setBackgroundResource(R.drawable.style_round_message_me);
                vh.messageLayout.setGravity(Gravity.RIGHT);
                vh.dateView.setText(messages.get(position).date);

                // Both date views get a visibility in each branch because holders are recycled
                // between own and other messages, and a view hidden for one would stay hidden for
                // the next.
                vh.dateView.setVisibility(View.VISIBLE);
                vh.dateRightView.setVisibility(View.GONE);
            } else {
                vh.messageView.setBackgroundResource(R.drawable.style_round_message_you);
                vh.messageLayout.setGravity(Gravity.LEFT);
                vh.dateRightView.setText(messages.get(position).date);

                vh.dateRightView.setVisibility(View.VISIBLE);
                vh.dateView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    public static final class MessageItem {

        String id;
        String isMine;
        String sender;
        String date;
        String text;

        public MessageItem(String id, String isMine, String sender, String date, String text) {

            this.id = id;
            this.isMine = isMine;
            this.sender = sender;
            this.date = date;
            this.text = text;
        }
    }

    /* Connections */
    public static final class ConnectAdapter extends RecyclerView.Adapter {

        Context context;
        ArrayList<ConnectItem> items;

        // 생성자
        public ConnectAdapter(Context context, ArrayList<ConnectItem> items) {
            super();

            this.items = items;
            this.context = context;
        }

        // ViewHolder
        public static final class ConnectViewHolder extends RecyclerView.ViewHolder {

            ImageRound photoView;
            TextView messageCountView;
            TextView nicknameView;
            TextView lastMessageView;

            public ConnectViewHolder(View root) {

                super(root);

                photoView = (ImageRound) root.findViewById(R.id.img_photo1);
                messageCountView = (TextView) root.findViewById(R.id.tvw_message_count);
                nicknameView = (TextView) root.findViewById(R.id.tvw_nickname);
                lastMessageView = (TextView) root.findViewById(R.id.tvw_message);

                // Set once per holder; the id is read from photoView's tag at tap time and sent as
                // the "seq" extra, so a recycled row opens the conversation of the item it shows
                // now.
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(v.getContext(), MessageActivity.class);
                        intent.putExtra("seq", photoView.getTag().toString());

                        v.getContext().startActivity(intent);
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return Long.parseLong(items.get(position).id);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View v = li.inflate(R.layout.item_recyclerview_connect, null);

            ConnectViewHolder holder = new ConnectViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ConnectViewHolder vh = (ConnectViewHolder) holder;
            ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();

            vh.photoView.setImageUrl(items.get(position).photoUrl, imageLoader);
            // messageCount is a String, so this is setText(CharSequence), not the overload that
            // treats an int as a string resource id.
            vh.messageCountView.setText(items.get(position).messageCount);
            vh.nicknameView.setText(items.get(position).nickname);
            vh.lastMessageView.setText(items.get(position).lastMessage);

            vh.photoView.setTag(items.get(position).id);

            // Only the exact text "0" hides the badge: "3" shows it, and "" shows an empty badge.
            // Both branches set visibility because holders are reused.
            if (items.get(position).messageCount.equals("0")) {
                vh.messageCountView.setVisibility(View.GONE);
            } else {
                vh.messageCountView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public static final class ConnectItem {

        String id;
        String nickname;
        String photoUrl;
        String messageCount;
        String lastMessage;

        public ConnectItem(String id, String nickname, String photoUrl, String messageCount, String lastMessage) {

            this.id = id;
            this.nickname = nickname;
            this.photoUrl = photoUrl;
            this.messageCount = messageCount;
            this.lastMessage = lastMessage;
        }
    }
}
