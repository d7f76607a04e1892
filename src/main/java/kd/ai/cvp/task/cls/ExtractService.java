/*
 * Contract that turns a file-extraction request into a runnable task.
 */
package kd.ai.cvp.task.cls;

public interface ExtractService {

    public Runnable getService(String taskId,long clsId,String fileId,String realPath,String pageNum,String fileType);
}
