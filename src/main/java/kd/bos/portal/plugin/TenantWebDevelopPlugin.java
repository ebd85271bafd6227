/*
 * Manages a tenant web-development form with three attachment panels: main JS, login-page JS and
 * global CSS. Uploaded zip archives are checked against an optional suffix whitelist and required
 * root entry files, then staged in the page cache with a change flag. On a successful save they
 * are moved to the file service and pushed through LoginMCServiceUtil and the mc service.
 * afterBindData reloads each panel from the JSON list stored under its mc key, and afterRemove
 * clears one panel. The page cache is the only state these event handlers share, so upload or bind
 * must run before a save can push anything.
 */
package kd.bos.portal.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.portal.util.MCUploadFileUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang3.StringUtils;

public class TenantWebDevelopPlugin extends AbstractFormPlugin implements UploadListener
{
    /**
     * One archive entry: its path inside the zip and its extension with the leading dot, or null
     * for directories and names without a dot.
     */
    private static class FileInfo
    {

        private String fullPath;

        private String suffix;

        String getFullPath()
        {
            return fullPath;
        }

        String getSuffix()
        {
            return suffix;
        }

        FileInfo(String fullPath, String suffix)
        {
            this.fullPath = fullPath;
            this.suffix = suffix;
        }
    }


    private static final Log logger = LogFactory.getLog(TenantWebDevelopPlugin.class);
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Allowed extensions, lowercase with the leading dot; only the main JS panel passes this set
     * to the check, so the other two panels skip the suffix test.
     */
    private static final Set<String> FILE_WHITE_LIST = Stream.of(new String[] {
        ".js", ".css", ".html", ".tpl", ".png", ".jpg", ".jpeg", ".svg", ".gif", ".ico"
    }).collect(Collectors.toCollection(HashSet::new));
    private static final String URL = "url";
    private static final String FILECHANGE = "filechange";
    /**
     * Prefix of the keys built by getUniqueId, which serve both as webclient file-set keys and as
     * login cache keys.
     */
    private static final String TENANT_LOGIN_CONFIG = "_tenant_login_config_";
    private static final String FILE_SERVER_URL = "fileServerUrl";
    private static final String MC = "mc";
    /**
     * Main JS panel: mc data key, page-cache key of the staged list, panel control key, page-cache
     * key of the validation flag and destination path for pushed files.
     */
    private static final String MC_FILE_KEY = "_tenant_login_config_files_";
    private static final String ATTACH_FILES_PAGECACHE_KEY = "attachfiles";
    private static final String FILE_PANEL_KEY = "mainjsfilepanel";
    private static final String VALIDATE = "validate";
    private static final String GLOBAL_MC_PATH = "globalfiles";
    /**
     * Login-page JS panel, with the same five roles as the main panel group above.
     */
    private static final String MC_LOGINPAGE_FILE_KEY = "_tenant_loginpage_config_files_";
    private static final String LOGINPAGE_ATTACH_FILES_PAGECACHE_KEY = "loginpageattachfiles";
    private static final String LOGINPAGE_FILE_PANEL_KEY = "loginjsfilepanel";
    private static final String LOGINPAGE_VALIDATE = "loginpage_validate";
    private static final String LOGINPAGE_MC_PATH = "logincustomjs";
    /**
     * Global CSS panel, with the same five roles as the main panel group above.
     */
    private static final String MC_GLOBALCSS_FILE_KEY = "_tenant_globalcss_config_files_";
    private static final String GLOBALCSS_ATTACH_FILES_PAGECACHE_KEY = "globalcssattachfiles";
    private static final String GLOBALCSS_FILE_PANEL_KEY = "globalcssfilepanel";
    private static final String GLOBALCSS_VALIDATE = "globalcss_validate";
    private static final String GLOBALCSS_MC_PATH = "globalfiles_css";

    public TenantWebDevelopPlugin()
    {

    }

    /**
     * All three panels share this plugin as their upload listener, so upload and afterRemove must
     * dispatch on the source control key.
     */
    public void registerListener(EventObject e)
    {
        addClickListeners(new String[] {
            "save", "cancel"
        });
        AttachmentPanel filePanel = (AttachmentPanel)getControl("mainjsfilepanel");
        filePanel.addUploadListener(this);
        AttachmentPanel loginpagefilePanel = (AttachmentPanel)getControl("loginjsfilepanel");
        loginpagefilePanel.addUploadListener(this);
        AttachmentPanel globalcssfilePanel = (AttachmentPanel)getControl("globalcssfilepanel");
        globalcssfilePanel.addUploadListener(this);
    }

    /**
     * The three bindings share one try block, so a failure on one panel is logged at info level
     * and the panels after it stay unbound.
     */
    public void afterBindData(EventObject event)
    {
        try
        {
            bindFile2Panel("attachfiles", "_tenant_login_config_files_", "mainjsfilepanel");
            bindFile2Panel("loginpageattachfiles", "_tenant_loginpage_config_files_", "loginjsfilepanel");
            bindFile2Panel("globalcssattachfiles", "_tenant_globalcss_config_files_", "globalcssfilepanel");
        }
        catch(Exception e)
        {
            logger.info("get fileinfo error", e);
        }
    }

    /**
     * Blank text or the literal "null" means nothing to show; that literal is what the clear paths
     * write. The raw JSON string, not the list with rewritten urls, goes into the page cache. No
     * filechange flag is set here, so a save without a new upload leaves this panel untouched.
     */
    private void bindFile2Panel(String fileInfoPageCacheKey, String mcKey, String panelKey)
    {
        String fileStrs = LoginMCServiceUtil.getMcData(mcKey);
        if(StringUtils.isNotBlank(fileStrs) && !"null".equals(fileStrs))
        {
            List<Map<String, Object>> files = getAttachmentFullUrl((List)SerializationUtils.fromJsonString(fileStrs, List.class));
            if(!CollectionUtils.isEmpty(files))
            {
                AttachmentPanel filePanel = (AttachmentPanel)getControl(panelKey);
                filePanel.bindData(files);
                getPageCache().put(fileInfoPageCacheKey, fileStrs);
            }
        }
    }

    private List<Map<String, Object>> getAttachmentFullUrl(List<Map<String, Object>> data)
    {
        String path = "/attachment/download.do?path=/";
        if(data != null && data.size() > 0)
            data.forEach(map -> {
                String url = (String)map.get("url");
                if(url.contains(path))
                    url = url.substring(url.indexOf(path)).replace(path, "");
                map.put("url", UrlService.getAttachmentFullUrl(url));
            });
        return data;
    }

    /**
     * Non-map entries in the event URLs are dropped. An empty message means every archive passed;
     * a non-empty one cancels the upload and shows that message. An unknown panel key leaves the
     * message empty, so the upload goes through unchecked.
     */
    public void upload(UploadEvent evt)
    {
        String key = ((Control)evt.getSource()).getKey();
        Object datas[] = evt.getUrls();
        if(datas != null && datas.length > 0)
        {
            String validMsg = "";
            List<Map<String, Object>> newFileInfos = new ArrayList<>();
            for(Object data : datas)
            {
                if(data instanceof Map)
                    newFileInfos.add((Map)data);
            }

            // Main panel: both index.js and index_m.js must sit at the archive root, and the
            // suffix whitelist applies.
            if("mainjsfilepanel".equals(key))
                validMsg = doAfterValidate(newFileInfos, FILE_WHITE_LIST, Arrays.asList(new String[] {
                    "index.js", "index_m.js"
                }), "validate", "attachfiles");
            else
            if("loginjsfilepanel".equals(key))
                validMsg = doAfterValidate(newFileInfos, null, Arrays.asList(new String[] {
                    "login_index.js", "login_index_m.js"
                }), "loginpage_validate", "loginpageattachfiles");
            else
            if("globalcssfilepanel".equals(key))
                validMsg = doAfterValidate(newFileInfos, null, Collections.singletonList("index.css"), "globalcss_validate", "globalcssattachfiles");
            if(StringUtils.isNotBlank(validMsg))
            {
                evt.setCancel(true);
                evt.setCancelMsg(validMsg);
            }
        }
    }

    /**
     * Stores the result as "true" or "false" under validateType. On failure it returns the tip
     * check wrote under validateType + "_tips", e.g. "validate_tips". On success the whole batch
     * replaces the staged list and sets filesName + "filechange", e.g. "attachfilesfilechange", so
     * the next save pushes it.
     */
    private String doAfterValidate(List<Map<String, Object>> newFileInfos, Set<String> suffix_white_list, List<String> fileList, String validateType, String filesName)
    {
        String tipsKey = validateType + "_tips";
        boolean validate = check(newFileInfos, suffix_white_list, tipsKey, fileList);
        getPageCache().put(validateType, Boolean.toString(validate));
        if(!validate)
            return getPageCache().get(tipsKey);
        getPageCache().put(filesName, SerializationUtils.toJsonString(newFileInfos));
        getPageCache().put(filesName + "filechange", "true");
        return "";
    }

    /**
     * Archives are checked in order, and the first failure writes its tip to tipsKey and stops. An
     * empty list passes, while a null list fails with no tip.
     */
    private boolean check(List<Map<String, Object>> newFileInfos, Set<String> suffix_white_list, String tipsKey, List<String> fileList)
    {
        if(newFileInfos == null)
            return false;
        Iterator<Map<String, Object>> iterator = newFileInfos.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Map<String, Object> sourceData = iterator.next();
            List<FileInfo> fileInfos = getFileInfo((String)sourceData.get("url"));
            // An empty entry list covers both a zip with no entries and a failed download, since
            // getFileInfo returns an empty list after showing its own error; both store the tip
            // keyed TenantWebDevelopPlugin_1.
            if(fileInfos.size() == 0)
            {
                String msg = ResManager.loadKDString("\u4e0a\u4f20\u4e86\u4e00\u4e2a\u7a7a\u7684\u538b\u7f29\u5305\u3002", "TenantWebDevelopPlugin_1", "bos-portal-plugin", new Object[0]);
                getPageCache().put(tipsKey, msg);
                return false;
            }
            if(!checkSuffix(suffix_white_list, fileInfos, tipsKey))
                return false;
            // Required names must match entry paths exactly, so "dist/index.js" does not count for
            // "index.js". The tip joins the required names with the localized separator
            // TenantWebDevelopPlugin_0.
            if(!checkExist(fileInfos, fileList))
            {
                String fileMsg = String.join(ResManager.loadKDString("\u6216", "TenantWebDevelopPlugin_0", "bos-portal-plugin", new Object[0]), fileList);
                String errMsg = String.format(ResManager.loadKDString("\u4e0a\u4f20\u7684\u538b\u7f29\u5305\u6839\u76ee\u5f55\u6ca1\u6709%s\u5165\u53e3\u6587\u4ef6\uff0c\u8bf7\u5904\u7406\u3002", "TenantWebDevelopPlugin_2", "bos-portal-plugin", new Object[0]), new Object[] {
                    fileMsg
                });
                getPageCache().put(tipsKey, errMsg);
                return false;
            }
        } while(true);
        return true;
    }

    /**
     * A null whitelist disables the check. Entries with a null suffix (directories, dotless names)
     * always pass. Other suffixes are lowercased first, so "logo.PNG" gives ".PNG", then ".png",
     * and passes. The tip names the offending path and every allowed suffix.
     */
    private boolean checkSuffix(Set<String> suffix_white_list, List<FileInfo> fileInfos, String tipsKey)
    {
        if(suffix_white_list == null)
            return true;
        for(FileInfo fileInfo : fileInfos)
        {
            if(fileInfo.getSuffix() != null && !suffix_white_list.contains(fileInfo.getSuffix().toLowerCase()))
            {
                String tips = String.format(ResManager.loadKDString("\u4e0a\u4f20\u7684\u538b\u7f29\u5305\u5b58\u5728\u975e\u6cd5\u6587\u4ef6\u7c7b\u578b\uff08%1$s\uff09\uff0c\u8bf7\u4f7f\u7528%2$s\u683c\u5f0f\u6587\u4ef6\u3002", "TenantWebDevelopPlugin_3", "bos-portal-plugin", new Object[0]), new Object[] {
                    fileInfo.getFullPath(), String.join("\u3001", suffix_white_list)
                });
                getPageCache().put(tipsKey, tips);
                return false;
            }
        }

        return true;
    }

    /**
     * containsAll ignores order and extra entries, so any archive holding every required root path
     * passes.
     */
    private boolean checkExist(List<FileInfo> fileInfos, List<String> fileList)
    {
        List<String> fileNames = new ArrayList<>();
        fileInfos.forEach(fileInfo -> fileNames.add(fileInfo.getFullPath()));
        return fileNames.containsAll(fileList);
    }

    /**
     * Streams the archive from the temp file cache and lists entries without extracting them. The
     * suffix is taken from the last dot of the full entry name. Any failure shows an error dialog
     * and returns the entries read so far, possibly none.
     */
    private List<FileInfo> getFileInfo(String url)
    {
        String failedTips = (new LocaleString(ResManager.loadKDString("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25\u3002", "TenantWebDevelopPlugin_4", "bos-portal-plugin", new Object[0]))).toString();
        InputStream in = null;
        ZipArchiveInputStream zipInput = null;
        List<FileInfo> data = new ArrayList<>();
        try
        {
            in = getInputStreamByUrl(url);
            if(in != null)
            {
                // Entry names are decoded as GBK.
                zipInput = new ZipArchiveInputStream(in, "GBK");
                ArchiveEntry zipEntry;
                while((zipEntry = zipInput.getNextEntry()) != null)
                    if(zipEntry.isDirectory())
                    {
                        data.add(new FileInfo(zipEntry.getName(), null));
                    } else
                    {
                        String fileFullPath = zipEntry.getName();
                        int idx = fileFullPath.lastIndexOf('.');
                        String suffix = idx != -1 ? fileFullPath.substring(idx) : null;
                        data.add(new FileInfo(fileFullPath, suffix));
                    }
            } else
            {
                getView().showErrMessage(String.format(ResManager.loadKDString("\u6587\u4ef6url: %s\u3002", "TenantWebDevelopPlugin_5", "bos-portal-plugin", new Object[0]), new Object[] {
                    url
                }), failedTips);
            }
        }
        catch(Exception e)
        {
            getView().showErrMessage(e.getMessage() + "\r\n" + url, failedTips);
        }
        finally
        {
            // The zip stream is closed before the underlying stream; an error while closing is
            // shown in the same failure dialog.
            try
            {
                if(zipInput != null)
                    zipInput.close();
                if(in != null)
                    in.close();
            }
            catch(IOException e1) {
                getView().showErrMessage(e1.getMessage(), failedTips);
            }
        }
        return data;
    }

    /**
     * A blank url yields null, which getFileInfo reports as a failed download for that url.
     */
    private InputStream getInputStreamByUrl(String url)
    {
        if(StringUtils.isNotBlank(url))
        {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return cache.getInputStream(url);
        } else
        {
            return null;
        }
    }

    /**
     * Removing a file clears the whole panel: the cached flag, the staged list, the webclient file
     * set under its unique id and the stored mc list. The filechange flag is left as it is.
     */
    public void afterRemove(UploadEvent evt)
    {
        String key = ((Control)evt.getSource()).getKey();
        if("mainjsfilepanel".equals(key))
        {
            getPageCache().remove("validate");
            getPageCache().remove("attachfiles");
            removeMcData("_tenant_login_config_files_", getUniqueId("attachfiles"));
        } else
        if("loginjsfilepanel".equals(key))
        {
            getPageCache().remove("loginpage_validate");
            getPageCache().remove("loginpageattachfiles");
            removeMcData("_tenant_loginpage_config_files_", getUniqueId("loginpageattachfiles"));
        } else
        if("globalcssfilepanel".equals(key))
        {
            getPageCache().remove("globalcss_validate");
            getPageCache().remove("globalcssattachfiles");
            removeMcData("_tenant_globalcss_config_files_", getUniqueId("globalcssattachfiles"));
        }
    }

    /**
     * An empty file list is pushed before "null" is written. If the push throws, the mc data stays
     * as it was and the error is only logged.
     */
    private void removeMcData(String mcKey, String webClientKey)
    {
        try
        {
            setWebClientFiles(null, webClientKey, null);
            LoginMCServiceUtil.saveMcData(mcKey, "null");
        }
        catch(Exception e)
        {
            logger.info("TenantWebDevelopPlugin--removeMcData", e);
        }
    }

    /**
     * Only a successful "save" triggers the push; a null operation result counts as success.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt)
    {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        if(opResult != null && !opResult.isSuccess())
            return;
        if("save".equals(opKey))
            save2MC();
    }

    /**
     * Panels are saved in order. An exception stops the later panels and skips cache clearing,
     * while panels already saved stay saved. The success notification appears only when all three
     * finish.
     */
    private void save2MC()
    {
        getView().getActionResult();
        try
        {
            saveAttachmentData("attachfiles", "_tenant_login_config_files_", "globalfiles");
            saveAttachmentData("loginpageattachfiles", "_tenant_loginpage_config_files_", "logincustomjs");
            saveAttachmentData("globalcssattachfiles", "_tenant_globalcss_config_files_", "globalfiles_css");
            clearLoginPageCache();
        }
        catch(Exception e)
        {
            logger.info("save2MC error", e);
            String title = ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002", "TenantWebDevelopPlugin_7", "bos-portal-plugin", new Object[0]);
            String errorMsg;
            // A KDException gets detailed text from getErrorMsg and an extra advisory line
            // (TenantWebDevelopPlugin_10) appended to the title.
            if(e instanceof KDException)
            {
                errorMsg = getErrorMsg(e);
                String message = ResManager.loadKDString("\u53ef\u80fd\u662fMC\u5730\u5740\u914d\u7f6e\u9519\u8bef\u6216MC\u7f51\u7edc\u8bf7\u6c42\u8d85\u65f6\u7b49\u539f\u56e0\u5bfc\u81f4\uff0c\u8bf7\u8054\u7cfb\u6280\u672f\u4eba\u5458\u8fdb\u884c\u6392\u67e5\u3002", "TenantWebDevelopPlugin_10", "bos-portal-plugin", new Object[0]);
                title = title + message;
            } else
            {
                errorMsg = e.getMessage();
            }
            getView().showMessage(title, errorMsg, MessageTypes.Default);
            return;
        }
        getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "TenantWebDevelopPlugin_6", "bos-portal-plugin", new Object[0]));
    }

    /**
     * Evicts the "mc" login cache entries keyed by each mc key plus the tenant id, and by the
     * unique ids of the main and login-page lists.
     */
    private void clearLoginPageCache()
    {
        String tenantId = RequestContext.get().getTenantId();
        CacheLoginData.remove("mc", (new StringBuilder()).append("_tenant_login_config_files_").append(tenantId).toString());
        CacheLoginData.remove("mc", (new StringBuilder()).append("_tenant_loginpage_config_files_").append(tenantId).toString());
        CacheLoginData.remove("mc", (new StringBuilder()).append("_tenant_globalcss_config_files_").append(tenantId).toString());
        CacheLoginData.remove("mc", getUniqueId("attachfiles"));
        CacheLoginData.remove("mc", getUniqueId("loginpageattachfiles"));
    }

    /**
     * Joins the KDException args with no separator, then the message and the stack-trace message
     * on their own lines, e.g. args ["a","b"] give "ab\r\n<message>\r\n<trace>".
     */
    private String getErrorMsg(Exception e)
    {
        if(e == null)
            return "";
        if(e instanceof KDException)
        {
            KDException kde = (KDException)e;
            Object args[] = kde.getArgs();
            StringBuilder buf = new StringBuilder();
            if(args != null && args.length > 0)
            {
                for(Object o : args)
                {
                    buf.append(o);
                }

            }
            buf.append("\r\n");
            buf.append(kde.getMessage());
            buf.append("\r\n");
            buf.append(kde.getStackTraceMessage());
            return buf.toString();
        } else
        {
            return e.getMessage();
        }
    }

    /**
     * E.g. tenant "t1" and suffix "attachfiles" give "_tenant_login_config_t1_attachfiles".
     */
    private String getUniqueId(String suffix)
    {
        return (new StringBuilder()).append("_tenant_login_config_").append(RequestContext.get().getTenantId()).append("_").append(suffix).toString();
    }

    /**
     * Panels with no pending change flag are skipped. The flag is removed only at the end, so a
     * thrown exception leaves it set and the next save retries this panel.
     */
    private void saveAttachmentData(String fileInfoPageCacheKey, String mcKey, String destPath)
        throws Exception
    {
        String webClientKey = getUniqueId(fileInfoPageCacheKey);
        String filechangekey = (new StringBuilder()).append(fileInfoPageCacheKey).append("filechange").toString();
        String filechange = getPageCache().get(filechangekey);
        if(StringUtils.isBlank(filechange))
            return;
        String attachFiles = getPageCache().get(fileInfoPageCacheKey);
        if(StringUtils.isNotBlank(attachFiles))
        {
            List<Map<String, Object>> data = (List)SerializationUtils.fromJsonString(attachFiles, List.class);
            boolean isTempUrl = false;
            // Each temp url is saved to the file service and replaced by its permanent url, with a
            // new millisecond "time" stamp; urls that are already permanent are kept.
            for(Map<String, Object> map : data)
            {
                String url = (String)map.get("url");
                String uid = (String)map.get("uid");
                String name = (String)map.get("name");
                String newURL = save2FileService(url, uid, name);
                map.put("url", newURL);
                map.put("time", (new StringBuilder()).append("").append(System.currentTimeMillis()).toString());
                // The check uses the original url, so only files that came from temp storage get a
                // fileServerUrl and trigger the push.
                if(isTempUrl(url))
                {
                    map.put("fileServerUrl", getFileServerFullPath(newURL));
                    isTempUrl = true;
                }
            }

            // Lists made only of already-saved files are stored again but not pushed to the
            // webclient.
            if(isTempUrl)
                saveWithFileServeriOrDownloadPath(data, destPath, webClientKey);
            String serialData = SerializationUtils.toJsonString(data);
            LoginMCServiceUtil.saveMcData(mcKey, serialData);
            getPageCache().put(fileInfoPageCacheKey, serialData);
        } else
        {
            setWebClientFiles(null, webClientKey, null);
            LoginMCServiceUtil.saveMcData(mcKey, "null");
        }
        getPageCache().remove(filechangekey);
    }

    /**
     * For a single file, tries the direct stream upload first; if it throws or returns false, pushes by path using
     * the tenant's attachment.second.dev setting; if that throws, retries once with the opposite
     * setting. Only an exception from the last attempt propagates.
     */
    private void saveWithFileServeriOrDownloadPath(List<Map<String, Object>> data, String destPath, String key)
        throws Exception
    {
        boolean uploadFile = false;
        try
        {
            if(data.size() == 1)
                uploadFile = MCUploadFileUtil.setWebClientFiles(convertData(data, destPath, key));
        }
        catch(Exception e)
        {
            logger.info("setWebClientFiles with inputstream error", e);
        }
        if(uploadFile)
            return;
        boolean isRelativePath = isAttachmentSecondDev(RequestContext.get().getTenantId());
        try
        {
            setWebClientFilesWithRelativePath(data, destPath, key, isRelativePath);
        }
        catch(Exception e)
        {
            logger.info("setWebClientFiles first error", e);
            setWebClientFilesWithRelativePath(data, destPath, key, !isRelativePath);
        }
    }

    private boolean isAttachmentSecondDev(String tenantId)
    {
        String proptyByTenant = SystemPropertyUtils.getProptyByTenant("attachment.second.dev", tenantId);
        return Boolean.parseBoolean(proptyByTenant);
    }

    private void setWebClientFilesWithRelativePath(List<Map<String, Object>> data, String destPath, String key, boolean isRelativePath)
        throws Exception
    {
        List<File> files = getListFile(data, destPath, isRelativePath);
        setWebClientFiles(files, key, String.valueOf(isRelativePath));
    }

    /**
     * With isAttachmentSecondDev the path is the encrypted download URL of the stored url;
     * otherwise it is the absolute fileServerUrl. Either way a null result falls back to the
     * stored url. Every file is marked type "FS" and needing update.
     */
    private List<File> getListFile(List<Map<String, Object>> data, String destPath, boolean isAttachmentSecondDev)
    {
        List<File> listFile = new ArrayList<>();
        if(data == null)
            return listFile;
        data.forEach(item -> {
            String url;
            if(isAttachmentSecondDev)
            {
                url = AttachmentServiceHelper.getEncreptURL((new StringBuilder()).append("/attachment/download.do?path=/").append(item.get("url").toString()).toString());
            } else
            {
                Object value = item.get("fileServerUrl");
                url = value == null ? null : value.toString();
            }
            if(url == null)
                url = item.get("url").toString();
            TenantWebDevelopPlugin.logger.info((new StringBuilder()).append("for mc url:").append(url).toString());
            String name = (String)item.get("name");
            File file = new File();
            file.setDestPath(destPath);
            file.setName(name);
            file.setServerType("FS");
            file.setNeedUpdate(true);
            file.setFileServerPath(url);
            listFile.add(file);
        });
        return listFile;
    }

    /**
     * Builds the stream-upload request from data.get(0) only, opening the attachment service
     * stream for its permanent url. The path set from url is then replaced by fileServerUrl. A
     * blank ISV id throws, which the caller catches before falling back to the path-based push.
     */
    private MCUploadFileDto convertData(List<Map<String, Object>> data, String destPath, String key)
    {
        if(data == null)
            return null;
        Map<String, Object> item = data.get(0);
        if(item == null)
            return null;
        MCUploadFileDto dto = new MCUploadFileDto();
        String url = (String)item.get("url");
        String name = (String)item.get("name");
        dto.setDestPath(destPath);
        dto.setName(name);
        dto.setServerType("FS");
        dto.setNeedUpdate(true);
        dto.setFileServerPath(url);
        dto.setKeys(key);
        String fileServerUrl = (String)item.get("fileServerUrl");
        dto.setFileServerPath(fileServerUrl);
        dto.setTenantId(RequestContext.get().getTenantId());
        dto.setDcid(RequestContext.get().getAccountId());
        String isv = ISVServiceHelper.getISVInfo().getId();
        if(StringUtils.isBlank(isv))
            throw new RuntimeException((new StringBuilder()).append(ResManager.loadKDString("\u5f00\u53d1\u5546\u6807\u8bc6\u4e3a\u7a7a\uff0c\u4fdd\u5b58\u5931\u8d25\u3002", "TenantWebDevelopPlugin_11", "bos-portal-plugin", new Object[0])).append("\r\n").append(ResManager.loadKDString("\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u524d\u5f80\u201c\u5f00\u53d1\u5e73\u53f0\u201d\u586b\u5199\u5f00\u53d1\u5546\u6807\u8bc6\u3002", "TenantWebDevelopPlugin_12", "bos-portal-plugin", new Object[0])).toString());
        dto.setIsv(isv);
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        dto.setInputStream(inputStream);
        return dto;
    }

    private String getFileServerFullPath(String path)
    {
        String uploadPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        return (new StringBuilder()).append(getFileServer()).append(addStartSlash(uploadPath)).toString();
    }

    private String getFileServer()
    {
        // One trailing slash is dropped, so addStartSlash can supply the separator without
        // doubling it.
        String fileServer = System.getProperty("attachmentServer.url");
        if(fileServer.endsWith("/"))
            fileServer = fileServer.substring(0, fileServer.lastIndexOf('/'));
        return fileServer;
    }

    private String addStartSlash(String path)
    {
        if(!path.startsWith("/"))
            path = (new StringBuilder()).append("/").append(path).toString();
        return path;
    }

    /**
     * A null list is sent as empty, which is how the clear paths remove a panel's files.
     * isRelativePath travels as "true", "false" or null for clears. A blank ISV id throws before
     * any request is made.
     */
    private void setWebClientFiles(List<File> listFile, String key, String isRelativePath)
        throws Exception
    {
        String isv = ISVServiceHelper.getISVInfo().getId();
        if(StringUtils.isBlank(isv))
            throw new RuntimeException((new StringBuilder()).append(ResManager.loadKDString("\u5f00\u53d1\u5546\u6807\u8bc6\u4e3a\u7a7a\uff0c\u4fdd\u5b58\u5931\u8d25\u3002", "TenantWebDevelopPlugin_11", "bos-portal-plugin", new Object[0])).append("\r\n").append(ResManager.loadKDString("\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u524d\u5f80\u201c\u5f00\u53d1\u5e73\u53f0\u201d\u586b\u5199\u5f00\u53d1\u5546\u6807\u8bc6\u3002", "TenantWebDevelopPlugin_12", "bos-portal-plugin", new Object[0])).toString());
        WebClientFiles client = new WebClientFiles();
        client.setDcid(RequestContext.get().getAccountId());
        client.setIsv(isv);
        client.setKeys(key);
        client.setTenantId(RequestContext.get().getTenantId());
        client.setFiles(listFile == null ? new ArrayList<>() : listFile);
        client.setIsRelativePath(isRelativePath);
        LoginMCServiceUtil.getMcService().setWebClientFiles(client);
    }

    /**
     * Temp files are stored under the form's service app id and form id and get a permanent url;
     * other urls come back unchanged.
     */
    private String save2FileService(String tempUrl, String uid, String fileName)
    {
        if(isTempUrl(tempUrl))
            return AttachmentServiceHelper.saveTempToFileService(tempUrl, getView().getFormShowParameter().getServiceAppId(), getView().getFormShowParameter().getFormId(), uid, fileName);
        else
            return tempUrl;
    }

    /**
     * A temp url is recognised only by this substring, not by its host or path.
     */
    private boolean isTempUrl(String url)
    {
        return StringUtils.isNotBlank(url) && url.contains("tempfile/download.do?configKey");
    }
}
