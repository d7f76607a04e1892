/*
 * Picks up classifier tasks still in the new state and runs them one at a time on a single-worker
 * pool with a bounded queue. excuteTask queries new tasks oldest first and submits one
 * ClassifierTask per id. Each task rechecks the state and takes a distributed lock keyed by
 * tenant, account and task id, then moves the task to running. It turns the task's original-file
 * entries into classifier input and saves one recognition record per returned file info. It ends
 * by marking the task success, or error with the exception message if any step throws.
 */
package kd.ai.cvp.task.cls;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateFormal;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.ThreadPoolImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 自助分类任务调度类
 */
public class ClassifierService {

    private static Log LOGGER = LogFactory.getLog(ClassifierService.class);

    /**
     * One worker thread. Evaluating this initializer also assigns queue, inside
     * createFixedThreadPool.
     */
    private static ExecutorService ES = createFixedThreadPool("ai-cvp-pool-classifier", 1);// 线程池

    private static ThreadPool pool = new ThreadPoolImpl(ES, null, flag -> {});

    /**
     * 线性队列最大容量。
     */
    private static final int MAX_FIX_QUEUESIZE = 100000;
    /**
     * This field has no initializer of its own. The value assigned while ES is built therefore
     * survives when static initialization reaches this line; adding an initializer here would
     * reset it after the pool already holds the queue.
     */
    private static volatile LinkedBlockingQueue queue;
    /**
     * Core and maximum sizes are equal and keep-alive is zero, so the pool stays at a fixed size.
     * The work queue holds at most MAX_FIX_QUEUESIZE pending tasks, and requests above 1000
     * threads are clamped to 1000.
     */
    private static ExecutorService createFixedThreadPool(String poolName, int nThreads) {
        if (nThreads > 1000){
            nThreads = 1000;
        }
        queue = new LinkedBlockingQueue<>(ClassifierService.MAX_FIX_QUEUESIZE);
        return ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(nThreads, nThreads, 0L,
                TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
            private AtomicInteger atomicInteger = new AtomicInteger(0);

            public Thread newThread(Runnable r) {
                return new Thread(r, poolName + "-" + this.atomicInteger.incrementAndGet());
            }
          },  new WaitingRejectedHandler()));
    }

    /**
     * Synchronized so two callers cannot interleave their query-and-submit loops. A task queried
     * by two calls gets two runnables. The second normally finds it no longer new and returns at
     * the status check. Query or submission failures are logged and swallowed.
     */
    public synchronized static void excuteTask(){
        try{
            LOGGER.info("cvp-视觉识别服务-启动分类任务 ai-cvp-pool-classifier");
            DynamicObjectCollection ids = QueryServiceHelper.query("cvp_classifier_task", "id", new QFilter[]{new QFilter("billstatus","=","new")},"createtime asc");
            for (DynamicObject idObj : ids) {
                long classifyTaskId = idObj.getLong("id");
                pool.execute(new ClassifierTask(classifyTaskId));
            }
            LOGGER.info("cvp-视觉识别服务-启动分类任务-正在更新任务中 ai-cvp-pool-classifier");
        }catch (Exception e){
            LOGGER.info("cvp-视觉识别服务-启动分类任务-任务启动失败 ai-cvp-pool-classifier  执行器，异常信息：{}",e.getMessage(),e);
        }
    }

    public static class ClassifierTask implements Runnable {
        private final long classifyTaskId;
        /**
         * Initialized on the thread that constructs the task, and read later on the worker thread
         * for tenant, account and trace id.
         */
        private RequestContext rc = RequestContext.get();
        private static final long LOCK_WAIT_TIME = 3000L;
        private static final String LOCK_KEY_PER = "cvp_classifier_";

        public ClassifierTask(long classifyTaskId){
            this.classifyTaskId = classifyTaskId;
        }

        @Override
        public void run(){
            DynamicObject task = null;
            try{
                // 执行中前置条件
                boolean isExec = QueryServiceHelper.exists("cvp_classifier_task",
                        new QFilter[]{new QFilter("id", "=", classifyTaskId).and("billstatus","=","new")});
                // The key is the prefix followed by tenant code, account id and task id,
                // concatenated without separators. The || short-circuits, so when the task is not
                // new the lock is never tried and never released.
                final String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat(rc.getAccountId()).concat(String.valueOf(classifyTaskId));
                final DLock lock = getLock(lockKey);
                if (!isExec || !lock.tryLock(LOCK_WAIT_TIME)){
                    LOGGER.info(String.format("视觉识别服务-分类识别器-分类任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",classifyTaskId,isExec));
                    return;
                }
                try{
                    // The status is read again under the lock because it may have changed between
                    // the exists query and locking. Returning here still unlocks in finally but
                    // saves nothing.
                    task = BusinessDataServiceHelper.loadSingle(classifyTaskId, "cvp_classifier_task");
                    if (!"new".equals(task.getString("billstatus"))) {
                        LOGGER.info(String.format("视觉识别服务-分类识别器-分类任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",classifyTaskId,false));
                        return;
                    }
                    // Persisting running before the slow classification makes later exists checks
                    // for this id fail.
                    task.set("billstatus","running");
                    SaveServiceHelper.update(task);

                    DynamicObjectCollection originals = task.getDynamicObjectCollection("cvp_cls_original_info");
                    long classifierId = task.getLong("classifierid");
                    List<ClsTargetFile> files = new ArrayList<>(originals.size());
                    for(DynamicObject original : originals){
                        String fileId = String.valueOf(original.getPkValue());
                        String filename = original.getString("filename");
                        String fileType = original.getString("filetype");
                        String filePath = original.getString("filepath");
                        String fileSize = original.getString("filesize");
                        String storagetypeStr = original.getString("storagetype");
                        StorageTypeEnum storagetype = StorageTypeEnum.getStorageTypeEnum(storagetypeStr);
                        ClsTargetFile file = new ClsTargetFile(filePath,fileId,filename,fileType,fileSize,storagetype);
                        files.add(file);
                    }
                    // 执行分类
                    ClsProcessResult clsResult = ClassifierOperateFormal.instance.run(files,classifierId);
                    List<ClsFileInfo> clsFileInfos = clsResult.getClsFileInfos();
                    ClsAlgoResultData algoResult = clsResult.getClsResult();
                    List<ClsAlgoResultData.ClassifierInfo> clsDatas = algoResult.getClsSuccess();
                    List<ClsAlgoResultData.ClassifierInfo> clsFailure = algoResult.getClsFailure();
                    // Failures are appended to the success list so createRecTask finds a result
                    // for every image id. This mutates the list held by algoResult.
                    clsDatas.addAll(clsFailure);

                    // 生成识别任务单 保存
                    DynamicObject recObj;
                    DynamicObject[] recTasks = new DynamicObject[clsFileInfos.size()];
                    for(int i = 0;i<clsFileInfos.size();i++){
                        recObj = createRecTask(clsFileInfos,clsDatas,i);
                        recTasks[i] = recObj;
                    }
                    SaveServiceHelper.save(recTasks);
                    // These entries come from task's own collection and are not saved separately;
                    // they are written by the final update of task along with its status.
                    for(DynamicObject original : originals){
                        original.set("clstype","success");
                    }
                    task.set("billstatus","success");
                }catch (Exception e){
                    // Messages over 300 characters keep only their first 299; a 350-character
                    // message keeps characters 0 to 298. Rethrowing passes control to the outer
                    // catch, which marks the task error and stores the message in process.
                    String message = String.format(ResManager.loadKDString("单前任务执行的traceId:%s ,异常信息：%s","ClassifierService_0","ai-cvp-common"),
                            rc.getTraceId(),e.getMessage() != null && e.getMessage().length() > 300 ? e.getMessage().substring(0,299) : e.getMessage());
                    LOGGER.error(String.format("视觉识别服务-分类识别器-分类任务 异常，待下次更新: %s",message),e);
                    throw new KDBizException(message);
                }finally {
                    LOGGER.info(String.format("视觉识别服务-分类识别器-分类任务, 释放锁：%s",lockKey));
                    lock.unlock();
                }
            }catch (Exception e){
                LOGGER.error(String.format("组合识别-分类任务，失败 >>>> 分类任务ID:%s ",classifyTaskId));
                if(Objects.nonNull(task)){
                    task.set("billstatus","error");
                    task.set("process",e.getMessage());
                }
            }

            // Reached after success and after the outer catch. The early returns above skip it and
            // leave the record unchanged.
            SaveServiceHelper.update(task);
        }

        /*
            生成识别任务单
         */
        public DynamicObject createRecTask(List<ClsFileInfo> clsFileInfos,List<ClsAlgoResultData.ClassifierInfo> clsDatas,int i){
            // 生成识别任务单
            DynamicObject recTask = ORM.create().newDynamicObject("cvp_classifier_rec_task");
            // Pairs the i-th file info with the first result whose file id equals its image id. If
            // none matches, get throws NoSuchElementException, and run turns that into an error
            // status for the whole task.
            ClsFileInfo fileInfo = clsFileInfos.get(i);
            String imageId = fileInfo.getImageId();
            ClsAlgoResultData.ClassifierInfo cInfo = clsDatas.stream().filter(c -> imageId.equals(c.getFileId())).findFirst().get();
            String templateNum = cInfo.getTemplateNum();
            recTask.set("templatenum",templateNum);
            // billno holds the classifier task id, tying each recognition record back to its task.
            recTask.set("billno",classifyTaskId);
            recTask.set("originalfileid",fileInfo.getOriginalfileid());
            recTask.set("fileid",imageId);
            recTask.set("filepath",fileInfo.getImagePath());
            recTask.set("filenum",fileInfo.getPageNum());
            recTask.set("storagetype",fileInfo.getStoragetype().getStorageType());
            recTask.set("tid",cInfo.getTId());
            recTask.set("ocrid",cInfo.getOcrId());
            recTask.set("confidence",cInfo.getConfidence());
            // A blank template number, e.g. an empty string, yields non; any other value yields
            // new.
            recTask.set("billstatus",(StringUtils.isBlank(templateNum) ? "non" : "new"));
            return recTask;
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey,String.format("Locker:%s,DiffAnalysis update", lockKey));
            lock.fastMode();
            return lock;
        }

    }
}
