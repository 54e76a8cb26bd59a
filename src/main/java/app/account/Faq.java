package app.account;

/**
 * One FAQ entry (id, title, content); the title is the question, the content its answer.
 */
public class Faq {
    private int id;
    private String title = "";
    private String content = "";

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

    public String getContent() {
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }
}
