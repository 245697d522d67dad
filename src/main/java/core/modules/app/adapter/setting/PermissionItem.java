/*
 * Row data for PermissionAdapter. title is a string resource id passed to setText, granted picks
 * the state text and whether the row can be tapped, and first gives the row a top margin.
 */
package core.modules.app.adapter.setting;

/**
 * One row of the system permission screen: the permission group's name and whether it is held.
 */
public class PermissionItem {
    private int title;
    private boolean granted;
    private boolean first;

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
