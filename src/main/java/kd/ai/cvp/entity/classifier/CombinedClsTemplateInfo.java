/*
 * Carries six String values, split into a keyword pair (keywordTempNum, keyWord) and four llm
 * fields (llmDocType, llmDeclare, llmTempNum, llmTempType), each read and written only through a
 * plain getter and setter with no checks.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

public class CombinedClsTemplateInfo implements Serializable {

   /**
    * Fixed serial version id: Java serialization rejects a serialized copy whose id differs, so
    * keep this value while field changes stay compatible.
    */
   private static final long serialVersionUID = 3211350076739582885L;


   /**
    * All six fields start as null, and setters store null or empty text unchanged, so each reader
    * must check its own field.
    */
   private String keywordTempNum;

   private String keyWord;

   private String llmDocType;

   private String llmDeclare;

   private String llmTempNum;

   private String llmTempType;


   public String getLlmDocType() {
      return llmDocType;
   }

   public void setLlmDocType(String llmDocType) {
      this.llmDocType = llmDocType;
   }

   public String getLlmDeclare() {
      return llmDeclare;
   }

   public void setLlmDeclare(String llmDeclare) {
      this.llmDeclare = llmDeclare;
   }

   public String getLlmTempNum() {
      return llmTempNum;
   }

   public void setLlmTempNum(String llmTempNum) {
      this.llmTempNum = llmTempNum;
   }

   public String getLlmTempType() {
      return llmTempType;
   }

   public void setLlmTempType(String llmTempType) {
      this.llmTempType = llmTempType;
   }

   public String getKeywordTempNum() {
      return keywordTempNum;
   }

   public void setKeywordTempNum(String keywordTempNum) {
      this.keywordTempNum = keywordTempNum;
   }

   public String getKeyWord() {
      return keyWord;
   }

   public void setKeyWord(String keyWord) {
      this.keyWord = keyWord;
   }
}
