// Stand-in for the host platform: the system time.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.service.TimeService;

public class TimeServiceHelper {
    public static Date now() {
        return new TimeService().getCurrentSystemTime();
    }
}
