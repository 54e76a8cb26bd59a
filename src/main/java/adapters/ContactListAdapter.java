/*
 * Lists contacts in a RecyclerView with search by name or phone number, where null entries stand
 * for a separate "more" row with its own layout. The source list is kept in contacts and the
 * displayed list in filteredContacts; both start as the same list, and the Filter replaces the
 * displayed list with its result before redrawing everything. Filtering also drops repeated
 * contact ids from contacts itself, so later searches run on the reduced list. Contact rows show
 * an avatar, name, phone and an optional status icon, and taps pass on the row's current position
 * and the contact.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Contact;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Starts false, so the status icon stays hidden unless this is changed.
     */
    private boolean showStatusIcon = false;
    /**
     * Source list for filtering; it may hold nulls, which become "more" rows.
     */
    private ArrayList contacts;
    /**
     * The list actually displayed; item count, view type and binding all read from it.
     */
    private ArrayList filteredContacts;
    private ContactListAdapter.OnContactClickListener clickListener;
    /**
     * Optional long-press listener; when null no long-click handler is attached during binding.
     */
    private ContactListAdapter.OnContactClickListener longClickListener;

    /**
     * The given list is assigned to both fields as the same object, not copied.
     */
    public ContactListAdapter(ArrayList<Contact> arrayList, ContactListAdapter.OnContactClickListener clickListener) {

        this.contacts = arrayList;
        this.filteredContacts = arrayList;
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList filteredArrayList = new ArrayList();
                // Matching below lowercases both the pattern and each field, so the search ignores
                // case.
                String filterPattern = constraint.toString();
                // Drop duplicate contacts by id; null entries mark "more" rows and are kept
                ArrayList tmpContacts = new ArrayList<>();
                // Ids are compared as strings; the first contact with a given id is kept and later
                // ones dropped, so ids 5, 7, 5 leave the contacts with ids 5 and 7 in that order,
                // with every null entry kept in its place.
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i) == null)
                        tmpContacts.add(null);
                    else if (!ids.contains(String.valueOf(((Contact) contacts.get(i)).getId()))) {
                        ids.add(String.valueOf(((Contact) contacts.get(i)).getId()));
                        tmpContacts.add(contacts.get(i));
                    }
                }
                // The deduplicated list replaces the source list, so the removal lasts beyond this
                // filter call.
                contacts = tmpContacts;
                if (filterPattern.isEmpty()) {
                    // An empty pattern shows the whole deduplicated list, nulls included.
                    filteredArrayList = contacts;
                } else {
                    Iterator iterator = contacts.iterator();

                    while (iterator.hasNext()) {
                        // A contact matches if its name or phone number contains the pattern, e.g.
                        // pattern "0812" matches the number "0812555" but not "0857555".
                        Contact filterableElement = (Contact) iterator.next();
                        // Null "more" markers pass every pattern, so the "more" row stays in the
                        // list during a search.
                        if (filterableElement == null)
                            filteredArrayList.add(null);
                        else if (filterableElement.getName().toLowerCase().contains(filterPattern.toLowerCase()) ||
                                filterableElement.getPhoneNumber().toLowerCase().contains(filterPattern.toLowerCase())) {
                            filteredArrayList.add(filterableElement);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredArrayList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the result list and redraws all rows, since a filter can change any
                // number of them.
                filteredContacts = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return this.filteredContacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 means a null entry drawn with the "more" layout; 1 is an ordinary contact.
        return this.filteredContacts.get(position) == null ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View contactView;
        if (viewType == 2) {
            contactView = inflater.inflate(R.layout.contact_list_more, parent, false);
            viewHolder = new ContactListAdapter.MoreViewHolder(contactView);
        } else {
            contactView = inflater.inflate(R.layout.contact_list, parent, false);
            viewHolder = new ContactListAdapter.ContactViewHolder(contactView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // "More" rows have nothing to bind.
        if (!(viewHolder instanceof ContactListAdapter.ContactViewHolder))
            return;
        ContactViewHolder holder = (ContactListAdapter.ContactViewHolder) viewHolder;
        Contact contact = (Contact) this.filteredContacts.get(position);
        int color;
        // Active contacts tint the status icon with the success colour, others with gray.
        if (showStatusIcon) {
            if (contact.isActive())
                color = holder.itemView.getContext().getResources().getColor(R.color.success);
            else
                color = holder.itemView.getContext().getResources().getColor(R.color.gray);

            holder.statusIcon.setImageTintList(ColorStateList.valueOf(color));
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else
            holder.statusIcon.setVisibility(View.GONE);

        // A non-empty photo URL goes into the round avatar; otherwise a non-zero icon resource is
        // shown in the second image view, and failing both the round avatar shows the default user
        // picture. Each branch hides the other view so a recycled row never shows both.
        if (contact.getPhotoUrl() != null && !contact.getPhotoUrl().isEmpty()) {
            Picasso.get().load(contact.getPhotoUrl()).into(holder.avatar);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatarIcon.setVisibility(View.GONE);
        } else if (contact.getIconResource() != 0) {
            holder.avatarIcon.setImageResource(contact.getIconResource());
            holder.avatarIcon.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setImageResource(R.drawable.user_circle);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatarIcon.setVisibility(View.GONE);
        }

        holder.name.setText(contact.getName());
        // An empty phone number hides the field; the number must not be null because isEmpty is
        // called on it.
        if (contact.getPhoneNumber().isEmpty())
            holder.phoneNumber.setVisibility(View.GONE);
        else {
            holder.phoneNumber.setText(contact.getPhoneNumber());
            holder.phoneNumber.setVisibility(View.VISIBLE);
        }

        // The position is read at tap time through getAdapterPosition, so it reflects the row's
        // current place rather than the position given at bind time.
        holder.itemView.setOnClickListener((view) -> {
            this.clickListener.onContactClick(holder.getAdapterPosition(), contact);
        });
        // Returning true marks the long press as consumed.
        if (this.longClickListener != null)
            holder.itemView.setOnLongClickListener((v) -> {
                this.longClickListener.onContactClick(holder.getAdapterPosition(), contact);
                return true;
            });

    }

    /**
     * Used for both taps and long presses; receives the current adapter position and the bound
     * contact.
     */
    public interface OnContactClickListener {
        void onContactClick(int position, Contact contact);
    }

    static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the two avatar views, name, phone number and status icon of a contact row, looked up
     * once when the row is inflated.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        ImageView avatarIcon;
        TextView name;
        TextView phoneNumber;
        ImageView statusIcon;

        ContactViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.icon);
            this.avatarIcon = itemView.findViewById(R.id.icon2);
            this.statusIcon = itemView.findViewById(R.id.icon3);
            this.name = itemView.findViewById(R.id.name);
            this.phoneNumber = itemView.findViewById(R.id.phoneNumber);
        }
    }
}
