/*
 * Lists BlogPost entries. Each row shows category labels, a thumbnail or a text tile, the title,
 * the date and a comment count. Category ids are turned into labels through the lookup built by
 * setCategories. categoryNames and categories stay null until that method runs, and binding a post
 * that has category ids reads both. Tapping a row opens BlogSinglePostActivity with the post's id,
 * title, author and date as extras.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.BlogPost;
import app.account.MenuItem2;

import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;

import java.util.ArrayList;

public class BlogAdapter extends RecyclerView.Adapter {
    private final ArrayList<BlogPost> items;
    /**
     * This list runs parallel to categories: entry i is the string form of
     * categories.get(i).getType(). An indexOf on it therefore gives the index into categories.
     */
    private ArrayList<String> categoryNames;
    private ArrayList<MenuItem2> categories;

    static class BlogViewHolder extends RecyclerView.ViewHolder {
        TextView categoryView;
        RelativeLayout imageContainer;
        TextView title, titleSmall, date, commentCount;
        ImageView thumb;

        BlogViewHolder(View itemView) {
            super(itemView);

            categoryView = itemView.findViewById(R.id.category);
            imageContainer = itemView.findViewById(R.id.imageText);
            titleSmall = itemView.findViewById(R.id.titleText);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            commentCount = itemView.findViewById(R.id.total_comments);
        }
    }

    public BlogAdapter() {
        items = new ArrayList<>();
    }

    public void addItem(BlogPost post) {
        items.add(post);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Returns the same list object that was handed to setCategories, or null before that call.
     */
    public ArrayList<MenuItem2> getCategories() {
        return categories;
    }

    public void bindItem(BlogViewHolder holder, final int position) {
        Context context = holder.itemView.getContext();
        BlogPost post = items.get(position);

        // set category
        if (post.getCategoryIds().size() == 0)
            holder.categoryView.setText(context.getString(R.string.uncategorized));
        else {
            StringBuilder categoryText = new StringBuilder();
            for (int i = 0;i < post.getCategoryIds().size();i++) {
                // The match uses equals against the stringified types. For example, with
                // categoryNames ["3","7"] and ids ["7","9"], "7" is found at index 1 and gives the
                // label of categories[1], while "9" gives -1 and is skipped.
                int index = categoryNames.indexOf(post.getCategoryIds().get(i));
                if (index >= 0) {
                    MenuItem2 category = categories.get(index);
                    // The separator goes only between labels, so "A, B" has no leading comma.
                    if (categoryText.length() != 0)
                        categoryText.append(", ");
                    categoryText.append(category.getLabel());
                }
            }
            // If none of the ids matched, the text becomes an empty string rather than the
            // uncategorized label.
            holder.categoryView.setText(categoryText.toString());
        }

        // set post image
        holder.thumb.setVisibility(View.VISIBLE);
        // Visibility is reset first because holders are recycled. Without this, a row that last
        // showed a text tile would keep its thumbnail hidden.
        holder.imageContainer.setVisibility(View.GONE);
        // An empty image string hides the thumbnail and shows the title inside the text tile
        // instead.
        if (post.getImage().isEmpty()) {
            holder.thumb.setVisibility(View.GONE);
            holder.titleSmall.setText(post.getTitle());
            holder.imageContainer.setVisibility(View.VISIBLE);
        } else if (Patterns.WEB_URL.matcher(post.getImage()).matches()) {
            // A string that matches WEB_URL is loaded asynchronously by Picasso, with a
            // placeholder while loading and the broken-image drawable on failure.
            Picasso.get().load(post.getImage())
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.thumb);
        } else {
            // Any other string is treated as base64. Only the PNG and JPEG data-URI prefixes are
            // stripped, and the decoding runs synchronously while the row is being bound.
            String cleanImage = post.getImage()
                    .replace("data:image/png;base64,", "")
                    .replace("data:image/jpeg;base64,", "");
            byte[] decodedString = Base64.decode(cleanImage, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            holder.thumb.setImageBitmap(bitmap);
        }

        holder.title.setText(post.getTitle());
        holder.date.setText(post.getDate());
        // The {COUNT} token in the resource string is replaced with the post's comment count.
        holder.commentCount.setText(context.getString(R.string.count_comments).replace(
                "{COUNT}", String.valueOf(post.getCommentCount())));

        // The listener is replaced on every bind, and the lambda captures the post that is bound
        // now, so a recycled row opens its current post.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, BlogSinglePostActivity.class);
            intent.putExtra("id", post.getId());
            intent.putExtra("title", post.getTitle());
            intent.putExtra("author", post.getAuthor());
            intent.putExtra("date", post.getDate());
            context.startActivity(intent);
        });
    }

    @Override
    public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.blog_list, parent, false);
        return new BlogViewHolder(view);
    }

    /**
     * categoryNames is rebuilt on every call, and the given list is stored by reference. No notify
     * is sent, so rows that are already bound keep their old category text until they are bound
     * again.
     */
    public void setCategories(ArrayList<MenuItem2> categories) {
        categoryNames = new ArrayList<>();

        for (int i = 0;i < categories.size();i++)
            categoryNames.add(String.valueOf(categories.get(i).getType()));

        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BlogViewHolder) holder, position);
    }
}
