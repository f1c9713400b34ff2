/*
 * Tag lookups and tag-tree building. Tags come from DbManager. createTagsTree arranges a flat list
 * into sorted parent-child TagTreeItem trees breadth-first, and getTagTreeList walks those trees
 * depth-first to give a flat display list in which each item keeps its depth level. getMyRootTags
 * picks the user's tags that have no parent among the user's own tags.
 */
package team.uplink.app.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.TagTreeItem;

public class TagsHelper {

    public static final String[] ADMIN_SCOPES = new String[]{
            "ADMINADMINADMINADMINADMINADMINADMINADMINADMINADM" //ADMIN
            , "QKu6XwrKnbZeBsYa9NHZUcch77iporGb2S2un4zb4itXVFkX"
            , "UybAVspbbx9JGs4P7sMKwcXJLAd9ZL7hYcFbM62oSYZ2XJSw"
            , "LkH9vtMwZcqM8sB3aPZ4NvVXtbBUoFJez9rHNo93cRbdnmGh"
            , "kAV7bevL9pptMQAKMQEYWP6397x3U7dbjVZFus99WWEBBtKe"
            , "mMpSwGTfHm7csGuZ2NYAKSppzoS3qJAs68kwMc4WXBLN2gbi"
            , "nYrKkQ8t8yoz3QssCgM3Ds7S9JYQgRuCTDGdas8ZYrQMTEWL"
            , "cn4Dtd9YC8RwP8Z8kpiB3992d6WwxQ68ZN6ZtBhw4HjYNAG5"
            , "kYD9H5PCKMAm6Nnvd2HSHRhUWcQzvsur5wvpFrqT2jaQvLAe"
            , "4XVZroY3LR7sUiyUSPieuAUtbeRQVY2uFwaxFUUZgGFqjgkp"
            , "tNHQ5EGW3hetCTtKHgZH6RRN2z2gN6nJNQsmsnNGa9GGZF99"
    };

    /**
     * isScope is passed unchanged to DbManager.getTags.
     */
    public static List<Tag> getTags(List<String> tagIds, boolean isScope) {
        return DbManager.getInstance().getTags(tagIds, isScope);
    }

    /**
     * Input order is kept; an empty list gives an empty list.
     */
    public static List<String> getTagIds(List<Tag> tags) {
        List<String> strings = new ArrayList<>();

        for (int i = 0; i < tags.size(); i++) {
            strings.add(tags.get(i).getId());
        }

        return strings;
    }

    public static List<String> getTagNames(List<Tag> tags) {
        List<String> strings = new ArrayList<>();

        for (int i = 0; i < tags.size(); i++) {
            strings.add(tags.get(i).getName());
        }

        return strings;
    }

    /**
     * A parent id that matches none of the user's tags counts as no parent, so a tag under an
     * unknown parent is returned as a root.
     */
    public static List<Tag> getMyRootTags() {
        boolean isRoot;

        List<Tag> rootList = new ArrayList<>();

        List<Tag> tags = DbManager.getInstance().getMyTags(false);

        for (int i = 0; i < tags.size(); i++) {
            isRoot = true;

            if (tags.get(i).getParent() != null) {
                for (int j = 0; j < tags.size(); j++) {
                    if (tags.get(i).getParent().equals(tags.get(j).getId())) {
                        isRoot = false;
                        break;
                    }
                }
            }

            if (isRoot) {
                rootList.add(tags.get(i));
            }
        }

        return rootList;
    }

    public static Tag getTag(String tagId) {
        return DbManager.getInstance().getTag(tagId);
    }

    /**
     * Builds the trees breadth-first. Roots (no parent, or a parent outside the list) get level 0
     * and are sorted. Each queued item then collects its direct children by scanning all tags,
     * sorts them, stores them and queues them, so the level grows by one per generation. Tags
     * whose parent chain never reaches a root, such as a cycle, are never placed. The returned
     * list holds only the roots, and descendants hang off them.
     */
    private static List<TagTreeItem> createTagsTree(List<Tag> tags) {
        List<String> tagIds = new ArrayList<>();

        for (Tag t : tags) {
            tagIds.add(t.getId());
        }

        List<TagTreeItem> tagItems = new ArrayList<>();

        for (Tag tag : tags) {
            if (tag.getParent() == null || !tagIds.contains(tag.getParent())) {
                TagTreeItem tagTreeItem = new TagTreeItem(tag, 0);
                tagItems.add(tagTreeItem);
            }
        }

        Collections.sort(tagItems);

        List<TagTreeItem> tmp = new ArrayList<>(tagItems);

        while (tmp.size() > 0) {
            TagTreeItem tagTreeItem = tmp.remove(0);
            List<TagTreeItem> children = new ArrayList<>();

            for (Tag tag : tags) {
                if (tag.getParent() != null) {
                    if (tag.getParent().equals(tagTreeItem.getTag().getId())) {
                        int level = tagTreeItem.getLevel() + 1;
                        TagTreeItem child = new TagTreeItem(tag, level);
                        children.add(child);
                    }
                }
            }

            Collections.sort(children);
            tagTreeItem.setChildren(children);
            tmp.addAll(children);
        }

        return tagItems;
    }

    /**
     * The result is in pre-order: roots R1 and R2, with C under R1, give [R1, C, R2].
     */
    public static List<TagTreeItem> getTagTreeList(List<Tag> tags) {
        List<TagTreeItem> tagItems = createTagsTree(tags);

        List<TagTreeItem> myList = new ArrayList<>();

        for (TagTreeItem tagTreeItem : tagItems) {
            myList = getTagTreeListRecursive(myList, tagTreeItem);
        }

        return myList;
    }

    /**
     * Recursion depth equals tree depth; the same list is filled and returned.
     */
    private static List<TagTreeItem> getTagTreeListRecursive(List<TagTreeItem> myList, TagTreeItem tagTreeItem) {
        myList.add(tagTreeItem);

        for (TagTreeItem child : tagTreeItem.getChildren()) {
            getTagTreeListRecursive(myList, child);
        }

        return myList;
    }

}
