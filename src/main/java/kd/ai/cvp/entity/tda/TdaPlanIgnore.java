/*
 * Maps the ignore codes stored in a plan to the item names the algorithm expects, and converts a
 * list of codes in one pass.
 */
package kd.ai.cvp.entity.tda;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc: 差异分析方案忽略项（mulignore：1页脚、2页眉、3目录），转为算法入参 ignoreItem
 */
public enum TdaPlanIgnore {

    FOOTER(1, "footer"),
    HEADER(2, "header"),
    CATALOGUE(3, "catalogue");

    private int value; //方案中保存的值
    private String entityStr; //传给算法的忽略项

    TdaPlanIgnore(int value, String entityStr) {
        this.value = value;
        this.entityStr = entityStr;
    }

    /**
     * 按方案值取忽略项，未知的值跳过
     */
    public static List<String> getEntityStrListByValue(List<Integer> values) {
        // values must not be null, since its size is read first. Output follows input order, null
        // and unknown codes add nothing, and duplicates repeat: [2, 9, null, 2] gives [header,
        // header].
        List<String> list = new ArrayList<>(values.size());
        for (Integer v : values) {
            for (TdaPlanIgnore item : values()) {
                if (v != null && item.value == v) {
                    list.add(item.entityStr);
                }
            }
        }
        return list;
    }
}
