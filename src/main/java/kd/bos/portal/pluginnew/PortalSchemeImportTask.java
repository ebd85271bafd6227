/*
 * Imports home-page scheme packages that arrive as uploaded zip files, and reports progress and a
 * per-scheme summary through an ExportProgress tied to the task id. execute copies the task
 * parameters and runs importScheme, which reads the list of uploaded zips from the JSON in urlArr
 * and pre-scans each zip with initProgress. It then unpacks each inner dm zip entry with
 * parseSchemeZip into a PortalSchemeImportData. executeSchemeData walks the data-model and app
 * XML, and exeSql sends each referenced preinsdata script to DeployService after readerSql splits
 * it and checkPortalSchemeSql limits it to the scheme tables. Every outcome becomes a
 * code/schemeName/msg map, and dealResult turns the collected maps into the final message.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.SqlStmtParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.portal.model.PortalSchemeImportData;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Scheduled task that runs once per import. It keeps its parameters and progress handle in
 * instance fields, so one instance serves a single run.
 */
public class PortalSchemeImportTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(PortalSchemeImportTask.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	/**
	 * Filled from the map passed to execute. importScheme reads only the urlArr key from it.
	 */
	private Map<String, Object> params = new HashMap<>();
	/**
	 * Created lazily by getExportProgress. Every fail, feedback and complete call goes through
	 * that getter so it always hits the same handle.
	 */
	private ExportProgress exportProgress;
	/**
	 * Caps how much of one zip entry is buffered in memory: 1024 * 1024 * 20 = 20,971,520 bytes.
	 * Reading more than that throws an IOException.
	 */
	private final long LIMITSIZ = 1024 * 1024 * 20L;
	private static final String DBSCHEMA = "dbschema";
	private static final String PREINSDATA = "preinsdata";
	/**
	 * Lower-case whitelist that checkPortalSchemeSql compares every statement's table name
	 * against.
	 */
	private static final List<String> portalSchemeTables = Stream
			.of("t_bas_mainpagelayout", "t_bas_mainpagelayout_l",
					"t_bas_cardconfig", "t_bas_cardconfig_l", "t_bas_carditemconfig", "t_bas_carditemconfig_l")
			.collect(Collectors.toList());

	private String getSuccessMsg() {
		return ResManager.loadKDString("执行成功。", "PortalSchemeImportTask_0", BOS_PORTAL_PLUGIN);
	}

	/**
	 * Any exception that escapes importScheme is reported as a failed, completed progress using
	 * the exception message. Nothing is rethrown to the scheduler.
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
		try {
			logger.info("kd.bos.portal.pluginnew.PortalSchemeImportTask import start ---------");
			if (map != null) {
				params.putAll(map);
			}
			importScheme();
		} catch (Exception ex) {
			logger.info("execute error", ex);
			getExportProgress().fail(ex.getMessage());
			getExportProgress().complete();
		}

	}

	/**
	 * taskId comes from AbstractTask. The progress object is keyed by it, so the caller can poll
	 * this run's status.
	 */
	private ExportProgress getExportProgress() {
		if (exportProgress == null) {
			this.exportProgress = new ExportProgressImpl(taskId);
		}
		return this.exportProgress;
	}

	/**
	 * Each uploaded zip is read twice. initProgress validates it and counts the schemes, then the
	 * loop below reopens the same cached file to import it.
	 */
	private void importScheme() {
		Object urlArr = params.get("urlArr");
		if (urlArr == null) {
			getExportProgress().fail(ResManager.loadKDString("请先上传首页方案文件。", "PortalSchemeImportTask_1", BOS_PORTAL_PLUGIN));
			getExportProgress().complete();
			return;
		}
		// urlArr is a JSON array of objects. Each object maps an uploaded file name to its
		// temp-file cache URL, and one object may hold several pairs.
		List<Map<String, String>> urlDatas = (List<Map<String, String>>)
				SerializationUtils.fromJsonString(urlArr.toString(), List.class);
		if (urlDatas == null || urlDatas.isEmpty()) {
			getExportProgress().fail(ResManager.loadKDString("请先上传首页方案文件。", "PortalSchemeImportTask_1", BOS_PORTAL_PLUGIN));
			getExportProgress().complete();
			return;
		}
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> urlData : urlDatas) {
			urlData.forEach((urlName, url) -> {
				// The check uses the upload name, not the URL. A non-zip upload is recorded as an
				// error result, and the other uploads still run.
				if (!urlName.endsWith(".zip")) {
					result.add(this.wrapResult("error", urlName, ResManager.loadKDString("文件不合法，不允许导入。", "PortalSchemeImportTask_6", BOS_PORTAL_PLUGIN)));
					return;
				}
				logger.info("importScheme url:" + url);
				int schemeCount = initProgress(url);
				// initProgress has already failed and completed the progress for an empty or
				// over-limit zip, so this upload is just skipped.
				if (schemeCount == 0 || schemeCount > 100) {
					return;
				}
				// The total is the scheme count from the pre-scan. Progress advances by one for
				// each non-directory entry below.
				this.getExportProgress().feedbackProgress(schemeCount, 0);
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				try (InputStream inStream = cache.getInputStream(url)) {
					// GBK is used to decode entry names, and it must match the charset
					// initProgress uses so that both passes see the same names.
					try (ZipInputStream zipIn = new ZipInputStream(inStream, Charset.forName("gbk"))) {
						ZipEntry zipEntry;
						int rate = 0;
						while ((zipEntry = zipIn.getNextEntry()) != null) {
							if (zipEntry.isDirectory()) {
								continue;
							}
							String metaName = zipEntry.getName();
							// Turns platform separators into "/" so that, on a platform whose
							// separator is a backslash, "dm\a.zip" is handled like "dm/a.zip".
							metaName = metaName.replace(File.separator, "/");
							// 格式前缀schemeNumber.zip
							if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
								PortalSchemeImportData portalSchemeImportData = parseSchemeZip(zipIn);
								// Drops the three-character prefix, so "dm/home.zip" becomes the
								// scheme name "home.zip" shown in the results.
								String name = metaName.substring(3);
								List<Map<String, String>> executeResult = this.executeSchemeData(portalSchemeImportData, name);
								result.addAll(executeResult);
							} else {
								result.add(this.wrapResult("error", metaName, ResManager.loadKDString("文件不合法，不允许导入。", "PortalSchemeImportTask_6", BOS_PORTAL_PLUGIN)));
							}
							this.getExportProgress().feedbackProgress(schemeCount, ++rate);
						}
					}
				} catch (Exception e1) {
					// A read or import failure marks the progress failed. Later uploads and
					// dealResult still run with the results gathered so far.
					this.getExportProgress().fail(e1.getMessage());
					this.getExportProgress().complete();
				}
			});
		}
		this.dealResult(result);
	}

    /**
     * 处理结果统计信息
     *
     * @param result 执行结果
     */
	private void dealResult(List<Map<String, String>> result) {
		// With no result entries at all, no summary is sent.
		if (CollectionUtils.isEmpty(result)) {
			return;
		}
		// Groups by the code written by wrapResult. Only "success" and "error" are read, so any
		// other code is left out of the summary.
		Map<String, List<Map<String, String>>> codeMap = result.stream()
				.collect(Collectors.groupingBy(map -> map.get("code")));
		List<Map<String, String>> successList = codeMap.get("success");
		List<Map<String, String>> errorList = codeMap.get("error");
		List<String> titleList = new ArrayList<>();
		StringBuilder successMsg = new StringBuilder();
		if (CollectionUtils.isNotEmpty(successList)) {
			// The counts are of result entries. A scheme whose app XML ran several scripts adds
			// one entry per script, so it can be counted more than once.
			String value = String.format(ResManager.loadKDString("%s个方案导入成功", "PortalSchemeImportTask_2", BOS_PORTAL_PLUGIN), successList.size());
			titleList.add(value);
			successMsg.append(value).append(":\n");
			successList.forEach((map) -> successMsg.append(map.get("schemeName")).append("\n"));
			successMsg.append("\n");
		}
		StringBuilder errorMsg = new StringBuilder();
		if (CollectionUtils.isNotEmpty(errorList)) {
			String value = String.format(ResManager.loadKDString("%s个方案导入失败", "PortalSchemeImportTask_3", BOS_PORTAL_PLUGIN), errorList.size());
			titleList.add(value);
			errorMsg.append(value).append(":\n");
			// Error lines put the scheme name straight before the message, which may be a
			// localized text or the JSON of the deploy response.
			errorList.forEach((map) -> errorMsg.append(map.get("schemeName")).append(map.get("msg")).append("\n"));
		}
		// For example, 2 successes and 1 failure give the title "2个方案导入成功，1个方案导入失败。".
		String msg = String.join(ResManager.loadKDString("，", "PortalSchemeImportTask_11", BOS_PORTAL_PLUGIN), titleList);
		String title = String.format(ResManager.loadKDString("%s。", "PortalSchemeImportTask_12", BOS_PORTAL_PLUGIN), msg);
		Map<String, Object> map = new HashMap<>();
		map.put("message", title);
		// The detail text lists all success lines first, followed by all error lines.
		map.put("detail", successMsg.append(errorMsg).toString());
		this.getExportProgress().feedbackCustData(map);
		this.getExportProgress().complete();
	}

	/**
	 * Takes the current entry of the outer zip, which is itself a zip. It buffers that entry and
	 * sorts the inner entries into the four collections of PortalSchemeImportData.
	 */
	private PortalSchemeImportData parseSchemeZip(ZipInputStream zipIn) throws IOException {
		Map<String, String> preInfo = new HashMap<>();
		List<String> dataModelList = new ArrayList<>();
		List<Map<String, String>> appXMLList = new ArrayList<>();
		Map<String, InputStream> pageSchemeInfo = new HashMap<>();

		ZipEntry zipEntry;
		boolean checkZipFile = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long total = 0;
		int readLength;
		// The size is checked before each write, so no more than LIMITSIZ plus one buffer's worth
		// is ever held before the throw.
		while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
			total += readLength;
			if (total > LIMITSIZ) {
				throw new IOException("Zip entry exceeds size limit");
			}
			bos.write(buf, 0, readLength);
		}
		byte[] ret = bos.toByteArray();
		try {
			// The buffered bytes are opened as a nested zip with the same GBK name decoding as the
			// outer one.
			try (ZipInputStream appZipIn = new ZipInputStream(new ByteArrayInputStream(ret), Charset.forName("gbk"))) {
				while ((zipEntry = appZipIn.getNextEntry()) != null) {
					checkZipFile = true;
					if (zipEntry.isDirectory()) {
						continue;
					}
					String appMetaName = zipEntry.getName();
					boolean flag = this.getMetadataContent(appMetaName, appZipIn, preInfo, dataModelList, appXMLList, pageSchemeInfo);
					if (!flag) {
						return null;
					}
				}
				// If the bytes are not a readable zip, no entry is returned. Null is then passed
				// on, and executeSchemeData reports it as an invalid file.
				if (!checkZipFile) {
					return null;
				}
			}
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
				DisCardUtil.discard();
			}
		}

		PortalSchemeImportData portalSchemeImportData = new PortalSchemeImportData(preInfo, dataModelList, appXMLList, pageSchemeInfo);
		return portalSchemeImportData;
	}

	/**
	 * Runs one scheme. For every data-model XML, it runs each app XML's SQL elements once per app
	 * element, then loads the page-scheme table data and drops the cached card and layout
	 * entities.
	 */
	private List<Map<String, String>> executeSchemeData(PortalSchemeImportData data, String schemeName) throws Exception {
		List<Map<String, String>> result = new ArrayList<>();
		// A scheme with no preinsdata .sql entry is rejected before any SQL runs.
		if (data == null || data.getPreInfo() == null || data.getPreInfo().isEmpty()) {
			result.add(this.wrapResult("error", schemeName, ResManager.loadKDString("文件不合法，不允许导入。", "PortalSchemeImportTask_6", BOS_PORTAL_PLUGIN)));
			return result;
		}
		for (String dataModelXmlContent : data.getDataModelList()) {
			InputStream dminputStream = new ByteArrayInputStream(dataModelXmlContent.getBytes(StandardCharsets.UTF_8));
			SAXReader saxReader = new SAXReader();
			disableExternalEntities(saxReader);
			saxReader.setEncoding("utf-8");
			Document document1 = saxReader.read(dminputStream);

			// The root name attribute and the ver child come from the data-model XML. They are
			// passed to DeployService as part of the app name and as the version.
			String cloudName = document1.getRootElement().attributeValue("name");
			String version = document1.getRootElement().element("ver").getText();
			List<Element> elements = document1.getRootElement().element("app").elements();
			for (Element element : elements) {
				String name = element.attributeValue("name");
				String appname = cloudName + "-" + name;
				// For example, "bos" and "portal" give "bos-portal", which is 10 characters and is
				// kept. "base" and "portal" give 11 characters, so the plain name "portal" is
				// used.
				if (appname.length() > 10) {
					appname = name;
				}
				String pkname = element.attributeValue("pkname");
				// exeSql removes the scripts it matched from the preInfo map it is given. A script
				// already run for an earlier app element is therefore not matched again on later
				// passes.
				for (Map<String, String> appXmlMap : data.getAppXMLList()) {
					for (String value : appXmlMap.values()) {
						InputStream is = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
						SAXReader appReader = new SAXReader();
						disableExternalEntities(appReader);
						appReader.setEncoding("utf-8");
						Document document = appReader.read(is);
						List<Element> sqlElements = document.getRootElement().elements();
						if (sqlElements == null || sqlElements.size() <= 0) {
							continue;
						}
						// Each child of the app XML root describes one script: its text names the
						// preinsdata entry, and its attributes carry type, separator, error level,
						// dbkey and plugin.
						List<Map<String, String>> exeSqlResult = exeSql(sqlElements, data.getPreInfo(), version, appname, pkname, schemeName);
						result.addAll(exeSqlResult);
					}
				}

			}

			Map<String, InputStream> pageSchemeInfo = data.getPageSchemeInfo();
			if (!pageSchemeInfo.isEmpty()) {
				this.exePageScheme(pageSchemeInfo);
			}
			// A failure to clear the cache is only logged, so it never changes the import results.
			try {
				DataEntityCacheManager cardCache = new DataEntityCacheManager("t_bas_cardconfig");
				cardCache.removeByDt();

				DataEntityCacheManager layoutCache = new DataEntityCacheManager("t_bas_mainpagelayout");
				layoutCache.removeByDt();
			} catch (Exception e) {
				logger.info("clear DataEntityCache error", e);
			}

		}
		return result;

	}

	// 导入的XML来自上传文件，不解析外部实体
	private void disableExternalEntities(SAXReader reader) throws Exception {
		// Switching off external general and parameter entities and external DTD loading keeps the
		// parser from reading any resource named in the uploaded XML.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Pre-scan of one uploaded zip. It counts the scheme entries and reports an empty file, a
	 * wrong layout, or more than 100 schemes as a failed and completed progress.
	 */
	private int initProgress(String url) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		logger.info("cache=" + cache.toString());
		int schemeCount = 0;
		int fileCount = 0;
		ZipEntry zipEntry;
		try (InputStream inStream = cache.getInputStream(url);
			 ZipInputStream zipIn = new ZipInputStream(inStream, Charset.forName("gbk"));) {
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				String metaName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					continue;
				}
				fileCount++;
				// zip和dm开头的文件才是方案文件
				if (!metaName.startsWith("dm/") && !metaName.startsWith("dm\\") && !metaName.endsWith(".zip")) {
					// Resetting the count to zero makes the caller skip the whole upload, and the
					// else-if below reports the wrong-format message.
					schemeCount = 0;
					break;
				}
				// 格式前缀schemeNumber.zip
				schemeCount++;
			}
			if (fileCount == 0) {
				this.getExportProgress().fail(ResManager.loadKDString("导入为空文件，请重新上传文件。", "PortalSchemeImportTask_10", BOS_PORTAL_PLUGIN));
				this.getExportProgress().complete();
			} else if (schemeCount == 0) {
				this.getExportProgress().fail(ResManager.loadKDString("请按照导出文件格式导入。", "PortalSchemeImportTask_5", BOS_PORTAL_PLUGIN));
				this.getExportProgress().complete();
			} else if (schemeCount > 100) {
				this.getExportProgress().fail(ResManager.loadKDString("单次最多导入100个方案，请减少方案数量后再操作。", "PortalSchemeImportTask_7", BOS_PORTAL_PLUGIN));
				this.getExportProgress().complete();
			}
		} catch (Exception e) {
			logger.info("check zip error", e);
			this.getExportProgress().fail(e.getMessage());
			this.getExportProgress().complete();
		}
		return schemeCount;
	}

	/**
	 * Each stream is closed after insertPreInsData reads it. A failing table file is logged and
	 * does not stop the others.
	 */
	private void exePageScheme(Map<String, InputStream> sqlInfo) {
		PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
		for (Map.Entry<String, InputStream> entry : sqlInfo.entrySet()) {
			try (InputStream pageSchemeStream = entry.getValue();) {
				preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
			} catch (Exception ex) {
				logger.info("ImportSchemePlugin exePageScheme:", ex);
			}
		}

	}

	/**
	 * Decodes an entry as UTF-8 after reading it with the same 20 MiB cap.
	 */
	private String getMetadataContext(ZipInputStream zipIn) throws IOException {
		return new String(readEntryBytes(zipIn), StandardCharsets.UTF_8);
	}

	private byte[] readEntryBytes(ZipInputStream zipIn) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long total = 0;
		int readLength;
		while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
			total += readLength;
			if (total > LIMITSIZ) {
				throw new IOException("Zip entry exceeds size limit");
			}
			bos.write(buf, 0, readLength);
		}
		return bos.toByteArray();
	}

	private boolean getMetadataContent(String metaName, ZipInputStream zipIn, Map<String, String> preInfo,
									   List<String> dataModelList, List<Map<String, String>> appXMLList, Map<String, InputStream> pageSchemeInfo) throws IOException {

		// Routes one inner entry by its name. The first match wins: preinsdata SQL scripts, then
		// data-model XML, then other app XML except appInfo.xml, then the card and layout table
		// XML. Anything else is left unread.
		boolean isSqlDataXml = (metaName.contains("t_bas_cardconfig") || metaName.contains("t_bas_mainpagelayout"));
		if (metaName.contains("preinsdata") && metaName.endsWith("sql")) {
			String content = this.getMetadataContext(zipIn);
			// The key is the full entry name. exeSql finds scripts by checking whether this key
			// contains an element's text.
			preInfo.put(metaName, content);
		} else if (metaName.endsWith(".xml") && !isSqlDataXml && !"appInfo.xml".equals(metaName)) {
			if (metaName.endsWith("datamodel.xml")) {
				String content = this.getMetadataContext(zipIn);
				dataModelList.add(content);
			} else {
				Map<String, String> appXmlMap = new HashMap<>();
				String content = this.getMetadataContext(zipIn);
				appXmlMap.put(metaName, content);
				appXMLList.add(appXmlMap);
			}
		} else if (metaName.endsWith(".xml") && isSqlDataXml) {
			// The key is the text after the first "xml" plus one separator, so
			// "xml/t_bas_cardconfig.xml" is stored as "t_bas_cardconfig.xml". The same key
			// arriving twice keeps only the later stream.
			int xmlIndex = metaName.indexOf("xml");
			String pageSchemeName = metaName.substring(xmlIndex + 4);
			byte[] ret = this.readEntryBytes(zipIn);
			InputStream pageSchemeStream = new ByteArrayInputStream(ret);
			pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
		}
		// Every entry name is accepted, so parseSchemeZip never stops on the flag this returns.
		return true;
	}

	/**
	 * Runs the scripts that one app XML names. It returns one result map per matched script and
	 * removes the matched script keys from sqlInfo.
	 */
	private List<Map<String, String>> exeSql(List<Element> sqlElements, Map<String, String> sqlInfo, String version,
											 String appName, String pkname, String schemeName) throws IOException {
		List<Map<String, String>> result = new ArrayList<>();

		List<String> executedSqlList = new ArrayList<>();
		for (Element element : sqlElements) {
			String type = element.attributeValue("Type");
			String separator = element.attributeValue("Separator");
			// Without a Separator attribute, statements in the script are split at ";".
			if (separator == null) {
				separator = ";";
			}
			String errorLevel = element.attributeValue("ErrorLevel");
			if (errorLevel == null) {
				errorLevel = "";
			}
			String dbKey = element.attributeValue("dbkey");
			String plugin = element.attributeValue("Plugin");
			String sql = element.getText();
			for (Map.Entry<String, String> entry : sqlInfo.entrySet()) {
				// The match is a substring test of the element text against the entry name. One
				// element can match several scripts, and each match is deployed separately.
				if (!entry.getKey().contains(sql)) {
					continue;
				}
				executedSqlList.add(entry.getKey());
				String sqlContext = sqlInfo.get(entry.getKey());

				// This local map is the deploy request. It hides the task's params field of the
				// same name.
				Map<String, Object> params = new HashMap<>();
				params.put("type", type);
				params.put("dbkey", dbKey);
				params.put("el", errorLevel);
				sql = element.getText();
				// The first nine or eleven characters are removed, so "preinsdata/a.sql" is sent
				// as ksqlname "a.sql".
				if (sql.contains(DBSCHEMA)) {
					sql = sql.substring(DBSCHEMA.length() + 1);
				} else if (entry.getKey().contains(PREINSDATA)) {
					sql = sql.substring(PREINSDATA.length() + 1);
				}
				params.put("ksqlname", sql);
				params.put("version", version);
				params.put("appname", appName);
				params.put("pkname", pkname);
				if (StringUtils.isNotBlank(plugin)) {
					params.put("plugin", plugin);
				}

				Map<String, Object> exexMap = new HashMap<>();
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)),
								StandardCharsets.UTF_8))) {

					// A script with no complete statements is reported as an error, and the loop
					// moves on to the next matched script.
					List<String> sqlList = readerSql(br, separator);
					if (CollectionUtils.isEmpty(sqlList)) {
						result.add(this.wrapResult("error", schemeName, ResManager.loadKDString("SQL为空，执行失败。", "PortalSchemeImportTask_8", BOS_PORTAL_PLUGIN)));
						continue;
					}
					exexMap = ((DeployService) ServiceFactory.getService(DeployService.class)).deploySql(params, sqlList);
					logger.info("exeSql exexMap:" + JSON.toJSONString(exexMap));
					// When deploySql reports success, a blank errorinfo and checkinfo mean a clean
					// import. A checkinfo saying the script already ran, or naming it, becomes an
					// "already imported" error. Any other checkinfo is added to the success
					// message.
					if ((Boolean) exexMap.get("success")) {
						String errorInfo = (String) exexMap.get("errorinfo");
						String checkInfo = (String) exexMap.get("checkinfo");
						if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
							result.add(this.wrapResult("success", schemeName, ""));
						} else if (StringUtils.isNotBlank(checkInfo)) {
							if (checkInfo.contains(ResManager.loadKDString("已被执行过", "PortalSchemeImportTask_9", BOS_PORTAL_PLUGIN))
									|| checkInfo.contains(sql)) {
								result.add(this.wrapResult("error", schemeName, ResManager.loadKDString("已导入，无需重复导入。", "PortalSchemeImportTask_4", BOS_PORTAL_PLUGIN)));
							} else {
								result.add(this.wrapResult("success", schemeName, this.getSuccessMsg() + checkInfo));
							}
						} else {
							result.add(this.wrapResult("error", schemeName, errorInfo));
						}
					} else {
						// A failed deploy keeps the whole response map, as JSON, as the error
						// message.
						String resString = JSON.toJSONString(exexMap);
						result.add(this.wrapResult("error", schemeName, resString));
					}
				} catch (Exception ex) {
					// Parse errors, rejected statements and deploy exceptions all end up here. The
					// raw cause goes only to the log, and the result just says the file is
					// invalid.
					String infoMsg = "exeSql error";
					if (exexMap != null && !exexMap.isEmpty()) {
						infoMsg = infoMsg + JSON.toJSONString(exexMap);
					}
					logger.info(infoMsg, ex);
					result.add(this.wrapResult("error", schemeName, ResManager.loadKDString("文件不合法，不允许导入。", "PortalSchemeImportTask_6", BOS_PORTAL_PLUGIN)));
				}
			}
		}
		// Removing the keys only after the loop keeps the entry-set iteration above from being
		// changed while it runs.
		if (sqlInfo != null && sqlInfo.size() > 0) {
			for (String executedSql : executedSqlList) {
				sqlInfo.remove(executedSql);
			}
		}
		return result;
	}

	/**
	 * Builds one result entry for dealResult. code is "success" or "error".
	 */
	private Map<String, String> wrapResult(String code, String schemeName, String msg) {
		Map<String, String> map = new HashMap<>();
		map.put("code", code);
		map.put("schemeName", schemeName);
		map.put("msg", msg);
		return map;
	}

	/**
	 * Splits a script into statements. It skips "--" lines and block comments that start a line,
	 * joins lines with spaces, and ends a statement at each line whose trimmed text ends with the
	 * separator. Text after the last separator is dropped.
	 */
	private List<String> readerSql(BufferedReader br, String separator) throws Exception {
		List<String> sqlList = new ArrayList<>();
		String line;
		boolean isFirstLine = true;
		StringBuilder sb = new StringBuilder();
		boolean commentLine = false;
		while ((line = br.readLine()) != null) {
			if (line.length() > 0) {
				if (isFirstLine) {
					// Removes a UTF-8 byte order mark that the reader left at the start of a line.
					if (line.charAt(0) == '\uFEFF') {
						line = line.substring(1);
						isFirstLine = false;
					}
				}
				String temp = line.trim();
				if (commentLine) {
					if (temp.endsWith("*/")) {
						commentLine = false;
					}
					continue;
				}
				if (temp.startsWith("/*")) {
					if (!temp.endsWith("*/")) {
						commentLine = true;
					}
					continue;
				}
				if (temp.startsWith("--")) {
					continue;
				}
				// With "GO" as the separator, the line that ends a batch is not appended, so the
				// keyword never reaches the SQL. Any other separator stays in the statement text.
				if (!(temp.endsWith(separator) && "GO".equals(separator))) {
					if (!StringUtils.isBlank(temp)) {
						sb.append(" ").append(line).append(" ");
					}
				}
				if (temp.endsWith(separator)) {
					String curSql = sb.toString();
					// For a bos_card_qing card insert, the JSON between the first "'{" and the
					// last "}'" is sent to the qing service. For "VALUES ('{"p":1}')", the text
					// {"p":1} is replaced by the returned value.
					if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
						// 卡片配置信息
						int startIndex = curSql.indexOf("'{");
						int endIndex = curSql.lastIndexOf("}'");
						String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
						String resultStr = invokeBOSService(configJsonStr);
						// 替换卡片IID
						sb.replace(startIndex + 1, endIndex + 1, resultStr);
					}
					String sql = sb.toString();
					// This either returns true or throws. An exception here stops the whole
					// script, and exeSql reports it as an invalid file.
					if (checkPortalSchemeSql(sql)) {
						sqlList.add(sql);
					}
					// A new builder starts the next statement, so text never carries over a
					// separator.
					sb = new StringBuilder();
				}
			}
		}
		return sqlList;
	}

	/**
	 * Parses each ";"-separated part with the KSQL parser. It allows only DELETE, INSERT, UPDATE
	 * or SELECT statements whose single table, lower-cased, is in portalSchemeTables. Anything
	 * else throws a KDException.
	 */
	private boolean checkPortalSchemeSql(String sql) throws ParserException {
		if (StringUtils.isBlank(sql)) {
			// Blank input passes, and readerSql then adds it to the list as it is.
			return true;
		}
		String[] sqlArr = sql.split(";");
		for (String oneSql : sqlArr) {
			if (StringUtils.isBlank(oneSql)) {
				continue;
			}
			SqlStmtParser sqlStmtParser = new SqlStmtParser(oneSql);
			SqlStmt sqlStmt = sqlStmtParser.stmt();
			String tableName;
			if (sqlStmt instanceof SqlDeleteStmt) {
				SqlDeleteStmt sqlDeleteStmt = (SqlDeleteStmt) sqlStmt;
				SqlTableSource sts = (SqlTableSource) sqlDeleteStmt.delete.tableSource;
				tableName = sts.name;
			} else if (sqlStmt instanceof SqlInsertStmt) {
				SqlInsertStmt sqlInsertStmt = (SqlInsertStmt) sqlStmt;
				tableName = sqlInsertStmt.insert.tableName;
			} else if (sqlStmt instanceof SqlUpdateStmt) {
				SqlUpdateStmt sqlUpdateStmt = (SqlUpdateStmt) sqlStmt;
				tableName = sqlUpdateStmt.update.updateTable.name;
			} else if (sqlStmt instanceof SqlSelectStmt) {
				SqlSelectStmt sqlSelectStmt = (SqlSelectStmt) sqlStmt;
				SqlSelect sqlSelect = (SqlSelect) sqlSelectStmt.select;
				SqlTableSource sqlTableSource = (SqlTableSource) sqlSelect.tableSource;
				tableName = sqlTableSource.name;
			} else {
				throw new KDException(new ErrorCode("checkPortalSchemeSql error", "Illega sql"));
			}
			if (!portalSchemeTables.contains(tableName.toLowerCase())) {
				throw new KDException(new ErrorCode("checkPortalSchemeSql fail", "Illega sql"));
			}
		}
		return true;
	}

	/**
	 * Asks the qing service's switchHomepageCardPathToId to rewrite the card configuration JSON,
	 * and returns the rewritten string used in the insert.
	 */
	private String invokeBOSService(String configJsonStr) {
		return (String) DispatchServiceHelper.invokeBOSService("qing",
				"QingService", "switchHomepageCardPathToId", new Object[]{configJsonStr});
	}
}
