/*
 * Polls combined-recognizer classification records whose file entries still wait on
 * information-extraction tasks, and copies finished extraction results back into those entries.
 * executeQuery counts the pending extraction tasks and, when there are any, takes a distributed
 * lock for the tenant and account and hands a ClsRecUpdateRunnable to a one-thread pool. The
 * runnable repeats a pass every two seconds until no pending tasks remain. Each pass loads the
 * extraction history rows, keeps the finished ones, finds the cvp_cls_history records that
 * reference them, fills the matching entries from the extraction result and saves them.
 * queryDBForRunningCount and queryDBForRunningTasks both select pending work through getQFilters.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.classifier.TieResult;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.GeneralIE;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.ie.TableIE;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 组合识别器信息提取查询服务
 */
public class ClsRecUpdateService {

	private static Log logger = LogFactory.getLog(ClsRecUpdateService.class);
	// 创建一个容量为1的固定线程池
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-clsrecupdate", 1);

	/**
	 * 10 * 1000 = 10000, passed to tryLock as the time to wait for the lock.
	 */
	private static final long LOCK_WAIT_TIME = 10 * 1000;
	/**
	 * The full key appends tenant code, "_" and account id, so each tenant and account pair has
	 * its own lock.
	 */
	private static final String DLOCK_KEY_QUERY = "cvp_updateClsRecTask_";

	/**
	 * Errors are only logged with their message and never rethrown. The lock guards only the
	 * hand-off to the pool, because it is released in the finally block right after execute
	 * returns, while the runnable may still be running.
	 */
	public static void executeQuery(RequestContext rc) {
		logger.info("查询组合识别器提取结果开始 ai-cvp-pool-clsrecupdate");
		int size = 0;
		try {
			// 先查询是否有正在识别的文档
			size = queryDBForRunningCount();
			logger.info("查询到的需要更新状态的任务数：{}", size);
			if (size > 0) {

				String lockKey =
						DLOCK_KEY_QUERY.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId());
				DLock lock = getLock(lockKey);
				try {
					// If the lock is not obtained within the wait time, nothing is submitted on
					// this call.
					if (lock.tryLock(LOCK_WAIT_TIME)) {
						logger.info("准备执行复杂文档提取任务结果拉取。");
						ClsRecUpdateRunnable clsRecUpdateRunnable = new ClsRecUpdateRunnable();
						threadPool.execute(clsRecUpdateRunnable, rc);
					}
				} finally {
					logger.info("cvp-视觉识别服务-查询组合识别器信息提取任务结束，释放分布式锁。");
					lock.unlock();
				}
			}
		} catch (Exception e) {
			logger.error(
					"cvp-视觉识别服务-查询组合识别器信息提取任务结果-任务启动失败 ai-cvp-pool-clsrecupdate 执行器，异常信息：{}",
					e.getMessage());
		}

	}

	/**
	 * Builds the lock from the key with a description that embeds the key.
	 */
	private static DLock getLock(String lockKey) {
		DLock lock = DLock.create(lockKey,
				String.format("Locker:%s,Classifier Extract task update", lockKey));
		lock.fastMode();
		return lock;
	}

	/**
	 * Runs on the pool thread and keeps polling until the pending query comes back empty.
	 */
	public static class ClsRecUpdateRunnable implements Runnable {
		@Override
		public void run() {
			// The first query runs before the loop, and the do-while shape means at least one pass
			// and one two-second wait happen even when it finds nothing.
			DynamicObject[] objCol = queryDBForRunningTasks();
			do {
				try {
					logger.info("待更新的任务信息：{}", objCol != null ? objCol.length : 0);
					if (objCol != null && objCol.length > 0) {
						updateClsHistory(objCol);
					}
				} catch (Exception e) {
					logger.error("查询异常，等待下次执行", e);
				}
				waitForNextQuery();
				// Tasks that never finish keep this loop alive, and it repeats roughly every two
				// seconds.
				objCol = queryDBForRunningTasks();
				logger.info("还有任务需要更新的数量:{}", objCol != null ? objCol.length : 0);
			} while (objCol != null && objCol.length > 0);
		}

		/**
		 * 根据信息提取任务结果，更新分类记录
		 */
		private void updateClsHistory(DynamicObject[] objCol) {
			List<DynamicObject> doneTaskCol = filterAllDoneTask(objCol);
			logger.info("已完成的任务：{}", !doneTaskCol.isEmpty() ? doneTaskCol.size() : 0);
			// The taskid values are parsed as longs below, and a parse failure escapes to the
			// catch in run.
			if (!doneTaskCol.isEmpty()) {
				// 获取信息提取任务id
				List<Long> taskIds =
						doneTaskCol.stream().map(dTask -> Long.parseLong(dTask.getString("taskid")))
								.collect(Collectors.toList());
				// A matched history may also hold entries of other files (other templates, no match,
				// tasks not done yet); only the entries of these done tasks are updated below.
				QFilter qFilter = new QFilter("entryentity.subentryentity.rectaskid", "in", taskIds);
				// 查询组合识别器登记表中 包含该信息提取任务的分类记录
				DynamicObjectCollection historys = ORM.create().query("cvp_cls_history",
						"id,clsinfo,clatype,extracttype,istest,"
								+ "entryentity.id,entryentity.clsfileid,entryentity.templateid,"
								+ "entryentity.mixtemplateid,entryentity.subentryentity.id,"
								+ "entryentity.status,entryentity.progress,"
								+ "entryentity.subentryentity.rectaskid,"
								+ "entryentity.subentryentity.targetstatus,entryentity.subentryentity.targetprogres,"
								+ "entryentity.subentryentity.recresult,entryentity.subentryentity.recresult_tag",
						new QFilter[]{qFilter});
				// One history record may match several done tasks, through several of its entries.
				logger.info("donelist:{}", historys != null && historys.size() > 0 ? historys.size() : 0);
				if (historys != null && !historys.isEmpty()) {
					// 遍历根据信息提取结果，更新所有 包含改信息提取任务的分类记录
					long clsHisId = 0;
					// Each record is saved in the finally block even when its update fails, so
					// error statuses set in the catch are kept.
					for (DynamicObject history : historys) {
						try {
							if (history == null) {
								logger.error("任务不存在。");
								// A null record ends the whole pass and skips the records after
								// it.
								return;
							}
							DynamicObjectCollection entryEnity = history.getDynamicObjectCollection("entryentity");
							if (entryEnity == null || entryEnity.isEmpty()) {
								continue;
							}
							logger.info("entry size:{}", entryEnity.size());
							clsHisId = Long.parseLong(history.getPkValue().toString());
							long clsinfoPk = history.getLong("clsinfo");
							boolean isTest = history.getBoolean("istest");
							// 遍历一条分类历史记录的分类文件登记记录
							for (DynamicObject entry : entryEnity) {
								// 只更新本次已完成的信息提取任务对应的分类文件登记记录
								if (entry.getDynamicObjectCollection("subentryentity").stream()
										.noneMatch(sub -> taskIds.contains(sub.getLong("rectaskid")))) {
									continue;
								}
								// If doupdateClsHistory or the save throws before clsfileid is
								// read, the catch passes "0" to ensureLic.
								String clsfileid = "0";
								try {
									// 深度更新一条分类文件登记记录
									doupdateClsHistory(entry);
									// 完成了一个分类文件登记记录，即刻保存分类记录
									SaveServiceHelper.update(new DynamicObject[]{history});
									clsfileid = entry.getString("clsfileid");
									// ensureLic is called with true after an entry was updated and
									// saved, and with false from the catch.
									ClsUtils.ensureLic(true, isTest, clsHisId, clsinfoPk, clsfileid);
								} catch (Exception e) {
									logger.error("组合识别器识别结果更新失败。", e);
									// cvp组合识别器处理异常状态完成，用于跳出循环
									String message = e.getMessage();
									// An exception without a message gets a localized fallback
									// text instead.
									if (StringUtils.isEmpty(message)) {
										message = ResManager.loadKDString("信息提取失败,请联系管理员检查。", "ClsRecUpdateService_1",
												"ai-cvp-common", new Object[0]);
									} else {
										// Messages over 255 characters are cut to their first 100.
										// A 300-character message keeps 100 characters, while a
										// 200-character one is kept whole.
										if (message.length() > 255) {
											message = message.substring(0, 100);
										}
									}
									// The entry is marked with the error file status and the
									// message as its progress, and the finally block saves it.
									entry.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
									entry.set("progress", message);
									ClsUtils.ensureLic(false, isTest, clsHisId, clsinfoPk, clsfileid);
								}
							}
						} catch (Exception e) {
							logger.error("更新任务结果失败,信息提取任务id:{}", clsHisId, e);
						} finally {
							// Entries already saved inside the loop are written again here
							// together with the rest of the record.
							SaveServiceHelper.update(new DynamicObject[]{history});
						}
					}
				}
			}
		}

		/**
		 * 根据信息提取任务查询结果
		 * 过滤一次性已完成的任务
		 */
		private List<DynamicObject> filterAllDoneTask(DynamicObject[] objCol) {
			// Null or empty input gives a new empty list.
			if (objCol == null || objCol.length < 1) {
				return new ArrayList<>();
			}
			// The check is a substring test, so a status of "success" or "error" passes while a
			// status such as "running" does not.
			List<DynamicObject> doneList =
					Arrays.stream(objCol).filter(obj -> "success,error".contains(obj.getString("extractstatus")))
							.collect(Collectors.toList());
			if (doneList.isEmpty()) {
				return new ArrayList<>();
			}
			return doneList;
		}

		/**
		 * 深度更新 组合识别器登记记录，一条记录代表一次信息提取结果
		 *
		 * @param entry cvp_cls_history分录
		 */
		private void doupdateClsHistory(DynamicObject entry) {
			// Reads one finished extraction task for the entry and writes its status, progress and
			// serialized result into the entry and its first sub-entry.
			DynamicObjectCollection subentryEntity = entry.getDynamicObjectCollection("subentryentity");
			long templateid = entry.getLong("templateid");
			String mixtemplateid = entry.getString("mixtemplateid");
			// 当前分录给的模板都是同一个，所以取一个就好
			DynamicObject subEntry = subentryEntity.get(0);
			// 正常是只会有一个任务的
			long ieTaskId = subEntry.getLong("rectaskid");
			// Only the first sub-entry's task id is used, even when the entry holds more
			// sub-entries.
			logger.info("信息提取任务id：{}", ieTaskId);
			// 需要判断是多计划还是单计划，然后分别处理
			TieExtractData tieExtractData = IeUtils.queryTieBillResult(String.valueOf(ieTaskId));
			// If the extraction is not yet "error" or "success", the method returns without
			// changing the entry.
			if (!"error,success".contains(tieExtractData.getStatus())) {
				logger.error("任务未完成，结束更新。信息提取任务id:{}", ieTaskId);
				return;
			}

			String status = tieExtractData.getStatus();
			String progress = tieExtractData.getProgress();
			// 信息识别
			List<ExtractSeq> extractSeq = tieExtractData.getExtractSeq();
			GeneralIE tieInfo = tieExtractData.getTieInfo();
			TableIE tieTableInfo = tieExtractData.getTieTableInfo();
			// 大模型抽取
			List<ExtractSeq> llmSeq = tieExtractData.getLlmSeq();
			Map<String, List<GeneralIEResult.Dict>> llmInfo = tieExtractData.getLlmInfo();
			Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo =
					tieExtractData.getLlmTableInfo();

			boolean isMultiple = tieExtractData.getIsMultiple();
			String result = "";

			// The multi-plan result is used only when the extraction reports several plans, the
			// entry has no single templateid (0), and mixtemplateid is set. Every other case
			// serializes a TieResult built from the recognition and large-model parts.
			if (isMultiple && templateid == 0 && StringUtils.isNotEmpty(mixtemplateid)) {
				List<MultiplePlanResult> multipleResult = tieExtractData.getMultipleResult();
				// 多计划
				result = JSON.toJSONString(multipleResult);
			} else {
				TieResult tieResult = new TieResult();
				tieResult.setExtractSeq(extractSeq);
				tieResult.setLlmSeq(llmSeq);
				tieResult.setTieInfo(tieInfo);
				tieResult.setTieTableInfo(tieTableInfo);
				tieResult.setLlmInfo(llmInfo);
				tieResult.setLlmTableInfo(llmTableInfo);
				result = JSON.toJSONString(tieResult);
			}

			// The entry and its sub-entry receive the same status and progress.
			entry.set("status", status);
			entry.set("progress", progress);

			subEntry.set("targetstatus", status);
			subEntry.set("targetprogres", progress);
			String resultShort = "";
			if (StringUtils.isNotEmpty(result)) {
				// recresult keeps at most 255 characters, while recresult_tag keeps the full JSON.
				// A 1000-character result stores 255 characters in recresult and all 1000 in
				// recresult_tag.
				resultShort = result.length() > 255 ? result.substring(0, 255) : result;
			}
			subEntry.set("recresult", resultShort);
			subEntry.set("recresult_tag", result);

			logger.info("更新提取结果成功，提取任务id:{},cvp_cls_result表主键：{}", ieTaskId, subEntry.getPkValue());
		}

		/**
		 * Waits two seconds between passes. An interrupt is logged and the interrupt flag is set
		 * again, and polling goes on.
		 */
		private static void waitForNextQuery() {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				logger.error("等待被打断,继续进行", e);
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * 获取正在进行信息提取的组合识别器任务
		 */
		private static DynamicObject[] queryDBForRunningTasks() {
			// 查询登记表，获取信息提取任务
			QFilter[] qFilters = getQFilters();
			// Each returned row carries one rectaskid, in createtime order. The ids are turned
			// into strings for the in filter on cvp_ie_history.
			DynamicObjectCollection clsRunningHistory =
					QueryServiceHelper.query("cvp_cls_history", "entryentity.subentryentity.rectaskid",
							qFilters, "createtime asc");
			List<String> recTaskIds =
					clsRunningHistory.stream().map(clsHis -> String.valueOf(clsHis.getLong("entryentity.subentryentity.rectaskid"))).collect(Collectors.toList());
			logger.info("待识别的任务id：{}", JSON.toJSONString(recTaskIds));
			// 查询信息提取的记录状态
			QFilter taskFilter = new QFilter("taskid", "in", recTaskIds);
			// Loads status rows for every referenced task, finished or not, and filterAllDoneTask
			// later picks the finished ones.
			return BusinessDataServiceHelper.load("cvp_ie_history", "taskid,extractstatus",
					new QFilter[]{taskFilter});
		}
	}

	/**
	 * Uses the same lookup as queryDBForRunningTasks but returns only the number of matching
	 * cvp_ie_history rows.
	 */
	private static int queryDBForRunningCount() {
		// 查询登记表.获取任务
		QFilter[] qFilters = getQFilters();
		DynamicObjectCollection clsRunningHistory =
				QueryServiceHelper.query("cvp_cls_history", "entryentity.subentryentity.rectaskid", qFilters,
						"createtime asc");
		List<String> recTaskIds = clsRunningHistory.stream().map(clsHis -> String.valueOf(clsHis.getLong("entryentity.subentryentity.rectaskid"))).collect(Collectors.toList());
		logger.info("待识别的任务id：{}", JSON.toJSONString(recTaskIds));
		// 查询信息提取的记录状态
		QFilter taskFilter = new QFilter("taskid", "in", recTaskIds);
		DynamicObjectCollection tasks =
				QueryServiceHelper.query("cvp_ie_history", "taskid", new QFilter[]{taskFilter});
		// A null or empty result counts as 0.
		if (tasks == null || tasks.isEmpty()) {
			return 0;
		}
		return tasks.size();
	}

	// 获取正在识别的组合识别器登记记录的查询条件
	private static QFilter[] getQFilters() {
		// Four conditions: entries using the cvp_ie_mouldplan form, with a status that is neither
		// error nor success, flagged isrec, and with a sub-entry rectaskid that is not null.
		QFilter qFilter = new QFilter("entryentity.tempformid", "=", "cvp_ie_mouldplan");
		// 状态非失败、成功的
		QFilter statusFilter = new QFilter("entryentity.status", "not in",
				new String[]{ClsFileTaskStatusEnum.ERROR.getFileStatus(),
						ClsFileTaskStatusEnum.SUCCESS.getFileStatus()});
		// 包含组合识别器的
		QFilter isRecFilter = new QFilter("entryentity.isrec", "=", true);
		// 信息提取id不为空
		QFilter runningFilter = new QFilter("entryentity.subentryentity.rectaskid", "is not null", "");
		return new QFilter[]{qFilter, statusFilter, isRecFilter, runningFilter};
	}
}
