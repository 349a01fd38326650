// Stand-in for the host platform: the application log service (ServiceFactory.getService(ILogService.class)).
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
