// Stand-in for the host platform: the hook the host's upgrade runner calls around an upgrade SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
