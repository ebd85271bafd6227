// Stand-in for the host platform's app service: a form's app is the "bizappid" of its "bos_formmeta" row.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        List<DynamicObject> forms = Store.find("bos_formmeta", new QFilter("number", "=", formNumber));
        return forms.isEmpty() ? null : forms.get(0).getString("bizappid");
    }
}
