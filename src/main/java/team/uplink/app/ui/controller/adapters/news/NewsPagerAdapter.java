/*
 * Holds only topic strings, copied from the constructor's list, and builds a NewsFragment per
 * position from its topic. addNewsList maps news items to their topics and inserts them at the
 * front or the end. POSITION_NONE then makes the pager re-create every page.
 */
package team.uplink.app.ui.controller.adapters.news;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.fragments.news.NewsFragment;

/**
 * One NewsFragment page per news topic, newest first; more news join at either end.
 */
public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> mTopics;

    public NewsPagerAdapter(FragmentManager fragmentManager, List<String> topics) {
        super(fragmentManager);
        mTopics = new ArrayList<>(topics);
    }

    @Override
    public Fragment getItem(int position) {
        return NewsFragment.newInstance(mTopics.get(position));
    }

    @Override
    public int getCount() {
        return mTopics.size();
    }

    /**
     * Pages are rebuilt after news join at the front, which shifts every position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Needs at least one topic. An empty list throws IndexOutOfBoundsException.
     */
    public String getTopicOfLastItem() {
        return mTopics.get(mTopics.size() - 1);
    }

    public String getTopicOfFirstItem() {
        return mTopics.get(0);
    }

    /**
     * No duplicate check is made, so a topic already present appears twice. With appendAtEnd
     * false, the batch goes ahead of the current first topic in its own order.
     */
    public void addNewsList(List<News> newsList, boolean appendAtEnd) {
        List<String> topics = new ArrayList<>();
        for (News news : newsList) {
            topics.add(news.getTopic());
        }
        mTopics.addAll(appendAtEnd ? mTopics.size() : 0, topics);
        notifyDataSetChanged();
    }
}
