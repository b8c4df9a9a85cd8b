// Stand-in for the host platform's MessageQuantitySummaryServcie: a user's unread-message and task counts.
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;
import java.util.Set;

public interface MessageQuantitySummaryServcie {
    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType);

    int getQuantitySummaryCount(List<QuantitySummaryInfo> infos, String dataType, String billType);

    void updateQuantitySummary(List<QuantitySummaryInfo> infos);

    void gatherDiffData(List<QuantitySummaryInfo> infos);

    void updateUserAvatarBadge(Set<Long> userIds);
}
