/*
 * Turns a file type guessed from the file header into a concrete format name by looking inside the
 * bytes: zip archives by their entry names, OLE2 compound files by their root entries, and other
 * headers by lookup in FileTypeValidEnum. Null means no format could be determined.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.ai.cvp.entity.ie.FileTypeValidVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class CvpFileUtils {

	private Log logger = LogFactory.getLog(CvpFileUtils.class);
	/**
	 * 判断文件的详细类型
	 * @param headerStr 通过文件头初步判断的文件类型
	 * @param bytes 文件字节
	 * @return 返回文件类型的英文标识
	 * */
	public static String getFileTypeDetail(String headerStr, byte[] bytes) throws IOException {
		// 由于doc和docx是分别是ole2和zip文件（需要解压才能判断文件类型），根据文件头得到的文件类型都是ole2或zip，需要进一步细分文件类型
		if (FileTypeValidEnum.DOCX.getSuitableType().equalsIgnoreCase(headerStr)) {
			// 解压zip文件进一步判断
			return DistinguishFileTypeForDOCXOFD(bytes);
		} else if (FileTypeValidEnum.DOC.getSuitableType().equalsIgnoreCase(headerStr)) {
			// 分析ole2文件进一步判断
			return DistingushFileTypeForDOCWPSXLS(bytes);
		}
		// The first constant in declaration order whose suitable type contains headerStr as a
		// substring wins, so constant order decides overlaps, and null is returned when none
		// matches.
		for(FileTypeValidEnum e : FileTypeValidEnum.values()){
			if(e.getSuitableType().contains(headerStr)){
				return e.getDeclareName();
			}
		}
		return null;
	}

	/**
	 *
	 * 判断文件类型为docx、ofd、xlsx
	 *     ofd：条目名中同时包含ofd.xml和doc_0
	 *     docx：存在word/目录
	 *     xlsx：存在xl/目录
	 * */
	private static String DistinguishFileTypeForDOCXOFD(byte[] bytes) throws IOException {
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes); ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
			ZipEntry nextEntry;
			FileTypeValidVO vo = new FileTypeValidVO();
			// Flags are gathered over every entry in a single pass and compared only after the
			// archive is fully read.
			while ((nextEntry = zipInputStream.getNextEntry()) != null) {
				// 确保最大文件大小限制
				if (nextEntry.getSize() > 100 * 1024 * 1024) {
					throw new IOException("File too large");
				}
				String name = nextEntry.getName();
				String nameToLowerCase = name.toLowerCase();
				if (nameToLowerCase.contains("ofd.xml")) {
					vo.setContainOfdXml(true);
				}
				if (nameToLowerCase.contains("doc_0")) {
					vo.setContainDoc0(true);
				}
				// Both slash and backslash separators are accepted for directory prefixes.
				if (nameToLowerCase.startsWith("word/") || nameToLowerCase.startsWith("word\\")) {
					vo.setContainWord(true);
				}
				if (nameToLowerCase.startsWith("docprops/") || nameToLowerCase.startsWith("docprops\\")) {
					vo.setContainDocProps(true);
				}
				if (nameToLowerCase.startsWith("xl/") || nameToLowerCase.startsWith("xl\\")) {
					vo.setContainXl(true);
				}
			}
			// OFD is tested first and needs both markers, so entries "OFD.xml" and
			// "Doc_0/Document.xml" give "ofd" even if a word/ entry exists; otherwise word/ gives
			// "docx" and xl/ gives "xlsx".
			if (vo.getContainOfdXml() && vo.getContainDoc0()) {
				return "ofd";
			} else if (vo.getContainWord()) {
				return "docx";
			}else if (vo.getContainXl()) {
				return "xlsx";
			}
			return null;
		}
	}

	/**
	 * 文件分析
	 * doc：根目录中包含WordDocument条目
	 * xls：根目录中包含Workbook条目
	 * 判断文件类型为：doc\xls
	 */
	private static String DistingushFileTypeForDOCWPSXLS(byte[] bytes) throws IOException {
		// The constructor parses the whole byte array, so input that is not a valid OLE2 file
		// fails here with an IOException.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);POIFSFileSystem fs = new POIFSFileSystem(inputStream)) {
			DirectoryEntry root = fs.getRoot();
			// WordDocument is checked before Workbook, so a file holding both is reported as
			// "doc".
			if (root.hasEntry("WordDocument")) {
				return "doc";
			} else if(root.hasEntry("Workbook")) {
				return "xls";
			}
			return null;
		}
	}
}
