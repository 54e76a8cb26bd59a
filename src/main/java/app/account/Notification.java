package app.account;

/**
 * One inbox notification as the server lists it (id, title, message, link, is_already_read,
 * is_feedback, is_for_admin, date). "read" and "already read" are one flag under two names.
 * Getters turn null into "".
 */
public class Notification {
    private int id;
    private String title = "";
    private String message = "";
    private String link = "";
    private String date = "";
    private boolean read, feedback, forAdmin;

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

    /**
     * The line under the title in the detail dialog: the notification's date.
     */
    public String getSubtitle() {
        return getDate();
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link != null ? link : "";
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date != null ? date : "";
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isAlreadyRead() {
        return read;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.read = alreadyRead;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    /**
     * Security notices get their own icon in the list; the server's notifications carry no
     * such flag, so none is one.
     */
    public boolean isSecurity() {
        return false;
    }
}
