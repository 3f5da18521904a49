/*
 * Gathers statistics from a GitLab server through the gitlab4j client held in one shared field.
 * Every public statistic walks all projects visible to the token, grouped by namespace name, and
 * hands each project to a callback. That callback either sums added minus deleted lines on a main
 * branch or collects commit titles and dates since a start date. Checked GitLab API failures are
 * rethrown unchecked, so any failure stops the whole walk. The result holders can print themselves
 * as indented text.
 */
package live.sidian.corelib.other;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.Data;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.Project;

/**
 * 统计提交记录及代码行数
 */
public class GitlabHelper {

    GitLabApi api;

    public GitlabHelper(String hostUrl, String token) {
        this.api = new GitLabApi(hostUrl, token);
    }

    /**
     * 统计代码行数(commit中增加的总行数-删除的总行数)
     */
    public CodeLineStats statsCodeLines() {
        CodeLineStats stats = new CodeLineStats();

        // One entry is added per project, including a project with no dev or master branch, which
        // records 0.
        traverse((group, project) -> {
            List<CodeLineStat> groupStats = stats.groupStats.computeIfAbsent(group, k -> new LinkedList<>());

            try {
                CodeLineStat stat = new CodeLineStat();
                stat.num = statsCodeLines(project);
                stat.project = project.getName();
                groupStats.add(stat);

            } catch (GitLabApiException e) {
                // The lambda cannot throw the checked exception, so it is wrapped; the first
                // failing project aborts the remaining traversal.
                throw new GitlabException(e);
            }
        });

        return stats;
    }

    /**
     * 统计提交记录
     */
    public CommitStats statsCommit(String group, String project, String branch, Date start) {
        CommitStats stats = new CommitStats();

        traverse((curGroup, curProject) -> {
            // A blank group or project name means no filter on that level.
            if (StrUtil.isNotBlank(group) && !Objects.equals(curGroup, group)) {
                return;
            }
            if (StrUtil.isNotBlank(project) && !Objects.equals(curProject.getName(), project)) {
                return;
            }

            // Buckets are created before fetching, so a matching project with no commits still
            // appears, with an empty list, in the printed output.
            Map<String, List<CommitStat>> groupStats = stats.groupStats.computeIfAbsent(curGroup, s -> new HashMap<>());
            List<CommitStat> commitStats = groupStats.computeIfAbsent(curProject.getName(),
                    s -> new LinkedList<>());

            try {
                // The window runs from start up to the moment of this call.
                List<Commit> commits = api.getCommitsApi().getCommits(curProject.getId(), branch, start, new Date());
                commitStats.addAll(commits.stream().map(CommitStat::of).collect(Collectors.toList()));

            } catch (GitLabApiException e) {
                throw new GitlabException(e);
            }
        });

        return stats;
    }

    /**
     * 统计单个项目代码行数(通过commit编码总和统计)
     */
    private long statsCodeLines(Project project) throws GitLabApiException {
        Branch branch = getMainBranch(project);
        if (branch == null) {
            return 0;
        }
        // Starting from the epoch fetches the branch's whole history.
        List<Commit> commits = api.getCommitsApi().getCommits(project.getId(), branch.getName(), new Date(0), new Date());

        int sum = 0;

        for (Commit commit : commits) {
            // Merge commits are skipped, so changes brought in by a merge are not counted again on
            // top of the merged branch's own commits.
            if (commit.getParentIds().size() > 1) {
                continue;
            }
            // One extra request per commit is needed because the commit list does not carry line
            // stats. For example, 10 additions and 3 deletions add 7.
            org.gitlab4j.api.models.CommitStats stats = api.getCommitsApi().getCommit(project.getId(), commit.getShortId()).getStats();
            sum += (stats.getAdditions() - stats.getDeletions());
        }

        return sum;
    }

    /**
     * 获取到提交记录分支(master, dev)
     */
    private Branch getMainBranch(Project project) throws GitLabApiException {
        List<Branch> branches = api.getRepositoryApi().getBranches(project.getId());

        // A dev branch, matched case-insensitively, wins over master. With neither, null is
        // returned and the caller records 0.
        for (Branch branch : branches) {
            if (StrUtil.equalsIgnoreCase(branch.getName(), "dev")) {
                return branch;
            }
        }

        return CollUtil.findOne(branches, branch -> StrUtil.equalsIgnoreCase(branch.getName(), "master"));
    }

    /**
     * 遍历所有gitlab的项目
     */
    private void traverse(BiConsumer<String, Project> consumer) {
        try {
            doTraverse(consumer);
        } catch (GitLabApiException e) {
            throw new GitlabException(e);
        }
    }

    /**
     * 遍历所有gitlab的项目
     */
    private void doTraverse(BiConsumer<String, Project> consumer) throws GitLabApiException {

        // Projects are grouped by namespace name, so two namespaces sharing a name are merged, and
        // groups come in no particular order.
        Map<String, List<Project>> groupMap = api.getProjectApi().getProjects().stream()
                .collect(Collectors.groupingBy(project -> project.getNamespace().getName()));

        for (Map.Entry<String, List<Project>> entry : groupMap.entrySet()) {
            String group = entry.getKey();
            List<Project> projects = entry.getValue();

            for (Project project : projects) {
                consumer.accept(group, project);
            }
        }
    }

    @Data
    public static class CommitStat {
        String title;
        Date date;

        public static CommitStat of(Commit commit) {
            CommitStat commitStat = new CommitStat();
            commitStat.title = commit.getTitle();
            commitStat.date = commit.getCommittedDate();
            return commitStat;
        }
    }

    @Data
    public static class CommitStats {
        Map<String, Map<String, List<CommitStat>>> groupStats = new HashMap<>();

        /**
         * Layout per project: the group line, the project indented two spaces, one tab-indented
         * "date title" line per commit, then a blank line.
         */
        public String print() {
            StringBuilder builder = new StringBuilder();
            // The lambda parameter shadows the field of the same name and holds one group's
            // project map.
            groupStats.forEach((group, groupStats) -> {
                builder.append(group).append(" :\n");
                groupStats.forEach((project, commitStats) -> {
                    builder.append("  ").append(project).append(" :\n");
                    for (CommitStat stat : commitStats) {
                        builder.append(String.format("\t%s %s\n", DateUtil.format(stat.getDate(), "yyyy-MM-dd HH:mm:ss"), stat.getTitle()));
                    }
                    builder.append("\n");
                });
            });
            return builder.toString();
        }
    }

    @Data
    public static class CodeLineStat {
        long num;
        String project;
    }

    @Data
    public static class CodeLineStats {
        Map<String, List<CodeLineStat>> groupStats = new HashMap<>();

        public String print() {
            StringBuilder builder = new StringBuilder();
            groupStats.forEach((group, stats) -> {
                builder.append(group).append(" :\n");
                for (CodeLineStat stat : stats) {
                    // Each line reads as tab, project name, colon, then the net line count.
                    builder.append(String.format("\t%s: %d\n", stat.project, stat.num));
                }
                builder.append("\n");
            });
            return builder.toString();
        }
    }

    public static class GitlabException extends RuntimeException {
        public GitlabException(Throwable cause) {
            super(cause);
        }
    }

}
