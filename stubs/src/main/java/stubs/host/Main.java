/*
 * The example program: it does the host platform's part and no more. It boots the stand-in
 * platform (state folder, the algorithm server stand-in, the services registered by cloud, app and
 * name), runs the one job given on its command line, and prints what came back.
 *
 *   [--state DIR] service <cloud> <app> <Service#method> [arg ...] [wait:SECONDS]
 *       dispatch a microservice; each argument is JSON text, converted to the parameter's type
 *       (a String parameter takes the text as it is); wait:SECONDS waits for its background work
 *   [--state DIR] form <formId> <pluginClass> [step ...]
 *       open a form with its plug-in and the controls of its layout (schema/<formId>.json), then
 *       run the steps in order:
 *       param:KEY=VALUE (a show parameter, before opening; long:N and bool:B give a Long and a
 *       Boolean, as a caller's plug-in sets them), bill:FORM=BILLID[,PANEL...] (before opening:
 *       open it from the page of that bill, whose layout has those attachment panels; sets the
 *       parameters businessobject, billid (typed as in param:) and pageId),
 *       billcache:KEY=VALUE (after bill:, before opening: a value in the bill page's cache, VALUE
 *       may be @file),
 *       set:FIELD=VALUE, upload:PANEL=FILE, click:KEY, custom:EVENT=ARGS (ARGS may be @file),
 *       close:ACTIONID=DATA (a list F7 hands back the rows of the ids in DATA, comma-separated),
 *       wait:SECONDS
 *   [--state DIR] task <Class#method> [waitSeconds]
 *       run a scheduled entry point (given the request context if it takes one)
 *   [--state DIR] save <entity> <json>     enter a row of data, as a user would in its form
 *   [--state DIR] list <entity>            print the rows of an entity
 *   [--state DIR] attach <billForm> <billId> <panel> <file>
 *       put a file into a bill's attachment panel (the file store and bos_attachment)
 *
 * State (the H2 database and the file store) is kept in DIR (default target/cvp-state), so what a
 * run made can be read by the next; before exit the thread pools finish their work and the
 * database is shut down. The algorithm server stand-in is started for the run unless
 * -Dcvp.ocr.service.host already points at one (start it with: stubs.algo.AlgoServer PORT).
 * --gateway (before the job kind) starts the user centre stand-in (stubs.gateway.Gateway) in this
 * process and points bos_svc_iga_config_info at it, for the trial-licence lookup.
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.cvp.mservice.OcrClassifierService;
import kd.ai.cvp.mservice.OcrService;
import kd.ai.cvp.task.TaskQueueService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import stubs.aicc.AiccService;
import stubs.ais.AisEntityService;
import stubs.algo.AlgoServer;
import stubs.gateway.Gateway;

public class Main {

    private static final Map<String, Object> SERVICES = new LinkedHashMap<>();
    private static AlgoServer algoServer;

    /** Boots the stand-in platform with its state in stateDir; the tests call this too. */
    public static void boot(String stateDir) throws Exception {
        boot(stateDir, false);
    }

    /** Boots the stand-in platform; with gateway, the user centre stand-in too, named by bos_svc_iga_config_info. */
    public static synchronized void boot(String stateDir, boolean gateway) throws Exception {
        if (stateDir != null) {
            String dir = new File(stateDir).getAbsolutePath();
            System.setProperty("cvp.h2.url", "jdbc:h2:file:" + dir + "/db;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
            System.setProperty("cvp.file.dir", dir + "/files");
        }
        if (System.getProperty("cvp.ocr.service.host") == null) {
            algoServer = AlgoServer.start(0);
            System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algoServer.getPort());
        }
        register("ai", "cvp", "OcrService", new OcrService());
        register("ai", "cvp", "OcrClassifierService", new OcrClassifierService());
        register("ai", "aicc", "AiccService", new AiccService());
        register("bos", "ais", "AisEntityService", new AisEntityService());
        // The app's preset data, as the platform deploys it: the algorithm service credentials (row id 1).
        if (BusinessDataServiceHelper.loadSingle(1L, "cvp_service_auth_config") == null) {
            save("cvp_service_auth_config", new JSONObject(Map.of("id", 1L, "clientid", "cvp",
                    "publiccipher", kd.bos.encrypt.Encrypters.encode(java.util.UUID.randomUUID().toString()))));
        }
        if (gateway) {
            // In this process, as the ticket exchange needs the login service's tickets; the config is "base URL,account id".
            System.setProperty("bos_svc_iga_config_info", "http://127.0.0.1:" + Gateway.start(0).getPort() + "," + RequestContext.get().getAccountId());
        }
    }

    private static void register(String cloudId, String appId, String name, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + name, service);
        DispatchServiceHelper.register(cloudId, appId, name, service);
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        String state = "target/cvp-state";
        boolean gateway = false;
        while (i < args.length && args[i].startsWith("--")) {
            gateway |= "--gateway".equals(args[i]);
            state = "--state".equals(args[i]) ? args[++i] : state;
            i++;
        }
        if (args.length - i < 2) {
            System.err.println("usage: see the top of stubs/host/Main.java or the README");
            System.exit(2);
        }
        boot(state, gateway);
        int status = 0;
        try {
            run(args[i], java.util.Arrays.copyOfRange(args, i + 1, args.length));
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // The pools finish what the job started, then the database is closed whole for the next run.
        // The app's task queue keeps its consumers waiting for work: once the rest is idle it is
        // stopped as the platform does at shutdown (its stop drains what is queued).
        boolean idle = ThreadPools.awaitIdle(600_000, "cvp_kdllm");
        try {
            TaskQueueService.getInstance().stop(true);
        } catch (IllegalStateException notInitialized) {
            // the run took no in-house model route
        }
        if (!idle || !ThreadPools.awaitIdle(600_000)) {
            System.err.println("background work still running after 10 minutes; stopped");
        }
        DB.shutdown();
        System.exit(status);
    }

    private static void run(String kind, String[] rest) throws Exception {
        switch (kind) {
            case "service":
                int end = rest[rest.length - 1].startsWith("wait:") ? rest.length - 1 : rest.length;
                print("result", dispatch(rest[0], rest[1], rest[2], java.util.Arrays.copyOfRange(rest, 3, end)));
                Thread.sleep(end < rest.length ? Long.parseLong(rest[end].substring(5)) * 1000 : 0);
                break;
            case "form":
                FormView view = openForm(rest[0], rest[1], java.util.Arrays.copyOfRange(rest, 2, rest.length));
                printView(view);
                break;
            case "task":
                print("result", runTask(rest[0]));
                Thread.sleep(rest.length > 1 ? Long.parseLong(rest[1]) * 1000 : 0);
                break;
            case "save":
                print("saved", save(rest[0], JSON.parseObject(rest[1])).getPkValue());
                break;
            case "attach":
                print("attached", attach(rest[0], rest[1], rest[2], Paths.get(rest[3])));
                break;
            case "list":
                for (DynamicObject row : BusinessDataServiceHelper.load(rest[0], "*", new QFilter[0])) {
                    System.out.println(row);
                }
                break;
            default:
                System.err.println("unknown job kind: " + kind);
                System.exit(2);
        }
    }

    /** Dispatches a microservice, each argument converted from JSON text to its parameter's type. */
    public static Object dispatch(String cloudId, String appId, String serviceMethod, String... jsonArgs) {
        String[] parts = serviceMethod.split("#");
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + parts[0]);
        Object[] callArgs = jsonArgs;
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(parts[1]) && method.getParameterCount() == jsonArgs.length) {
                    Type[] types = method.getGenericParameterTypes();
                    callArgs = new Object[jsonArgs.length];
                    for (int k = 0; k < jsonArgs.length; k++) {
                        callArgs[k] = types[k] == String.class ? jsonArgs[k] : JSON.parseObject(jsonArgs[k], types[k]);
                    }
                    break;
                }
            }
        }
        return DispatchServiceHelper.invokeBizService(cloudId, appId, parts[0], parts[1], callArgs);
    }

    /** Opens a form with its plug-in and controls, fires its opening events, then runs the steps. */
    public static FormView openForm(String formId, String pluginClass, String... steps) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return openForm(parameter, pluginClass, steps);
    }

    /**
     * Opens the form of a show parameter (as the host does when the code shows one) with its plug-in (none if
     * null) and the controls of its layout, fires its opening events, then runs the steps.
     */
    public static FormView openForm(FormShowParameter parameter, String pluginClass, String... steps) throws Exception {
        FormView bill = null;
        for (String step : steps) {
            String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
            if (step.startsWith("param:")) {
                parameter.setCustomParam(kv[0], typed(kv[1]));
            } else if (step.startsWith("bill:")) {
                bill = billPage(kv[0], kv[1].split(","), parameter);
            } else if (step.startsWith("billcache:")) {
                bill.getPageCache().put(kv[0], text(kv[1]));
            }
        }
        FormView view = new FormView(parameter);
        JSONObject controls = JSON.parseObject(new String(Main.class.getResourceAsStream("/schema/" + parameter.getFormId() + ".json").readAllBytes(), "UTF-8")).getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> control : controls.entrySet()) {
                String type = String.valueOf(control.getValue());
                view.addControl("button".equals(type) ? new Button(control.getKey())
                        : "attachment".equals(type) ? new AttachmentPanel(control.getKey())
                        : "entrygrid".equals(type) ? new EntryGrid(control.getKey())
                        : type.startsWith("tab:") ? new Tab(control.getKey(), Arrays.stream(type.substring(4).split(",")).map(Control::new).collect(Collectors.toList()))
                        : new CustomControl(control.getKey()));
            }
        }
        AbstractFormPlugin plugin = null;
        if (pluginClass != null) {
            plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            view.addPlugin(plugin);
            plugin.registerListener(new EventObject(view));
            plugin.afterCreateNewData(new EventObject(view));
        }
        for (String step : steps) {
            runStep(view, plugin, step);
        }
        return view;
    }

    /**
     * The page of a bill that opens a form, as the host shows it: the bill form's layout (registered in the
     * metadata) with its attachment panels; the opened form gets the bill and this page's id as parameters.
     */
    private static FormView billPage(String billForm, String[] billIdAndPanels, FormShowParameter parameter) {
        FormView bill = new FormView(billForm);
        List<ControlAp<?>> panels = new ArrayList<>();
        for (String panel : Arrays.copyOfRange(billIdAndPanels, 1, billIdAndPanels.length)) {
            panels.add(new AttachmentPanelAp(panel, new LocaleString(panel)));
            bill.addControl(new AttachmentPanel(panel));
        }
        MetadataDao.register(new FormMetadata(billForm, panels));
        parameter.setCustomParam("businessobject", billForm);
        parameter.setCustomParam("billid", typed(billIdAndPanels[0]));
        parameter.setCustomParam("pageId", bill.getPageId());
        return bill;
    }

    /** A parameter value: long:N and bool:B give a Long and a Boolean, anything else is text. */
    private static Object typed(String value) {
        return value.startsWith("long:") ? (Object) Long.valueOf(value.substring(5))
                : value.startsWith("bool:") ? (Object) Boolean.valueOf(value.substring(5)) : value;
    }

    /** A step's text, read from a file when it is @file. */
    private static String text(String value) throws IOException {
        return value != null && value.startsWith("@") ? new String(Files.readAllBytes(Paths.get(value.substring(1))), "UTF-8") : value;
    }

    /**
     * What a closed form hands back to its opener: a list F7 the rows picked (the ids in data, comma-separated;
     * none when data is empty), any other form data as it is.
     */
    private static Object closedReturn(FormView view, String actionId, String data) {
        boolean list = view.getShownForms().stream().anyMatch(p -> p instanceof ListShowParameter
                && p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId()));
        if (!list) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String id : data == null || data.isEmpty() ? new String[0] : data.split(",")) {
            rows.add(new ListSelectedRow(id.trim()));
        }
        return rows;
    }

    private static void runStep(FormView view, AbstractFormPlugin plugin, String step) throws Exception {
        String verb = step.substring(0, step.indexOf(':'));
        String[] kv = step.substring(verb.length() + 1).split("=", 2);
        String value = kv.length > 1 ? kv[1] : null;
        switch (verb) {
            case "set":
                Object old = view.getModel().getValue(kv[0]);
                view.getModel().setValue(kv[0], value);
                plugin.propertyChanged(new PropertyChangedArgs(view.getModel().getDataEntityType().getProperty(kv[0]), new ChangeData(0, old, value)));
                break;
            case "upload":
                AttachmentPanel panel = view.getControl(kv[0]);
                panel.upload(new File(value).getName(), Files.readAllBytes(Paths.get(value)));
                break;
            case "click":
                ((Button) view.getControl(kv[0])).click();
                break;
            case "custom":
                plugin.customEvent(new CustomEventArgs(view.getControl("customtda"), "customtda", kv[0], text(value)));
                break;
            case "close":
                plugin.closedCallBack(new ClosedCallBackEvent(view, kv[0], closedReturn(view, kv[0], value)));
                break;
            case "wait":
                Thread.sleep(Long.parseLong(kv[0]) * 1000);
                break;
            default:
                break;
        }
    }

    /** Runs a scheduled entry point: a static method taking the request context, or none. */
    public static Object runTask(String classMethod) throws Exception {
        String[] parts = classMethod.split("#");
        Class<?> type = Class.forName(parts[0]);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() <= 1) {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                return method.getParameterCount() == 0 ? method.invoke(target) : method.invoke(target, RequestContext.get());
            }
        }
        throw new IllegalArgumentException("no entry point " + classMethod);
    }

    /** Saves a row from JSON: plain fields, and entries given as arrays of objects. */
    public static DynamicObject save(String entity, JSONObject json) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(row, json);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Puts a file into a bill's attachment panel as the host keeps it: the file in the attachment file service,
     * a bos_attachment row naming it; returns the file's path.
     */
    private static String attach(String billForm, String billId, String panel, Path file) throws IOException {
        String name = file.getFileName().toString();
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/" + billForm + "/" + billId + "/" + name, Files.newInputStream(file)));
        save("bos_attachment", new JSONObject(Map.of("fbilltype", billForm, "finterid", billId, "fattachmentpanel", panel,
                "fextname", name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "fnumber", UUID.randomUUID().toString().replace("-", ""),
                "fcreatetime", new Date(), "ffileid", path, "fattachmentname", name, "fattachmentsize", Files.size(file))));
        return path;
    }

    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(field.getKey());
                for (Object entry : (JSONArray) field.getValue()) {
                    fill(entries.addNew(), (JSONObject) entry);
                }
            } else {
                row.set(field.getKey(), field.getValue());
            }
        }
    }

    private static void printView(FormView view) {
        print("notifications", view.getNotifications());
        for (String key : new String[]{"customtda"}) {
            Control control = view.getControl(key);
            if (control instanceof CustomControl) {
                print(key, ((CustomControl) control).getDataList());
            }
        }
        print("model", view.getModel().getDataEntity());
        print("shownForms", view.getShownForms().stream().map(p -> p.getFormId() + p.getCustomParams()).toArray());
        print("returnedData", view.getReturnedData());
    }

    private static void print(String label, Object value) {
        System.out.println(label + ": " + (value instanceof DynamicObject || value instanceof String ? value : JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect)));
    }
}
