// Stand-in for the host platform: the separators of organisation long numbers and names.
package kd.bos.org.model;

public class OrgSeparation {
    public String getLongNumberSep() {
        return "!";
    }
}
