// The host stand-in's runner: the part of the host platform that starts the project's plug-ins.
//   form <formId> [options] [step]...   open a form and run steps on the top-most open form
//   task <TaskClass> [options]          run a scheduled task with the --param values
//   mq <ConsumerClass> <message>        deliver one message to an MQ consumer
//   api <Class> <method> <json>         call a service or controller method (several arguments: a JSON array;
//                                       --args <json array>: the constructor's arguments, a RequestContext handed in;
//                                       a DynamicObject[] argument given as "entity:id,id": the stored rows)
//   start <Class> [--seconds n]         start a service as the host does when it comes up (its static start()),
//                                       then let it run for n seconds (2)
//   http <ActionClass> <method> [body]  serve the action class on this machine and send it one request
// A form id <billFormId>.list opens the list of a bill form's rows, <billFormId>.f7 its picker list.
// options: --data file.json, --sql file.sql, --user id, --app apiAppId, --param key=value,
//          --temp-file url=path (upload a file, or a directory as a zip, into the temp file cache at url),
//          --legal-centre file.json (start the legal centre's replacement, see LegalCentre),
//          --data-platform (start the data platform's replacement, see OutsideServer),
//          --user-centre file.json (start the user centre's replacement answering the file, see OutsideServer),
//          --mc file.json (start the management centre API's replacement, see OutsideServer), --ops (start OPS's),
//          --pk id (open the form on a stored row), --parent formId (open the form from this one)
// steps: set:field=value, set:field[row]=value, click:key, item:toolbar/item, op:key, row:grid/index[,index...],
//        event:key/name=args, select:id,id, confirm:Yes|No, tab:tab/page, f7:field, focus:formId|pageId (act on
//        another open form, e.g. a main-window tab or a page shown inside it), app:appNumber (the portal's app
//        list opens an app from the form), close[:json]
package kd.bos.standin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {
    private static final Pattern SET = Pattern.compile("([^=\\[]+)(?:\\[(\\d+)])?=(.*)", Pattern.DOTALL);
    private static final Deque<StandinView> VIEWS = new ArrayDeque<>();
    private static StandinView focused;

    private Host() {
    }

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args);
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            Out.print("failed: " + cause);
            status = 1;
        }
        LegalCentre.stop();
        OutsideServer.stop();
        System.exit(status);
    }

    /** One whole run, as the command line gives it. */
    public static void run(String... args) throws Exception {
        reset();
        List<String> positional = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        long userId = 0L;
        String pk = null;
        String parentForm = null;
        String ctorArgs = null;
        int seconds = 2;
        Iterator<String> it = List.of(args).iterator();
        while (it.hasNext()) {
            String a = it.next();
            switch (a) {
                case "--data":
                    Store.seed(Files.readString(Paths.get(it.next()), StandardCharsets.UTF_8));
                    break;
                case "--sql":
                    Sql.script(it.next());
                    break;
                case "--user":
                    userId = Long.parseLong(it.next());
                    break;
                case "--pk":
                    pk = it.next();
                    break;
                case "--parent":
                    parentForm = it.next();
                    break;
                case "--legal-centre":
                    String url = LegalCentre.start(0, it.next());
                    Sql.update("delete from T_BAS_DEFAULT_PARAMS where fparam_key = 'privacy_policy_url'");
                    Sql.update("insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values ('privacy_policy_url', ?, '1')", url);
                    break;
                case "--args":
                    ctorArgs = it.next();
                    break;
                case "--seconds":
                    seconds = Integer.parseInt(it.next());
                    break;
                case "--data-platform":
                    OutsideServer.startDataPlatform();
                    break;
                case "--user-centre":
                    OutsideServer.startUserCentre(it.next());
                    break;
                case "--mc":
                    OutsideServer.startManagementCentre(it.next());
                    break;
                case "--ops":
                    OutsideServer.startOps();
                    break;
                case "--temp-file":
                    String upload = it.next();
                    Store.settings("tempfile").put(upload.substring(0, upload.lastIndexOf('=')), upload(Paths.get(upload.substring(upload.lastIndexOf('=') + 1))));
                    break;
                case "--app":
                    RequestContext.get().setApi3rdAppId(it.next());
                    break;
                case "--param":
                    String p = it.next();
                    params.put(p.substring(0, p.indexOf('=')), value(p.substring(p.indexOf('=') + 1)));
                    break;
                default:
                    positional.add(a);
            }
        }
        user(userId);
        String mode = positional.get(0);
        if ("form".equals(mode)) {
            StandinView parent = parentForm == null ? null : open(parameter(parentForm), null);
            FormShowParameter fsp = parameter(positional.get(1));
            if (pk != null) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(fsp.getFormId());
                bill.setPkId(pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk);
                bill.setStatus(OperationStatus.EDIT);
                fsp = bill;
            }
            params.forEach(fsp::setCustomParam);
            open(fsp, parent);
            clientCallBacks();
            for (String step : positional.subList(2, positional.size())) {
                step(step);
            }
            VIEWS.descendingIterator().forEachRemaining(StandinView::printModel);
        } else if ("task".equals(mode)) {
            AbstractTask task = (AbstractTask) Class.forName(positional.get(1)).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            Out.print("task " + positional.get(1) + " done");
        } else if ("mq".equals(mode)) {
            MessageConsumer consumer = (MessageConsumer) Class.forName(positional.get(1)).getDeclaredConstructor().newInstance();
            consumer.onMessage(positional.get(2), "message-1", false, ACKER);
        } else if ("api".equals(mode)) {
            Out.print("result: " + Out.json(call(positional.get(1), ctorArgs, positional.get(2), positional.get(3))));
        } else if ("start".equals(mode)) {
            Class.forName(positional.get(1)).getMethod("start").invoke(null);
            Thread.sleep(seconds * 1000L);
            Out.print("started " + positional.get(1));
        } else if ("http".equals(mode)) {
            Out.print(ActionServer.request(positional.get(1), positional.get(2), positional.size() > 3 ? positional.get(3) : null));
        } else {
            throw new IllegalArgumentException("unknown mode " + mode);
        }
        Store.printChanges();
        MemoryCache.printChanges();
    }

    private static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            Out.print("mq: ack " + messageId);
        }

        @Override
        public void discard(String messageId) {
            Out.print("mq: discard " + messageId);
        }
    };

    /** Empties the store, database, caches, context, printed lines and open forms. */
    public static void reset() {
        RequestContext.reset();
        Store.reset();
        Sql.reset();
        MemoryCache.clearAll();
        LegalCentre.stop();
        OutsideServer.stop();
        kd.bos.base.param.utils.CaptchaGeneratorUtils.reseed();
        kd.bos.util.StringUtils.reseed();
        VIEWS.clear();
        StandinView.resetPages();
        focused = null;
        Out.clear();
    }

    /** An uploaded file's bytes: a directory is uploaded as a zip of it, a directory in it named *.zip as a zip of its own. */
    static byte[] upload(java.nio.file.Path path) throws java.io.IOException {
        if (!Files.isDirectory(path)) {
            return Files.readAllBytes(path);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
             java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(path)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted()::iterator) {
                boolean nested = Files.isDirectory(p) && !p.equals(path) && p.getFileName().toString().endsWith(".zip");
                if (p.equals(path) || Files.isDirectory(p) && !nested || insideNested(path, p)) {
                    continue;
                }
                zip.putNextEntry(new java.util.zip.ZipEntry(path.relativize(p).toString().replace('\\', '/')));
                zip.write(upload(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static boolean insideNested(java.nio.file.Path root, java.nio.file.Path p) {
        for (java.nio.file.Path q = p.getParent(); q != null && !q.equals(root); q = q.getParent()) {
            if (q.getFileName().toString().endsWith(".zip")) {
                return true;
            }
        }
        return false;
    }

    /** Makes a user current; the name comes from the user's bos_user row when there is one. */
    public static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
        DynamicObject row = Store.byId("bos_user", userId);
        RequestContext.get().setUserName(row == null ? null : row.getString("name"));
        RequestContext.get().setUserType(row == null ? null : row.getString("usertype"));
        RequestContext.get().setUserOpenId(row == null ? null : row.getString("openid"));
    }

    /** A parameter value: JSON when it is an object or array, else the text. */
    private static Object value(String text) {
        String t = text.trim();
        return t.startsWith("{") || t.startsWith("[") ? JSON.parse(t, Feature.OrderedField) : text;
    }

    /**
     * Calls a method of a new instance: its one argument is the JSON, or, with several, the JSON array's
     * elements. Of overloads, the first whose parameters the JSON fits (text only for a String) is called.
     */
    public static Object call(String cls, String ctorArgs, String methodName, String json) throws Exception {
        Object target = instance(Class.forName(cls), ctorArgs);
        Object parsed = JSON.parse(json, Feature.OrderedField);
        for (Method m : target.getClass().getMethods()) {
            int n = m.getParameterCount();
            if (!m.getName().equals(methodName) || (n != 1 && !(parsed instanceof JSONArray && ((JSONArray) parsed).size() == n))) {
                continue;
            }
            Object[] args = new Object[n];
            boolean fits = true;
            for (int i = 0; i < n && fits; i++) {
                Object given = n == 1 ? parsed : ((JSONArray) parsed).get(i);
                fits = m.getParameterTypes()[i] != String.class || given == null || given instanceof String;
                if (m.getParameterTypes()[i] == kd.bos.dataentity.entity.DynamicObject[].class && given instanceof String) {
                    // "entity:id,id": the stored rows of these ids
                    String[] ref = ((String) given).split(":", 2);
                    args[i] = java.util.Arrays.stream(ref[1].split(",")).map(id -> Store.byId(ref[0], id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id))
                            .map(r -> (kd.bos.dataentity.entity.DynamicObject) Values.copy(r)).toArray(kd.bos.dataentity.entity.DynamicObject[]::new);
                    continue;
                }
                args[i] = fits ? JSON.parseObject(JSON.toJSONString(given), m.getGenericParameterTypes()[i]) : null;
            }
            if (fits) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + methodName + " for " + json);
    }

    /** The show parameter of a form id; <billFormId>.list and <billFormId>.f7 name lists. */
    public static FormShowParameter parameter(String formId) {
        if (formId.endsWith(".f7")) {
            return ShowFormHelper.createShowListForm(formId.substring(0, formId.length() - 3), false);
        }
        if (formId.endsWith(".list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(formId.substring(0, formId.length() - 5));
            return list;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        return fsp;
    }

    /** A new instance: with the JSON array's arguments (a RequestContext parameter takes the current one). */
    private static Object instance(Class<?> type, String ctorArgs) throws Exception {
        if (ctorArgs == null) {
            return type.getDeclaredConstructor().newInstance();
        }
        JSONArray given = JSON.parseArray(ctorArgs);
        for (java.lang.reflect.Constructor<?> ctor : type.getConstructors()) {
            java.lang.reflect.Type[] types = ctor.getGenericParameterTypes();
            if (java.util.Arrays.stream(ctor.getParameterTypes()).filter(t -> t != RequestContext.class).count() != given.size()) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0, j = 0; i < types.length; i++) {
                args[i] = ctor.getParameterTypes()[i] == RequestContext.class ? RequestContext.get() : given.getObject(j++, types[i]);
            }
            return ctor.newInstance(args);
        }
        throw new NoSuchMethodException(type.getName() + " constructor for " + ctorArgs);
    }

    /**
     * Opens a form on top of the others (a child when it has a parent), on the row a bill parameter names or
     * on new data; null when a plug-in cancelled it.
     */
    public static StandinView open(FormShowParameter parameter, StandinView parent) {
        // the host sends a form's custom parameters as JSON: maps and collections arrive as JSON objects and arrays
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Map || v instanceof java.util.Collection ? JSON.toJSON(v) : v);
        StandinView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView(new ViewMeta(((ListShowParameter) parameter).getBillFormId() + ".list"), (ListShowParameter) parameter, parent);
        } else {
            ViewMeta meta = new ViewMeta(parameter.getFormId());
            if (parameter.getAppId() == null) {
                parameter.setAppId(meta.app);
            }
            view = meta.mobile ? new MobileFormView(meta, parameter, parent) : new StandinView(meta, parameter, parent);
        }
        VIEWS.push(view);
        if (!view.open()) {
            VIEWS.remove(view);
            return null;
        }
        return view;
    }

    /** The client callbacks the open forms queued come back until none is left. */
    static void clientCallBacks() {
        boolean fired;
        do {
            fired = false;
            for (StandinView view : new ArrayList<>(VIEWS)) {
                fired |= view.fireClientCallBacks();
            }
        } while (fired);
    }

    /** A form's name, as its view file says. */
    public static String formName(String formId) {
        return new ViewMeta(formId).name;
    }

    /** The entity a form's model holds, as its view file says. */
    public static String entityOf(String formId) {
        return new ViewMeta(formId).entity;
    }

    /** The open forms shown inside a form's containers. */
    public static List<StandinView> embedded(StandinView parent) {
        List<StandinView> children = new ArrayList<>();
        VIEWS.forEach(v -> {
            if (v.getParentView() == parent && v.getFormShowParameter().getOpenStyle().getTargetKey() != null) {
                children.add(v);
            }
        });
        return children;
    }

    /** The open form of a page id, or null. */
    public static StandinView view(String pageId) {
        return VIEWS.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    static void closed(StandinView view) {
        VIEWS.remove(view);
    }

    /**
     * The top-most open form the user acts on: a form shown inside another's container is part of that one,
     * unless the focus step chose it.
     */
    public static StandinView top() {
        return VIEWS.stream().filter(v -> v.getFormShowParameter().getOpenStyle().getTargetKey() == null || v == focused).findFirst()
                .orElse(null);
    }

    /** One user step on the top-most open form. */
    public static void step(String step) {
        StandinView view = top();
        if (view == null) {
            throw new IllegalStateException("no open form for step " + step);
        }
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(Math.min(step.length(), kind.length() + 1));
        Out.print("> " + step);
        switch (kind) {
            case "set":
                Matcher m = SET.matcher(arg);
                if (!m.matches()) {
                    throw new IllegalArgumentException("set:field=value or set:field[row]=value, not " + arg);
                }
                if (m.group(2) == null) {
                    view.getModel().setValue(m.group(1), m.group(3));
                } else {
                    int row = Integer.parseInt(m.group(2));
                    String entry = view.getModel().entryKey(m.group(1));
                    while (view.getModel().getEntryRowCount(entry) <= row) {
                        view.getModel().createNewEntryRow(entry);
                    }
                    view.getModel().setValue(m.group(1), m.group(3), row);
                }
                break;
            case "click":
                if (!refused(view, arg)) {
                    view.getControl(arg).fireClick();
                }
                break;
            case "item":
                if (!refused(view, arg.substring(0, arg.indexOf('/'))) && !refused(view, arg.substring(arg.indexOf('/') + 1))) {
                    view.itemClick(arg.substring(0, arg.indexOf('/')), arg.substring(arg.indexOf('/') + 1));
                }
                break;
            case "op":
                view.invokeOperation(arg);
                break;
            case "row":
                ((AbstractGrid) view.getControl(arg.substring(0, arg.indexOf('/'))))
                        .selectRows(java.util.Arrays.stream(arg.substring(arg.indexOf('/') + 1).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "event":
                String name = arg.substring(arg.indexOf('/') + 1);
                String event = name.split("=", 2)[0];
                String eventArgs = name.contains("=") ? name.split("=", 2)[1] : "";
                if (event.startsWith("custom")) {
                    // the key as given: a custom event's key is not always a control's (lower-case) key
                    view.customEvent(arg.substring(0, arg.indexOf('/')), event.startsWith("custom:") ? event.substring(7) : event, eventArgs);
                } else {
                    view.getControl(arg.substring(0, arg.indexOf('/'))).fireEvent(event, eventArgs);
                }
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String id : arg.split(",")) {
                    pks.add(id.trim().matches("-?\\d+") ? (Object) Long.valueOf(id.trim()) : id.trim());
                }
                ((StandinListView) view).select(pks);
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(arg));
                break;
            case "tab":
                ((Tab) view.getControl(arg.substring(0, arg.indexOf('/')))).select(arg.substring(arg.indexOf('/') + 1));
                break;
            case "f7":
                view.f7(arg);
                break;
            case "focus":
                StandinView other = VIEWS.stream().filter(v -> v.label().equals(arg) || v.getPageId().equals(arg)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no open form " + arg));
                VIEWS.remove(other);
                VIEWS.push(other);
                focused = other;
                break;
            case "app":
                try {
                    Class.forName("kd.bos.portal.util.OpenPageUtils")
                            .getMethod("openApp", String.class, String.class, Map.class, kd.bos.form.IFormView.class)
                            .invoke(null, arg, null, new java.util.HashMap<String, Object>(), view);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("the portal's app opener", e);
                }
                break;
            case "close":
                if (!arg.isEmpty()) {
                    view.returnDataToParent(longs(JSON.parse(arg)));
                }
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        clientCallBacks();
    }

    /** The user can't click a disabled control: the click is refused, and a line says so. */
    private static boolean refused(StandinView view, String key) {
        if (view.isDisabled(key)) {
            Out.print(view, key + " is disabled: the click is refused");
        }
        return view.isDisabled(key);
    }

    /** Whole numbers of returned data as a form returns its ids: Long. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object data) {
        if (data instanceof Integer) {
            return ((Integer) data).longValue();
        }
        if (data instanceof Map) {
            ((Map<Object, Object>) data).replaceAll((k, v) -> longs(v));
        } else if (data instanceof List) {
            ((List<Object>) data).replaceAll(Host::longs);
        }
        return data;
    }
}
