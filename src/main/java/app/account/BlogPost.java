package app.account;

import java.util.ArrayList;

/**
 * One blog post (id, title, slug, content html, author, thumbnail, category, total_comments,
 * date). The thumbnail is the post's image (a URL or a data URI); category holds the ids of the
 * post's categories as strings. Getters turn null into "" or an empty list.
 */
public class BlogPost {
    private int id;
    private String title = "";
    private String slug = "";
    private String content = "";
    private String author = "";
    private String thumbnail = "";
    private String date = "";
    private ArrayList<String> category = new ArrayList<>();
    private int totalComments;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthor() {
        return author != null ? author : "";
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImage() {
        return thumbnail != null ? thumbnail : "";
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDate() {
        return date != null ? date : "";
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<String> getCategory() {
        return category != null ? category : new ArrayList<>();
    }

    public ArrayList<String> getCategoryIds() {
        return getCategory();
    }

    public void setCategory(ArrayList<String> category) {
        this.category = category;
    }

    public int getCommentCount() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
