/*
 * Lists the page ranges a document extraction can cover, each with an integer code and a display
 * label. The first two labels come from multi-language bridges that are resolved when read.
 * CUSTOMIZE instead holds a plain empty description and no bridge. Every lookup by code goes
 * through getAllEnumsByType, which filters all constants.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum IeSelectRangeEnum {

    //文档选择范围
    FIVE_BEGIN_FIVE_END(1,new MultiLangEnumBridge("文档前5页和后5页"  ,"IeSelectRangeEnum_0","ai-cvp-common"
            )),
    ALL(2,new MultiLangEnumBridge("全部页面","IeSelectRangeEnum_1","ai-cvp-common")),
    CUSTOMIZE(3,"");

    private MultiLangEnumBridge bridge;

    private int selectType;

    private String description;

    /**
     * Used only by CUSTOMIZE; bridge stays null.
     */
    IeSelectRangeEnum(int selectType, String description) {
        this.selectType = selectType;
        this.description = description;
    }

    /**
     * Used by the two localized constants; description is left unset, so the text comes from the
     * bridge.
     */
    IeSelectRangeEnum(int selectType,MultiLangEnumBridge bridge) {
        this.selectType = selectType;
        this.bridge = bridge;
    }


    public int getSelectType() {
        return selectType;
    }

    /**
     * Returns the bridge's text only when description is empty and a bridge is set. For CUSTOMIZE
     * this yields its empty description.
     */
    public String getDescription() {
        // CUSTOMIZE has no bridge, only a plain description
        if (StringUtils.isEmpty(description) && bridge != null){
            return bridge.loadKDString();
        }
        return description;
    }

    /**
     * True for codes 1, 2 and 3; false for anything else, such as 0.
     */
    public static boolean existSelectType(int type) {
        List<IeSelectRangeEnum> collect = getAllEnumsByType(type);
        return !collect.isEmpty();
    }


    /**
     * Codes are unique among the constants, so the first match is the only one. An unknown code
     * gives null.
     */
    public static IeSelectRangeEnum getAnEnumBySelectType(int selectType) {

        List<IeSelectRangeEnum> collect = getAllEnumsByType(selectType);
        if (!collect.isEmpty()) {
            return collect.get(0);
        }
        return null;

    }

    private static List<IeSelectRangeEnum> getAllEnumsByType(int selectType) {
        IeSelectRangeEnum[] values = IeSelectRangeEnum.values();
        return Arrays.stream(values)
                .filter(select -> select.getSelectType() == selectType)
                .collect(Collectors.toList());
    }

}
