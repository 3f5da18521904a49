/*
 * Wraps JGit to clone, pull, push, check out branches and stage changes in a local repository
 * given by its directory. Most public methods open the repository with Git.open in
 * try-with-resources and rethrow any failure as GitException. pullRepo clones when the directory
 * is not yet a repository and pulls otherwise. A credential is optional; when one is given, the
 * URL scheme found via UrlType decides how CommandConfigurer applies it to the clone, pull or push
 * command. Pull and push read the URL from the first remote, and every network command reports
 * progress through SimpleProgressMonitor.
 */
package live.sidian.corelib.git;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import live.sidian.corelib.git.exception.GitException;
import live.sidian.corelib.git.exception.GitPushException;
import live.sidian.corelib.git.exception.UnsupportedUrlTypeException;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

public class GitUtils {

    /**
     * Wraps every exception, including a GitException from clone or pull, in a new GitException,
     * so callers can see one extra layer of cause.
     */
    public static void pullRepo(String repoUrl, File repoPath, GitCredential gitCredential) throws GitException {
        try {
            doPullRepo(repoUrl, repoPath, gitCredential);
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    /**
     * The directory is created first, so that Git.open and the clone both have a target to work
     * on.
     */
    static void doPullRepo(String repoUrl, File repoPath, GitCredential gitCredential) throws GitException {
        // 创建文件夹
        FileUtil.mkdir(repoPath);
        // The check relies on Git.open succeeding, so any failure to open, not only a missing
        // repository, leads to a clone.
        if (!isExistLocalRepo(repoPath)) {
            // 若仓库不存在, 则clone
            clone(repoUrl, repoPath, gitCredential);
        } else {
            pull(repoPath, gitCredential);
        }
    }

    /**
     * With a null credential, setCredential returns early and the commands run without any
     * credential configured.
     */
    public static void pullRepo(String repoUrl, File repoPath) throws GitException {
        pullRepo(repoUrl, repoPath, null);
    }

    /**
     * Any exception from Git.open maps to false; when the open succeeds, the handle is closed at
     * once.
     */
    public static boolean isExistLocalRepo(File repoPath) {
        try (Git git = Git.open(repoPath)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isExistLocalRepo(Path repoPath) {
        return isExistLocalRepo(repoPath.toFile());
    }

    public static boolean isExistLocalRepo(String repoPath) {
        return isExistLocalRepo(new File(repoPath));
    }

    /**
     * 获取仓库地址信息
     * @param repoUrl 仓库url,支持: https(以".git"结尾),git(以".git"结尾),file
     * @return 仓库地址相关信息
     */
    public static RepoUrlInfo getRepoUrlInfo(String repoUrl) {
        class KeyValue {

            final UrlType type;
            final String reg;

            public KeyValue(UrlType type, String reg) {
                this.type = type;
                this.reg = reg;
            }
        }
        LinkedList<KeyValue> keyValues = CollUtil.newLinkedList(
                new KeyValue(UrlType.HTTPS, "^.+/(.+)/(.+)\\.git$"),
                new KeyValue(UrlType.GIT, "^.+:(.+)/(.+)\\.git$"),
                new KeyValue(UrlType.FILE, "^.+/(.+)/(.+?)[/]?$")
        );

        for (KeyValue keyValue : keyValues) {
            // The scheme prefix is checked before the regex, so an https URL without the .git
            // suffix matches no type and ends in the exception.
            if (!keyValue.type.matchUrl(repoUrl)) {
                continue;
            }
            Matcher matcher = Pattern.compile(keyValue.reg).matcher(repoUrl);
            if (matcher.find()) {
                return new RepoUrlInfo(matcher.group(1), matcher.group(2));
            }
        }

        // Reached for null or blank URLs, unknown schemes, and https or git URLs that lack .git.
        throw new UnsupportedUrlTypeException("仓库地址错误, 仅支持https,git和file协议的远程仓库地址; address:" + repoUrl);
    }

    private static void setCredential(TransportCommand<?, ?> command, String repoUrl, GitCredential gitCredential) {
        // UrlType.of returns null for a null, blank or unrecognised URL, for example when getUri
        // failed, and that null is passed on unchanged.
        setCredential(command, UrlType.of(repoUrl), gitCredential);
    }

    private static void setCredential(TransportCommand<?, ?> command, UrlType urlType, GitCredential gitCredential) {
        if (gitCredential == null) {
            return;
        }
        CommandConfigurer configurer = new CommandConfigurer(command);
        configurer.configureCredential(urlType, gitCredential);
    }

    /**
     * Returns the first URI of the first remote, or null when the directory cannot be opened or
     * has no remote, because get(0) then throws and the exception is caught.
     */
    public static String getUri(File storeDir) {
        try (Git git = Git.open(storeDir)) {
            return git.remoteList().call().get(0).getURIs().get(0).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUri(String path) {
        return getUri(new File(path));
    }

    /**
     * Only GitAPIException is wrapped here; unchecked exceptions from JGit pass through unchanged.
     */
    public static void clone(String uri, String branch, File storeDir, GitCredential gitCredential) throws GitException {
        try {
            doClone(uri, branch, storeDir, gitCredential);
        } catch (GitAPIException e) {
            throw new GitException("clone失败", e);
        }
    }

    /**
     * The returned Git handle is closed right away, so only the checkout on disk remains;
     * setBranch picks the branch that is checked out after cloning.
     */
    public static void doClone(String uri, String branch, File storeDir, GitCredential gitCredential) throws GitAPIException {
        CloneCommand cloneCommand = Git.cloneRepository();
        setCredential(cloneCommand, uri, gitCredential);
        cloneCommand
                .setURI(uri)
                .setDirectory(storeDir)
                .setProgressMonitor(new SimpleProgressMonitor())
                .setBranch(branch)
                .call()
                .close();
    }

    public static void clone(String uri, File storeDir) throws GitException {
        clone(uri, storeDir, null);
    }

    /**
     * Fixed to the master branch; use the overload that takes a branch to clone any other one.
     */
    public static void clone(String uri, File storeDir, GitCredential gitCredential) throws GitException {
        clone(uri, "master", storeDir, gitCredential);
    }

    public static void pull(File repoDir) throws GitException {
        pull(repoDir, null);
    }

    public static void pull(File repoDir, GitCredential gitCredential) throws GitException {
        try (Git git = Git.open(repoDir)) {
            PullCommand pullCommand = git.pull();
            // Pull takes no URL, so the credential type is derived from the remote URL read back
            // from the repository.
            setCredential(pullCommand, getUri(repoDir), gitCredential);
            pullCommand.setProgressMonitor(new SimpleProgressMonitor())
                    .call();
        } catch (Exception e) {
            throw new GitException("仓库下拉失败", e);
        }
    }

    /**
     * Only REJECTED_NONFASTFORWARD is turned into an error; the other update statuses are not
     * examined.
     */
    public static void push(File repoDir,GitCredential credential) throws GitException {
        try (Git git = Git.open(repoDir)) {
            PushCommand pushCommand = git.push();
            setCredential(pushCommand,getUri(repoDir),credential);
            Iterable<PushResult> results = pushCommand.setProgressMonitor(new SimpleProgressMonitor())
                    .call();
            Iterator<PushResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                PushResult result = iterator.next();
                for (RemoteRefUpdate remoteUpdate : result.getRemoteUpdates()) {
                    RemoteRefUpdate.Status status = remoteUpdate.getStatus();
                    // 远端拒绝非快进推送
                    if(status==RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD){
                        // Thrown inside the try block, so callers receive it as the cause of a
                        // GitException rather than directly.
                        throw new GitPushException("推送失败,请先下拉",status);
                    }
                }
            }
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    public static void checkout(File repoDir, String branch) throws GitException {
        try (Git git = Git.open(repoDir)) {
            // Compares short names: a local branch "refs/heads/feature/x" is matched by "feature/x".
            boolean exist = getLocalBranch(repoDir).contains(branch);
            // getLocalBranch opens the repository a second time; its own GitException is wrapped
            // again by the catch below.
            if (exist) {
                git.checkout()
                        .setName(branch)
                        .call();
            } else {
                // When no local branch has that name, a new one is created and checked out.
                git.checkout()
                        .setCreateBranch(true)
                        .setName(branch)
                        .call();
            }
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    /**
     * branchList without a list mode returns local branches only.
     */
    public static List<String> getLocalBranch(File repoDir) throws GitException {
        List<Ref> list;
        try (Git git = Git.open(repoDir)) {
            list = git.branchList().call();
            return list.stream()
                    .map(Ref::getName)
                    // "refs/heads/feature/x" gives "feature/x"
                    .map(Repository::shortenRefName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    /**
     * Stages changes with doAddAll and then commits the index in the same open repository.
     */
    public static void addAndCommitAll(File repoDir, String msg) throws GitException {
        try (Git git = Git.open(repoDir)) {
            GitUtils.doAddAll(git);
            git.commit().setMessage(msg).call();
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    public static void addAll(File repoDir) throws GitException {
        try (Git git = Git.open(repoDir)) {
            GitUtils.doAddAll(git);
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    /**
     * setUpdate(true) stages changes and deletions of tracked files but skips new ones; the second
     * call adds new untracked files. Both calls are needed so that deletions are staged as well.
     */
    private static void doAddAll(Git git) throws GitAPIException {
        git.add().setUpdate(true).addFilepattern(".").call();
        git.add().addFilepattern(".").call();
    }
}
