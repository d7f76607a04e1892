/*
 * Describes one extracted field as a display entry: its type code and name, its own code and, when
 * tableFlag is true, the table it belongs to. No field holds a sequence number, so the display
 * order lives in whatever collection holds these entries.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 提取结果中字段的显示顺序
 */
public class ExtractSeq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldType;//字段类型编码
    private String typeName;//字段类型名称
    private String extractNum;//字段编码
    /**
     * Defaults to false for a new instance. When true, extractFieldName, tableName and tableNum
     * describe the same table, e.g. a tableName of T goes with a field name of the form T.name.
     */
    private boolean tableFlag;//是否表格字段
    /**
     * 字段名称；表格字段为 "表名.字段名"
     */
    private String extractFieldName;
    private String tableName;//表名，非表格字段为空串
    private String tableNum;//表编码，非表格字段为空串

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getExtractNum() {
        return extractNum;
    }

    public void setExtractNum(String extractNum) {
        this.extractNum = extractNum;
    }

    /**
     * Uses the get prefix on a primitive boolean; bean introspection accepts this, so the property
     * is still named tableFlag.
     */
    public boolean getTableFlag() {
        return tableFlag;
    }

    public void setTableFlag(boolean tableFlag) {
        this.tableFlag = tableFlag;
    }

    public String getExtractFieldName() {
        return extractFieldName;
    }

    public void setExtractFieldName(String extractFieldName) {
        this.extractFieldName = extractFieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }
}
