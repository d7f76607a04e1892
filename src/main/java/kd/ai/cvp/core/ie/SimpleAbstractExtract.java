/*
 * Base for extractors that turn a stored document into plain text and record it on a
 * cvp_simple_ctie_history row. A caller first calls init, which sets the task fields and opens the
 * input stream from attachment or temporary storage. It then calls parseText, where subclasses
 * call super first to reject a missing stream, then updateTask with the text, and finally close.
 * The stream opened by init belongs to this object and is released by close.
 */
package kd.ai.cvp.core.ie;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 内容提取抽象类，解析文档的文本内容。
 *
 */
public abstract class SimpleAbstractExtract implements Closeable {

    protected Log logger = LogFactory.getLog(SimpleAbstractExtract.class);

    protected long taskId;
    protected String url;
    protected String fileName;
    protected String suffix;
    protected CosmicFileTypeEnum fileType;
    protected InputStream inputStream;


    /**
     * 初始化操作
     *
     * @param taskId 任务id
     * @param url 文件地址
     * @param fileName 文件名
     * @param suffix 文件后缀
     * @param fileType 文件类型
     */
    public void init(long taskId, String url, String fileName, String suffix, CosmicFileTypeEnum fileType){
        this.taskId = taskId;
        this.url = url;
        this.fileName = fileName;
        this.suffix = suffix;
        this.fileType = fileType;
        // Attachments are read through the attachment file service and temp files through the temp
        // file cache, both keyed by url.
        if(fileType == CosmicFileTypeEnum.TYPE_ATTACHEMENT){
            this.inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        else if(fileType == CosmicFileTypeEnum.TYPE_TEMP){
            this.inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        else{
            // Any other type leaves the stream null, which parseText then rejects as a missing
            // file.
            this.inputStream = null;
        }
    }

    /**
     * 流需要释放
     */
    @Override
    public void close() throws IOException{
        // Releases the stream opened by init; as a Closeable this object can be used with
        // try-with-resources.
        StreamHandleUtils.closeResource(this.inputStream);
    }


    /**
     * 解析文件内容
     */
    public String parseText() throws IOException{
        // The base version only guards the stream and returns null; a subclass overrides it to
        // parse inputStream into text.
        if(this.inputStream == null){
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("文件不存在，请核实后再试。"
                    , "SimpleAbstractExtract_0", "ai-cvp-common")));
        }
        return null;
    }


    /**
     * 更新任务
     *
     */
    public void updateTask(String content){
        // The row is loaded by primary key equal to taskId, not by a taskid field; if no row
        // exists nothing is written.
        DynamicObject simpleIEHistoryObj = BusinessDataServiceHelper.loadSingle(this.taskId, "cvp_simple_ctie_history", "id,docname,extractstatus,doccontent,doccontent_tag,progress,modifytime");
        if(simpleIEHistoryObj != null){
            // 更新业务数据的提取状态
            simpleIEHistoryObj.set("docname", this.fileName);
            simpleIEHistoryObj.set("extractstatus", "success");
            // 解析的内容
            simpleIEHistoryObj.set("doccontent_tag", StringUtils.isNotEmpty(content) ? content : "");
            simpleIEHistoryObj.set("progress", ResManager.loadKDString("提取成功。",
                    "SimpleAbstractExtract_1", "ai-cvp-common"));
            // 更新到数据库
            SaveServiceHelper.update(new DynamicObject[]{simpleIEHistoryObj});
        }
    }
}
