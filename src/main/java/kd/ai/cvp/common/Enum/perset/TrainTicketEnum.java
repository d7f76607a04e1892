/*
 * Maps eleven field keys, from "ticketNo" to "name", to labels in MultiLangEnumBridge objects.
 * getKey returns the key, getValue resolves the label through loadKDString, and getValue(String)
 * scans all constants to turn a key into its label.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum TrainTicketEnum implements PersetEnum {
    TICKETNO("ticketNo", new MultiLangEnumBridge("票号","TrainTicketEnum_0", "ai-cvp-common")),
    STARTSTATION("startStation",new MultiLangEnumBridge("起始站","TrainTicketEnum_1",  "ai-cvp-common")),
    TRAINNUMBER("trainNumber", new MultiLangEnumBridge("车次","TrainTicketEnum_2", "ai-cvp-common")),
    ENDSTATION("endStation", new MultiLangEnumBridge("终点站","TrainTicketEnum_3",  "ai-cvp-common")),
    RIDEDATE("rideDate",new MultiLangEnumBridge( "乘车日期","TrainTicketEnum_4",  "ai-cvp-common")),
    RIDETIME("rideTime",new MultiLangEnumBridge("乘车时间","TrainTicketEnum_5",  "ai-cvp-common")),
    SEATNO("seatNo", new MultiLangEnumBridge("座位号码","TrainTicketEnum_6", "ai-cvp-common")),
    SEATTYPE("seatType", new MultiLangEnumBridge("席别","TrainTicketEnum_7", "ai-cvp-common")),
    PRICE("price", new MultiLangEnumBridge("票价","TrainTicketEnum_8","ai-cvp-common")),
    IDCARD("idCard",new MultiLangEnumBridge( "身份证号","TrainTicketEnum_9",  "ai-cvp-common")),
    NAME("name", new MultiLangEnumBridge("姓名","TrainTicketEnum_10", "ai-cvp-common"));

    private String key;
    private MultiLangEnumBridge value;

    private TrainTicketEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Returns the label of the first constant whose key equals the argument; keys are compared
     * case-sensitively, so "seatNo" finds SEATNO and "seatno" returns null.
     */
    @Override
    public String getValue(String key){
        for (TrainTicketEnum assessmenrEnum : TrainTicketEnum.values()) {
            if (assessmenrEnum.getKey().equals(key)){
                return assessmenrEnum.value.loadKDString();
            }
        }
        return null;
    }
    /**
     * Resolves this constant's own label, unlike getValue(String), whose result depends only on
     * its argument.
     */
    @Override
    public String getValue() {
        return this.value.loadKDString();
    }
}
