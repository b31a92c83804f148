package hd;

/**
 * A notification sound the user can choose: its title and uri (null for the default sound).
 */
public class Ringtone {

    private final String title;
    private final String uri;
    private boolean selected;

    public Ringtone(String title, String uri, boolean selected) {
        this.title = title;
        this.uri = uri;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
