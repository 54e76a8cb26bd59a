/*
 * Adapts a list of Faq objects to an ExpandableListView. Each group row shows a question's title
 * and each group has exactly one child row showing its answer. Both row kinds are built by the
 * shared bind helper.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.account.Faq;

import java.util.ArrayList;

/**
 * FAQ list for an ExpandableListView: each question is a group whose single child is its answer.
 */
public class FaqAdapter extends BaseExpandableListAdapter {
    /**
     * The list is held by reference, not copied, so a caller that changes it must notify the
     * adapter.
     */
    private final ArrayList<Faq> faqs;

    public FaqAdapter(ArrayList<Faq> faqs) {
        this.faqs = faqs;
    }

    @Override
    public int getGroupCount() {
        return faqs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one answer row, so childPosition is always 0 for a valid
        // child.
        return 1;
    }

    @Override
    public Faq getGroup(int groupPosition) {
        return faqs.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return faqs.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list view does not track rows
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(convertView, parent, android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition).getTitle());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bind(convertView, parent, android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows are text only and do not react to taps.
        return false;
    }

    /**
     * Reuses convertView when the list supplies one and inflates the given layout otherwise. Both
     * platform layouts used here contain a TextView with id text1, so the cast holds.
     */
    private View bind(View convertView, ViewGroup parent, int layout, String text) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
