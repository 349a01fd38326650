// Stand-in for the host platform: user helpers of the base-data module.
package kd.bos.base.utils.user;

import kd.bos.orm.query.QFilter;

public class UserUtils {
    /** Users whose comma-separated usertype list holds the type as a whole element. */
    public static QFilter getUserTypeLikeFilter(String userType) {
        return new QFilter("usertype", "=", userType).or(new QFilter("usertype", "like", userType + ",%"))
                .or(new QFilter("usertype", "like", "%," + userType)).or(new QFilter("usertype", "like", "%," + userType + ",%"));
    }
}
