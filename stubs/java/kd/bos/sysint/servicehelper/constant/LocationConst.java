// Stand-in for the host platform's places a knowledge search comes from.
package kd.bos.sysint.servicehelper.constant;

public enum LocationConst {
    PAGE_HELP("pagehelp");

    private final String code;

    LocationConst(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
