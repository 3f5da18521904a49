package live.sidian.corelib.git;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 仓库地址信息
 */
@Getter
@AllArgsConstructor
public class RepoUrlInfo {
    /**
     * 仓库所属的用户或组
     */
    String group;
    /**
     * 仓库名
     */
    String name;
}
