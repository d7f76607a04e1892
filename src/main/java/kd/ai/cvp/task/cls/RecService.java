/*
 * Runs the classifier recognition tasks in cvp_classifier_rec_task whose billstatus is "new".
 * excuteTask lists them oldest first and hands each id to a one-thread pool, so they run one after
 * another. Each RecTask checks the status, takes a per-task distributed lock, checks the status
 * again, marks the task running, sends its file to recognition and stores the result as success or
 * error. A failure after the task is loaded marks it as error.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 * 分类识别器-识别任务服务
 * </p>
 *
 */
public class RecService {

	private static Log LOGGER = LogFactory.getLog(RecService.class);

	/**
	 * A single worker means submitted tasks run one at a time in submission order.
	 */
	private static ThreadPool ES = ThreadPools.newFixedThreadPool("ai-cvp-pool-rec", 1);

	/**
	 * 执行任务
	 */
	public synchronized static void excuteTask() {
		// A repeated call may queue an id that is already waiting, but the status checks in
		// RecTask make the second run return without work.
		DynamicObjectCollection ids = QueryServiceHelper.query("cvp_classifier_rec_task", "id",
				new QFilter[]{new QFilter("billstatus", "=", "new")}, "createtime asc");

		for (DynamicObject idObj : ids) {
			long id = idObj.getLong("id");
			ES.execute(new RecTask(id));
		}
	}
	
	/**
	 * <p>识别任务</p>
	 */
	public static class RecTask implements Runnable {
		
		private final long recTaskId;
		
		public RecTask(long recTaskId) {
			this.recTaskId = recTaskId;
		}

		/**
		 * This initializer runs when the task is constructed, so rc is the context of the thread
		 * calling excuteTask, not of the pool thread.
		 */
		private RequestContext rc = RequestContext.get();
		
		@Override
		public void run() {
			DynamicObject task = null;
			try {
				// This first check runs without the lock and only avoids locking tasks that have
				// already left the new state.
				boolean isExec = QueryServiceHelper.exists("cvp_classifier_rec_task",
						new QFilter[] { new QFilter("id", "=", recTaskId)
								.and("billstatus", "=", "new") });
				String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat(rc.getAccountId())
						.concat(String.valueOf(recTaskId));
				DLock lock = getLock(lockKey);
				// When isExec is false, no lock is attempted, and either return skips the final
				// save.
				if (!isExec || !lock.tryLock(LOCK_WAIT_TIME)) {
					LOGGER.info(String.format("视觉识别服务-分类识别器-识别任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",
							recTaskId, isExec));
					return;
				}
				try {
					// Re-reading under the lock catches a task moved out of new between the check
					// above and the lock.
					task = BusinessDataServiceHelper.loadSingle(recTaskId, "cvp_classifier_rec_task");
					if (!"new".equals(task.getString("billstatus"))) {
						LOGGER.info(String.format("视觉识别服务-分类识别器-识别任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",
								recTaskId, false));
						return;
					}
					// Saving running before the dispatch makes any later status check for this
					// task fail.
					task.set("billstatus", "running");
					SaveServiceHelper.update(task);
					String storageTypeStr = task.getString("storagetype");
					String templateNunber = task.getString("templatenum");
					String ocrId = task.getString("ocrid");
					String path = task.getString("filepath");
					StorageTypeEnum storageType = StorageTypeEnum.getStorageTypeEnum(storageTypeStr);
					OcrAlgoDistingshInfo result = RecDispatcherService.dispatcherByBill(storageType, templateNunber,
							ocrId, path);
					int errorCode = result.getErrorCode();
					// Only errorCode 0 counts as success, but data and description are stored
					// either way and saved after the lock is released.
					if( 0 == errorCode ) {
						task.set("billstatus", "success");
					} else {
						task.set("billstatus", "error");
					}
					task.set("recdata", JSON.toJSONString(result.getData()));
					task.set("process", result.getDescription());
				} catch(Exception e) {
					String message = String.format(
							ResManager.loadKDString("单前任务执行的traceId:%s ,异常信息：%s", "RecService_0", "ai-cvp-common"),
							rc.getTraceId(),
							e.getMessage().length() > 300 ? e.getMessage().substring(0, 299) : e.getMessage());
					LOGGER.error(String.format("视觉识别服务-分类识别器-识别任务 异常，待下次更新: %s", message), e);
					// Rethrowing hands the message to the outer catch, which writes it onto the
					// task.
					throw new KDBizException(message);
				} finally {
					// This runs on every path once the lock is held, including the early return.
					LOGGER.info(String.format("视觉识别服务-分类识别器-识别任务, 释放锁：%s", lockKey));
					// 释放锁
					lock.unlock();
				}
			} catch (Exception e) {
				LOGGER.error(String.format("组合识别-识别任务，失败 >>>> 识别任务ID:%s", recTaskId));
				// task is null when the failure came before loadSingle, for example from the
				// existence check.
				if(Objects.nonNull(task)) {
					task.set("billstatus", "error");
					task.set("process", e.getMessage());
				}
			}
			SaveServiceHelper.update(task);
		}
		
		/**
		 * <p>获取锁</p>
		 * 
		 * @param lockKey
		 * @return
		 */
		private DLock getLock(String lockKey) {
			DLock lock = DLock.create(lockKey, String.format("Locker:%s,DiffAnalysis task update", lockKey));
			lock.fastMode();
			return lock;
		}
		/**
		 * The lock wait is three seconds, and a task still locked after that is skipped for this
		 * run.
		 */
		private static final long LOCK_WAIT_TIME = 3 * 1000L;
		private static final String LOCK_KEY_PER = "cvp_classifier_rec";
	}

}
