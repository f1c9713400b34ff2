package team.uplink.app.model.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag in the tag tree, at its depth (0 for a root). Items sort by tag name, ignoring case.
 */
public class TagTreeItem implements Comparable<TagTreeItem> {
    private Tag mTag;
    private int mLevel;
    private List<TagTreeItem> mChildren = new ArrayList<>();

    public TagTreeItem(Tag tag, int level) {
        mTag = tag;
        mLevel = level;
    }

    public Tag getTag() {
        return mTag;
    }

    public int getLevel() {
        return mLevel;
    }

    public List<TagTreeItem> getChildren() {
        return mChildren;
    }

    public void setChildren(List<TagTreeItem> children) {
        mChildren = children;
    }

    @Override
    public int compareTo(TagTreeItem tagTreeItem) {
        return mTag.getName().compareToIgnoreCase(tagTreeItem.getTag().getName());
    }
}
