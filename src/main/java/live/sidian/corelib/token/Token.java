/*
 * Holds an id, an expiry timestamp in milliseconds and a role bit mask in which each set bit is
 * one role. The role methods split a mask into single-bit values with splitRole, then test, set or
 * clear those bits on the role field.
 */
package live.sidian.corelib.token;

import java.util.LinkedList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Token
 *
 * 令牌包含id与过期时间和角色
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Token {

    public boolean isExpire_() {
        // A missing expiry counts as expired.
        if (expire == null) return true;
        return System.currentTimeMillis() > expire;
    }

    public boolean hasRole(int role) {
        if (this.role == null) return false;
        return hasRole(splitRole(role));
    }

    boolean hasRole(int[] roles) {
        if (roles == null || roles.length == 0) return false;
        // Returns true as soon as any one given bit is present, so hasRole(6) holds for a token
        // with role 2 or role 4.
        for (Integer role : roles) {
            // 求两者交集 当且仅当有一个角色具有当前角色才停止
            if ((this.role & role) == role) {
                return true;
            }
        }
        return false;
    }

    public Token addRole(int role) {
        // 如果当前角色为空 则直接等于传入角色
        if (this.role == null) {
            // The first role is stored as given, without splitting.
            this.role = role;
            return this;
        }

        int[] roles = splitRole(role);
        for (int item : roles) {
            this.role |= item;
        }

        return this;
    }

    public Token removeRole(int role) {
        if (this.role == null) return this;

        int[] roles = splitRole(role);

        for (int item : roles) {
            // XOR clears a bit only because hasRole first confirms it is set; without that check
            // it would switch the bit on.
            if (hasRole(item)) {
                this.role ^= item;
            }
        }
        return this;
    }

    public int[] splitRole() {
        if (role == null) return new int[0];
        return splitRole(role);
    }

    public static int[] splitRole(int role) {
        LinkedList<Integer> res = new LinkedList<>();
        int tRoles = role;

        int exp = 0;
        // 权限值的下标对应角色
        while (tRoles > 0) {
            // tRole转换为二进制后的最后一位
            int t = tRoles % 2;
            // tRole转换为二进制后丢弃最后一位
            tRoles /= 2;

            if (t != 0) {
                // 替换下标为对应角色
                res.push((int) (t * Math.pow(2, exp)));
            }
            exp++;
        }
        return res.stream().mapToInt(x -> x).toArray();
    }

    /**
     * 令牌ID
     */
    Integer id;

    /**
     * 令牌过期时间戳
     */
    Long expire;

    /**
     * 令牌角色
     */
    Integer role;
}
