/*
 * Splits extracted content into inputs for model requests: text into size-bounded blocks that
 * carry preceding context, and images into groups within a token budget. For text, over-long
 * pieces are first cut into blockLength chunks. Pieces are then merged greedily, and each block is
 * prefixed with as many whole earlier pieces as fit in backtrackLength, so neighbouring blocks
 * overlap. Image grouping fills each group until the next image would exceed the budget, and
 * throws if a single image alone exceeds it. One image overload instead gives each image its own
 * group.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.cvp.entity.ie.MultiDetailEnum;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class IeContentSplitter {

    private IeContentSplitter() {
    }

    /**
     * 纯文本信息拆分
     * @param originTextList 原文list
     * @param blockLength 最大字数限制
     * @param backtrackLength 前文回溯的最大长度
     * @return List<String>最大长度为blockLength + backtrackLength 的文本块
     */
    public static List<String> buildNormalLlmInputTextList(List<String> originTextList, int blockLength, int backtrackLength) {
        if (originTextList == null || originTextList.isEmpty()) {
            return new ArrayList<>();
        }
        // 基础文本块。
        List<String> textList = new ArrayList<>();

        // 防止原文本超过了限制字数，切割一下。
        for (String text : originTextList) {
            if (!StringUtils.isNotEmpty(text)) {
                // 空文本就不添加，没有什么意义
                continue;
            }
            if (text.length() > blockLength) {
                // 超长文件，切分一下。
                int cutCount = text.length() / blockLength;
                for (int j = 0; j <= cutCount; j++) {
                    String cutText = text.substring(j * blockLength, Math.min((j + 1) * blockLength, text.length()));
                    if (!cutText.isEmpty()) {
                        textList.add(cutText);
                    }
                }
                continue;
            }
            textList.add(text);
        }
        List<String> llmTextList = new ArrayList<>(16);
        if (!textList.isEmpty()) {
            int i = 0;
            while (i < textList.size()) {
                int curIndex = i;
                StringBuilder backtrackText = new StringBuilder();
                // 前驱处理
                int preTextLength = 0;
                int formerIndex = curIndex;
                // Walks backwards, adding whole pieces while the running total stays within
                // backtrackLength, and stops at the first piece that would exceed it. If the
                // immediately previous piece alone is too long, formerIndex stays at curIndex and
                // no context is added.
                for (int j = curIndex - 1; j >= 0; j--) {
                    if (textList.get(j).length() + preTextLength > backtrackLength) {
                        // 依次追加，一旦超过，就停止前驱组装
                        formerIndex = j + 1;
                        break;
                    }
                    preTextLength += textList.get(j).length();
                    formerIndex = j;
                }
                // 依次方向追加 前驱文
                if (formerIndex < curIndex) {
                    // formerIndex <= 前驱文数组 <= curIndex - 1, curIndex - 1 为前驱结尾，所以等于号取不到
                    for (int j = formerIndex; j < curIndex; j++) {
                        backtrackText.append(textList.get(j));
                    }
                }

                // 当前text块处理
                StringBuilder currentText = new StringBuilder();
                currentText.append(textList.get(curIndex));
                // Appends following pieces while the block stays within blockLength. The first
                // piece that would overflow becomes the start of the next block. Example with
                // lengths [6,5,4], block 10 and backtrack 6: the first block is piece 0; the
                // second is piece 0 as context plus pieces 1 and 2.
                for (int j = curIndex + 1; j < textList.size(); j++) {
                    if (textList.get(j).length() + currentText.length() > blockLength) {
                        // 依次追加，一旦超过，就设置 curIndex 为新的 i。
                        // 注意，这个附加组装只影响 当前压缩后text，与后面的无关，所以这里修改当前的组装的下一个。不修改宏观的i
                        curIndex = j;
                        break;
                    }
                    currentText.append(textList.get(j));
                }

                // 后驱文不做处理
                String subLlmText = backtrackText.append(currentText).toString();
                llmTextList.add(subLlmText);
                // curIndex moves only on overflow, so if no overflow happened, every remaining
                // piece is already in this block.
                if (curIndex <= i) {
                    // 已无后续文本块，结束
                    break;
                }
                i = curIndex;
            }
        }
        return llmTextList;
    }

    /** 常规图片拆分 */
    public static List<List<ConversionAlgoInfo>> buildMultiLlmInputPictureList(List<ConversionAlgoInfo> originImageInfos, int imageTokenLimit) {
        // Returns null for a null list or a non-positive limit. An empty list instead yields one
        // empty group.
        if (originImageInfos == null || imageTokenLimit <= 0) {
            return null;
        }

        List<List<ConversionAlgoInfo>> pictureInfoListCollection = new ArrayList<>(16);
        List<ConversionAlgoInfo> pictureInfoList = new ArrayList<>(16);
        // 按图片的Token累计分组
        int availableToken = imageTokenLimit;
        for (int i = 0; i < originImageInfos.size(); i++) {
            ConversionAlgoInfo imageInfo = originImageInfos.get(i);
            int imageToken = imageInfo.getTokens();
            MultiDetailEnum detailType = MultiDetailEnum.getCurrentMultiDetail();
            // The count is adjusted by CommonUtil.getMinToken for the current detail setting. The
            // adjusted value is what is checked and charged against the budget.
            imageToken = CommonUtil.getMinToken(imageToken, detailType);
            if (imageToken > imageTokenLimit) {
                // 单张图片已超出限制，无法处理
                throw new KDBizException(ResManager.loadKDString("【多模态大模型信息提取】存在过大的图片，超出当前单次请求上下文限制，无法执行信息提取。", "IeContentSplitter_0", "ai-cvp-common"));
            }
            availableToken -= imageToken;
            // Example with limit 100 and tokens 60, 50, 30: the budget goes to 40, then -10, so
            // [img1] is closed and the budget restarts at 50. It then drops to 20, giving [[img1],
            // [img2, img3]]. The first image never triggers a split, so no empty group is emitted.
            if (availableToken < 0) {
                // 超过当前的限制，分割数组
                pictureInfoListCollection.add(pictureInfoList);
                pictureInfoList = new ArrayList<>(16);
                availableToken = imageTokenLimit - imageToken;
            }
            pictureInfoList.add(imageInfo);
        }
        pictureInfoListCollection.add(pictureInfoList);

        return pictureInfoListCollection;
    }

    /**
     * Returns null for a null or empty list. Each group is an immutable singleton list.
     */
    public static List<List<ConversionAlgoInfo>> buildMultiLlmInputPictureListForKDLLM(List<ConversionAlgoInfo> originImageInfos) {
        if (originImageInfos == null || originImageInfos.isEmpty()) {
            return null;
        }

        // 每张图片单独一组
        List<List<ConversionAlgoInfo>> pictureInfoListCollection = new ArrayList<>(16);
        for (ConversionAlgoInfo originImageInfo : originImageInfos) {
            pictureInfoListCollection.add(Collections.singletonList(originImageInfo));
        }

        return pictureInfoListCollection;
    }

    /**
     * Same greedy grouping as buildMultiLlmInputPictureList, but it uses the raw token count
     * without getMinToken. An empty list yields null here instead of one empty group.
     */
    public static List<List<ConversionAlgoInfo>> buildMultiLlmInputPictureListForKDLLM(List<ConversionAlgoInfo> originImageInfos, int imageTokenLimit) {
        if (originImageInfos == null || originImageInfos.isEmpty()) {
            return null;
        }

        List<List<ConversionAlgoInfo>> pictureInfoListCollection = new ArrayList<>(16);
        List<ConversionAlgoInfo> pictureInfoList = new ArrayList<>(16);
        // 按图片的Token累计分组
        int availableToken = imageTokenLimit;
        for (ConversionAlgoInfo imageInfo : originImageInfos) {
            int imageToken = imageInfo.getTokens();
            if (imageToken > imageTokenLimit) {
                // 单张图片已超出限制，无法处理
                throw new KDBizException(ResManager.loadKDString("【多模态大模型信息提取】存在过大的图片，超出当前单次请求上下文限制，无法执行信息提取。", "IeContentSplitter_0", "ai-cvp-common"));
            }
            availableToken -= imageToken;
            if (availableToken < 0) {
                // 超过当前的限制，分割数组
                pictureInfoListCollection.add(pictureInfoList);
                pictureInfoList = new ArrayList<>(16);
                availableToken = imageTokenLimit - imageToken;
            }
            pictureInfoList.add(imageInfo);
        }
        pictureInfoListCollection.add(pictureInfoList);

        return pictureInfoListCollection;
    }
}
