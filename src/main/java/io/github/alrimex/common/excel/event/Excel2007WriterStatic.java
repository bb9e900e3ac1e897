/*
 * Streams rows from a Supplier into an .xlsx on os: generateExcel takes
 * tempPath/excel_export_template.xlsx as the template, first writing an empty one-sheet workbook
 * there if the file is absent. It then writes the sheet XML row by row to a temp file through
 * Excel2007WriterUtil, and rebuilds the zip from the template's entries with the generated XML in
 * place of the first sheet's part. Rows end when the supplier returns null.
 */
package io.github.alrimex.common.excel.event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Excel2007WriterStatic {
	private static final Logger logger = LoggerFactory.getLogger(Excel2007Reader.class);
	/**
	 * At this many rows the loop logs a warning and stops, so a supplier that never returns null
	 * cannot run forever.
	 */
	private static final int MAX_LINE = 10000000;

	public static void generateExcel(OutputStream os, String tempPath, Supplier<List<Object>> data) throws Exception {
		if (!tempPath.endsWith(System.getProperty("file.separator"))) {
			tempPath = tempPath + System.getProperty("file.separator");
		}
		tempPath = tempPath + "excel_export_template.xlsx";
		File templateFile = new File(tempPath);
		XSSFSheet sheet;
		if (templateFile.exists()) {
			XSSFWorkbook wb = new XSSFWorkbook(templateFile);
			sheet = wb.getSheetAt(0);
			// revert() closes the package without saving, which leaves the template file
			// unchanged; only the sheet's part name is used from it.
			wb.getPackage().revert();
		} else {
			XSSFWorkbook wb = new XSSFWorkbook();
			sheet = wb.createSheet();
			// The new template is saved to disk because the zip copy below reads its entries from
			// that file.
			FileOutputStream fos = new FileOutputStream(templateFile);
			wb.write(fos);
			fos.close();
			wb.close();
		}
		// Part names begin with "/", e.g. "/xl/worksheets/sheet1.xml", while zip entry names do
		// not, hence the substring(1) calls below.
		String sheetXmlName = sheet.getPackagePart().getPartName().getName();

		File xmlFile = File.createTempFile("sheet", ".xml");

		Writer writer = new OutputStreamWriter(new FileOutputStream(xmlFile, true), StandardCharsets.UTF_8);
		Excel2007WriterUtil.beginSheet(writer);
		int row = 0;
		while (true) {
			List<Object> rowData = data.get();
			if (rowData == null) {
				break;
			}
			if (row >= MAX_LINE) {
				logger.warn("请确认Supplier的get方法是否在某个条件下返回null");
				break;
			}
			// row is zero-based for cell references, while the row element's r attribute is
			// one-based.
			Excel2007WriterUtil.beginRow(writer, row + 1);
			for (int i = 0; i < rowData.size(); i++) {
				Object o = rowData.get(i);
				Excel2007WriterUtil.createCell(writer, row, i, o);
			}
			Excel2007WriterUtil.endRow(writer);
			row++;
		}
		Excel2007WriterUtil.endSheet(writer);
		writer.close();

		// copy every template entry except the sheet, then add the generated sheet xml
		ZipOutputStream zos = new ZipOutputStream(os);
		ZipFile templateZipFile = new ZipFile(templateFile);
		Enumeration<ZipEntry> zipEntrys = (Enumeration<ZipEntry>) templateZipFile.entries();
		while (zipEntrys.hasMoreElements()) {
			ZipEntry zipEntry = zipEntrys.nextElement();
			// Skipping the sheet part avoids a duplicate entry name, which ZipOutputStream
			// rejects.
			if (!zipEntry.getName().equals(sheetXmlName.substring(1))) {
				zos.putNextEntry(new ZipEntry(zipEntry.getName()));
				InputStream is = templateZipFile.getInputStream(zipEntry);
				Excel2007WriterUtil.copyStream(is, zos);
				is.close();
			}
		}

		zos.putNextEntry(new ZipEntry(sheetXmlName.substring(1)));
		InputStream is = new FileInputStream(xmlFile);
		Excel2007WriterUtil.copyStream(is, zos);
		is.close();
		templateZipFile.close();
		// Closing writes the zip directory and also closes os.
		zos.close();
		xmlFile.delete();
	}

	public static void main(String[] args) throws Exception {
		generateExcel(new FileOutputStream("d:/a2.xlsx"), "d:/temp", new Supplier<List<Object>>() {
			private int num = 0;

			@Override
			public List<Object> get() {
				if (num >= 100) {
					return null;
				}
				num++;
				return Arrays.asList("第" + num + "行", "a", "b", "c");
			}
		});
	}
}
