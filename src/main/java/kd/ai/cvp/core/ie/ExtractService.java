package kd.ai.cvp.core.ie;

import java.util.List;

import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractFileInfoVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.PicsInfo;

/**
 * 信息提取服务接口
 */
public interface ExtractService {


    /**
     * 初始化信息
     *
     * @param traceId
     * @param taskId
     * @param fileInfoVO
     * @param extractTable
     * @param extractImageInDoc
     */
    void init(String traceId, long taskId, ExtractFileInfoVO fileInfoVO, boolean extractTable, boolean extractImageInDoc);


    /**
     * 抽取文档信息
     *
     * @param docBytes          文档字节流数据
     * @param extractTable      是否进行表格识别
     * @param taskId            复杂抽取任务ID
     * @param extractOldVersion
     * @return 抽取结果信息
     */
    ExtractResultVO extract(byte[] docBytes, boolean extractTable, long taskId, String extractOldVersion);


    /**
     * 处理图片
     *
     * @param picsList
     * @param extractImageInDoc
     */
    void processPics(List<PicsInfo> picsList, boolean extractImageInDoc);

    /**
     * 保存布局数据中的图片和表格信息
     *
     * @param picsList
     * @param layoutList
     * @param extractImageInDoc
     */
    void updateExtractVO(List<PicsInfo> picsList, List<DocTotalRecLayoutDataVO> layoutList, boolean extractImageInDoc);

    /**
     * 更新数据库中的信息
     *
     * @param resultVO
     * @param taskId
     * @return 是否更新成功
     */
    boolean updateDB(ExtractResultVO resultVO, long taskId);

    /**
     * 释放资源
     */
    void release();


    /**
     * 获取图片识别标记
     *
     * @return
     */
    boolean isExtractImageInDoc();


    /**
     * 是否进行表格识别
     *
     * @return
     */
    boolean isExtractTable();

}
