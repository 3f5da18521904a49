/*
 * Exercises GitUtils against a bare repository on the local file system, so no server is involved
 * and credentials have no effect. remote() leaves the seed repository on master with origin set.
 * Tests cover detection of local repositories, listing and creating branches (including names with
 * a slash), staging of added, changed and removed files, cloning a given branch, repeated
 * pullRepo, a rejected non-fast-forward push followed by pull and push, console progress output,
 * and splitting repository URLs into group and name.
 */
package live.sidian.corelib.git;

import cn.hutool.core.io.FileUtil;
import live.sidian.corelib.git.exception.GitException;
import live.sidian.corelib.git.exception.GitPushException;
import live.sidian.corelib.git.exception.UnsupportedUrlTypeException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class GitUtilsTest {
    /**
     * A new directory for each test, so each call to remote() starts from nothing.
     */
    @TempDir
    File tmp;

    File dir(String name) {
        return new File(tmp, name);
    }

    /** 裸仓库 grp/repo.git, 由 seed 推送 master(a.txt, b.txt) 与 dev(d.txt) */
    String remote() throws Exception {
        Git.init().setBare(true).setDirectory(dir("grp/repo.git")).call().close();
        String url = "file://" + dir("grp/repo.git").getAbsolutePath();
        File seed = dir("seed");
        // Setting origin is what lets push(seed, null) work with no explicit URL; each push sends
        // the checked-out branch, as the dev clone later shows.
        Git.init().setDirectory(seed).call().remoteAdd().setName("origin").setUri(new URIish(url)).call();
        FileUtil.writeUtf8String("a", new File(seed, "a.txt"));
        FileUtil.writeUtf8String("b", new File(seed, "b.txt"));
        GitUtils.addAndCommitAll(seed, "init");
        GitUtils.push(seed, null);
        // Checking out a branch that does not exist creates it from the current commit.
        GitUtils.checkout(seed, "dev");
        FileUtil.writeUtf8String("d", new File(seed, "d.txt"));
        GitUtils.addAndCommitAll(seed, "dev");
        GitUtils.push(seed, null);
        GitUtils.checkout(seed, "master");
        return url;
    }

    /**
     * Writes a file whose name is also its content and commit message, then commits it and pushes.
     */
    void commitAndPush(File repo, String file) throws GitException {
        FileUtil.writeUtf8String(file, new File(repo, file));
        GitUtils.addAndCommitAll(repo, file);
        GitUtils.push(repo, null);
    }

    @Test
    void localRepo() throws Exception {
        remote();
        File seed = dir("seed");
        assertTrue(GitUtils.isExistLocalRepo(seed) && GitUtils.isExistLocalRepo(seed.toPath()) && GitUtils.isExistLocalRepo(seed.getPath()));
        // grp only contains the bare repository one level down, so it is not itself a repository.
        assertFalse(GitUtils.isExistLocalRepo(dir("grp")));
        // Short branch names, in sorted order.
        assertEquals(List.of("dev", "master"), GitUtils.getLocalBranch(seed));
        // The seed is back on master, so dev's d.txt is absent from the work tree.
        assertFalse(new File(seed, "d.txt").exists());
        FileUtil.writeUtf8String("a2", new File(seed, "a.txt"));
        FileUtil.del(new File(seed, "b.txt"));
        FileUtil.writeUtf8String("c", new File(seed, "c.txt"));
        // addAll stages new, changed and deleted files in one call, which leaves nothing untracked
        // or modified-only.
        GitUtils.addAll(seed);
        Status status = Git.open(seed).status().call();
        assertEquals(Set.of("c.txt"), status.getAdded());
        assertEquals(Set.of("a.txt"), status.getChanged());
        assertEquals(Set.of("b.txt"), status.getRemoved());
        assertTrue(status.getUntracked().isEmpty() && status.getModified().isEmpty());
    }

    @Test
    void branchWithSlash() throws Exception {
        remote();
        File seed = dir("seed");
        GitUtils.checkout(seed, "feature/login");
        GitUtils.checkout(seed, "master");
        // The slashed branch is listed by its full name.
        assertEquals(List.of("dev", "feature/login", "master"), GitUtils.getLocalBranch(seed));
        GitUtils.checkout(seed, "feature/login");
        try (Git git = Git.open(seed)) {
            assertEquals("feature/login", git.getRepository().getBranch());
        }
    }

    @Test
    void cloneAndPull() throws Exception {
        String url = remote();
        GitUtils.clone(url, dir("m"));
        // getUri returns the origin URL, or null for a directory that is not a repository.
        assertEquals(url, GitUtils.getUri(dir("m")));
        assertNull(GitUtils.getUri(dir("grp").getPath()));
        // A plain clone creates only the local master branch.
        assertEquals(List.of("master"), GitUtils.getLocalBranch(dir("m")));
        GitUtils.clone(url, "dev", dir("d"), new GitCredential().setUsername("u")); // file: 凭证不生效
        assertEquals(List.of("dev"), GitUtils.getLocalBranch(dir("d")));
        assertTrue(new File(dir("d"), "d.txt").exists());

        GitUtils.pullRepo(url, dir("p"));
        assertTrue(new File(dir("p"), "a.txt").exists());
        commitAndPush(dir("seed"), "new.txt");
        // The second pullRepo on an existing clone pulls the new commit instead of cloning again.
        GitUtils.pullRepo(url, dir("p"));
        assertTrue(new File(dir("p"), "new.txt").exists());
    }

    @Test
    void pushRejected() throws Exception {
        String url = remote();
        GitUtils.clone(url, dir("m"));
        commitAndPush(dir("seed"), "s.txt");
        // The seed pushed first, so m's push is rejected. GitUtils wraps a GitPushException that
        // carries the ref update status.
        GitException e = assertThrows(GitException.class, () -> commitAndPush(dir("m"), "m.txt"));
        assertEquals(RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD, ((GitPushException) e.getCause()).getStatus());
        // Pulling merges the seed's commit, so the retried push is a fast-forward, and a fresh
        // clone then holds both files.
        GitUtils.pull(dir("m"));
        GitUtils.push(dir("m"), null);
        GitUtils.clone(url, dir("v"));
        assertTrue(new File(dir("v"), "s.txt").exists() && new File(dir("v"), "m.txt").exists());
    }

    @Test
    void progressMonitor() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Console output is captured so the exact text printed by the monitor can be compared.
        System.setOut(new PrintStream(buf, true));
        try {
            SimpleProgressMonitor monitor = new SimpleProgressMonitor();
            monitor.beginTask("Receiving", 2);
            monitor.update(1);
            monitor.update(1);
            monitor.beginTask("Counting", ProgressMonitor.UNKNOWN);
            monitor.update(3);
            monitor.endTask();
        } finally {
            System.setOut(out);
        }
        // Each task starts on a new line with its title. With a total of 2, the first update
        // prints 50% (1 of 2). An unknown total prints running counts instead of percentages.
        assertEquals("\nReceiving : 50%  100%  100%\nCounting : 3  3", buf.toString());
    }

    @Test
    void getRepoUrlInfo() {
        // HTTPS, scp-like and file URLs all give group own and name repo; the trailing slash on
        // the file URL is tolerated.
        for (String url : List.of("https://github.com/own/repo.git", "git@github.com:own/repo.git", "file:///srv/own/repo/")) {
            RepoUrlInfo info = GitUtils.getRepoUrlInfo(url);
            assertEquals("own/repo", info.getGroup() + "/" + info.getName());
        }
        assertThrows(UnsupportedUrlTypeException.class, () -> GitUtils.getRepoUrlInfo("https://github.com/own/repo"));
        assertThrows(UnsupportedUrlTypeException.class, () -> GitUtils.getRepoUrlInfo("ssh://git@host/own/repo.git"));
    }
}
