/*
 * Static helpers for .xls sheets. They create bordered, centred cell styles with a solid fill and
 * a font colour, write strings into single cells or runs of cells while creating missing rows and
 * cells, and read any cell as trimmed text. initCellStyle and getCellValue(Cell) take POI's common
 * interfaces, and the public HSSF overloads delegate to them.
 */
package io.github.alrimex.common.excel.user;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class Excel2003Util {

	private Excel2003Util() {
	}

	/**
	 * Each call adds a new style and font to the workbook, so callers should create a style once
	 * and reuse it.
	 */
	public static HSSFCellStyle createCellStyle(HSSFWorkbook workbook, short bgColor, short fontColor) {
		return initCellStyle(workbook, workbook.createCellStyle(), bgColor, fontColor);
	}

	/**
	 * Shared with Excel2007Util, so both formats style cells alike.
	 */
	static <S extends CellStyle> S initCellStyle(Workbook workbook, S cellStyle, short bgColor, short fontColor) {
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setFillForegroundColor(bgColor);
		// The solid pattern is what makes the foreground colour show as the cell background.
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		Font font = workbook.createFont();
		font.setColor(fontColor);
		cellStyle.setFont(font);
		return cellStyle;
	}

	public static HSSFCellStyle createCellStyle(HSSFWorkbook workbook, short bgColor) {
		return createCellStyle(workbook, bgColor, Font.COLOR_NORMAL);
	}

	public static HSSFCellStyle createCellStyle(HSSFWorkbook workbook) {
		return createCellStyle(workbook, IndexedColors.WHITE.index, Font.COLOR_NORMAL);
	}

	/**
	 * A missing row or cell is created; null is stored as "" and a null cs keeps the cell's
	 * current style.
	 */
	public static void setCellValue(HSSFSheet sheet, int rowNum, int colNum, HSSFCellStyle cs, String value) {
		HSSFRow row = sheet.getRow(rowNum);
		if (row == null) {
			row = sheet.createRow(rowNum);
		}
		HSSFCell cell = row.getCell(colNum);
		if (cell == null) {
			cell = row.createCell(colNum);
		}
		cell.setCellType(CellType.STRING);
		if (cs != null) {
			cell.setCellStyle(cs);
		}
		if (value == null) {
			value = "";
		}
		cell.setCellValue(new HSSFRichTextString(value));
	}

	/**
	 * Fills consecutive columns of rowNum from startColNum: a start of 2 with three values writes
	 * columns 2, 3 and 4.
	 */
	public static void setLineValue(HSSFSheet sheet, int rowNum, int startColNum, HSSFCellStyle cs, String[] values) {
		for (String value : values) {
			setCellValue(sheet, rowNum, startColNum++, cs, value);
		}
	}

	public static void setLineValue(HSSFSheet sheet, int rowNum, int startColNum, HSSFCellStyle cs, List<String> values) {
		for (String value : values) {
			setCellValue(sheet, rowNum, startColNum++, cs, value);
		}
	}

	/**
	 * A missing row or cell gives "". Formula cells give the formula text, not its result. Error cells
	 * give the error code as text.
	 */
	public static String getCellValue(HSSFRow row, int cellNum) {
		return row == null ? "" : getCellValue(row.getCell(cellNum));
	}

	/**
	 * Shared with Excel2007Util, so both formats read cells by the same rules.
	 */
	static String getCellValue(Cell cell) {
		if (cell == null) {
			return "";
		}
		String cellValue;
		if (cell.getCellType() == CellType.STRING) {
			cellValue = cell.getRichStringCellValue().toString().trim();
		} else if (cell.getCellType() == CellType.BOOLEAN) {
			cellValue = (cell.getBooleanCellValue() + "");
		} else if (cell.getCellType() == CellType.FORMULA) {
			cellValue = (cell.getCellFormula() + "");
		} else if (cell.getCellType() == CellType.BLANK || cell.getCellType() == CellType._NONE) {
			cellValue = "";
		} else if (cell.getCellType() == CellType.ERROR) {
			cellValue = (cell.getErrorCellValue() + "");
		} else if (cell.getCellType() == CellType.NUMERIC) {
			// For date-formatted numbers, POI turns the serial number into a Date, then the
			// project's DateUtil formats it as "yyyy-MM-dd HH:mm:ss".
			if (DateUtil.isCellDateFormatted(cell)) {
				cellValue = io.github.alrimex.common.util.DateUtil.getDateString(DateUtil.getJavaDate(cell.getNumericCellValue()), "yyyy-MM-dd HH:mm:ss");
			} else {
				double val = cell.getNumericCellValue();
				int val2 = (int) val;
				// Whole numbers lose the ".0": 12.0 gives "12", while 12.5 stays "12.5".
				if(val-val2 == 0){
					cellValue = String.valueOf(val2);
				}else{
					cellValue = String.valueOf(val);
				}
			}
		} else {
			throw new RuntimeException("无效的单元格类型:" + cell.getCellType());
		}
		// Trimmed once more so every branch returns text without outer spaces.
		return cellValue.trim();
	}

	/**
	 * A missing row gives "" through the row overload.
	 */
	public static String getCellValue(HSSFSheet sheet, int rowNum, int cellNum) {
		HSSFRow row = sheet.getRow(rowNum);
		return getCellValue(row, cellNum);
	}

	/**
	 * True when the num cells from start are all blank: start 0 with num 5 checks columns 0 to 4.
	 * A null row or a num of 0 gives true.
	 */
	public static boolean lineIsNull(HSSFRow row, int start, int num) {
		for (int i = start; i < start + num; i++) {
			if (StringUtils.isNotBlank(getCellValue(row, i))) {
				return false;
			}
		}
		return true;
	}

}
