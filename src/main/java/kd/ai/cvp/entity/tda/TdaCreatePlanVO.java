/*
 * Request body for creating a document difference analysis plan through the open API; @ApiModel
 * and @ApiParam describe each field and its allowed values to that framework. Every setting is a
 * String code except entryEntity, an Object meant to hold the advanced-settings JSON. The class
 * checks nothing itself. The allowed values given in the annotations (A or B, 0 or 1, ignore codes
 * 1 to 3 joined by commas) match the validation messages in TdaMultiLang.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @desc: 文档差异分析-新增方案VO
 */
@ApiModel
public class TdaCreatePlanVO implements Serializable {
    /*方案名称*/
    @ApiParam("名称")
    private String name;
    /*方案编码，默认：DOCDIFF-时间戳*/
    @ApiParam("编码：新增时默认值为DOCDIFF-时间戳")
    private String number;
    /*业务对象编码，默认：cvp_template*/
    @ApiParam("业务对象编码：默认cvp_template")
    private String businessObjectNumber;
    /*文档类型field：A合同文档 、B通用文档*/
    @ApiParam("文档所属领域:A合同文档、B通用文档")
    private String field;
    /*描述*/
    @ApiParam("描述")
    private String description;
    /*是否预置*/
    @ApiParam("是否预置：0非预置，1预置")
    private String isSys;
    /*忽略项*/
    @ApiParam("忽略项：1页脚、2页眉、3目录，多个以逗号隔开")
    private String mulIgnore;
    /*区分要素差异和普通差异：是否支持实体*/
    @ApiParam("区分要素差异和普通差异：1勾选，0不勾选")
    private String supportEntity;
    /*显示二级分类新增、修改、删除：是否显示二级要素*/
    @ApiParam("显示二级分类新增、修改、删除：1勾选，0不勾选")
    private String showLevel2;
    /*高级设置：json格式，类型diffType、显示名称showName*/
    @ApiParam("高级设置：json格式，类型diffType、显示名称showName")
    private Object entryEntity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Flags such as isSys, supportEntity and showLevel2 are the strings "0" or "1", not booleans.
     */
    public String getIsSys() {
        return isSys;
    }

    public void setIsSys(String isSys) {
        this.isSys = isSys;
    }

    /**
     * The accessors spell the name mulignore, so bean-style property lookup sees mulignore while
     * the field is mulIgnore. A value such as "1,3" ignores footers and tables of contents.
     */
    public String getMulignore() {
        return mulIgnore;
    }

    public void setMulignore(String mulignore) {
        this.mulIgnore = mulignore;
    }

    public Object getSupportEntity() {
        return supportEntity;
    }

    public void setSupportEntity(String supportEntity) {
        this.supportEntity = supportEntity;
    }

    public String getShowLevel2() {
        return showLevel2;
    }

    public void setShowLevel2(String showLevel2) {
        this.showLevel2 = showLevel2;
    }

    public Object getEntryEntity() {
        return entryEntity;
    }

    public void setEntryentity(Object entryentity) {
        this.entryEntity = entryentity;
    }

    /**
     * Left null unless set; this class does not apply the DOCDIFF-timestamp default named in the
     * annotation.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
