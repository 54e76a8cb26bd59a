package app.account;

import java.io.Serializable;

/**
 * How a page of menu tabs lays out its items: grid columns, title lines, card margins and
 * stroke. Passed to each tab fragment as an argument, so it is Serializable. The defaults are a
 * 3-column grid, two title lines, with margins and stroke.
 */
public class GridOptions implements Serializable {
    protected int spanCount = 3;
    protected int maxLines = 2;
    protected boolean margins = true;
    protected boolean stroke = true;

    public int getSpanCount() {
        return spanCount;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public boolean hasMargins() {
        return margins;
    }

    public boolean hasStroke() {
        return stroke;
    }
}
