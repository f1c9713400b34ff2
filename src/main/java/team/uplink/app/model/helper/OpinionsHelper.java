/*
 * Small poll helpers: getVotesSum adds up the vote counts of the options, giving 0 for an empty
 * list, and getUsers resolves user ids through DbManager.
 */
package team.uplink.app.model.helper;

import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.User;

public class OpinionsHelper {

    public static int getVotesSum(List<PollOption> pollOptions) {
        int sum = 0;

        for (PollOption pollOption : pollOptions) {
            sum += pollOption.getVotes();
        }

        return sum;
    }

    public static List<User> getUsers(List<String> userIds) {
        return DbManager.getInstance().getUsers(userIds);
    }

}
