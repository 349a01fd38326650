// Stand-in for the host platform: fronts the registered development portal app service.
package kd.bos.servicehelper.devportal;

import kd.bos.devportal.api.BizAppService;
import kd.bos.service.ServiceFactory;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        return ServiceFactory.getService(BizAppService.class).getAppIdByFormNum(formNum);
    }
}
