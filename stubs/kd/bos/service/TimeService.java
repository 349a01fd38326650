// Stand-in for the host platform: the system time service.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
