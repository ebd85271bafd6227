package kd.bos.data.collect.service;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;

/**
 * 数据采集
 * Keeps an event of the current user on a page until it is pushed to the browser.
 */
public final class DataCollectServiceHelper {

    private DataCollectServiceHelper() {
    }

    /** Keeps the event, with the page's form when the event names none. */
    public static void addData(DataCollect data, IFormView view) {
        DataCollectSave save = new DataCollectSave();
        long id = IDService.get().genLongId();
        save.setId(id);
        save.setEventId(String.valueOf(id));
        save.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
        save.setAppId(data.getAppId());
        save.setFormId(data.getFormId() != null ? data.getFormId() : view.getFormShowParameter().getFormId());
        save.setBillformId(view.getEntityId());
        save.setEventName(data.getEventName());
        save.setCusData(data.getCusData() == null ? null : SerializationUtils.toJsonString(data.getCusData()));
        save.setCreatTime(data.getCreatTime());
        save.setProjectId(data.getProjectId());
        save.setStoreId(data.getStoreId());
        DataCollectionDBService.addData(AccountUtils.getAccountById(RequestContext.get().getAccountId()), save);
    }
}
