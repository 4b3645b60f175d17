// Stand-in for the platform: the root organization that app parameters belong to.
package kd.bos.param;

public class ParameterOrgUtils {

    public static long getParamRootOrgId() {
        return 100000L;
    }
}
