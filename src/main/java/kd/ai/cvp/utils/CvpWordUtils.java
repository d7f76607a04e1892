/*
 * Loads a license for the Aspose.Words library once, when the class is initialized, and then
 * provides Word-document helpers that count pages or convert a document to PDF, either into memory
 * or onto a file path. The static block reads an encrypted license resource, decrypts it through
 * CvpEncryptUtils and registers it. Any failure there is logged and rethrown as a KDBizException,
 * which aborts class initialization, so no helper can run without a registered license. Each
 * helper wraps library failures in a KDBizException with a localized message. The converters
 * release the Document with cleanup in finally.
 */
package kd.ai.cvp.utils;

import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

class CvpWordUtils {
    /**
     * One logger shared by the static initializer and all helpers.
     */
    private static Log logger = LogFactory.getLog(CvpWordUtils.class);

    static {
        // Declared outside the try-with-resources so finally can close it. It is assigned only
        // after decryption succeeds, so it can still be null when finally runs.
        ByteArrayInputStream inputStream = null;
        try {
            // If the resource is missing, getResourceAsStream returns null and the
            // InputStreamReader constructor throws NullPointerException. The outer catch turns
            // that into the business exception.
            try (InputStream resourceAsStream = CvpWordUtils.class.getResourceAsStream("/dict/aspose.lic");
                InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are concatenated with no separator, so any line breaks in the resource are
                // removed before the text is decrypted.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String licStr = CvpEncryptUtils.decrypt(stringBuilder.toString());
                // A null or empty decryption result throws here. The outer catch then logs it and
                // throws a fresh KDBizException with the same message.
                if (!StringUtils.isNotEmpty(licStr)) {
                    throw new KDBizException(
                            ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。", "CvpWordUtils_2", "ai-cvp-common"));
                }
                // setLicense takes a stream, so the decrypted license text is re-encoded as UTF-8
                // bytes.
                inputStream = new ByteArrayInputStream(licStr.getBytes(StandardCharsets.UTF_8));
                // 加载license文件
                License license = new License();
                license.setLicense(inputStream);
            }
        } catch (Exception e) {
            logger.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。", "CvpWordUtils_2", "ai-cvp-common"));
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
    }

    /**
     * Returns the page count of the document read from the stream. The stream is not closed here,
     * so the caller keeps ownership of it. Any library error becomes a KDBizException.
     */
    static int getWordPageCount(InputStream inputStream) {
        try {
            logger.info("开始doc获取文件页数。。。");
            Document doc  = new Document(inputStream);
            AsposeFontWarningCallback callback = new AsposeFontWarningCallback();
            doc.setWarningCallback(callback);
            // These settings are attached before getPageCount because the count comes from laying
            // out the document with the available fonts. Warnings raised during that layout go to
            // the callback registered above.
            FontSettings fontSettings = new FontSettings();
            // 设置字体目录
            fontSettings.setFontsFolder("/usr/share/fonts/", true);
            // 配置字体替换规则
            fontSettings.getSubstitutionSettings().getDefaultFontSubstitution().setDefaultFontName("Arial");
            // 启用字体回退机制
            fontSettings.getSubstitutionSettings().getFontConfigSubstitution().setEnabled(true);
            // 将字体设置应用到文档
            doc.setFontSettings(fontSettings);
            return doc.getPageCount();
        } catch (Exception e) {
            logger.error("获取word页码数异常", e);
            throw new KDBizException(ResManager.loadKDString("doc 获取页数异常，请联系管理员处理。", "CvpWordUtils_0", "ai-cvp-common"));
        }
    }

    /**
     * Converts the streamed document to PDF and returns the filled in-memory buffer. Unlike
     * getWordPageCount, this method closes the given input stream in finally, whether or not
     * conversion succeeds.
     */
    static ByteArrayOutputStream convert2Outstream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Document wpd = null;
        try {
            wpd = new Document(inputStream);
            // 40 为 PDF 保存格式
            wpd.save(outputStream, 40);
            return outputStream;
        } catch (Exception e) {
            // The caught exception is neither logged nor chained here, so only the localized
            // message reaches the caller.
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_1", "ai-cvp-common"));
        } finally {
            if (wpd != null) {
                try {
                    wpd.cleanup();
                } catch (Exception e) {
                    logger.error("文档清理异常", e);
                    wpd = null;
                }
            }
            if (inputStream != null){
                StreamHandleUtils.closeResource(inputStream);
            }
        }
    }

    /**
     * Same conversion as the stream overload, but the library reads the document from docPath, so
     * there is no input stream to close.
     */
    static ByteArrayOutputStream convert2Outstream(String docPath) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Document wpd = null;
        try {
            // 将需要转换的文档作为输入文档新建一个Document对象
            wpd = new Document(docPath);
            wpd.save(outputStream, 40);
            return outputStream;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_1", "ai-cvp-common"));
        } finally {
            if (wpd != null) {
                try {
                    wpd.cleanup();
                } catch (Exception e) {
                    logger.error("未知doc文档转换异常，请联系管理员处理。", e);
                    wpd = null;
                }
            }
        }
    }

    /**
     * Writes the PDF directly to pdfPath and returns nothing. Success is signalled only by the
     * absence of a KDBizException.
     */
    static void convert(String docPath, String pdfPath) {
        Document wpd = null;
        try {
            wpd = new Document(docPath);
            wpd.save(pdfPath, 40);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_1", "ai-cvp-common"));
        } finally {
            if (wpd != null) {
                try {
                    wpd.cleanup();
                } catch (Exception e) {
                    logger.error("未知doc文档转换异常，请联系管理员处理。", e);
                    wpd = null;
                }
            }
        }
    }
}
