package adapters;

import agenpulsa.expay.R;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Notification;

import java.util.ArrayList;

/**
 * Shows account notifications. Items are appended with add and replaced in place with updateItem.
 */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {
    private final ArrayList notifications = new ArrayList();

    private NotificationListAdapter.OnNotificationClickListener clickListener;

    public NotificationListAdapter() {
    }

    public void add(Notification notification) {
        this.notifications.add(notification);
        this.notifyItemInserted(this.getItemCount() - 1);
    }

    public void clear() {
        this.notifications.clear();
        this.notifyDataSetChanged();
    }


    public Notification getItem(int position) {
        return (Notification) this.notifications.get(position);
    }

    public void bindNotification(NotificationViewHolder holder, int position) {
        Notification notification = (Notification) this.notifications.get(position);
        Context context = holder.rootView.getContext();
        // The security icon takes precedence over read state. Otherwise the two bell icons tell
        // unread from read.
        if (notification.isSecurity())
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_black_24dp));
        else if (!notification.isRead())
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notifications_black_24dp));
        else
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notifications_none_black_24dp));

        holder.title.setText(notification.getTitle());
        holder.date.setText(notification.getDate());
        // Line breaks become spaces so the message stays on one line. "\r\n" is tried first so
        // that it gives one space, not two: "A\r\nB" becomes "A B".
        holder.message.setText(notification.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));
        // Unread notifications are shown in bold
        Typeface typeface;
        // The font asset is loaded again on every bind.
        if (!notification.isRead())
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
        else
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
        holder.title.setTypeface(typeface);
        holder.message.setTypeface(typeface);
        holder.date.setTypeface(typeface);
        // The reported position is the one captured at bind time. Taps do nothing while no
        // listener is set.
        holder.rootView.setOnClickListener((view) -> {
            if (this.clickListener != null) {
                this.clickListener.onItemClick(view, position);
            }

        });
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.notification_list, parent, false);
        return new NotificationViewHolder(contactView);
    }

    public void setOnNotificationClickListener(NotificationListAdapter.OnNotificationClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * position must be an existing index, since ArrayList.set throws otherwise.
     */
    public void updateItem(Notification notification, int position) {
        this.notifications.set(position, notification);
        this.notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.notifications.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder viewHolder, int position) {
        this.bindNotification(viewHolder, position);
    }

    public interface OnNotificationClickListener {
        void onItemClick(View view, int position);
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView icon;
        TextView title;
        TextView date;
        TextView message;

        /**
         * rootView is the whole row and receives the clicks.
         */
        NotificationViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.title = itemView.findViewById(R.id.title);
            this.date = itemView.findViewById(R.id.date);
            this.message = itemView.findViewById(R.id.message);
            this.rootView = itemView;
        }
    }
}
