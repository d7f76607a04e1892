/*
 * Pairs an OcrResult with a list of Table objects so both travel as one Serializable value; both
 * start null and setters store the given references as they are.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;

public class TemplateClsResult implements Serializable {
   private OcrResult ocrResult;

   /**
    * The caller's list object itself is kept, so later changes to that list show through
    * getTableField.
    */
   private List<Table> tableField;

   public OcrResult getOcrResult() {
      return ocrResult;
   }

   public void setOcrResult(OcrResult ocrResult) {
      this.ocrResult = ocrResult;
   }

   public List<Table> getTableField() {
      return tableField;
   }

   public void setTableField(List<Table> tableField) {
      this.tableField = tableField;
   }
}
