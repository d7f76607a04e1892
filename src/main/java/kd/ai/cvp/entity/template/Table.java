package kd.ai.cvp.entity.template;

import java.util.LinkedHashMap;

/**
 * 模板设计器中定义的一个字段（表格）。其键由模板设计器前端决定，项目代码不读取其中任何键，
 * 只把它从模板标签信息原样带到识别结果中，所以按键值保存，不丢失任何键。
 */
public class Table extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 8162046953328801471L;
}
