/*
 * Gives XSSF and streaming SXSSF workbooks the same style and cell helpers, and leaves style setup
 * and cell reading to Excel2003Util so both formats follow one rule set. Writing runs from
 * setLineValue to setCellValue. That fills consecutive columns of one row and creates the row and
 * each cell on first use, so callers never create them first. Every value is written as text
 * through toString.
 */
package io.github.alrimex.common.excel.user;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel2003Util 的 XSSF 版本
 */
public class Excel2007Util {

	private Excel2007Util() {
	}

	/**
	 * Both overloads pass Font.COLOR_NORMAL as the font color, so only the background differs
	 * between styles.
	 */
	public static XSSFCellStyle createCellStyle(XSSFWorkbook workbook, short bgColor) {
		return Excel2003Util.initCellStyle(workbook, workbook.createCellStyle(), bgColor, Font.COLOR_NORMAL);
	}

	public static CellStyle createCellStyle(SXSSFWorkbook workbook, short bgColor) {
		return Excel2003Util.initCellStyle(workbook, workbook.createCellStyle(), bgColor, Font.COLOR_NORMAL);
	}

	/**
	 * Creates the row and cell when missing and writes a string cell. A null value is stored as
	 * "", and a null cs keeps the cell's current style.
	 */
	private static void setCellValue(SXSSFSheet sheet, int rowNum, int colNum, CellStyle cs, Object value) {
		Row row = sheet.getRow(rowNum);
		if (row == null) {
			row = sheet.createRow(rowNum);
		}
		Cell cell = row.getCell(colNum);
		if (cell == null) {
			cell = row.createCell(colNum);
		}
		if (cs != null) {
			cell.setCellStyle(cs);
		}
		cell.setCellValue(value == null ? "" : value.toString());
	}

	/**
	 * startColNum++ moves one column per value, so {"a","b"} at startColNum 2 lands in columns 2
	 * and 3; a null element is written as "".
	 */
	public static void setLineValue(SXSSFSheet sheet, int rowNum, int startColNum, CellStyle cs, String[] values) {
		for (String value : values) {
			setCellValue(sheet, rowNum, startColNum++, cs, value);
		}
	}

	public static void setLineValue(SXSSFSheet sheet, int rowNum, int startColNum, CellStyle cs, List<Object> values) {
		for (Object value : values) {
			setCellValue(sheet, rowNum, startColNum++, cs, value);
		}
	}

	/**
	 * Reads a cell by Excel2003Util.getCellValue's rules.
	 */
	public static String getCellValue(XSSFRow row, int cellNum) {
		return Excel2003Util.getCellValue(row.getCell(cellNum));
	}
}
