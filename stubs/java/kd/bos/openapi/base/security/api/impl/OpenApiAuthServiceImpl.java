// Stand-in for the host platform's open-API security service: the SSO IP settings it is given are printed.
package kd.bos.openapi.base.security.api.impl;

import java.util.List;

import kd.bos.standin.Out;

public class OpenApiAuthServiceImpl {
    public void updateSsoIpInfoByThirdAppNum(String thirdAppNum, List<String> ips, boolean flag) {
        Out.print("open api: SSO IPs of app " + thirdAppNum + " (" + flag + ") = " + ips);
    }
}
