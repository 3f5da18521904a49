/*
 * Builds three local git repositories in a temporary folder, serves them through GitlabStub with
 * token "tk", and checks GitlabHelper's line and commit statistics against their fixed history.
 * setUp runs once before both tests, which share the static stub and helper and read the same
 * commits; tearDown stops the stub. Each commit takes the next January 2020 day from the static
 * day counter, so m1 to m6 are dated the 1st to the 6th, and later assertions rely on those dates
 * and that order.
 */
package live.sidian.corelib.other;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import live.sidian.corelib.stubs.gitlab.GitlabStub;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class GitlabHelperTest {
    @TempDir
    static File tmp;
    static GitlabStub stub;
    static GitlabHelper helper;
    static int day;

    /** 工作区在 tmp/w, git目录在 tmp/gitlab/<group>/<project>.git */
    static Git repo(String path) throws Exception {
        return Git.init().setGitDir(new File(tmp, "gitlab/" + path + ".git")).setDirectory(new File(tmp, "w/" + path)).call();
    }

    static void commit(Git git, String file, String text) throws Exception {
        FileUtil.writeUtf8String(text, new File(git.getRepository().getWorkTree(), file));
        git.add().addFilepattern(".").call();
        // ++day both dates and names the commit, so message mN is dated 2020-01-0N; the
        // single-digit pattern holds for at most nine commits. Only the committer date is fixed
        // here.
        Date date = DateUtil.parse("2020-01-0" + ++day);
        git.commit().setMessage("m" + day).setCommitter(new PersonIdent("t", "t@t", date, TimeZone.getDefault())).call();
    }

    @BeforeAll
    static void setUp() throws Exception {
        Git a = repo("g1/a");
        commit(a, "f", "1\n2\n3\n");
        a.checkout().setCreateBranch(true).setName("dev").call();
        commit(a, "f", "1\nX\n3\n4\n5\n");
        Git b = repo("g1/b");
        commit(b, "f", "1\n");
        // Renaming the only branch leaves b with neither dev nor master, which gives it 0 lines
        // and an empty commit list on master.
        b.branchRename().setNewName("other").call();
        Git c = repo("g2/c");
        commit(c, "x", "1\n2\n");
        c.checkout().setCreateBranch(true).setName("x").call();
        commit(c, "y", "1\n2\n3\n4\n");
        c.checkout().setName("master").call();
        commit(c, "x", "1\n");
        // The no-fast-forward merge adds a commit titled Merge branch 'x' with the current date,
        // so it is newest on master; m5 reaches master only through it.
        c.merge().include(c.getRepository().findRef("x")).setFastForward(MergeCommand.FastForwardMode.NO_FF).call();
        // The stub's root is the gitlab folder, where repo() put each git dir as
        // group/project.git, so it sees groups g1 and g2.
        stub = new GitlabStub(new File(tmp, "gitlab"), "tk");
        helper = new GitlabHelper(stub.getUrl(), "tk");
    }

    @AfterAll
    static void tearDown() {
        stub.close();
    }

    @Test
    void statsCodeLines() {
        GitlabHelper.CodeLineStats stats = helper.statsCodeLines();
        // a: dev优先(3+2), b: 无dev/master, c: 合并提交不计(2+4-1)
        assertEquals(List.of(5L, 0L), stats.getGroupStats().get("g1").stream().map(GitlabHelper.CodeLineStat::getNum).toList());
        assertEquals(5L, stats.getGroupStats().get("g2").get(0).getNum());
        String out = stats.print();
        assertTrue(out.contains("g1 :\n\ta: 5\n\tb: 0\n"), out);
        assertTrue(out.contains("g2 :\n\tc: 5\n"), out);
    }

    @Test
    void statsCommit() {
        // Noon on Jan 1 drops m1, dated midnight that day, and keeps only m2 on dev.
        GitlabHelper.CommitStats stats = helper.statsCommit("g1", "a", "dev", DateUtil.parse("2020-01-01 12:00:00"));
        assertEquals("g1 :\n  a :\n\t2020-01-02 00:00:00 m2\n\n", stats.print());
        // On master since the epoch, a has just m1, and b, lacking master, still appears with an
        // empty list.
        Map<String, Map<String, List<GitlabHelper.CommitStat>>> g1 = helper.statsCommit("g1", null, "master", new Date(0)).getGroupStats();
        assertEquals(Set.of("g1"), g1.keySet());
        assertEquals(List.of(1, 0), List.of(g1.get("g1").get("a").size(), g1.get("g1").get("b").size()));
        // 不指定分支: 默认分支, 含合并提交
        List<GitlabHelper.CommitStat> c = helper.statsCommit(null, null, null, new Date(0)).getGroupStats().get("g2").get("c");
        assertEquals(List.of("Merge branch 'x'", "m6", "m5", "m4"), c.stream().map(GitlabHelper.CommitStat::getTitle).toList());
        // A token the stub doesn't accept makes the helper throw GitlabException.
        assertThrows(GitlabHelper.GitlabException.class, () -> new GitlabHelper(stub.getUrl(), "bad").statsCodeLines());
    }
}
