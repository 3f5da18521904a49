/*
 * Compares doubles within a tolerance, 1e-6 unless given, and adds null-aware equality and a
 * whole-number test.
 */
package live.sidian.corelib.basic;

public class NumberUtil extends cn.hutool.core.util.NumberUtil{
    /**
     * 两个double 的比较
     * @param x   A
     * @param y   B
     * @param precision 精度
     * @return 差值在精度内返回0，x较小返回-1，否则返回1
     */
    public static int compare( double x, double y, double precision ){
        // For example compare(1.0, 1.0000005) gives 0 and compare(1.0, 1.1, 0.05) gives -1; a NaN
        // difference fails both tests and gives 1.
        double t = x - y;
        if ( Math.abs(t) <= precision ) {
            return 0;
        }
        return t < 0 ? -1: 1;
    }

    public static int compare( double x, double y ){
        // 允许的计算误差,默认0.000001
        // 也就是允许的误差为 1e-6
        final double defaultPrecision = 1e-6;
        return compare(x, y, defaultPrecision);
    }

    public static boolean equalsAllowError(Double x, Double y){
        if ( x == null && y == null ) return true;
        if ( x == null || y == null ) return false;
        return compare(x.doubleValue(), y.doubleValue()) == 0;
    }

    public static boolean isInteger(Double d){
        if ( d == null ) return false;
        // 3.0 counts as an integer and 3.5 does not; an infinity gives NaN here and so false.
        return d % 1 == 0;
    }
}
