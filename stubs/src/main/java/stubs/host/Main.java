/*
 * The example program: it does the host platform's part and no more. It boots the stand-in
 * platform (state folder, the algorithm server stand-in, the services registered by cloud, app and
 * name), runs the one job given on its command line, and prints what came back.
 *
 *   [--state DIR] service <cloud> <app> <Service#method> [arg ...]
 *       dispatch a microservice; each argument is JSON text, converted to the parameter's type
 *       (a String parameter takes the text as it is)
 *   [--state DIR] form <formId> <pluginClass> [step ...]
 *       open a form with its plug-in, then run the steps in order:
 *       param:KEY=VALUE (a show parameter, before opening; long:N and bool:B give a Long and a
 *       Boolean, as a caller's plug-in sets them), set:FIELD=VALUE, upload:PANEL=FILE,
 *       click:KEY, custom:EVENT=ARGS (ARGS may be @file), close:ACTIONID=DATA, wait:SECONDS
 *   [--state DIR] task <Class#method> [waitSeconds]
 *       run a scheduled entry point (given the request context if it takes one)
 *   [--state DIR] save <entity> <json>     enter a row of data, as a user would in its form
 *   [--state DIR] list <entity>            print the rows of an entity
 *
 * State (the H2 database and the file store) is kept in DIR (default target/cvp-state), so what a
 * run made can be read by the next. The algorithm server stand-in is started for the run unless
 * -Dcvp.ocr.service.host already points at one (start it with: stubs.algo.AlgoServer PORT).
 */
package stubs.host;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.mservice.OcrClassifierService;
import kd.ai.cvp.mservice.OcrService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.aicc.AiccService;
import stubs.ais.AisEntityService;
import stubs.algo.AlgoServer;

public class Main {

    private static final Map<String, Object> SERVICES = new LinkedHashMap<>();
    private static AlgoServer algoServer;

    /** Boots the stand-in platform with its state in stateDir; the tests call this too. */
    public static synchronized void boot(String stateDir) throws Exception {
        if (stateDir != null) {
            String dir = new File(stateDir).getAbsolutePath();
            System.setProperty("cvp.h2.url", "jdbc:h2:file:" + dir + "/db;LOCK_TIMEOUT=10000");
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
    }

    private static void register(String cloudId, String appId, String name, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + name, service);
        DispatchServiceHelper.register(cloudId, appId, name, service);
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        String state = "target/cvp-state";
        if (args.length > 1 && "--state".equals(args[0])) {
            state = args[1];
            i = 2;
        }
        if (args.length - i < 2) {
            System.err.println("usage: see the top of stubs/host/Main.java or the README");
            System.exit(2);
        }
        boot(state);
        try {
            run(args[i], java.util.Arrays.copyOfRange(args, i + 1, args.length));
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String kind, String[] rest) throws Exception {
        switch (kind) {
            case "service":
                print("result", dispatch(rest[0], rest[1], rest[2], java.util.Arrays.copyOfRange(rest, 3, rest.length)));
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
        for (String step : steps) {
            if (step.startsWith("param:")) {
                String[] kv = step.substring(6).split("=", 2);
                parameter.setCustomParam(kv[0], kv[1].startsWith("long:") ? (Object) Long.valueOf(kv[1].substring(5))
                        : kv[1].startsWith("bool:") ? (Object) Boolean.valueOf(kv[1].substring(5)) : kv[1]);
            }
        }
        FormView view = new FormView(parameter);
        JSONObject controls = JSON.parseObject(new String(Main.class.getResourceAsStream("/schema/" + formId + ".json").readAllBytes(), "UTF-8")).getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> control : controls.entrySet()) {
                String type = String.valueOf(control.getValue());
                view.addControl("button".equals(type) ? new Button(control.getKey())
                        : "attachment".equals(type) ? new AttachmentPanel(control.getKey()) : new CustomControl(control.getKey()));
            }
        }
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        for (String step : steps) {
            runStep(view, plugin, step);
        }
        return view;
    }

    private static void runStep(FormView view, AbstractFormPlugin plugin, String step) throws Exception {
        String verb = step.substring(0, step.indexOf(':'));
        String[] kv = step.substring(verb.length() + 1).split("=", 2);
        String value = kv.length > 1 ? kv[1] : null;
        switch (verb) {
            case "set":
                Object old = view.getModel().getValue(kv[0]);
                view.getModel().setValue(kv[0], value);
                plugin.propertyChanged(new PropertyChangedArgs(view.getModel().getDataEntityType().getProperty(kv[0]), new ChangeData(old, value)));
                break;
            case "upload":
                AttachmentPanel panel = view.getControl(kv[0]);
                panel.upload(new File(value).getName(), Files.readAllBytes(Paths.get(value)));
                break;
            case "click":
                ((Button) view.getControl(kv[0])).click();
                break;
            case "custom":
                String eventArgs = value != null && value.startsWith("@") ? new String(Files.readAllBytes(Paths.get(value.substring(1))), "UTF-8") : value;
                plugin.customEvent(new CustomEventArgs(view.getControl("customtda"), "customtda", kv[0], eventArgs));
                break;
            case "close":
                plugin.closedCallBack(new ClosedCallBackEvent(view, kv[0], value));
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
        System.out.println(label + ": " + (value instanceof DynamicObject || value instanceof String ? value : JSON.toJSONString(value)));
    }
}
