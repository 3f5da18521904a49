/*
 * Signals a failed push and carries the JGit RemoteRefUpdate.Status reported for the ref, which
 * callers read through getStatus to decide how to react.
 */
package live.sidian.corelib.git.exception;

import org.eclipse.jgit.transport.RemoteRefUpdate;

/**
 * Push失败异常,如果由于远端分支已经有新的提交而导致push失败,请先pull来解决
 */
public class GitPushException extends GitException {

    private final RemoteRefUpdate.Status status;

    public GitPushException(String msg, RemoteRefUpdate.Status status) {
        super(msg);
        this.status = status;
    }

    /**
     * 获取push失败的状态
     * @return 具体的状态
     */
    public RemoteRefUpdate.Status getStatus() {
        return status;
    }
}
