package kd.ai.cvp.common.Enum.perset;

/**
 * 预置模板识别结果字段映射：算法返回的字段key与显示名称
 */
public interface PersetEnum {

    /**
     * 按算法返回的字段key取显示名称，未映射时返回null
     */
    String getValue(String key);

    /**
     * 算法返回的字段key
     */
    String getKey();

    /**
     * 显示名称
     */
    String getValue();
}
