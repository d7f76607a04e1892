/*
 * Records yes/no markers for which entries were found inside a zip-based document, so the
 * container type can be judged from its contents. ofd.xml and doc_0 relate to OFD, word/ to docx
 * and xl/ to xlsx. All flags start false until a setter is called.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 压缩格式文件（ofd、docx、xlsx）类型校验标记
 */
public class FileTypeValidVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean containOfdXml;//含 ofd.xml
    private boolean containDoc0;//含 doc_0
    private boolean containWord;//含 word/ 目录
    /**
     * 含 docProps/ 目录. Recorded only; the type decision does not read it.
     */
    private boolean containDocProps;
    private boolean containXl;//含 xl/ 目录

    public boolean getContainOfdXml() {
        return containOfdXml;
    }

    public void setContainOfdXml(boolean containOfdXml) {
        this.containOfdXml = containOfdXml;
    }

    public boolean getContainDoc0() {
        return containDoc0;
    }

    public void setContainDoc0(boolean containDoc0) {
        this.containDoc0 = containDoc0;
    }

    public boolean getContainWord() {
        return containWord;
    }

    public void setContainWord(boolean containWord) {
        this.containWord = containWord;
    }

    /**
     * No matching getter exists, so this value can be written but not read back through the class.
     */
    public void setContainDocProps(boolean containDocProps) {
        this.containDocProps = containDocProps;
    }

    public boolean getContainXl() {
        return containXl;
    }

    public void setContainXl(boolean containXl) {
        this.containXl = containXl;
    }
}
